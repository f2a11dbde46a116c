/*
 * Tests the app's core rules under Robolectric, using helpers inherited from AppRun (start, click,
 * fill, view, toast, fix, waitFor, later). The pure checks call latlngUtil and MapFragment's
 * static converters directly. The screen checks either seed the "configurations" SharedPreferences
 * before start(), so Home reads a cached state, or drive the add dialogs and the map search. They
 * then read views, toasts, stored places, markers and log lines. The weather and search tests
 * first run before startWebServices() is called, expecting a failure, then start the services and
 * repeat.
 */
package kr.co.mf.simbadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import kr.co.mf.simbadda.fragment.MapFragment;
import kr.co.mf.simbadda.util.latlngUtil;

/** The rules the jobs rest on: conversions, pin colours, input parsing, units, sun progress, failures. */
@RunWith(AppRunner.class)
public class RulesTest extends AppRun {

    @Test
    public void latlngConversions() {
        // 0.5° is 30′ and 0.25° is 15′, so 37.5, 127.25 becomes 37°30′0″N and 127°15′0″E, joined
        // by two spaces.
        assertEquals("37°30′0″N  127°15′0″E", latlngUtil.convertToSexagesimal(37.5, 127.25));
        // A NaN coordinate gives null rather than a string.
        assertNull(latlngUtil.convertToSexagesimal(Double.NaN, 127));
        assertEquals(37.5, latlngUtil.convertToDecimal(37, 30, 0), 1e-9);
        // The minus sign of the degrees covers the minutes and seconds too: −(37 + 30/60 +
        // 45/3600) = −37.5125.
        assertEquals(-37.5125, latlngUtil.convertToDecimal(-37, 30, 45), 1e-9);
        // With 0 degrees the minutes still count: 30/60 = 0.5.
        assertEquals(0.5, latlngUtil.convertToDecimal(0, 30, 0), 1e-9);
        // One degree of latitude along the equator's meridian is about 110574 m, allowing 10 m
        // either way.
        assertEquals(110574, latlngUtil.getDistance(new LatLng(0, 0), new LatLng(1, 0)), 10);
    }

    @Test
    public void pinTypesAndColoursMapBothWays() {
        // Colours 0 to 6 must survive the trip to a pin type and back unchanged.
        for (int c = 0; c <= 6; c++)
            assertEquals(c, MapFragment.getColorFromPinType(MapFragment.getPinTypeFromColor(c)));
        // A colour outside 0 to 6 falls back to the RED pin type.
        assertEquals(MapFragment.pinType.RED, MapFragment.getPinTypeFromColor(9));
        assertTrue(MapFragment.isSavedLocationFromPinColor(4));
        // Colour 4 marks a saved location, but 5 and 6 do not.
        assertTrue(!MapFragment.isSavedLocationFromPinColor(5) && !MapFragment.isSavedLocationFromPinColor(6));
    }

