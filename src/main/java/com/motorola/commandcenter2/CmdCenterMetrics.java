/*
 * Gathers the weather widget's daily usage counters, location and accent-color settings and the
 * app's version code into a string table, then publishes them as one checkin event.
 * sendCmdCenterWeatherEvent builds the table on the calling thread and hands it to
 * buildAndSendCheckinEvent. That method starts a background thread, sets the event header, copies
 * in every table entry and publishes through the content resolver. The cached preference counters
 * are cleared only after publish returns normally, so a skipped or failed send leaves them to keep
 * adding up until the next attempt.
 */
package com.motorola.commandcenter2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.motorola.commandcenter2.weather.Preferences;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Metrics gatherer for main CmdCenter
 */
public final class CmdCenterMetrics {

    private static final String TAG = "CmdCenterMetrics";

    /**
     * Short keys used inside the published event. The values come from preference keys with longer
     * names, e.g. KEY_HOUR "hr" carries the int stored under "hour", and KEY_CITY "cty" carries
     * "city_count".
     */
    protected static final String KEY_CUR = "cur";
    protected static final String KEY_MIN = "min";
    protected static final String KEY_HOUR = "hr";
    protected static final String KEY_DAY = "day";
    protected static final String KEY_RADAR = "rdr";
    protected static final String KEY_ACCU = "aw";
    protected static final String KEY_BUCKET1 = "b1";
    protected static final String KEY_BUCKET2 = "b2";
    protected static final String KEY_BUCKET3 = "b3";
    protected static final String KEY_BUCKET4 = "b4";
    protected static final String KEY_BUCKET5 = "b5";
    protected static final String KEY_CITY = "cty";
    protected static final String KEY_LOC_EN = "le";
    protected static final String KEY_ACCENT_COLOR = "ac";
    protected static final String KEY_IS_AFX_COLOR = "iac";
    protected static final String KEY_APK_VERSION = "APKVER";
    protected static final String KEY_WIDGET_TRANSITS = "tr";
    protected static final String KEY_ACCENT_COLOR_CHANGES = "acc";
    protected static final String KEY_WIDGET_OPEN = "wo";

    /**
     * Passed to setHeader as the event tag, id and version; VERSION is "1.2".
     */
    private static final String GROUP_NAME = "MOT_HOME_STATS_L2";
    private static final String EVENT_WEATHER_DAILY = "WeatherWidgetDailyStats";
    private static final String VERSION = "1.2";

    private static final String VERSION_1_0 = "1.0";
    private static final String VERSION_1_1 = "1.1";
    private static final String VERSION_1_2 = "1.2";

    protected static void sendCmdCenterWeatherEvent(Context context) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        SharedPreferences prefs = Preferences.getAppSharedPreferences(context
                .getApplicationContext());
        // A missing preference reads as 0 (or false for the location flag), so every counter key
        // is always written and the table reaching the sender is never empty.
        table.put(KEY_CUR, Integer.toString(prefs.getInt("cur", 0)));
        table.put(KEY_MIN, Integer.toString(prefs.getInt("min", 0)));
        table.put(KEY_HOUR, Integer.toString(prefs.getInt("hour", 0)));
        table.put(KEY_DAY, Integer.toString(prefs.getInt("day", 0)));
        table.put(KEY_RADAR, Integer.toString(prefs.getInt("radar", 0)));
        table.put(KEY_ACCU, Integer.toString(prefs.getInt("accu", 0)));
        table.put(KEY_BUCKET1, Integer.toString(prefs.getInt("bucket1", 0)));
        table.put(KEY_BUCKET2, Integer.toString(prefs.getInt("bucket2", 0)));
        table.put(KEY_BUCKET3, Integer.toString(prefs.getInt("bucket3", 0)));
        table.put(KEY_BUCKET4, Integer.toString(prefs.getInt("bucket4", 0)));
        table.put(KEY_BUCKET5, Integer.toString(prefs.getInt("bucket5", 0)));
        table.put(KEY_CITY, Integer.toString(prefs.getInt("city_count", 0)));
        table.put(KEY_LOC_EN, Boolean.toString(prefs
                .getBoolean("current_location_checkbox", false)));
        table.put(KEY_ACCENT_COLOR, Utils.getStrAccentColor(context));
        table.put(KEY_WIDGET_TRANSITS, Integer.toString(Utils.getWidgetTransits(context)));
        table.put(KEY_ACCENT_COLOR_CHANGES, Integer.toString(Utils.getAccentColorChanges(context)));

        // A null result leaves the "iac" key out rather than storing it, since Hashtable rejects
        // null values.
        String isafxcolor = Utils.isAfxAccentColor(context);

        if (isafxcolor != null) {
            table.put(KEY_IS_AFX_COLOR, isafxcolor);
        }

        // If the package lookup fails, only APKVER is missing; the event is still sent with the
        // other keys.
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            table.put(KEY_APK_VERSION, Integer.toString(pinfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG,"error trying to get package version");
            }
            e.printStackTrace();
        }

        if (Utils.dLogging()) {
            Utils.dLog(TAG, "metrics hashmap:" + "\n" + table.toString());
        }

        buildAndSendCheckinEvent(GROUP_NAME, EVENT_WEATHER_DAILY, table, context
                .getApplicationContext());
    }

    /*
     * Asynchronously publishes the metrics data as a checkin event. Clears all cached metrics
     * data in SharedPreferences.
     */
    private static void buildAndSendCheckinEvent(final String tag, final String id,
            final Hashtable<String, String> table, final Context context) {
        // Guards other callers; returns before any thread is started, so nothing is published or
        // cleared.
        if (table == null || table.isEmpty()) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "No instrumentation. table is null or empty");
            }
            return;
        }

        // The resolver is taken from the application context before the thread starts and is
        // captured for publish.
        final ContentResolver cr = context.getApplicationContext().getContentResolver();

        Thread thr = new Thread() {
            @Override
            public void run() {
                // When the wrapper is not initialized the thread ends at once, nothing is
                // published and the cached counters stay in place.
                if (CheckinEventWrapper.isInitialized()) {
                    try {
                        String key;
                        Iterator<?> it = table.keySet().iterator();
                        // One timestamp is used both for the event header and for the debug log
                        // line, so they match.
                        long timestamp = System.currentTimeMillis();
                        CheckinEventWrapper event = new CheckinEventWrapper();
                        // Values are added only after the header is accepted; a false result skips
                        // publish and the clearing of counters.
                        if (event.setHeader(tag, id, VERSION, timestamp)) {
                            while (it.hasNext()) {
                                key = it.next().toString();
                                event.setValue(key, table.get(key));
                            }
                            event.publish(cr);
                            if (Utils.dLogging()) {
                                Utils.dLog(TAG, "publish event: tag =" + tag + ", id =" + id
                                        + ", version = " + VERSION + ", timestamp = " + timestamp);
                                Utils.dLog(TAG, "table: " + table.toString());
                            }

                            /* clear all cached metrics data */
                            Preferences.clearPrefs(context.getApplicationContext());
                            // Daily values kept by Utils are reset as well, after the shared
                            // preferences from Preferences.
                            Utils.clearDailyPrefs(context.getApplicationContext());
                        }
                    } catch (Exception e) {
                        // Any exception from building, publishing or clearing ends up here and is
                        // only logged; the counters are then not cleared.
                        if (Utils.dLogging()) {
                            Utils.dLog(TAG, "checkinEvent exception " + e.toString());
                        }
                    }
                }

            }
        };
        // The thread is not joined, so sendCmdCenterWeatherEvent returns before the event is
        // published.
        thr.start();
    }
}
