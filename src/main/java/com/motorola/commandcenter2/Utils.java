/*
 * Static helpers for the widget service and its rows. They build PendingIntents that open battery,
 * weather, alarm and calendar screens, each only after checking that some activity resolves the
 * intent. They fill IntentFilters for date, calendar and charge broadcasts, and query the weather
 * and calendar providers. Most state lives in one private SharedPreferences file reached through
 * getSharedPrefs: readAfx seeds the accent colour keys once, and the getters, counters and
 * clearDailyPrefs read or reset them later.
 */
package com.motorola.commandcenter2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.WeatherActivity;
import com.motorola.commandcenter2.weather.settings.WeatherSettingsActivity;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class Utils {
    public static final String TAG = "CmdCenterUtils";
    public static final String SUPER_TAG = "CmdCenter";
    /**
     * True on every build type except "user", so debug logging through dLog is gated by build
     * type, not by a runtime flag.
     */
    public static final boolean LOG_DEBUG = !"user".equals(Build.TYPE);
    private static final String SYSTEM_FEATURE_HAPTIC = "com.motorola.haptic";

    private static final String DIGPERS_ISAFX_COL = "is_personalized";
    private static final String DIGPERS_ACCENT_COLOR_COL = "accent_color";
    private static final Uri DIGPERS_ISAFX_URI = Uri.parse(
            "content://com.motorola.digitalpersonalization.dpprovider/personalizedinfo");
    private static final Uri DIGPERS_ACCENT_URI = Uri.parse(
            "content://com.motorola.digitalpersonalization.dpprovider/physicalpropertiesinfo");

    private static String mPersAccentColor = null;

    public static boolean dLogging() {
        return LOG_DEBUG;
    }

    public static void dLog(String tag, String msg) {
        // Every message goes under the single SUPER_TAG, with the caller's tag folded into the
        // text, so one logcat filter catches all of them.
        Log.d(SUPER_TAG, "- " + tag + ": " + msg);
    }

    public static boolean isIntentValid(Context context, Intent i) {
        Context ctx = context.getApplicationContext();
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
        // what an implicit startActivity needs; an empty result means the intent would fail to
        // launch.
        List<ResolveInfo> activities = ctx.getPackageManager()
                .queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        boolean intentIsValid = !activities.isEmpty();

        return intentIsValid;
    }

    public static boolean isScreenOn(Context cxt) {
        Context ctx = cxt.getApplicationContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static Intent getWidgetUpdateIntent() {
        // Explicit component, so the broadcast action alone does not pick the target; the service
        // is named by its package and class.
        Intent i = new Intent("com.motorola.commandcenter2.action.REFRESH_WIDGET");
        i.setComponent(new ComponentName("com.motorola.timeweatherwidget2",
                "com.motorola.commandcenter2.WidgetService"));
        return i;
    }

    public static PendingIntent getBatteryIntent(Context context) {
        Context ctx = context.getApplicationContext();
        PendingIntent pIntent = null;
        Intent i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);

        if (Utils.isIntentValid(ctx, i)) {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity found");

            // Request code and flags are both 0, so each getter here shares the same request code
            // and any PendingIntent matching an earlier one comes back as that existing token.
            pIntent = PendingIntent.getActivity(ctx, 0, i, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }

        return pIntent;
    }

    public static PendingIntent getWeatherIntent(Context context) {
        Context ctx = context.getApplicationContext();
        PendingIntent pIntent = null;
        Intent i = new Intent("com.motorola.commandcenter2.action.START_WEATHER_APPLICATION");

        if (Utils.isIntentValid(ctx, i)) {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity found");

            pIntent = PendingIntent.getActivity(ctx, 0, i, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }

        return pIntent;
    }

    public static PendingIntent getWeatherIntentWithExtra(Context context) {
        Context ctx = context.getApplicationContext();
        PendingIntent pIntent = null;

        Intent i = new Intent(ctx, WeatherActivity.class);
        // The action separates this launch from the plain weather one in getWeatherIntent, while
        // the explicit class fixes the target activity.
        i.setAction("com.motorola.commandcenter2.action.START_WEATHER_APPLICATION_DRAWER_OPEN");

        if (Utils.isIntentValid(ctx, i)) {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity found");

            pIntent = PendingIntent.getActivity(ctx, 0, i, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }

        return pIntent;
    }

    public static PendingIntent getWeatherSettingsIntent(Context context) {
        Context ctx = context.getApplicationContext();
        PendingIntent pIntent = null;

        Intent i = new Intent(ctx, WeatherSettingsActivity.class);
        i.setAction("com.motorola.commandcenter2.weather.action.START_WEATHER_SETTINGS");

        if (Utils.isIntentValid(ctx, i)) {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity found");

            pIntent = PendingIntent.getActivity(ctx, 0, i, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }

        return pIntent;
    }

    public static PendingIntent getClockIntent(Context context) {
        PendingIntent pIntent = null;
        // A null context returns null before the resolve check, so callers must accept a missing
        // PendingIntent.
        if (context == null) {
            return pIntent;
        }
        Context ctx = context.getApplicationContext();
        Intent i = new Intent(AlarmClock.ACTION_SHOW_ALARMS);

        if (Utils.isIntentValid(ctx, i)) {
            pIntent = PendingIntent.getActivity(ctx, 0, i, 0);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "activity not found, set pIntent = null");
        }

        return pIntent;
    }

    public static PendingIntent getCalendarDayIntent(Context context) {
        PendingIntent pIntent = null;

        if (context == null) {
            return pIntent;
        }

        Context ctx = context.getApplicationContext();

        Calendar cal = Calendar.getInstance();
        // Uses the current instant, so the calendar opens on today.
        long startMillis = cal.getTimeInMillis();

        pIntent = getCalendarDayIntent(ctx, startMillis);

        return pIntent;
    }

    public static PendingIntent getCalendarDayIntent(Context context, long time) {
        PendingIntent pIntent = null;

        if (context != null) {
            Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
            builder.appendPath("time");
            ContentUris.appendId(builder, time);
            Intent i = new Intent(Intent.ACTION_VIEW).setData(builder.build());

            if (Utils.isIntentValid(context, i)) {
                pIntent = PendingIntent.getActivity(context, 0, i, 0);
            } else {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "activity not found, set pIntent = null");
                }
            }
        }

        return pIntent;
    }

    public static void setDateTimeFilter(IntentFilter filter) {
        if (filter != null) {
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        }
    }

    public static void setCalenderFilter(IntentFilter filter) {
        if (filter != null) {
            filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
            // Adding a scheme and authority makes the filter match only PROVIDER_CHANGED
            // broadcasts whose data is a content URI from the calendar provider; a null port
            // matches any port.
            filter.addDataScheme("content");
            filter.addDataAuthority(CalendarContract.AUTHORITY, null);
        }
    }

    public static void setChargeStateFilter(IntentFilter filter) {
        if (filter != null) {
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        }
    }

    public static Cursor getWeatherInfo(Context cxt) {
        Context ctx = cxt.getApplicationContext();
        // Returns the raw cursor with all columns and rows; the caller owns it and must close it,
        // and it may be null.
        return ctx.getContentResolver().query(Weather.Widget.CONTENT_URI,
                null, null, null, null);
    }

    @SuppressLint("NewApi")
    public static Cursor getCalendarInfo(Context cxt) {
        Context ctx = cxt.getApplicationContext();
        Cursor cur = null;
        ContentResolver cr = ctx.getContentResolver();
        long now = System.currentTimeMillis();
        // The query window runs from now until exactly 24 hours later, not to the end of the
        // calendar day.
        long day = now + DateUtils.DAY_IN_MILLIS;

        String[] INSTANCE_PROJECTION = new String[] {
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.SELF_ATTENDEE_STATUS
        };

        // Construct the query with the desired date range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes the start and end millis as two path segments, in that order;
        // swapping them would give an empty or invalid range.
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, day);

        // Submit the query
        boolean permitted = true;
        // From Android M on, READ_CALENDAR is a runtime permission; without it the method returns
        // null instead of letting the query throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }
        if (!permitted) {
            return cur;
        }

        cur = cr.query(builder.build(),
                INSTANCE_PROJECTION,
                "allDay != 1 AND selfAttendeeStatus != 2",
                null,
                "begin ASC, end ASC");
        return cur;
    }

    public static int getAccentColor(Context ctx) {
        int color = 0;
        if (ctx == null) {
            if (Utils.dLogging()) Utils.dLog(TAG, "can't get accent, context is null");
        } else {
            SharedPreferences pref = getSharedPrefs(ctx.getApplicationContext());
            // Falls back to 0 when the key is missing, and also when the context is null.
            color = pref.getInt("accentColor", color);
        }

        return color;
    }

    private static int getAccentColorMapping(final String input) {
        Integer thisColor = Constants.PHYSICAL_ACCENT_COLOR_MAP.get(input);
        // A name that is not in the map gives 0, the same value readAfx uses when no colour was
        // found.
        return thisColor == null ? 0 : thisColor.intValue();
    }

    public static String getStrAccentColor(Context ctx) {
        int color = Utils.getAccentColor(ctx);
        String thisColor = Constants.METRICS_ACCENT_COLOR_MAP.get(color);

        // An unknown or empty label falls back to the label stored for colour 0.
        if (thisColor == null || thisColor.isEmpty()) {
            thisColor = Constants.METRICS_ACCENT_COLOR_MAP.get(0);
        }
        return thisColor;
    }

    public static int getAccentColorChanges(Context ctx) {
        return getSharedPrefs(ctx.getApplicationContext())
                .getInt("accentColorChanges", 0);
    }

    public static String isAfxAccentColor(Context ctx) {
        SharedPreferences pref = Utils.getSharedPrefs(ctx.getApplicationContext());
        boolean isAfx = pref.getBoolean("isAfxUnit", false);

        String isAfxAccent = null;
        if (isAfx) {
            int afxAccentColor = pref.getInt("afxColor", 0);
            int accentColor = pref.getInt("accentColor", 0);
            // Returns a string and not a boolean: null means the device is not an AFX unit,
            // otherwise "true" when the current accent equals the stored AFX colour, for example
            // afxColor 5 and accentColor 5 give "true".
            isAfxAccent = (accentColor == afxAccentColor) ? "true" : "false";
        }

        return isAfxAccent;
    }

    public static void readAfx(Context cxt) {
        Context ctx = cxt.getApplicationContext();

        SharedPreferences pref = getSharedPrefs(ctx);
        // The afxRead flag makes this run once per preferences file; later calls return at once
        // and do not query the provider again.
        if (!pref.getBoolean("afxRead", false)) {
            int afxAccentColor = 0;
            boolean isAfxUnit = false;
            try {
                Cursor isAfxCursor = ctx.getContentResolver().query(
                        DIGPERS_ISAFX_URI, null, null, null, null);
                if (isAfxCursor != null) {
                    try {
                        // A cursor with no rows leaves isAfxUnit false; an exception from a
                        // missing column is swallowed by the catch below.
                        if (isAfxCursor.moveToFirst()) {
                            isAfxUnit = (isAfxCursor.getInt(
                                    isAfxCursor.getColumnIndex(DIGPERS_ISAFX_COL)) == 1);
                            if (Utils.dLogging()) {
                                Utils.dLog(TAG, "Retrieved AFX unit value DP Provider: " + isAfxUnit);
                            }
                        }
                    } catch (Exception e) {
                        // value keeps its default if it can't be retrieved
                    } finally {
                        // Closed in finally so the cursor is released even when reading the column
                        // throws.
                        isAfxCursor.close();
                    }
                } else {
                    if (Utils.dLogging()) Utils.dLog(TAG, "DP Provider is null");
                }
            } catch (Exception e) {
                if (Utils.dLogging()) Utils.dLog(TAG, "Failed to get DP Provider" + e);
            }

            // The accent colour is queried only for AFX units, so other devices keep
            // afxAccentColor at 0.
            if (isAfxUnit) {
                try {
                    Cursor accentCursor = ctx.getContentResolver().query(
                            DIGPERS_ACCENT_URI, null, null, null, null);
                    if (accentCursor != null) {
                        try {
                            if (accentCursor.moveToFirst()) {
                                String accentColor = accentCursor.getString(
                                        accentCursor.getColumnIndex(DIGPERS_ACCENT_COLOR_COL));
                                // The provider gives a colour name, and the name is mapped to an
                                // int through the physical accent colour map.
                                afxAccentColor = getAccentColorMapping(accentColor);
                                if (Utils.dLogging()) {
                                    Utils.dLog(TAG, "Retrieved accent color from DP Provider: "
                                            + accentColor + " " + afxAccentColor);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(SUPER_TAG, "accentcolor exception");
                            e.printStackTrace();
                        } finally {
                            accentCursor.close();
                        }
                    } else {
                        if (Utils.dLogging()) Utils.dLog(TAG, "DP Provider is null");
                    }
                } catch (Exception e) {
                    if (Utils.dLogging()) Utils.dLog(TAG, "Failed to get DP Provider" + e);
                }
            }

            // Written even when both queries failed, so afxRead becomes true and the read is not
            // retried; accentColor is overwritten with the AFX colour, which is 0 on other
            // devices.
            pref.edit()
                    .putBoolean("afxRead", true)
                    .putBoolean("isAfxUnit", isAfxUnit)
                    .putInt("afxColor", afxAccentColor)
                    .putInt("accentColor", afxAccentColor)
                    .apply();
        }
    }

    public static void clearDailyPrefs(Context ctx) {
        SharedPreferences pref = getSharedPrefs(ctx.getApplicationContext());

        // Resets the daily counters and stamps lastOpenTimeStamp with the current time, so open
        // duration is measured again from this moment.
        pref.edit()
                .putInt("accentColorChanges", 0)
                .putInt("widgetTransits", 0)
                .putLong("openDuration", 0l)
                .putLong("lastOpenTimeStamp", System.currentTimeMillis())
                .apply();
    }

    public static void vibrate(Context ctx, long[] vibePattern, int vibeTime) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        PackageManager pM = ctx.getPackageManager();

        // With the haptic feature the pattern is played once, since a repeat index of -1 means no
        // repeat; otherwise a single pulse of vibeTime milliseconds is used.
        if (pM.hasSystemFeature(SYSTEM_FEATURE_HAPTIC)) {
            if (Utils.dLogging()) Utils.dLog(TAG, "system has vibe pattern");
            vibrator.vibrate(vibePattern, -1);
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "missing vibe pattern, vibrate for " + vibeTime + "ms");
            vibrator.vibrate(vibeTime);
        }
    }

    public static int getWidgetTransits(Context context) {
        SharedPreferences pref = getSharedPrefs(context.getApplicationContext());
        return pref.getInt("widgetTransits", 0);
    }

    public static void setWidgetType(Context context, int widgetType) {
        SharedPreferences prefs = getSharedPrefs(context.getApplicationContext());
        // Only types listed in Constants.WIDGET_TYPES are stored, so the saved widgetType is
        // always a known type or absent.
        if (Constants.WIDGET_TYPES.contains(widgetType)) {
            prefs.edit().putInt("widgetType", widgetType).apply();
        } else {
            if (Utils.dLogging()) Utils.dLog(TAG, "widgetType not set, unknown type: " + widgetType);
        }
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        SharedPreferences prefs = null;

        // A null context gives null prefs, so callers that chain a call onto the result would then
        // throw.
        if (context == null) {
            if (Utils.dLogging()) Utils.dLog(TAG, "can't get prefs, context null");
        } else {
            // Every helper goes through this one private file, so all keys share one namespace.
            prefs = context.getApplicationContext()
                    .getSharedPreferences("CmdCenterPrefs", Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static boolean checkSelfPermissions(Context ctx) {
        boolean permitted = true;
        // Both fine and coarse location must be granted for a true result; below Android M
        // permissions are granted at install time, so the result is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
            permission = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                permitted = false;
            }
        }
        return permitted;
    }

    public static String getSystemProperty(String property, String defaultResult) {
        // defaultResult must not be null, since copying it with new String throws a
        // NullPointerException.
        String result = new String(defaultResult);

        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; the
            // static get(String, String) is called with the class object as an ignored receiver.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getter = clazz.getDeclaredMethod("get", String.class, String.class);
            result = (String) getter.invoke(clazz, property, defaultResult);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is rethrown to the caller, while every other reflection
            // failure is logged and leaves the default as the result.
            throw e;
        } catch (Exception e) {
            if (Utils.dLogging()) Utils.dLog(TAG, "Failed to get system property, " + property);
        }

        return result;
    }
}
