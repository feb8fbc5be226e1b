package com.motorola.commandcenter2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.commandcenter2.weather.Preferences;

import java.util.Calendar;

/*
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 */
public class MetricsIntentService extends IntentService {
    private static final String TAG = "MetricsIntentService";
    private static final String EXTRA_FROM_ALARM = "EXTRA_FROM_ALARM";
    private static final String ACTION_START_METRICS = "com.motorola.commandcenter2.action.START_METRICS";
    private static final String ACTION_STOP_METRICS = "com.motorola.commandcenter2.action.STOP_METRICS";

    /**
     * Hour of day in local time at which the daily event is scheduled, here 01:00.
     */
    private static final int CHECKIN_HOUR = 1;

    /**
     * Starts this service to perform action Metrics. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startMetrics(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        intent.setAction(ACTION_START_METRICS);
        context.startService(intent);
    }

    /**
     * Starts this service to stop the metrics collection.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void stopMetrics(Context context) {
        Intent intent = new Intent(context, MetricsIntentService.class);
        intent.setAction(ACTION_STOP_METRICS);
        context.startService(intent);
    }

    public MetricsIntentService() {
        super("MetricsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing, so no alarm is scheduled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START_METRICS.equals(action)) {
                handleStartMetrics(intent);
            } else if (ACTION_STOP_METRICS.equals(action)) {
                handleStopMetrics();
            }
        }
    }

    /**
     * Sends the metrics event when fired by the alarm and schedules the next
     * alarm at the checkin hour.
     */
    private void handleStartMetrics(Intent intent) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Only alarm-fired intents, which carry EXTRA_FROM_ALARM, send the event. A plain
        // startMetrics() only schedules the next alarm.
        if (intent != null) {
            if (intent.hasExtra(EXTRA_FROM_ALARM)) {
                CmdCenterMetrics.sendCmdCenterWeatherEvent(getApplicationContext());
            }
        }

        Calendar alarm = Calendar.getInstance();

        /* how many hours until CHECKIN_HOUR */
        int hoursLeft = 24 - hour + CHECKIN_HOUR;

        /* set alarm to fire at the checkin hour */
        alarm.add(Calendar.HOUR_OF_DAY, hoursLeft);
        // Example: at 14:37, hoursLeft = 24 - 14 + 1 = 11, which gives 01:37 the next day, and
        // setting minutes to 0 gives 01:00. At 00:xx, hoursLeft is 25, so the target is always the
        // next day's 01:00, never today's. Seconds and milliseconds are not reset.
        alarm.set(Calendar.MINUTE, 0);

        if (Utils.dLogging()) {
            Utils.dLog(TAG, "setting time " + hoursLeft + " from now - "
                    + alarm.get(Calendar.HOUR_OF_DAY) + ":" + alarm.get(Calendar.MINUTE));
        }

        setMetricsAlarm(alarm.getTimeInMillis());
    }

    /**
     * Stop alarms
     */
    private void handleStopMetrics() {
        // Cancels the pending alarm and drops the cached counters, so a later start does not
        // report data gathered before the stop.
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = getMetricsIntent();
        am.cancel(pi);
        Preferences.clearPrefs(getApplicationContext());
        Utils.clearDailyPrefs(getApplicationContext());
    }

    private void setMetricsAlarm(long timeMilliSec) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getMetricsIntent();
        // Any earlier alarm is cleared, so at most one metrics alarm is ever pending. RTC_WAKEUP
        // fires on wall-clock time even while the device sleeps.
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC_WAKEUP, timeMilliSec, pendingIntent);

    }

    /**
     * The same component, action and request code 0 give a matching PendingIntent on every call,
     * which lets cancel() find the scheduled alarm. Extras are not part of that match, and
     * FLAG_UPDATE_CURRENT refreshes them.
     */
    private PendingIntent getMetricsIntent() {
        Intent intent = new Intent(getApplicationContext(), MetricsIntentService.class);
        intent.setAction(ACTION_START_METRICS);
        intent.putExtra(EXTRA_FROM_ALARM, true);
        return PendingIntent.getService(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
