/*
 * Drives WeatherActivity against the AccuWeatherStandIn api, which is started before and stopped
 * after each test. Cities are stored in the forecast table the way the add-city screen stores
 * them. The activity is launched from the package's launcher intent, and its views are compared
 * with the forecast JSON read back from the row marked current_top. Helpers find drawer items by
 * walking the view tree for their text, pull the swipe layout down with touch events, and poll
 * metric counters that are written asynchronously. The tests cover the no-city path to settings,
 * the detail screen, picking a city, refresh and its timeout, the help overlay and the outbound
 * links.
 */
package com.motorola.commandcenter2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.client.AWClient;
import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.settings.WeatherSettingsActivity;

import host.Device;
import host.WallpaperShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;

import standin.AccuWeatherStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class WeatherActivityTest {
    private final Device d = new Device();
    private AccuWeatherStandIn api;
    /**
     * The activity from the latest launch; the text and drawer helpers read from it.
     */
    private Activity a;

    @Before
    public void setUp() throws Exception {
        api = new AccuWeatherStandIn().start();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /** Stores a city as the add-city screen does: its API key, name, state id and forecast. */
    private void city(String key, int order, boolean top) throws Exception {
        // Fetches the model for key through AWClient while api is running. Its ARRAY_LOCATION
        // supplies the city and state id stored with the row.
        AWWeatherModel m = new AWClient().getAwWeather(key, null);
        JSONObject loc = m.obj().getJSONObject("ARRAY_LOCATION");
        ContentValues v = new ContentValues();
        v.put("location_code", key);
        v.put("city", loc.getString("TEXT_CITY"));
        v.put("state", loc.getString("TEXT_STATE_ID"));
        v.put("forecast_json", m.obj().toString());
        v.put("last_update", System.currentTimeMillis());
        v.put("last_partial_update", System.currentTimeMillis());
        v.put("display_order", order);
        d.app.getContentResolver().insert(Weather.Forecast.CONTENT_URI, v);
        // The top city is named as "City, ST", the same form the title and drawer show.
        if (top) {
            Weather.updateTopCity(d.app, loc.getString("TEXT_CITY") + ", " + loc.getString("TEXT_STATE_ID"));
        }
    }

    /** Current location on, a fix in Chicago: the service stores that row, with its MinuteCast. */
    private void here() {
        d.grantPermissions();
        // The preference, the location fix and the permissions are all in place before
        // addCurrentLocationForecast runs.
        Preferences.setUseCurrentLocation(d.app, true);
        d.setLocation(41.88, -87.63);
        Weather.addCurrentLocationForecast(d.app);
        d.settle();
    }

    private ActivityController<WeatherActivity> launch() {
        // Launches with this package's launcher intent, as a home-screen tap would.
        ActivityController<WeatherActivity> c = d.launch(WeatherActivity.class,
                d.app.getPackageManager().getLaunchIntentForPackage(d.app.getPackageName()));
        a = c.get();
        return c;
    }

    private String top(String column) {
        // Reads only the row flagged current_top = 1; returns null when no row is top.
        try (Cursor c = d.app.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {column}, "current_top = 1", null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String deg(JSONObject o, String key, boolean celsius) throws Exception {
        int f = o.getInt(key);
        // Forecast values are Fahrenheit; in Celsius mode Weather.toCelsius converts before the
        // degree sign is appended.
        return (celsius ? Weather.toCelsius(f) : f) + "\u00B0";
    }

    /** The drawer item (or any view) showing this text. */
    private static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose text matches exactly, trying a
        // ViewGroup's children in order.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View drawerItem(String text) {
        // Returns the parent of the matched text; the parent is what the tests click.
        return (View) find(a.findViewById(R.id.nav_view), text).getParent();
    }

    private SubMenu cities() {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.list_cities).getSubMenu();
    }

    /** Pulls the detail down until the spinner shows and has moved into place. */
    private SwipeRefreshLayout swipe() throws Exception {
        SwipeRefreshLayout swipe = a.findViewById(R.id.activity_main_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // One down at y 50, moves every 20 px up to 580, then up at 600, all with the same
        // timestamp; the 550 px pull has to start a refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y < 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The end of the spinner's move: Robolectric runs view animations without calling it.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(swipe.getChildAt(0).getId() == R.id.fragment_container ? 1 : 0));
        return swipe;
    }

    private String nextActivity() {
        Intent next = shadowOf(d.app).getNextStartedActivity();
        // null when no activity was started, otherwise the started class name.
        return next == null ? null : next.getComponent().getClassName();
    }

    private int waitFor(String metric) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 s, stopping once the metric is non-zero, and
        // returns whatever it then holds.
        for (int i = 0; i < 100 && Preferences.getIntPref(d.app, metric, 0) == 0; i++) {
            Thread.sleep(20);
        }
        return Preferences.getIntPref(d.app, metric, 0);
    }

    @Test
    public void noCityOpensSettingsAndFinishes() {
        launch();
        // With no stored city the activity hands over to settings with its explicit action and
        // finishes, starting nothing else.
        Intent next = shadowOf(d.app).getNextStartedActivity();
        assertEquals(WeatherSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.motorola.commandcenter2.weather.action.START_WEATHER_SETTINGS", next.getAction());
        assertTrue(a.isFinishing());
        assertEquals(null, shadowOf(d.app).getNextStartedActivity());
    }

    @Test
    public void detailOfTopCityInChosenUnit() throws Exception {
        // A wallpaper bitmap is set so that the detail background is expected to be a
        // BitmapDrawable.
        WallpaperManager.getInstance(d.app).setBitmap(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        here();
        // 346935 is stored with display order 1, after the current-location row; it shows as the
        // second drawer city.
        city("346935", 1, false);
        ActivityController<WeatherActivity> c = launch();
        // Expected values come from the same forecast JSON the activity shows, so the checks hold
        // for whatever api returns.
        JSONObject w = new JSONObject(top("forecast_json"));
        assertEquals("Current location", a.getTitle().toString());
        assertEquals("Chicago, IL", text(R.id.header_city));
        assertEquals(deg(w, "CURRENT_TEMP", false), text(R.id.current_temp));
        assertEquals(deg(w, "CURRENT_TEMP", false), text(R.id.header_temp));
        assertEquals("RealFeel® " + deg(w, "REALFEEL_TEMP", false), text(R.id.real_feel_temp));
        assertEquals(w.getString("WEATHER_TEXT"), text(R.id.phrase));
        assertTrue(((AnimationDrawable) a.findViewById(R.id.weather_icon).getBackground()).isRunning());
        assertEquals(deg(w, "MAX_TEMP", false), text(R.id.high_temp));
        assertEquals(deg(w, "MIN_TEMP", false), text(R.id.low_temp));
        assertEquals("Updated just now", text(R.id.last_update));
        assertEquals(top("min_cast"), text(R.id.minute_cast));
        assertTrue(a.findViewById(R.id.detail_layout).getBackground() instanceof BitmapDrawable);
        ViewGroup hours = a.findViewById(R.id.hour_weather_list);
        assertEquals(DetailWeatherFragment.mMaxHoursInList, hours.getChildCount());
        // The first hour row shows entry 1 of ARRAY_HOURS_WEATHER, not entry 0; which time string
        // it uses depends on the 24-hour setting.
        JSONObject hour1 = w.getJSONArray("ARRAY_HOURS_WEATHER").getJSONObject(1);
        assertEquals(hour1.getString(DateFormat.is24HourFormat(a) ? "HOUR_FORMAT_24" : "HOUR_FORMAT_12"),
                ((TextView) hours.getChildAt(0).findViewById(R.id.time)).getText().toString());
        ViewGroup days = a.findViewById(R.id.day_weather_list);
        assertEquals(DetailWeatherFragment.mMaxDaysInList, days.getChildCount());
        // Day rows line up with ARRAY_DAYS_WEATHER by index, here index 2.
        JSONObject day = w.getJSONArray("ARRAY_DAYS_WEATHER").getJSONObject(2);
        assertEquals(day.getString("DAY_PHRASE"), ((TextView) days.getChildAt(2).findViewById(R.id.condition)).getText().toString());
        assertEquals(deg(day, "HIGH_TEMP", false), ((TextView) days.getChildAt(2).findViewById(R.id.highTemp)).getText().toString());
        SubMenu cities = cities();
        assertEquals(2, cities.size());
        assertEquals("Current location", cities.getItem(0).getTitle().toString());
        assertTrue(cities.getItem(0).isChecked());
        assertEquals("Phoenix, AZ", cities.getItem(1).getTitle().toString());
        assertFalse(cities.getItem(1).isChecked());

        // The unit preference is changed while paused; on resume the same readings show in
        // Celsius.
        c.pause();
        Preferences.getAppSharedPreferences(d.app).edit().putString("unit_list_preference", "Celsius").commit();
        c.resume();
        d.settle();
        assertEquals(deg(w, "CURRENT_TEMP", true), text(R.id.current_temp));
        assertEquals(deg(w, "MIN_TEMP", true), text(R.id.low_temp));
    }

    @Test
    public void pickedCityBecomesTop() throws Exception {
        city("348308", 0, true);
        city("351409", 1, false);
        launch();
        // Picking Seattle (key 351409) must make it the current_top row and write it to the widget
        // table with its current temperature.
        drawerItem("Seattle, WA").performClick();
        d.settle();
        assertEquals("351409", top("location_code"));
        JSONObject w = new JSONObject(top("forecast_json"));
        try (Cursor c = d.app.getContentResolver().query(Weather.Widget.CONTENT_URI, new String[] {"city", "current_temp"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Seattle", c.getString(0));
            assertEquals(w.getInt("CURRENT_TEMP"), c.getInt(1));
        }
        assertEquals("Seattle, WA", a.getTitle().toString());
        assertEquals("Seattle, WA", text(R.id.header_city));
        assertEquals(deg(w, "CURRENT_TEMP", false), text(R.id.current_temp));
        assertFalse(cities().getItem(0).isChecked());
        assertTrue(cities().getItem(1).isChecked());

        // Back from settings with Chicago removed and Phoenix added: the drawer lists the new city.
        d.app.getContentResolver().delete(Weather.Forecast.CONTENT_URI, "location_code = ?", new String[] {"348308"});
        city("346935", 2, false);
        drawerItem("Settings").performClick();
        // Returning RESULT_OK from settings makes the drawer reload: the new city becomes item 1
        // and item 0 is checked.
        shadowOf(a).receiveResult(shadowOf(d.app).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("Phoenix, AZ", cities().getItem(1).getTitle().toString());
        assertTrue(cities().getItem(0).isChecked());
    }

    @Test
    public void swipeRefreshesTopCityAndCountsItsAge() throws Exception {
        city("348308", 0, true);
        launch();
        ContentValues old = new ContentValues();
        // Ages the stored forecast by 40 minutes; the refresh is expected to count that age in
        // bucket3.
        old.put("last_update", System.currentTimeMillis() - 40 * 60000);
        d.app.getContentResolver().update(Weather.Forecast.CONTENT_URI, old, null, null);
        // Kept so the test can check that a successful refresh replaces the detail fragment.
        Object before = a.getFragmentManager().findFragmentById(R.id.fragment_container);
        SwipeRefreshLayout swipe = swipe();
        assertEquals(1, waitFor("bucket3"));
        d.settle();
        // last_update must now fall within the last minute, showing the row was refetched.
        assertTrue(Long.parseLong(top("last_update")) > System.currentTimeMillis() - 60000);
        assertNotSame(before, a.getFragmentManager().findFragmentById(R.id.fragment_container));
        assertFalse(swipe.isRefreshing());

        // With the API down no forecast changes: the spinner stops after 10 s.
        api.stop();
        swipe();
        d.settle();
        // With no response the spinner keeps running; 10 s of main-looper time stops it.
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(swipe.isRefreshing());

        // Settings, and back with every city removed there: no widget row, the app closes.
        drawerItem("Settings").performClick();
        Intent settings = shadowOf(d.app).getNextStartedActivity();
        assertEquals(WeatherSettingsActivity.class.getName(), settings.getComponent().getClassName());
        d.app.getContentResolver().delete(Weather.Forecast.CONTENT_URI, null, null);
        // Returning from settings with the forecast table empty must clear the widget table and
        // finish the activity.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        try (Cursor c = d.app.getContentResolver().query(Weather.Widget.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshHelpOverlayUntilTapped() throws Exception {
        city("348308", 0, true);
        launch();
        // The first launch also starts the refresh-help overlay, which is taken here as the next
        // started activity.
        Activity overlay = d.startNextActivity().get();
        assertTrue(find(overlay.getWindow().getDecorView(), overlay.getString(R.string.refresh_help)) != null);
        overlay.findViewById(R.id.overlay_root).performClick();
        assertTrue(overlay.isFinishing());
        // Tapping the overlay turns the preference off, so the later launch starts no overlay.
        assertFalse(Preferences.getShowRefreshOverlay(d.app));
        launch();
        assertEquals(null, nextActivity());
    }

    private void assertLink(View v, String link, String metric) throws Exception {
        // Each link click must start ACTION_VIEW on exactly this link and raise its metric counter
        // to 1.
        v.performClick();
        Intent browse = shadowOf(d.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(link, browse.getDataString());
        assertEquals(1, waitFor(metric));
    }

    @Test
    public void linksOpenTheBrowserAndCount() throws Exception {
        here();
        launch();
        JSONObject w = new JSONObject(top("forecast_json"));
        assertLink(a.findViewById(R.id.current_temp), w.getString("LINK"), "cur");
        assertLink(a.findViewById(R.id.radar), w.getString("RADAR_LINK"), "radar");
        // Hour and day links come from entry 1 of their arrays; the whole hour list carries the
        // hour link, while the minute-cast link is read from the top row's min_cast_link column.
        assertLink(a.findViewById(R.id.hour_weather_list), w.getJSONArray("ARRAY_HOURS_WEATHER").getJSONObject(1).getString("LINK"), "hour");
        assertLink(a.findViewById(R.id.minute_cast), top("min_cast_link"), "min");
        assertLink(((ViewGroup) a.findViewById(R.id.day_weather_list)).getChildAt(1), w.getJSONArray("ARRAY_DAYS_WEATHER").getJSONObject(1).getString("LINK"), "day");
    }
}
