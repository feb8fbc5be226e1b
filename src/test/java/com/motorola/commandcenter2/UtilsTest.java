/*
 * Checks Utils helpers under Robolectric. The tests cover three areas: whether a PendingIntent is
 * built depending on whether an activity resolves for it, how the calendar query filters and
 * orders instances, and how vibration and system properties behave. Each test first sets up the
 * package manager entries, content provider or permissions it needs on the shared application,
 * then calls Utils and inspects the result.
 */
package com.motorola.commandcenter2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;

import com.motorola.commandcenter2.weather.settings.WeatherSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pendingIntentsOnlyWhereAnActivityAnswers() {
        // With no activity for the power-usage action the battery intent is null; a null context
        // also yields no clock intent.
        assertNull(Utils.getBatteryIntent(app));
        assertNull(Utils.getClockIntent(null));
        IntentFilter f = new IntentFilter(Intent.ACTION_POWER_USAGE_SUMMARY);
        // The default category is needed because implicit activity resolution only matches filters
        // that declare it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName settings = new ComponentName("com.android.settings", "PowerUsage");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, f);
        // Once the settings activity is registered, the battery PendingIntent exists and carries
        // the power-usage action.
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY,
                shadowOf(Utils.getBatteryIntent(app)).getSavedIntent().getAction());
        assertNotNull(Utils.getWeatherIntentWithExtra(app));
        assertEquals(WeatherSettingsActivity.class.getName(), shadowOf(Utils.getWeatherSettingsIntent(app))
                .getSavedIntent().getComponent().getClassName());
    }

    /**
     * Builds one Instances row with event id, begin and end times, the all-day flag and the
     * self-attendee status.
     */
    private static ContentValues instance(long id, long begin, long end, int allDay, int status) {
        ContentValues cv = new ContentValues();
        cv.put(Instances.EVENT_ID, id);
        cv.put(Instances.BEGIN, begin);
        cv.put(Instances.END, end);
        cv.put(Instances.ALL_DAY, allDay);
        cv.put(Instances.SELF_ATTENDEE_STATUS, status);
        return cv;
    }

    @Test
    public void calendarInfoHoldsTimedAcceptedInstancesOfNextDay() {
        // Registers CalendarStandInProvider under the calendar authority, so the inserts below and
        // the query in Utils.getCalendarInfo both go to it.
        Robolectric.setupContentProvider(standin.CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        // Of these six rows only events 1 and 2 are expected back. Event 3 is all-day, 4 is
        // declined, 5 starts 30 hours ahead and 6 has already ended. Status 0 (event 2) is kept
        // just like status 1.
        ContentValues[] rows = {
                instance(1, now + 5 * hour, now + 6 * hour, 0, 1),
                instance(2, now + hour, now + 2 * hour, 0, 0),
                instance(3, now, now + 24 * hour, 1, 1),          // all day
                instance(4, now + 2 * hour, now + 3 * hour, 0, 2), // declined
                instance(5, now + 30 * hour, now + 31 * hour, 0, 1),
                instance(6, now - 2 * hour, now - hour, 0, 1)};
        for (ContentValues row : rows) {
            app.getContentResolver().insert(Instances.CONTENT_URI, row);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        try (Cursor c = Utils.getCalendarInfo(app)) {
            // Results come ordered by begin time: event 2 at now + 1 h precedes event 1 at now + 5
            // h.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getLong(0));
            c.moveToNext();
            assertEquals(1, c.getLong(0));
        }
        // Without READ_CALENDAR the helper returns null instead of a cursor.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        assertNull(Utils.getCalendarInfo(app));
    }

    @Test
    public void vibrateAndSystemProperty() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Without the haptic system feature a single 200 ms vibration is expected.
        Utils.vibrate(app, Constants.VIBRATE_OPEN_WIDGET, Constants.VIBRATE_LENGTH);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // Declaring the feature switches Utils.vibrate from a one-shot duration to a pattern.
        shadowOf(app.getPackageManager()).setSystemFeature("com.motorola.haptic", true);
        Utils.vibrate(app, Constants.VIBRATE_OPEN_WIDGET, Constants.VIBRATE_LENGTH);
        assertArrayEquals(new long[] {0, 0, 67}, shadowOf(vibrator).getPattern());

        // The SDK property reads back as "35" from the emulated build; an unknown key yields the
        // supplied default.
        assertEquals("35", Utils.getSystemProperty("ro.build.version.sdk", "0"));
        assertEquals("none", Utils.getSystemProperty("ro.no.such.property", "none"));
    }
}
