/*
 * Base class for the Robolectric tests. It starts MainActivity with the launcher intent or a given
 * intent, and runs the main looper, which the tests advance with idle, later and waitFor. Helpers
 * store places before the start, fake GPS fixes, send touches and reach views through the fragment
 * in the container. They also read dialogs, toasts and logs. The web services stub is started by
 * the tests that need it and stopped after each test.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import kr.co.mf.simbadda.activity.MainActivity;
import webservices.WebServicesStub;

/** Starts the app as a user does and drives it. */
public abstract class AppRun {
    protected ActivityController<MainActivity> controller;
    /**
     * Set by start. After controller.recreate() it still refers to the old instance, so use
     * controller.get() for the new one.
     */
    protected MainActivity activity;
    private WebServicesStub server;

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity start() {
        // The launcher intent has the MAIN action, so no link is read and Home opens.
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    protected MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the fragment transaction that onCreate committed, so screen() is ready.
        idle();
        return activity;
    }

    /** The web services stand-in, on HTTPS's port 443, where the hosts file sends the services' names. */
    protected void startWebServices() throws Exception {
        // The relative path resolves against the working directory of the test run.
        server = WebServicesStub.start(443, Paths.get("stubs/places.csv"));
    }

    @After
    public void stopWebServices() {
        // Only tests that called startWebServices have a server to stop.
        if (server != null)
            server.stop();
    }

    /** The device gets a GPS fix; altitude may be null for a fix without one. */
    protected static void fix(double lat, double lng, Double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Accuracy 5 is what Home shows as "± 5m".
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime timestamp are set to now.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (altitude != null)
            l.setAltitude(altitude);
        // The fix is delivered to the location listeners and also becomes the last known location.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen lay itself out (frames are drawn on the main looper's clock). */
    protected void layout() {
        // Advances the looper clock by 100 ms.
        later(100);
    }

    /** A saved place, stored before the app starts. */
    protected static long savedPlace(int order, String title, double lat, double lng, int pinColor) {
        // open() returns the helper, so it can be chained. The returned value is the id of the new
        // row.
        kr.co.mf.simbadda.database.simbaddaDbOpenHelper db = new kr.co.mf.simbadda.database.simbaddaDbOpenHelper(app()).open();
        long id = db.insertLocationEntry(new kr.co.mf.simbadda.data.locationEntry(0, order, lat, lng, null, pinColor, title));
        db.close();
        return id;
    }

    /** The stored places, "order. title" each, in order. */
    protected static java.util.List<String> storedPlaces() {
        kr.co.mf.simbadda.database.simbaddaDbOpenHelper db = new kr.co.mf.simbadda.database.simbaddaDbOpenHelper(app()).open();
        android.database.Cursor c = db.getAllLocationEntries();
        java.util.List<String> places = new java.util.ArrayList<String>();
        while (c.moveToNext())
            places.add(c.getInt(c.getColumnIndex("displayorder")) + ". " + c.getString(c.getColumnIndex("title")));
        c.close();
        return places;
    }

    /** A finger down at (x, y) of v, moved to (x2, y2) and lifted. */
    protected void drag(View v, float x, float y, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and are 50 ms apart. They go straight to v, not
        // through its parents.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x2, y2, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    protected void later(long millis) {
        // Moves the looper clock forward and runs every task that is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Lets background work (network threads) report back, until cond holds. */
    protected void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Up to 400 rounds, each with 25 ms of looper time and 25 ms of real sleep, so about 10 s
        // of real time. The sleep lets network threads finish, and the looper time runs the
        // results they post.
        for (int i = 0; i < 400; i++) {
            later(25);
            if (cond.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        fail("condition never held");
    }

    protected Fragment screen() {
        // view(id) and text(id) fail with an exception when there is no screen or its view is
        // missing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected View view(int id) {
        return screen().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        // Falls back to the activity's own views, such as the tab bar, when the screen lacks the
        // id.
        click(view(id) != null ? view(id) : activity.findViewById(id));
    }

    protected void click(View v) {
        v.performClick();
        // idle runs the fragment change or other work that the click posted.
        idle();
    }

    protected GoogleMap map() {
        return ((MapView) view(R.id.mapView)).getMap();
    }

    /** The pin with this title. */
    protected com.google.android.gms.maps.model.Marker marker(String title) {
        for (com.google.android.gms.maps.model.Marker m : map().getMarkers())
            if (title.equals(m.getTitle()))
                return m;
        // AssertionError fails the test with the missing title.
        throw new AssertionError("no pin " + title);
    }

    protected static Dialog dialog() {
        // Null if no dialog has been shown.
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return shadowOf((AlertDialog) dialog()).getMessage().toString();
    }

    /** Presses the latest alert's button (AlertDialog.BUTTON_POSITIVE and so on). */
    protected void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** Picks item i of the latest list alert. */
    protected void pick(int i) {
        // Clicks row i of the dialog's list, as if tapped.
        shadowOf((AlertDialog) dialog()).clickOnItem(i);
        idle();
    }

    /** What the app logged under tag, oldest first. */
    protected static java.util.List<String> logs(String tag) {
        java.util.List<String> messages = new java.util.ArrayList<String>();
        // ShadowLog captures android.util.Log calls made during the test.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    protected static String toast() {
        // Text of the most recent toast, or null if none was shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
