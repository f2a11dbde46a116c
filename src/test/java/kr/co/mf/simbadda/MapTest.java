/*
 * Works the map search, the pin info window and the place detail dialog, pressing info-window
 * buttons at the screen points where they are drawn. pressInWindow computes those points from the
 * marker's projected position, the window's size and the button's offset, so tests call layout()
 * before using it. Results are checked in dialog views, in started intents, in the stored places
 * and in the database. Paid memo editing is switched on with InAppBillingService.ownForTest and
 * reset in finally. Search results show up only after the keyword is sent, so that test polls with
 * waitFor.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import android.graphics.Point;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.android.vending.billing.InAppBillingService;

import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.fragment.HomeFragment;
import kr.co.mf.simbadda.fragment.MapFragment;
import kr.co.mf.simbadda.fragment.StoreFragment;
import kr.co.mf.simbadda.util.latlngUtil;

/** Map search and place detail, and a place saved there edited in the same run. */
@RunWith(AppRunner.class)
public class MapTest extends AppRun {

    /** Presses a button of the info window shown above marker m, where a person sees it. */
    private void pressInWindow(Marker m, int id) {
        View window = map().getInfoWindow();
        View b = window.findViewById(id);
        Point p = map().getProjection().toScreenLocation(m.getPosition());
        // The window's bottom edge sits this gap above the marker's point: 60 scaled pixels,
        // rounded to whole pixels by the + 0.5f.
        int offset = (int) (60 * app().getResources().getDisplayMetrics().scaledDensity + 0.5f);
        // The window is centred over the marker, so adding the button's left edge and half its
        // width gives its centre. With the marker at x 500, a 300-wide window and a 100-wide
        // button at left 200: 500 − 150 + 200 + 50 = 600.
        float x = p.x - window.getWidth() / 2f + b.getLeft() + b.getWidth() / 2f;
        float y = p.y - window.getHeight() - offset + b.getTop() + b.getHeight() / 2f;
        // A drag that starts and ends at the same point is a tap on the wrapper layout.
        drag(view(R.id.map_wrapper_layout), x, y, x, y);
    }

    @Test
    public void infoWindowButtonsOfATappedPin() {
        savedPlace(1, "집", 37.5547, 126.9707, 2);
        savedPlace(2, "샘 & 숲", 37.56, 126.98, 0);
        start();
        click(R.id.tabMap);
        layout();
        Marker home = marker("집");
        map().tapMarker(home);
        assertTrue(home.isInfoWindowShown());
        assertEquals("집", ((TextView) map().getInfoWindow().findViewById(R.id.title)).getText().toString());

        pressInWindow(home, R.id.detailBtn);
        // The detail title carries the order prefix, and the coordinates are shown in latlngUtil's
        // sexagesimal form.
        assertEquals("1. 집", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        assertEquals(latlngUtil.convertToSexagesimal(37.5547, 126.9707),
                ((TextView) dialog().findViewById(R.id.coordinateInfo)).getText().toString());
        dialog().dismiss();
        // idle() after dismiss lets the dialog close before the next pin is tapped.
        idle();

        // a title with spaces and '&' stays whole in the app link that is sent
        Marker spring = marker("샘 & 숲");
        map().tapMarker(spring);
        pressInWindow(spring, R.id.detailBtn);
        Dialog detail = dialog();
        click(detail.findViewById(R.id.sendpointBtn));
        pick(0);
        // The space and '&' are percent-encoded as %20 and %26, so the '&' cannot split the t
        // parameter.
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body")
                .contains("simbadda://t=%EC%83%98%20%26%20%EC%88%B2&q=37.56,126.98"));
        detail.dismiss();
        idle();

        map().tapMarker(home);
        pressInWindow(home, R.id.goBtn);
        // goBtn switches to Home with this place as the destination.
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("1. 집", text(R.id.destinationLable));
    }

    @Test
    public void placeSavedFromMapIsEditedInTheSameRun() {
        start();
        // a map made by newInstance, with no index and no saved places, opens plain
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, MapFragment.newInstance(null, null)).commit();
        idle();
        assertTrue(screen() instanceof MapFragment);
        click(R.id.tabMap);
        layout();
        // The first click enters selection mode; after the pan, the second click opens the save
        // dialog.
        click(R.id.saveBtn);
        map().pan(new LatLng(37.6, 127.0));
        click(R.id.saveBtn);
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText("산");
        click(dialog().findViewById(R.id.pinBlueBtn));
        click(dialog().findViewById(R.id.applyBtn));
        assertEquals(Arrays.asList("1. 산"), storedPlaces());

