/*
 * Runs MainActivity end to end through the AppRun helpers. Each test first sets up device state,
 * such as a camera with a flash, a location, a contacts provider or a link Intent, and then calls
 * start() before touching views. Deeper screens are reached by tab and button clicks. Results are
 * read from views, from the "configurations" shared preferences and from the app database through
 * simbaddaDbOpenHelper. Paid features are switched on with InAppBillingService.ownForTest and
 * switched off again in a finally block, so later tests still see the lite limits.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import kr.co.mf.simbadda.activity.MainActivity;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.fragment.HomeFragment;
import kr.co.mf.simbadda.fragment.MapFragment;
import kr.co.mf.simbadda.fragment.SOSsettingFragment;
import kr.co.mf.simbadda.fragment.StoreFragment;

/** Flashlight, config, SOS settings, store and web link: what MainActivity joins. */
@RunWith(AppRunner.class)
public class MainActivityTest extends AppRun {

    @Test
    public void flashlightButtonSwitchesTheTorch() throws Exception {
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Marks camera "0" as having a flash, so the button has a torch to switch; the camera is
        // registered before start().
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", cc);
        start();
        click(R.id.flashLightBtn);
        assertTrue(shadowOf(cm).getTorchMode("0"));
        click(R.id.flashLightBtn);
        assertFalse(shadowOf(cm).getTorchMode("0"));
        // A third click turns the torch back on, so the last check shows that switching to the
        // Home tab turns it off.
        click(R.id.flashLightBtn);
        click(R.id.tabHome);
        assertFalse("off when Home is destroyed", shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void configUnitsAreStoredAndUsedByHome() throws Exception {
        // 100.0 is the altitude; with feet selected the altimeter shows 100 / 0.3048 ≈ 328.08,
        // displayed as 328ft.
        fix(37.6587, 126.9779, 100.0);
        start();
        click(R.id.listBtn);
        click(R.id.tabConfig);
        RadioGroup height = (RadioGroup) view(R.id.height_unit);
        // Child 1 of the height group is the feet choice, stored at once as height_unit 1.
        height.getChildAt(1).performClick();
        assertEquals(1, app().getSharedPreferences("configurations", 0).getInt("height_unit", 0));
        click(R.id.tabHome);
        click(R.id.altimeterBtn);
        assertEquals("328ft", text(R.id.centerAltitudeLable));
        click(R.id.tabConfig);
        // Back on the config screen, the checked button is restored from the stored unit.
        assertTrue(((android.widget.RadioButton) ((RadioGroup) view(R.id.height_unit)).getChildAt(1)).isChecked());
        click(R.id.configSOSBtn);
        assertTrue(screen() instanceof SOSsettingFragment);
    }

    /** The device's contacts: one phone row for whatever is picked. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Builds the cursor from the caller's projection and adds one row of two values, so the
         * app's query must ask for exactly two columns, since MatrixCursor rejects a row of
         * another length. URI and selection are ignored, so every lookup gets the same contact.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{"홍길동", "010-1234-5678"});
            return c;
        }
        /**
         * The remaining operations do nothing; they only complete the ContentProvider contract.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void pickContact() {
        // Add must start an ACTION_PICK activity for result. It is answered with RESULT_OK and a
        // phone URI for row 1, which the app then looks up through the provider, and idle() lets
        // that result be handled.
        click(R.id.addBtn);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        idle();
    }

    @Test
    public void pickedContactLandsInSosListAndDatabase() {
        // Registered under the contacts authority, so the phone URI that pickContact hands back
        // resolves to the Contacts class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start();
        click(R.id.tabMap);
        click(R.id.tabConfig);
        click(R.id.configSOSBtn);
        pickContact();
        ListView list = (ListView) view(R.id.lv_list);
        assertEquals(1, list.getAdapter().getCount());
        simbaddaDbOpenHelper db = new simbaddaDbOpenHelper(app()).open();
        Cursor c = db.getAllSoscontactEntries();
        assertTrue(c.moveToFirst());
        // The stored number comes from the second value of the provider's single row.
        assertEquals("010-1234-5678", c.getString(c.getColumnIndex("number")));
        c.close();

        click(R.id.addBtn);
        // The lite version allows one SOS contact, so a second add shows this dialog instead of
        // the picker.
        assertEquals("라이트 버전에서는 1개까지만 지정 가능합니다.", dialogMessage());
        // Owning item002 lifts the limit, and the finally block removes it again even if an
        // assertion fails.
        InAppBillingService.ownForTest(StoreFragment.productID_item002, true);
        try {
            pickContact();
            assertEquals(2, ((ListView) view(R.id.lv_list)).getAdapter().getCount());
        } finally {
            InAppBillingService.ownForTest(StoreFragment.productID_item002, false);
        }
        ListView contacts = (ListView) view(R.id.lv_list);
        // The listener needs only position 0 and no view; it asks for confirmation before
        // deleting.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, contacts.getAdapter().getCount());
        c = db.getAllSoscontactEntries();
        // The deletion removes the row from the database as well as from the list.
        assertEquals(1, c.getCount());
        c.close();

        android.widget.EditText message = (android.widget.EditText) view(R.id.sosMessage);
        message.requestFocus();
        message.setText("길을 잃었습니다");
        // Moving focus to the list and clearing the field's focus triggers saving the message, and
        // idle() lets that save run before the preferences are read.
        view(R.id.lv_list).requestFocus();
        message.clearFocus();
        idle();
        assertEquals("길을 잃었습니다", app().getSharedPreferences("configurations", 0).getString("sos_message", null));
    }

    @Test
    public void storeShowsPricesAndPurchaseAnswersUnpaid() {
        start();
        click(R.id.tabList);
        click(R.id.tabConfig);
        click(R.id.configStoreBtn);
        assertTrue(screen() instanceof StoreFragment);
        assertEquals("₩2,200", text(R.id.priceItem003));
        click(R.id.item003);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase is started for result with REQUEST_PURCHASE. PurchaseActivity then runs for
        // real, and its result code and intent are handed back as the activity would receive them.
        assertEquals(StoreFragment.REQUEST_PURCHASE, started.requestCode);
        Intent buy = started.intent;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
        shadowOf(activity).receiveResult(buy, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        idle();
        // The answer is not a completed purchase, so a toast says so and item003 stays unowned.
        assertEquals("구매가 완료되지 않았습니다.", toast());
        assertFalse(activity.hasItem(StoreFragment.productID_item003));
        // Back from the store returns to the config screen that opened it.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof kr.co.mf.simbadda.fragment.ConfigFragment);
        click(R.id.tabList);
        // Three places reach the lite limit of three; the fourth add shows the limit dialog, and
        // its positive button opens the store.
        for (int i = 0; i < 3; i++) {
            click(R.id.addBtn);
            pick(1);
            ((android.widget.EditText) dialog().findViewById(R.id.titleEdit)).setText("p" + i);
            click(dialog().findViewById(R.id.applyBtn));
        }
        click(R.id.addBtn);
        assertEquals("라이트 버전에서는 3개까지만 저장 가능합니다.", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen() instanceof StoreFragment);
    }

    @Test
    public void webLinkOpensTheMapAtTheLinkPin() {
        // The t parameter is percent-encoded and must reach both the preference and the marker
        // decoded. The link opens the map with the pin's info window shown and the camera on q.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("simbadda://?t=%EC%9B%B9%20%EB%A7%81%ED%81%AC&q=37.5547,126.9707")));
        assertTrue(screen() instanceof MapFragment);
        assertEquals("웹 링크", app().getSharedPreferences("configurations", 0).getString("WebLinkTitle", null));
        Marker link = map().getMarkers().get(0);
        assertEquals("웹 링크", link.getTitle());
        assertTrue(link.isInfoWindowShown());
        assertEquals(37.5547, map().getCameraPosition().target.latitude, 1e-4);

        // KakaoTalk's app button on a sent place, its parameter URL-encoded
        Intent kakao = new Intent(Intent.ACTION_VIEW, Uri.parse(app().getString(R.string.kakao_scheme)
                + "://kakaolink?t=%EB%8C%80%EC%B2%AD%EB%B4%89&q=38.1192%2C128.4655"));
        // Resolving the intent checks that the manifest routes the KakaoTalk scheme to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), app().getPackageManager().resolveActivity(kakao, 0).activityInfo.name);
        start(kakao);
        // Here the comma in q arrives as %2C and must still split into 38.1192 and 128.4655.
        assertTrue(screen() instanceof MapFragment);
        assertTrue(marker("대청봉").isInfoWindowShown());
        assertEquals(128.4655, map().getCameraPosition().target.longitude, 1e-4);
        // A link with no q has no point, so the app opens on Home.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(app().getString(R.string.kakao_scheme) + "://kakaolink")));
        assertTrue("no point: Home", screen() instanceof HomeFragment);
    }
}
