/*
 * One activity swaps every screen into R.id.container: tab clicks and the fragments' callbacks
 * each build a new fragment and replace the current one, and only the store and SOS settings
 * screens go on the back stack. Every opening of the map goes through showMap, which hands
 * MapFragment an optional start flag and a saved-place index. At a fresh start, a VIEW intent
 * carrying a simbadda or KakaoTalk link is parsed, stored in the "configurations" preferences and
 * shown on the map; any other start opens Home. Results from the contact picker and from billing
 * come back through onActivityResult. mDestLocation and smsSuccessCnt are public state that the
 * fragments read and write directly.
 */
package kr.co.mf.simbadda.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;

import java.net.URLDecoder;

import kr.co.mf.simbadda.R;
import kr.co.mf.simbadda.data.locationEntry;
import kr.co.mf.simbadda.fragment.ConfigFragment;
import kr.co.mf.simbadda.fragment.HomeFragment;
import kr.co.mf.simbadda.fragment.ListFragment;
import kr.co.mf.simbadda.fragment.MapFragment;
import kr.co.mf.simbadda.fragment.SOSsettingFragment;
import kr.co.mf.simbadda.fragment.StoreFragment;
import kr.co.mf.simbadda.util.OnFragmentInteractionListener;
import kr.co.mf.simbadda.util.adViewController;

/**
 * The one activity. It hosts the screens in its container, switches them from the tab bar and the
 * fragments' callbacks, and owns the flashlight, the store's billing and the ad banner.
 */
public class MainActivity extends FragmentActivity implements OnFragmentInteractionListener {
    /**
     * Tag for the debug log lines written for a bad link and for a torch failure.
     */
    private static final String logTag = "mainActivity";

    /** Destination that HomeFragment reads when it starts with goDestination. */
    public locationEntry mDestLocation;
    /** SOS messages sent; HomeFragment clears it before each SOS. */
    public int smsSuccessCnt = 0;

    /**
     * Set in onCreate and used for four things: starting a purchase, owned checks, the store's
     * price list and reading a purchase result.
     */
    private InAppBillingService mBilling;
    /**
     * Holds both banner views and is released in onDestroy.
     */
    private adViewController mAdViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before Home or the map is shown below, because fragments reach it through
        // purchaseItem, hasItem and configStoreBtnClick.
        mBilling = new InAppBillingService();

        findViewById(R.id.tabHome).setOnClickListener(tabClickListener);
        findViewById(R.id.tabMap).setOnClickListener(tabClickListener);
        findViewById(R.id.tabList).setOnClickListener(tabClickListener);
        findViewById(R.id.tabConfig).setOnClickListener(tabClickListener);

        // Each banner view comes from its own ad library, and both are handed to one controller.
        mAdViewController = new adViewController((AdView) findViewById(R.id.admobView),
                (net.daum.adam.publisher.AdView) findViewById(R.id.adamView));

        // Restored fragments come back by themselves; a fresh start opens a link or Home.
        if (savedInstanceState == null && !openWebLink(getIntent())) {
            showFragment(new HomeFragment(), null, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdViewController is always set in onCreate, so it is non-null here.
        mAdViewController.destroy();
    }

    /**
     * No tab screen is put on the back stack. The Map tab passes no flag and index -1, so the map
     * opens with no start action and no chosen place.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tabHome) {
                showFragment(new HomeFragment(), null, false);
            } else if (v.getId() == R.id.tabMap) {
                showMap(null, -1);
            } else if (v.getId() == R.id.tabList) {
                showFragment(new ListFragment(), null, false);
            } else if (v.getId() == R.id.tabConfig) {
                showFragment(new ConfigFragment(), null, false);
            }
        }
    };

    /**
     * replace removes whatever fragment the container holds, and args may be null. With
     * addToBackStack, Back undoes the replacement. commit only schedules the change, so the new
     * screen appears once the main looper runs.
     */
    private void showFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Opens the map. flag names the start action MapFragment reads, or is null; index is the saved
     * place to show, -1 for none.
     */
    private void showMap(String flag, int index) {
        // The index is always put in the arguments, so MapFragment can read -1 as "none". For
        // example, selectListItem(3) gives {adjustToPositionWithIndex=3}, and locationAddFromMap
        // gives {locationAddFromMap=true, adjustToPositionWithIndex=-1}.
        Bundle args = new Bundle();
        if (flag != null) {
            args.putBoolean(flag, true);
        }
        args.putInt("adjustToPositionWithIndex", index);
        showFragment(new MapFragment(), args, false);
    }

    /**
     * A link the app writes, simbadda://?t=TITLE&q=LAT,LNG or simbadda://t=TITLE&q=LAT,LNG, or
     * KakaoTalk's app button, kakao<app key>://kakaolink?t=TITLE&q=LAT,LNG, is stored as the web
     * link place and shown on the map. Returns false for any other start.
     */
    private boolean openWebLink(Intent intent) {
        // A launcher start has the MAIN action, not VIEW, so it returns false here and onCreate
        // opens Home.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return false;
        }
        // The KakaoTalk scheme comes from a string resource, and only the host kakaolink is
        // accepted under it.
        boolean kakao = getString(R.string.kakao_scheme).equals(intent.getData().getScheme())
                && "kakaolink".equals(intent.getData().getHost());
        if (!kakao && !"simbadda".equals(intent.getData().getScheme())) {
            return false;
        }
        String title = null;
        String[] latlng = null;
        String query = intent.getData().toString().substring(
                kakao ? (intent.getData().getScheme() + "://kakaolink").length() : "simbadda://".length());
        // One leading "?" is dropped, so both link forms split the same way. Unknown parameters
        // are ignored, and a later t= or q= overrides an earlier one.
        for (String param : query.replaceFirst("^\\?", "").split("&")) {
            if (param.startsWith("t=")) {
                try {
                    // URLDecoder turns "+" into a space and %xx escapes into UTF-8 text, so
                    // "a%20b" becomes "a b". A malformed escape throws, and the raw text is kept
                    // instead.
                    title = URLDecoder.decode(param.substring(2), "utf-8");
                } catch (Exception e) {
                    title = param.substring(2);
                }
            } else if (param.startsWith("q=")) {
                // "37.5547,126.9707" splits into two strings. An escaped comma (%2C) is decoded
                // before the split, so it separates the numbers too.
                latlng = Uri.decode(param.substring(2)).split(",");
            }
        }
        // A link with no q= (latlng is null), only one number, or a non-numeric value throws here.
        // It is logged and returns false, so Home opens instead. Values after the second one are
        // ignored.
        try {
            float lat = Float.parseFloat(latlng[0]);
            float lng = Float.parseFloat(latlng[1]);
            // commit writes synchronously, so the keys are stored before the map fragment below is
            // created to read them.
            SharedPreferences.Editor edit = getSharedPreferences("configurations", Context.MODE_PRIVATE).edit();
            // A link without t= is stored with an empty title, never null.
            edit.putString("WebLinkTitle", title == null ? "" : title);
            edit.putFloat("WebLinkLatitude", lat);
            edit.putFloat("WebLinkLongitude", lng);
            edit.commit();
        } catch (Exception e) {
            Log.d(logTag, "bad web link " + intent.getData());
            return false;
        }
        // adjustToWebLink tells MapFragment to go to the place just stored.
        showMap("adjustToWebLink", -1);
        return true;
    }