        Marker saved = marker("산");
        pressInWindow(saved, R.id.detailBtn);
        // In the detail of a place saved during this run, editBtn opens the edit dialog; applying
        // renames both the stored place and its pin.
        click(dialog().findViewById(R.id.editBtn));
        ((EditText) dialog().findViewById(R.id.titleEdit)).setText("북한산");
        click(dialog().findViewById(R.id.applyBtn));
        assertEquals(Arrays.asList("1. 북한산"), storedPlaces());
        marker("북한산");
    }

    @Test
    public void detailDialogActions() {
        savedPlace(1, "집", 37.5547, 126.9707, 2);
        fix(37.55, 126.97, null);
        // This link has no '?' before t, the same form the app sends, and it still opens with its
        // pin.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("simbadda://t=링크&q=37.57,126.99")));
        layout();
        pressInWindow(marker("링크"), R.id.detailBtn);
        assertEquals("삭제", ((TextView) dialog().findViewById(R.id.editBtn)).getText().toString());
        // For the link's pin the edit button reads 삭제 and removes it: the pin disappears and
        // WebLinkTitle is cleared.
        click(dialog().findViewById(R.id.editBtn));
        for (Marker m : map().getMarkers())
            assertTrue(!"링크".equals(m.getTitle()));
        assertNull(app().getSharedPreferences("configurations", 0).getString("WebLinkTitle", null));

        Marker home = marker("집");
        map().tapMarker(home);
        pressInWindow(home, R.id.detailBtn);
        Dialog detail = dialog();
        EditText memo = (EditText) detail.findViewById(R.id.editMemo);
        memo.requestFocus();
        idle();
        // In the lite version, focusing the memo shows a refusal dialog, which NEGATIVE closes.
        assertEquals("라이트 버전에서는 이 기능을 제공하지 않습니다.", dialogMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        // With item004 owned, a changed memo asks for confirmation when it loses focus, and
        // POSITIVE writes it to the database.
        InAppBillingService.ownForTest(StoreFragment.productID_item004, true);
        try {
            memo.requestFocus();
            memo.setText("샘물");
            memo.clearFocus();
            idle();
            assertEquals("메모가 변경되었습니다. 적용 하시겠습니까?", dialogMessage());
            press(AlertDialog.BUTTON_POSITIVE);
        } finally {
            InAppBillingService.ownForTest(StoreFragment.productID_item004, false);
        }
        simbaddaDbOpenHelper db = new simbaddaDbOpenHelper(app()).open();
        Cursor c = db.getAllLocationEntries();
        // Only one place is saved, so the first row is 집.
        c.moveToFirst();
        assertEquals("샘물", c.getString(c.getColumnIndex("memo")));
        c.close();

        click(detail.findViewById(R.id.driveBtn));
        Intent drive = shadowOf(activity).getNextStartedActivity();
        // driveBtn starts Google Maps navigation to the place's coordinates.
        assertEquals("google.navigation:q=37.5547,126.9707", drive.getData().toString());
        assertEquals("com.google.android.apps.maps", drive.getPackage());
    }

    @Test
    public void searchShowsPinsAndResultList() throws Exception {
        startWebServices();
        start();
        click(R.id.tabMap);
        layout();
        click(R.id.searchBtn);
        EditText keyword = (EditText) view(R.id.searchKeyword);
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty keyword is refused with a toast.
        assertEquals("검색어를 입력해주세요.", toast());

        keyword.setText("산");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Results show up only after the keyword is sent, so this polls until the result-list
        // button is visible.
        waitFor(() -> view(R.id.searchListBtnWrapper).getVisibility() == View.VISIBLE);
        Set<String> points = new HashSet<String>();
        for (Marker m : map().getMarkers())
            points.add(m.getPosition().latitude + "," + m.getPosition().longitude);
        // Equal sizes mean no two pins share a position once paged results are merged.
        assertEquals(map().getMarkers().size(), points.size());
        assertTrue("paged results merged", map().getMarkers().size() > 10);

        click(R.id.searchListBtn);
        // Picking entry 1 of the result list shows that pin's window and moves the camera to it.
        pick(1);
        Marker second = map().getMarkers().get(1);
        assertTrue(second.isInfoWindowShown());
        assertEquals(second.getPosition().latitude, map().getCameraPosition().target.latitude, 1e-6);

        pressInWindow(second, R.id.detailBtn);
        // For a search result, the send button reads 이 위치 저장 and saves the place under the
        // result's title.
        assertEquals("이 위치 저장", ((TextView) dialog().findViewById(R.id.sendpointBtn)).getText().toString());
        String title = ((TextView) dialog().findViewById(R.id.title)).getText().toString();
        click(dialog().findViewById(R.id.sendpointBtn));
        click(dialog().findViewById(R.id.applyBtn));
        assertEquals(Arrays.asList("1. " + title), storedPlaces());

        // a name holding '&' is searched as one keyword
        keyword.setText("산&들 쉼터");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The '&' must not split the query, and the result at index 1 keeps the whole name as its
        // title.
        waitFor(() -> map().getMarkers().size() == 2);
        assertEquals("산&들 쉼터", map().getMarkers().get(1).getTitle());

        keyword.setText("없는곳");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A keyword with no match ends in a toast, which is polled for because it also shows up
        // only after sending.
        waitFor(() -> "일치하는 항목이 없습니다.".equals(toast()));
    }
}
