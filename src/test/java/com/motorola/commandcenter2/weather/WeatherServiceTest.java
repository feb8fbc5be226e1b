/*
 * Drives WeatherService through broadcasts, alarm firings and locale changes on a Device, then
 * checks which forecast rows it fills, what the widget row shows and how it handles the current
 * location. Each test seeds forecast rows through the content resolver, triggers one action and
 * reads forecast_json back. Between steps, clear() resets every forecast to "{}" so that only what
 * the next action fetches shows up. A fresh AccuWeatherStandIn api is started before each test and
 * stopped after it; failedFetches replaces it mid-test, so tearDown stops the latest one.
 */
package com.motorola.commandcenter2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.AccuWeatherStandIn;

/** WeatherService's actions, sent as the app sends them, against the AccuWeather stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    /**
     * Prefix for every action string; send() and fire() append the short name to it.
     */
    private static final String W = "com.motorola.commandcenter2.weather.";
    private static final String CHI = "348308", PHX = "346935", LON = "328328";
    /**
     * Two hours in milliseconds, 2 * 3600 * 1000 = 7,200,000; rows this old are the ones the tests
     * expect a stale update to pick.
     */
    private static final long STALE = 2 * 3600 * 1000;
    private final Device d = new Device();
    private final ContentResolver cr = d.app.getContentResolver();
    private final LocationManager lm = (LocationManager) d.app.getSystemService(Context.LOCATION_SERVICE);
    private AccuWeatherStandIn api;

    @Before
    public void setUp() throws Exception {
        api = new AccuWeatherStandIn().start();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Inserts one saved city with an empty forecast whose last_update lies age milliseconds before
     * now; order goes to display_order and top to current_top.
     */
    private void city(String key, String name, String state, int order, int top, long age) {
        ContentValues v = new ContentValues();
        v.put("location_code", key);
        v.put("city", name);
        v.put("state", state);
        v.put("forecast_json", "{}");
        v.put("last_update", System.currentTimeMillis() - age);
        v.put("last_partial_update", 0);
        v.put("display_order", order);
        v.put("current_top", top);
        cr.insert(Weather.Forecast.CONTENT_URI, v);
    }

    /** Empties every forecast, keeping its age, to see which ones the next action fetches. */
    private void clear() {
        ContentValues v = new ContentValues();
        v.put("forecast_json", "{}");
        cr.update(Weather.Forecast.CONTENT_URI, v, null, null);
    }

    /**
     * Returns the column from the first matching row, or null when no row matches;
     * try-with-resources closes the cursor on both paths.
     */
    private String get(Uri uri, String column, String where) {
        try (Cursor c = cr.query(uri, new String[] {column}, where, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String json(String key) {
        return get(Weather.Forecast.CONTENT_URI, "forecast_json", "location_code = '" + key + "'");
    }

    /**
     * Yields the key when the row holds a fetched forecast, recognised by its ARRAY_DAYS_WEATHER
     * array, and "{}" otherwise, so CHI + "{}{}" reads as only Chicago fetched.
     */
    private String fetched(String key) {
        return json(key).contains("ARRAY_DAYS_WEATHER") ? key : "{}";
    }

    /**
     * Reads the row flagged is_current_location; null means there is no such row.
     */
    private String cur(String column) {
        return get(Weather.Forecast.CONTENT_URI, column, "is_current_location = 1");
    }

    private String widget(String column) {
        return get(Weather.Widget.CONTENT_URI, column, null);
    }

    private void send(String action) {
        d.sendBroadcast(new Intent(W + action));
    }

    /**
     * Fires each scheduled alarm whose PendingIntent carries the full action, then settles; if no
     * alarm has that action, nothing fires.
     */
    private void fire(String action) {
        ShadowAlarmManager am = shadowOf((AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms()) {
            if ((W + action).equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                am.fireAlarm(alarm);
            }
        }
        d.settle();
    }

    /**
     * Switches GPS and network together, so location is either fully on or fully off.
     */
    private void providers(boolean on) {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        d.settle();
    }

    @Test
    public void savedCities() {
        city(CHI, "Chicago", "IL", 0, 1, STALE);
        city(PHX, "Phoenix", "AZ", 1, 0, 0);
        city(LON, "London", "LND", 2, 0, STALE);
        send("action.START_WEATHER_SERVICE");
        // Starting the service is expected to fetch only the top city, even though London is just
        // as stale.
        assertEquals(CHI + "{}{}", fetched(CHI) + fetched(PHX) + fetched(LON));
        assertEquals("Chicago", widget("city"));
        assertEquals("61", widget("max_temp"));
        clear();
        send("action.START_WEATHER_SERVICE");
        assertEquals("{}", fetched(CHI));

        // Chicago was refreshed by the first start and Phoenix is fresh, so London is the one row
        // still two hours old.
        send("UPDATE_STALE_FORECASTS");
        assertEquals("{}{}" + LON, fetched(CHI) + fetched(PHX) + fetched(LON));
        clear();
        fire("PERIODIC_UPDATE_FORECASTS");
        assertEquals(CHI + "{}{}", fetched(CHI) + fetched(PHX) + fetched(LON));
        clear();
        send("UPDATE_TOP_CITY_FORECAST");
        assertEquals(CHI + "{}{}", fetched(CHI) + fetched(PHX) + fetched(LON));
        clear();
        d.changeConfiguration("fr");
        // A locale change is expected to refetch every saved city, unlike the alarm and top-city
        // actions, which touch only the top one.
        assertEquals(CHI + PHX + LON, fetched(CHI) + fetched(PHX) + fetched(LON));

        send("action.STOP_WEATHER_SERVICE");
        assertFalse(d.isRunning(WeatherService.class));
    }

    @Test
    public void currentLocation() {
        city(PHX, "Phoenix", "AZ", 0, 1, STALE);
        d.grantPermissions();
        d.setLocation(41.88, -87.63);
        send("action.START_WEATHER_SERVICE");
        Preferences.setUseCurrentLocation(d.app, true);
        Weather.addCurrentLocationForecast(d.app);
        d.settle();
        assertEquals("Chicago IL 1", cur("city") + " " + cur("state") + " " + cur("current_top"));
        assertEquals("Chicago 1", widget("city") + " " + widget("is_current"));
        assertEquals("Rain starting in 12 min", cur("min_cast"));
        assertEquals("12,5", widget("min_cast"));

        // five minutes on, in Seattle, where it rains now
        ContentValues v = new ContentValues();
        // Backdates the current-location row's partial update by 6 * 60 * 1000 = 360,000 ms before
        // the minute-cast alarm fires.
        v.put("last_partial_update", System.currentTimeMillis() - 6 * 60 * 1000);
        cr.update(Weather.Forecast.CONTENT_URI, v, Weather.CURRENT_LOCATION_SELECTION, null);
        d.setLocation(47.61, -122.33);
        fire("UPDATE_MINUTE_CAST");
        assertEquals("Rain ending in 25 min", cur("min_cast"));
        assertEquals("25,1", widget("min_cast"));
        clear();
        // The locale change refetches Phoenix and re-resolves the current location, which is now
        // Seattle in both tables.
        d.changeConfiguration("de");
        assertEquals(PHX, fetched(PHX));
        assertEquals("Seattle Seattle", cur("city") + " " + widget("city"));

        // With both providers off, the current-location row is expected to disappear and the
        // widget to fall back to Phoenix with is_current 0.
        providers(false);
        assertNull(cur("city"));
        assertEquals("Phoenix, AZ", Weather.getTopCity(d.app));
        assertEquals("Phoenix 0", widget("city") + " " + widget("is_current"));
    }

    @Test
    public void locationArrivesLater() {
        d.grantPermissions();
        Preferences.setUseCurrentLocation(d.app, true);
        // Providers are on but no fix is set, so the start leaves no current-location row and one
        // pending listener.
        providers(true);
        send("action.START_WEATHER_SERVICE");
        assertNull(cur("city"));
        assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());
        // The listener survives two timer firings and is removed on the third.
        fire("STOP_LOCATION_REQUEST_TIMER");
        fire("STOP_LOCATION_REQUEST_TIMER");
        assertEquals(1, shadowOf(lm).getRequestLocationUpdateListeners().size());
        fire("STOP_LOCATION_REQUEST_TIMER");
        assertEquals(0, shadowOf(lm).getRequestLocationUpdateListeners().size());
        send("action.START_WEATHER_SERVICE");

        d.setLocation(33.45, -112.07);
        d.settle();
        assertEquals("Phoenix 1", cur("city") + " " + cur("current_top"));
        assertEquals("120,0", widget("min_cast"));
    }

    @Test
    public void locationTimeoutRetriesOnTheServiceThread() {
        d.grantPermissions();
        Preferences.setUseCurrentLocation(d.app, true);
        d.setLocation(41.88, -87.63);
        WeatherService service = Robolectric.buildService(WeatherService.class).create().get();
        // Reads the private field mLooper by reflection; renaming that field breaks this test.
        Looper worker = ReflectionHelpers.getField(service, "mLooper");
        // Pausing the worker holds back whatever is posted to it, so the null check below shows
        // that onStartCommand did not fetch on the calling thread.
        shadowOf(worker).pause();
        service.onStartCommand(new Intent(W + "STOP_LOCATION_REQUEST_TIMER"), 0, 1);
        assertNull(cur("city")); // no fetch on the main thread
        shadowOf(worker).idle();
        assertEquals("Chicago", cur("city"));
    }

    @Test
    public void failedFetches() throws Exception {
        city(CHI, "Chicago", "IL", 0, 1, STALE);
        city("999999", "Nowhere", "XX", 1, 0, STALE);
        send("action.START_WEATHER_SERVICE");
        send("UPDATE_STALE_FORECASTS");
        assertEquals("{}", json("999999"));
        clear();
        ContentValues v = new ContentValues();
        // -99 marks the widget row, so the test can see that a failed fetch leaves it untouched.
        v.put("current_temp", -99);
        cr.update(Weather.Widget.CONTENT_URI, v, null, null);
        api.stop();
        send("UPDATE_TOP_CITY_FORECAST");
        assertEquals("{} -99", fetched(CHI) + " " + widget("current_temp"));

        d.grantPermissions();
        d.setLocation(41.88, -87.63);
        Preferences.setUseCurrentLocation(d.app, true);
        send("UPDATE_CURRENT_LOCATION_FORECAST");
        assertNull(cur("city"));
        // The new api is kept in the field so tearDown stops it; the two-minute clock advance is
        // expected to trigger a retry that now succeeds.
        api = new AccuWeatherStandIn().start();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        d.settle();
        assertEquals("Chicago", cur("city"));
    }
}