    private void fill(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    @Test
    public void addDialogsTurnBadNumbersIntoZero() {
        start();
        click(R.id.listBtn);
        click(R.id.addBtn);
        // Option 2 opens the degree/minute/second form filled below; option 1 further on opens the
        // decimal form.
        pick(2);
        // Applying with an empty title only raises a toast and saves nothing. The fills that
        // follow go to the dialog still on screen.
        click(dialog().findViewById(R.id.applyBtn));
        assertEquals("제목을 입력하세요.", toast());
        fill(R.id.titleEdit, "dms");
        fill(R.id.latitudeDegree, "37");
        fill(R.id.latitudeMinute, "30");
        fill(R.id.latitudeSecond, "0");
        fill(R.id.longitudeDegree, "127");
        // The unparsable minute zeroes the whole longitude, with the 127 degrees dropped too. The
        // expected coordinates below are 37.5, 0, while the latitude is kept.
        fill(R.id.longitudeMinute, "x");
        fill(R.id.longitudeSecond, "0");
        click(dialog().findViewById(R.id.applyBtn));
        click(R.id.addBtn);
        pick(1);
        fill(R.id.titleEdit, "bad");
        // An unparsable latitude becomes 0, and the untouched longitude is 0 as well, giving 0, 0.
        fill(R.id.latitude, "abc");
        click(dialog().findViewById(R.id.applyBtn));
        // A layout pass makes the list rows exist before getChildAt reads them.
        layout();
        // The stored names are numbered in the order the places were added.
        assertEquals(Arrays.asList("1. dms", "2. bad"), storedPlaces());
        String[] coords = {latlngUtil.convertToSexagesimal(37.5, 0), latlngUtil.convertToSexagesimal(0, 0)};
        android.widget.ListView list = (android.widget.ListView) view(R.id.lv_list);
        for (int i = 0; i < 2; i++)
            assertEquals(coords[i], ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.tv_coordinate)).getText().toString());
    }

    private int sunProgress(long sunrise, long sunset) {
        SharedPreferences.Editor e = app().getSharedPreferences("configurations", 0).edit();
        // Temperature 300 shows as 26.9℃ (300 − 273.15 = 26.85, to one decimal). An update time of
        // now keeps the cache fresh, so Home uses it rather than fetching.
        e.putLong("sunrise", sunrise).putLong("sunset", sunset).putFloat("temperature", 300f)
                .putLong("weather_update_time", System.currentTimeMillis() / 1000).commit();
        start();
        return ((ProgressBar) view(R.id.sun_progress)).getProgress();
    }

    @Test
    public void homeSunProgressAndTemperatureFromTheCache() {
        long now = System.currentTimeMillis() / 1000;
        // Sunrise an hour ago and sunset in an hour puts the day halfway through: 50.
        assertEquals(50, sunProgress(now - 3600, now + 3600));
        assertEquals(R.drawable.home_sunrise_icon, shadowOf(((ImageView) view(R.id.sun_icon1)).getDrawable()).getCreatedFromResId());
        assertEquals("기온\n26.9℃", text(R.id.temperatureLable));
        // Before sunrise the bar is empty (0), and after sunset it is full (100).
        assertEquals(0, sunProgress(now + 3600, now + 7200));
        assertEquals(100, sunProgress(now - 7200, now - 3600));
        // Here sunset (an hour ago) comes before sunrise (in three hours), so progress runs from
        // sunset to sunrise: 1 h of 4 h = 25, with the sunset icon.
        assertEquals("night: sunset first", 25, sunProgress(now + 10800, now - 3600));
        assertEquals(R.drawable.home_sunset_icon, shadowOf(((ImageView) view(R.id.sun_icon1)).getDrawable()).getCreatedFromResId());
    }

    /** Home restores the navigation it was in, to the recent destination. */
    private static int logged(String tag, String start) {
        // Counts the log messages under tag that begin with start, over everything logged so far
        // in the run.
        int n = 0;
        for (String message : logs(tag))
            if (message.startsWith(start))
                n++;
        return n;
    }

    @Test
    public void weatherIsCachedTenMinutesAndAFailureChangesNothing() throws Exception {
        SharedPreferences config = app().getSharedPreferences("configurations", 0);
        fix(37.5547, 126.9707, null);
        start();
        // Without the services the fetch fails once. The label stays hidden and no update time is
        // stored.
        waitFor(() -> logged("weatherEngine", "error_result") == 1);
        assertEquals(View.INVISIBLE, view(R.id.temperatureLable).getVisibility());
        assertEquals(0, config.getLong("weather_update_time", 0));

        startWebServices();
        long fresh = System.currentTimeMillis() / 1000 - 60;
        config.edit().putLong("weather_update_time", fresh).commit();
        start();
        // The request logged by the failed first run is the only one, so the second start made no
        // request.
        assertEquals("a fetch 1 minute old is kept", 1, logged("weatherEngine", "request weather"));
        // 660 s old is past the ten-minute limit, so this start fetches again and stores a newer
        // update time.
        config.edit().putLong("weather_update_time", fresh - 600).commit();
        start();
        waitFor(() -> config.getLong("weather_update_time", 0) > fresh);
        assertEquals("기온\n6.0℃", text(R.id.temperatureLable));
    }

    private String distanceIn(int unit, double lat) {
        // Unit 0 is metres/kilometres, 1 is miles and 2 is yards. Navigating mode with a recent
        // destination makes Home show the distance, which later(200) gives time to fill in.
        app().getSharedPreferences("configurations", 0).edit().putInt("distance_unit", unit).putString("home_mode", "navigating")
                .putString("recent_dest", "정상").putFloat("recent_lat", (float) lat).putFloat("recent_lng", 126.9779f).commit();
        start();
        later(200);
        return text(R.id.distanceLable);
    }

    @Test
    public void homeDistanceUnits() {
        fix(37.6500, 126.9779, null);
        // 0.0087° of latitude is about 965 m, which stays in metres; 0.0187° is about 2.08 km,
        // which switches to kilometres.
        assertEquals("965m", distanceIn(0, 37.6587));
        assertEquals("2.08km", distanceIn(0, 37.6687));
        // 965 m / 1609.344 ≈ 0.60 mi. In yards, 965 / 0.9144 ≈ 1055, and the pattern allows its
        // last digit and decimals to vary.
        assertEquals("0.60mi", distanceIn(1, 37.6587));
        assertTrue(distanceIn(2, 37.6587).matches("105\\d\\.\\d\\dyd"));
    }

    @Test
    public void searchParsesPlacesAndReportsFailures() throws Exception {
        fix(37.5547, 126.9707, null);
        start();
        click(R.id.tabMap);
        click(R.id.searchBtn);
        EditText keyword = (EditText) view(R.id.searchKeyword);
        keyword.setText("서울역");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Before the services start, the search only raises the failure toast.
        waitFor(() -> "검색 실패.\n지도 위치를 조정하세요.".equals(toast()));

        startWebServices();
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> view(R.id.searchListBtnWrapper).getVisibility() == View.VISIBLE);
        int searched = 0;
        for (Marker m : map().getMarkers())
            if ("서울역".equals(m.getTitle())) {
                searched++;
                assertEquals("서울특별시 중구 한강대로 405 (000-0000-0002)", m.getSnippet());
            }
        assertEquals("one pin for one place, the near point left out", 1, searched);
    }
}
