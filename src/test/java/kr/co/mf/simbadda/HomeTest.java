/*
 * Tests Home's features: the compass, weather, altimeter, navigation to a saved place, SOS
 * messages and the brightness slider. Each test sets up what it needs before or after start:
 * sensors, preferences, GPS fixes, database rows or the web services stub. It then advances the
 * looper and checks the labels, dialogs, toasts or started intents that Home produces.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import kr.co.mf.simbadda.data.sosContactEntry;
import kr.co.mf.simbadda.database.simbaddaDbOpenHelper;
import kr.co.mf.simbadda.util.latlngUtil;

/** Home's jobs: compass, weather, altimeter, navigation, SOS, brightness. */
@RunWith(AppRunner.class)
public class HomeTest extends AppRun {

    @Test
    public void compassTurnsWithTheSensors() {
        // The sensors are added before start so Home can find them when it registers.
        SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        start();
        // Lying flat, with magnetic north to the phone's right: it heads west.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.81f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{30, 0, -40}).build());
        // Looper time for the readings to reach the compass image as a rotation animation.
        later(200);
        // Reads the animation's private target angle by reflection.
        Animation turn = view(R.id.compassImg).getAnimation();
        // Heading 270 after 0: the face turns the short way, to +90.
        assertEquals(90f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0.5f);
    }

    @Test
    public void weatherShowsSunTimesAndTemperatureInTheChosenUnit() throws Exception {
        // temp_unit 1 is set before the start and gives the ℉ reading checked below.
        app().getSharedPreferences("configurations", 0).edit().putInt("temp_unit", 1).commit();
        startWebServices();
        // The fix comes before start so Home can ask the stub for weather at that point.
        fix(37.5547, 126.9707, null);
        start();
        // The answer arrives on a network thread, so the test waits until the label is shown.
        waitFor(() -> view(R.id.temperatureLable).getVisibility() == View.VISIBLE);
        assertEquals("기온\n42.8℉", text(R.id.temperatureLable));
        long sunrise = app().getSharedPreferences("configurations", 0).getLong("sunrise", 0);
        // The sunrise is stored in seconds and multiplied by 1000 to get milliseconds. kk shows
        // hours 01 to 24.
        assertEquals(DateFormat.format("kk:mm", sunrise * 1000).toString(), text(R.id.time_label1));
        assertTrue(app().getSharedPreferences("configurations", 0).getLong("weather_update_time", 0) > 0);
    }

    @Test
    public void altimeterTakesTheElevationOfAFixWithoutAltitude() throws Exception {
        startWebServices();
        // A fix without altitude makes Home look up the elevation, and the stub answers it.
        fix(37.6587, 126.9779, null);
        start();
        click(R.id.altimeterBtn);
        assertEquals(View.VISIBLE, view(R.id.altimeterWrapper).getVisibility());
        waitFor(() -> "836m".equals(text(R.id.centerAltitudeLable)));
        assertEquals(latlngUtil.convertToSexagesimal(37.6587, 126.9779), text(R.id.coordinateInfo));
    }

    @Test
    public void navigationToAListPlace() {
        // The place is 0.0087° of latitude north of the fix, at the same longitude. That is
        // roughly 965 m, the distance shown below.
        savedPlace(1, "정상", 37.6587, 126.9779, 0);
        fix(37.6500, 126.9779, 50.0);
        start();
        click(R.id.listBtn);
        // Lays the list out so that its first row exists as a child view.
        layout();
        // The row's go button brings Home back with the place as its destination.
        click(((ListView) view(R.id.lv_list)).getChildAt(0).findViewById(R.id.goBtn));
        later(200);
        assertEquals("1. 정상", text(R.id.destinationLable));
        assertEquals("965m", text(R.id.distanceLable));
        // Accuracy 5 and altitude 50 come from the fix above.
        assertEquals("오차\n± 5m", text(R.id.accuracyLable));
        assertEquals("고도\n50m", text(R.id.altitudeLable));

        // Now 0.00001° (about 1 m) away, so Home shows "목적지근처" instead of a distance.
        fix(37.65869, 126.9779, 830.0);
        later(200);
        assertEquals("목적지근처", text(R.id.distanceLable));

        // goBtn toggles navigation: one press stops it and hides the distance, the next resumes to
        // the same place and selects the button.
        click(R.id.goBtn);
        assertEquals(View.GONE, view(R.id.distanceLable).getVisibility());
        click(R.id.goBtn);
        assertEquals("1. 정상", text(R.id.destinationLable));
        assertTrue(view(R.id.goBtn).isSelected());
    }

    @Test
    public void sosOpensMessagingWithPositionForEveryContact() {
        start();
        // The first press comes before any fix, so after 3 s the toast says the current location
        // cannot be found.
        click(R.id.sosBtn);
        later(3000);
        assertEquals("현재 위치를 찾을 수 없습니다.", toast());

        fix(37.5547, 126.9707, null);
        click(R.id.sosBtn);
        later(3000);
        // With a fix but no contacts, a dialog asks the user to add SOS recipients in the
        // settings.
        assertEquals("[설정 > SOS설정]에서 SOS수신자를 추가해 주십시오.", dialogMessage());

        // The contacts are stored while the app runs; the next SOS reads them.
        simbaddaDbOpenHelper db = new simbaddaDbOpenHelper(app()).open();
        db.insertSoscontactEntry(new sosContactEntry(0, "a", "010-1111-1111"));
        db.insertSoscontactEntry(new sosContactEntry(0, "b", "010-2222-2222"));
        click(R.id.sosBtn);
        later(3000);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // Every number is followed by ";", including the last one.
        assertEquals("010-1111-1111;010-2222-2222;", sms.getStringExtra("address"));
        String body = sms.getStringExtra("sms_body");
        assertTrue(body.startsWith("도와주세요! 위험에 처해있습니다!\n나의 위치"));
        // The body carries a simbadda link in the format openWebLink reads, with a percent-encoded
        // title and the fix's lat,lng.
        assertTrue(body.contains("simbadda://?t=%EC%9B%B9%20%EB%A7%81%ED%81%AC%20%EC%9C%84%EC%B9%98&q=37.5547,126.9707"));

        // the activity is recreated (a turn of the device) within the 3 s: the old screen's SOS is dropped
        click(R.id.sosBtn);
        // The activity is recreated within the 3 s, and the new instance starts no messaging
        // intent.
        controller.recreate();
        later(3000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void brightnessSliderSetsTheWindowBrightness() {
        start();
        layout();
        SeekBar bar = (SeekBar) view(R.id.brightnessBar);
        // The right end of the track, inside the padding, sets the maximum.
        float end = bar.getWidth() - bar.getPaddingRight();
        drag(bar, end, bar.getHeight() / 2f, end, bar.getHeight() / 2f);
        // At the slider's end the progress is 250 and the window brightness is 1.0.
        assertEquals(250, bar.getProgress());
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }
}
