/*
 * Keeps the weather app's settings, current-location cache, counters and metrics in one shared
 * store. Every read and write goes through getAppSharedPreferences, so any Context a caller passes
 * reaches the same default SharedPreferences. Ordinary setters save with apply. The metric
 * counters are synchronized and save with commit, so that counts from several threads are not
 * lost. The current location is two float keys, and it counts as present only while both exist.
 */
package com.motorola.commandcenter2.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The weather app's settings, location cache, counters and metrics, all in the default
 * SharedPreferences (the settings screen writes unit_list_preference and
 * current_location_checkbox there).
 */
public class Preferences {

    /**
     * Read with a default of "Fahrenheit". TemperatureUnit converts only for "Celsius", so an
     * unset unit leaves stored Fahrenheit values as they are.
     */
    private static final String TEMPERATURE_UNIT = "unit_list_preference";
    private static final String USE_CURRENT_LOCATION = "current_location_checkbox";
    private static final String SHOW_REFRESH_OVERLAY = "show_refresh_overlay";

    /**
     * The counters that CmdCenterMetrics sends each day; clearPrefs zeroes them.
     */
    private static final String[] METRIC_KEYS = {
            "cur", "min", "hour", "day", "radar", "accu",
            "bucket1", "bucket2", "bucket3", "bucket4", "bucket5"
    };

    /**
     * The application context gives the same default file whichever Activity, Service or other
     * Context a caller holds.
     */
    public static SharedPreferences getAppSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getTemperatureUnit(Context context) {
        return getAppSharedPreferences(context).getString(TEMPERATURE_UNIT, "Fahrenheit");
    }

    public static boolean getUseCurrentLocation(Context context) {
        return getAppSharedPreferences(context).getBoolean(USE_CURRENT_LOCATION, false);
    }

    public static void setUseCurrentLocation(Context context, boolean use) {
        getAppSharedPreferences(context).edit().putBoolean(USE_CURRENT_LOCATION, use).apply();
    }

    /**
     * @return {latitude, longitude} of the last stored current location, or null when none
     */
    public static float[] getCurrentLocationData(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // Both keys are checked because getFloat would otherwise return its 0 default, and that
        // would read as a real position at 0,0.
        if (!prefs.contains(Weather.Settings.LATITUDE) || !prefs.contains(Weather.Settings.LONGITUDE)) {
            return null;
        }
        return new float[] {
                prefs.getFloat(Weather.Settings.LATITUDE, 0),
                prefs.getFloat(Weather.Settings.LONGITUDE, 0)
        };
    }

    public static void setCurrentLocation(Context context, float latitude, float longitude) {
        // Both coordinates go in one edit, so a reader sees either the old pair or the new pair.
        getAppSharedPreferences(context).edit()
                .putFloat(Weather.Settings.LATITUDE, latitude)
                .putFloat(Weather.Settings.LONGITUDE, longitude)
                .apply();
    }

    public static void removeCurrentLocationCache(Context context) {
        getAppSharedPreferences(context).edit()
                .remove(Weather.Settings.LATITUDE)
                .remove(Weather.Settings.LONGITUDE)
                .apply();
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        return getAppSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntPref(Context context, String key, int value) {
        getAppSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Adds one to the metric counter under key. Callers count from several threads at once.
     */
    public static synchronized void writeMetricPref(Context context, String key) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // This is a read-modify-write. Synchronization on the class keeps two threads from both
        // reading 3 and writing 4; with it, two calls on 3 give 5. commit writes before the method
        // returns.
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).commit();
    }

    /**
     * Zeroes the daily metric counters; settings and city_count stay.
     */
    public static synchronized void clearPrefs(Context context) {
        SharedPreferences.Editor editor = getAppSharedPreferences(context).edit();
        // Only the listed keys are written, and unset ones become an explicit 0. Other keys, such
        // as city_count, are not touched.
        for (String key : METRIC_KEYS) {
            editor.putInt(key, 0);
        }
        editor.commit();
    }

    public static boolean getShowRefreshOverlay(Context context) {
        // Defaults to true, so the overlay shows until RefreshHelpOverlayActivity stores false on
        // a tap.
        return getAppSharedPreferences(context).getBoolean(SHOW_REFRESH_OVERLAY, true);
    }

    public static void setShowRefreshOverlay(Context context, boolean show) {
        getAppSharedPreferences(context).edit().putBoolean(SHOW_REFRESH_OVERLAY, show).apply();
    }
}
