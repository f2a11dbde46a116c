/*
 * Checks the map screen's jobs with NATIVE graphics, so pin colours can be read from real pixels
 * in marker icon bitmaps. Each test seeds saved places, preferences and positions before start(),
 * opens the map tab and works the map through AppRun helpers: marker lookup by title, pan,
 * position updates and clock advances. Pins, the current-position marker and circle, and the
 * camera target are read back from map(). Sent places are checked through the intents the activity
 * starts.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Map jobs: pins and tracking, saving a place with its limit, sending a place. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest extends AppRun {

    private static int centreColor(Marker m) {
        // Samples the pixel in the middle column, a quarter of the height down; for a 48×64 icon
        // that is (24, 16).
        Bitmap b = m.icon.bitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 4);
    }

    @Test
    public void pinsMyPositionAndTracking() {
        savedPlace(1, "빨강", 37.55, 126.97, 0);
        // The last argument sets the pin colour: 0 gives a pin with more red than blue and 3 one
        // with more blue than red, as the colour check below asserts.
        savedPlace(2, "파랑", 37.56, 126.98, 3);
        // A web link stored in the preferences also gets a pin, at its stored latitude.
        app().getSharedPreferences("configurations", 0).edit().putString("WebLinkTitle", "링크")
                .putFloat("WebLinkLatitude", 37.57f).putFloat("WebLinkLongitude", 126.99f).commit();
        fix(37.5547, 126.9707, null);
        start();
        click(R.id.tabMap);
        int red = centreColor(marker("빨강"));
        int blue = centreColor(marker("파랑"));
        assertTrue(Color.red(red) > Color.blue(red) && Color.blue(blue) > Color.red(blue));
        assertEquals(37.57, marker("링크").getPosition().latitude, 1e-4);
        assertEquals(37.5547, marker("현재 위치").getPosition().latitude, 1e-6);
        // The current position gets a marker titled 현재 위치 and exactly one circle of radius 5.0,
        // and the camera starts on it.
        assertEquals(5.0, map().getCircles().get(0).getRadius(), 0.01);
        assertEquals(37.5547, map().getCameraPosition().target.latitude, 1e-6);

        click(R.id.trackingBtn);
        assertTrue(view(R.id.trackingBtn).isSelected());
        // later(1100) advances the clock before each position update, so updates come more than a
        // second apart.
        later(1100);
        fix(37.5600, 126.9800, null);
        later(1100);
        fix(37.5610, 126.9810, null);
        idle();
        // While tracking is on, both the camera and the position marker follow the newest
        // position.
        assertEquals(37.5610, map().getCameraPosition().target.latitude, 1e-6);
        assertEquals(37.5610, marker("현재 위치").getPosition().latitude, 1e-6);
        map().pan(new LatLng(37.6, 127.0));
        // A pan by the user ends tracking, so the button loses its selected state.
        assertFalse("a person's pan ends tracking", view(R.id.trackingBtn).isSelected());

        // paused and resumed, the map shows one position again at the next fix
        controller.pause().resume();
        later(1100);
        fix(37.5620, 126.9820, null);
        idle();
        // After pause and resume, the next position must not leave a second position marker or
        // circle.
        assertEquals(1, map().getMarkers().stream().filter(m -> "현재 위치".equals(m.getTitle())).count());
        assertEquals(1, map().getCircles().size());
    }

    @Test
    public void savePlaceFromMapWithTitleColourAndLimit() {
        // Two places are already saved, so the third, saved from the map, reaches the lite limit.
        savedPlace(1, "a", 37.50, 127.00, 0);
        savedPlace(2, "b", 37.51, 127.01, 0);
        start();
        click(R.id.tabMap);
        click(R.id.saveBtn);
        // The first click enters selection mode; the second click, after panning, opens the save
        // dialog for the map centre.
        assertEquals("선택", text(R.id.saveBtn));
        map().pan(new LatLng(37.6, 127.0));
        click(R.id.saveBtn);
        click(dialog().findViewById(R.id.applyBtn));
        // Applying with an empty title is refused with a toast, and the dialog stays open.
        assertEquals("제목을 입력하세요.", toast());
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText("c");
        click(dialog().findViewById(R.id.pinGreenBtn));
        assertTrue(dialog().findViewById(R.id.pinGreenBtn).isSelected());
        click(dialog().findViewById(R.id.applyBtn));
        assertEquals("저장 되었습니다.", toast());
        assertEquals(Arrays.asList("1. a", "2. b", "3. c"), storedPlaces());
        // The new pin sits at the point the map was panned to.
        assertEquals(37.6, marker("c").getPosition().latitude, 1e-9);

        click(R.id.saveBtn);
        // A fourth save is refused with the limit dialog, and the button leaves selection mode.
        assertEquals("라이트 버전에서는 3개까지만 저장 가능합니다.", dialogMessage());
        assertEquals("저장", text(R.id.saveBtn));
    }

    @Test
    public void sendAPlaceBySmsEmailAndKakaoTalk() throws Exception {
        fix(37.5547, 126.9707, null);
        start();
        click(R.id.tabMap);
        click(R.id.sendpointBtn);
        map().pan(new LatLng(37.5, 127.25));
        click(R.id.saveBtn);
        // In send mode the save button offers ways to send the point; with KakaoTalk not installed
        // there are two, SMS and email.
        assertEquals(2, ((AlertDialog) dialog()).getListView().getCount());
        pick(0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // 37.5 is 37° plus 0.5 × 60 = 30′, and 127.25 is 127° plus 15′, which gives 37°30′0″N
        // 127°15′0″E.
        assertTrue(sms.getStringExtra("sms_body").contains("37°30′0″N  127°15′0″E"));
        assertTrue(sms.getStringExtra("sms_body").contains("simbadda://t=%EC%9B%B9%20%EB%A7%81%ED%81%AC%20%EC%9C%84%EC%B9%98&q=37.5,127.25"));
        click(R.id.trackingBtn);
        // The tracking button responds again after sending, which shows the map has left send
        // mode.
        assertTrue("sent, the map leaves send mode", view(R.id.trackingBtn).isSelected());
        click(R.id.trackingBtn);
        map().pan(new LatLng(37.5, 127.25));

        click(R.id.sendpointBtn);
        click(R.id.saveBtn);
        pick(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Email goes through a chooser, with the ACTION_SEND intent wrapped as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("[심봤다]나의 위치", email.getStringExtra(Intent.EXTRA_SUBJECT));

        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        kakao.applicationInfo = new android.content.pm.ApplicationInfo();
        kakao.applicationInfo.packageName = "com.kakao.talk";
        // Installing the KakaoTalk package adds a third option.
        shadowOf(app().getPackageManager()).installPackage(kakao);
        click(R.id.sendpointBtn);
        click(R.id.saveBtn);
        assertEquals(3, ((AlertDialog) dialog()).getListView().getCount());
        pick(2);
        Intent talk = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", talk.getPackage());
        // The KakaoTalk intent carries the place in its encoded query, and decoding it gives the
        // readable title and point.
        String message = Uri.decode(talk.getData().getEncodedQuery());
        assertTrue(message.contains("t=웹 링크 위치&q=37.5,127.25"));
        // Choosing KakaoTalk started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
