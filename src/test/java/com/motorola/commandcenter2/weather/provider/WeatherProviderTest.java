/*
 * Uses the weather content provider through a ContentResolver: insert, query, update and delete on
 * the forecast and widget directory and item URIs, plus the MIME types those URIs report. It also
 * builds a version 1 database by hand, which the provider has to upgrade the first time it is
 * used. A third test covers TemperatureUnit conversion, the counters and cached location kept in
 * Preferences, and ForecastDbHelper's check on whether the top city is the current location. The
 * forecast() and widget() helpers fill every NOT NULL column.
 */
package com.motorola.commandcenter2.weather.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.motorola.commandcenter2.weather.Preferences;
import com.motorola.commandcenter2.weather.TemperatureUnit;
import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.settings.ForecastDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Builds a forecast row for code, named "City" + code, with top and current written to
     * current_top and is_current_location and both timestamps fixed at 1.
     */
    static ContentValues forecast(String code, int top, int current) {
        ContentValues v = new ContentValues();
        v.put("location_code", code);
        v.put("city", "City" + code);
        v.put("state", "ST");
        v.put("forecast_json", "{}");
        v.put("last_update", 1L);
        v.put("last_partial_update", 1L);
        v.put("current_top", top);
        v.put("is_current_location", current);
        return v;
    }

    /**
     * max and min are temp ± 5, so widget(70) gives 75 and 65.
     */
    private static ContentValues widget(int temp) {
        ContentValues v = new ContentValues();
        v.put("current_temp", temp);
        v.put("icon", 1);
        v.put("last_update", 1L);
        v.put("max_temp", temp + 5);
        v.put("min_temp", temp - 5);
        return v;
    }

    /**
     * Counts the rows of a full query; for an item URI this is 1 while that row exists.
     */
    private int count(Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void forecastAndWidgetRowsGoThroughDirAndItemUris() {
        Uri first = cr.insert(Weather.Forecast.CONTENT_URI, forecast("1", 1, 0));
        Uri second = cr.insert(Weather.Forecast.CONTENT_URI, forecast("2", 0, 0));
        // Inserting an existing location_code returns null, and the table keeps its two rows.
        assertNull("location_code is unique", cr.insert(Weather.Forecast.CONTENT_URI, forecast("2", 0, 0)));
        assertEquals(2, count(Weather.Forecast.CONTENT_URI));
        assertEquals(1, count(second));
        assertEquals(Weather.Forecast.CONTENT_TYPE, cr.getType(Weather.Forecast.CONTENT_URI));
        assertEquals(Weather.Forecast.CONTENT_ITEM_TYPE, cr.getType(first));
        assertEquals(Weather.Widget.CONTENT_TYPE, cr.getType(Weather.Widget.CONTENT_URI));
        // A path the provider does not match reports no type.
        assertNull(cr.getType(Uri.parse("content://" + Weather.AUTHORITY + "/other")));

        ContentValues city = new ContentValues();
        city.put("city", "Renamed");
        assertEquals(1, cr.update(Weather.Forecast.CONTENT_URI, city, "location_code = ?", new String[] {"2"}));
        city.put("city", "Top");
        // With an item URI and no selection, only the row whose id ends the URI changes.
        assertEquals(1, cr.update(first, city, null, null)); // the item URI's row alone
        Cursor c = cr.query(second, new String[] {"city"}, null, null, null);
        c.moveToFirst();
        assertEquals("Renamed", c.getString(0));
        c.close();
        assertEquals(1, cr.delete(first, null, null));
        // Deleting a row that is already gone reports 0.
        assertEquals(0, cr.delete(first, null, null));

        Uri row = cr.insert(Weather.Widget.CONTENT_URI, widget(70));
        assertEquals(Weather.Widget.CONTENT_ITEM_TYPE, cr.getType(row));
        // The widget id is parsed from the insert URI and used as a selection on the directory
        // URI.
        assertEquals(1, cr.update(Weather.Widget.CONTENT_URI, widget(71), "_id = ?",
                new String[] {String.valueOf(ContentUris.parseId(row))}));
        assertEquals(1, cr.delete(Weather.Widget.CONTENT_URI, "current_temp = ?", new String[] {"71"}));
        assertEquals(0, count(Weather.Widget.CONTENT_URI));
    }

    @Test
    public void versionOneDatabaseUpgradesWithTheChosenUnitAndLocation() {
        // Creates the file the provider opens, with the version 1 tables, before the provider
        // first touches it.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("weather"), null);
        db.execSQL("create table forecast(_id INTEGER PRIMARY KEY AUTOINCREMENT, location_code TEXT NOT NULL UNIQUE,"
                + " city TEXT, state TEXT, forecast_json TEXT NOT NULL, last_update INTEGER NOT NULL,"
                + " last_partial_update INTEGER NOT NULL, is_current_location INTEGER DEFAULT 0,"
                + " display_order INTEGER, current_top INTEGER DEFAULT 0, error INTEGER DEFAULT 0)");
        db.execSQL("create table widget(_id INTEGER PRIMARY KEY AUTOINCREMENT, current_temp INTEGER NOT NULL,"
                + " phrase TEXT, icon INTEGER NOT NULL, min_cast TEXT, last_update INTEGER NOT NULL,"
                + " max_temp INTEGER NOT NULL, min_temp INTEGER NOT NULL)");
        db.insert("widget", null, widget(50));
        db.setVersion(1);
        db.close();
        // The preferences are written before the first query, and the upgrade is expected to fill
        // the new columns from them: Celsius becomes temp_unit 1, the checked box becomes
        // is_current 1, and city stays null.
        Preferences.getAppSharedPreferences(app).edit().putString("unit_list_preference", "Celsius")
                .putBoolean("current_location_checkbox", true).commit();

        Cursor c = cr.query(Weather.Widget.CONTENT_URI, new String[] {"temp_unit", "is_current", "city"},
                null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertNull(c.getString(2));
        c.close();
        assertTrue(cr.insert(Weather.Forecast.CONTENT_URI, forecast("9", 1, 1)) != null);
    }

    @Test
    public void unitsCountersAndTopCurrentLocation() {
        // The Celsius case works out as (50 − 32) × 5 / 9 = 10; for Fahrenheit the value comes
        // back unchanged.
        assertEquals(10, TemperatureUnit.convertTemp(50, "Celsius"));
        assertEquals(50, TemperatureUnit.convertTemp(50, "Fahrenheit"));
        assertEquals(0, TemperatureUnit.getPositionByTempUnit(app, "Fahrenheit"));
        assertEquals(1, TemperatureUnit.getPositionByTempUnit(app, "Celsius"));

        // Each call adds one, so two calls leave "day" at 2.
        Preferences.writeMetricPref(app, "day");
        Preferences.writeMetricPref(app, "day");
        Preferences.setIntPref(app, "city_count", 3);
        assertEquals(2, Preferences.getIntPref(app, "day", 0));
        // After clearPrefs, "day" reads 0 rather than the -1 default, while city_count keeps its
        // 3.
        Preferences.clearPrefs(app);
        assertEquals(0, Preferences.getIntPref(app, "day", -1));
        assertEquals(3, Preferences.getIntPref(app, "city_count", 0));

        assertNull(Preferences.getCurrentLocationData(app));
        Preferences.setCurrentLocation(app, 41.88f, -87.63f);
        assertEquals(-87.63f, Preferences.getCurrentLocationData(app)[1], 0);
        Preferences.removeCurrentLocationCache(app);
        assertNull(Preferences.getCurrentLocationData(app));

        ForecastDbHelper helper = new ForecastDbHelper(app);
        cr.insert(Weather.Forecast.CONTENT_URI, forecast("1", 1, 0));
        cr.insert(Weather.Forecast.CONTENT_URI, forecast("2", 0, 1));
        // Row "1" is top and row "2" is the current location, so the check stays false until
        // updateTopCity, given the current-location label, makes the current-location row top.
        assertFalse(helper.isTopCityAndCurrentLocation());
        Weather.updateTopCity(app, app.getString(com.motorola.commandcenter2.R.string.current_location));
        assertTrue(helper.isTopCityAndCurrentLocation());
    }
}
