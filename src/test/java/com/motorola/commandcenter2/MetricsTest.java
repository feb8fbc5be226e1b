/*
 * Drives the daily metrics upload under Robolectric. startMetrics schedules an alarm, the test
 * fires that alarm's PendingIntent by hand, and then it checks two things: what reached the
 * checkin events provider, and which counters in the app preferences were reset. Every helper
 * works through the same Device, which owns the application and the alarm shadow. One test runs
 * with the device providers installed and one without. The second test also checks that
 * stopMetrics cancels the alarm and clears the unsent counters.
 */
package com.motorola.commandcenter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;

import com.motorola.commandcenter2.weather.Preferences;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    private final Device device = new Device();
    private final ShadowAlarmManager alarms = shadowOf(
            (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Starts metrics and returns the alarm now next in the queue, so callers can inspect or fire
     * it.
     */
    private ShadowAlarmManager.ScheduledAlarm startMetrics() {
        MetricsIntentService.startMetrics(device.app);
        device.settle();
        return alarms.getNextScheduledAlarm();
    }

    /**
     * Reads with a default of 0, so a cleared key and a never-written key both read as 0.
     */
    private int counter(String key) {
        return Preferences.getAppSharedPreferences(device.app).getInt(key, 0);
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, because the counter reset is observed
     * asynchronously; the final assert fails the test if the condition never became true.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void dailyAlarmSendsTheCountersOnceAndClearsThem() throws Exception {
        device.installDeviceProviders();
        Preferences.writeMetricPref(device.app, "radar");
        Preferences.writeMetricPref(device.app, "bucket2");
        Preferences.setIntPref(device.app, "city_count", 2);

        ShadowAlarmManager.ScheduledAlarm alarm = startMetrics();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The trigger must fall tomorrow at 01:00; taking tomorrow from Calendar.add keeps the
        // day-of-year comparison right across a month end.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        alarm.operation.send();
        device.settle();
        // radar dropping back to 0 marks the upload as finished, so the events provider is only
        // queried after that.
        waitFor(() -> counter("radar") == 0);
        Cursor events = device.app.getContentResolver().query(CheckinEventWrapper.EVENTS_URI,
                null, null, null, null);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("MOT_HOME_STATS_L2", events.getString(0));
        String segment = events.getString(1);
        events.close();
        assertTrue(segment, segment.startsWith("[ID=WeatherWidgetDailyStats;ver=1.2;time="));
        for (String pair : new String[] {";rdr=1;", ";b2=1;", ";cty=2;", ";ac=aqua;", ";APKVER=10201"}) {
            // Turning "]" into ";" lets a field that closes the segment match the same
            // ";key=value;" form, e.g. "...;cty=2]" becomes "...;cty=2;".
            assertTrue(segment, segment.replace("]", ";").contains(pair));
        }
        assertEquals(0, counter("bucket2"));
        // The upload leaves city_count at 2 while radar and bucket2 drop to 0.
        assertEquals(2, counter("city_count"));
        // the next day's alarm is set again
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withoutCheckinNothingIsSentAndStopCancelsAndClears() throws Exception {
        Preferences.writeMetricPref(device.app, "cur");
        startMetrics().operation.send();
        device.settle();
        // A fixed sleep instead of waitFor, because the check is that nothing changes: with no
        // device providers installed, "cur" must still read 1 afterwards.
        Thread.sleep(300);
        assertEquals(1, counter("cur"));

        // stopMetrics must both cancel the pending alarm and zero the counter that was never sent.
        MetricsIntentService.stopMetrics(device.app);
        device.settle();
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, counter("cur"));
    }
}