    @Override
    public void goBtnClick(locationEntry location) {
        // A locationEntry is not put in the Bundle; it is passed through this field, which must be
        // set before Home is created below.
        mDestLocation = location;
        Bundle args = new Bundle();
        args.putBoolean("goDestination", true);
        showFragment(new HomeFragment(), args, false);
    }

    @Override
    public void homeCenterBtnClick() {
        showMap(null, -1);
    }

    @Override
    public void homeListBtnClick() {
        showFragment(new ListFragment(), null, false);
    }

    @Override
    public void selectListItem(int pos) {
        // The list position becomes the saved-place index the map goes to.
        showMap(null, pos);
    }

    @Override
    public void locationSendFromMap() {
        // The map starts in the mode for sending the current location.
        showMap("locationSendFromMap", -1);
    }

    @Override
    public void locationAddFromMap() {
        // The map starts in the mode for adding a place.
        showMap("locationAddFromMap", -1);
    }

    /**
     * Switches the torch of the first camera that has a flash; null means off.
     */
    @Override
    public void flashlightOn(Boolean flashLight) {
        // Cameras are checked in getCameraIdList order, and only the first one with a flash is
        // switched. If no camera has one, nothing happens.
        CameraManager cm = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cm.getCameraIdList()) {
                // FLASH_INFO_AVAILABLE may be absent (null); Boolean.TRUE.equals counts that as no
                // flash.
                if (Boolean.TRUE.equals(cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    // Both false and null turn the torch off.
                    cm.setTorchMode(id, Boolean.TRUE.equals(flashLight));
                    return;
                }
            }
        } catch (CameraAccessException e) {
            Log.d(logTag, "flashlight: " + e);
        }
    }

    @Override
    public void purchaseItem(String s) {
        // REQUEST_PURCHASE is the request code that onActivityResult matches to read the outcome.
        mBilling.purchase(this, s, StoreFragment.REQUEST_PURCHASE);
    }

    public boolean hasItem(String productId) {
        // Screens ask here whether a product is owned; the billing service holds the answer.
        return mBilling.isOwned(productId);
    }

    /** Opens the store with the products' prices. Also called with null from purchase prompts. */
    public void configStoreBtnClick(View v) {
        // The View parameter is never read, which is why callers can pass null. The price list is
        // read when the store opens, and the store goes on the back stack, so Back returns to the
        // previous screen.
        Bundle args = new Bundle();
        args.putStringArrayList("itemList", mBilling.getSkuDetails());
        showFragment(new StoreFragment(), args, true);
    }

    public void configSOSBtnClick(View v) {
        // SOS settings goes on the back stack, so Back returns to the screen that opened it.
        showFragment(new SOSsettingFragment(), null, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no data, is ignored.
        if (requestCode == SOSsettingFragment.PICK_NUMBER && resultCode == RESULT_OK && data != null) {
            // The picked phone row gives the name and number to the SOS settings screen.
            Cursor c = getContentResolver().query(data.getData(), new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (c != null) {
                // The screen may have changed while the picker was open, so the contact is handed
                // over only if SOS settings is still the current fragment. The cursor is closed
                // either way.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                if (c.moveToFirst() && f instanceof SOSsettingFragment) {
                    ((SOSsettingFragment) f).addContactNumber(c.getString(0), c.getString(1));
                }
                c.close();
            }
        } else if (requestCode == StoreFragment.REQUEST_PURCHASE) {
            // Every result code for a purchase reaches this branch, including a cancel.
            // paidProduct gives null when no purchase completed, and the toast then says the
            // purchase was not completed; otherwise it says it was completed.
            String product = mBilling.paidProduct(resultCode, data);
            Toast.makeText(this, product != null ? "구매가 완료되었습니다." : "구매가 완료되지 않았습니다.", Toast.LENGTH_SHORT).show();
        }
    }
}
