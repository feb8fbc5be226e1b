package com.motorola.commandcenter2.row2;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.motorola.commandcenter2.Constants;
import com.motorola.commandcenter2.Utils;

/**
 * A new thread performing all Widget updating activities.
 * Any intent handled by this thread will update the widget.
 * <p/>
 **/
public class RowWidgetUpdater2 extends IntentService {
    private static final String TAG = "RowWidgetUpdater2";
    /**
     * Elapsed-realtime point before which no new clear-turbo alarm is scheduled; -1 until the
     * first one. Static, so every instance in the process shares it.
     */
    private static long lastClearTurboTime = -1;

    /**
     * Create an Intent to run this service and start it.
     *
     * @param intent  to copy extras from
     */
    public static void updateWidget(Context context, @Nullable Intent intent) {
        Intent i = getUpdateWidgetIntent(context);
        if (intent != null && intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        context.startService(i);
    }

    /**
     * Get an Intent for requesting update in widget state.
     *
     * @return intent
     */
    public static Intent getUpdateWidgetIntent(Context context) {
        Intent i = new Intent(context.getApplicationContext(), RowWidgetUpdater2.class);
        return i;
    }


    public RowWidgetUpdater2() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleUpdate(intent);
    }

    private void handleUpdate(@NonNull Intent intentWithExtra) {
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName theWidget = new ComponentName(getApplicationContext(), RowProvider2.class);

        // One RemoteViews is built and pushed to every instance. It is built even when there are
        // none.
        RowBuilder2 builder = new RowBuilder2();
        RemoteViews widgetRoot = builder.buildWidget(getApplicationContext());
        int[] allWidgetIds = manager.getAppWidgetIds(theWidget);

        for (int widgetId : allWidgetIds) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG,
                        "Updating Widget widgetId =" + widgetId);
            }
            manager.updateAppWidget(widgetId, widgetRoot);
        }

        if (Utils.dLogging() && allWidgetIds.length == 0) {
            Utils.dLog(TAG, "allWidgetIds[] is empty. No update can be performed ");
        }

        // If we're not in a state that could use a scheduled call to clear turbo, skip the scheduling
        if (RowBuilder2.isTransientState() || RowBuilder2.isAnimatingState() ||
                RowBuilder2.isProviderChangingState() || RowBuilder2.isStateRegularCharging()) {

            // Shorter delay while charging or animating without a minute cast
            int clearDelay = 5000;
            if (RowBuilder2.isStateRegularCharging() ||
                    (RowBuilder2.isAnimatingState() && !RowBuilder2.isMinuteCasting())) {
                clearDelay = 3000;
            }

            // Guard against scheduling the alarm too soon again.
            final boolean enoughTimeSinceLastCheck =
                    lastClearTurboTime < 0 || lastClearTurboTime < SystemClock.elapsedRealtime();
            if (enoughTimeSinceLastCheck) {
                lastClearTurboTime = SystemClock.elapsedRealtime() + clearDelay;
                // exit this requested state
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent cc2Intent = Utils.getWidgetUpdateIntent();
                cc2Intent.setAction("com.motorola.commandcenter2.action.CLEAR_TURBO");
                // Request code 0 and the same intent each time give an equal PendingIntent, so
                // setExact replaces any pending alarm instead of adding one.
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0,
                        cc2Intent, 0);
                // ELAPSED_REALTIME does not wake the device; the alarm fires once the device is
                // awake.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + clearDelay,
                        pendingIntent);
            }
        }

        try {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "sleeping for 200 ms");
            }
            // IntentService handles intents one at a time, so this pause spaces consecutive widget
            // updates at least 200 ms apart.
            Thread.sleep(Constants.APP_WIDGET_MIN_UPDATE_INTERVAL_MS);
        } catch (InterruptedException ie) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG,
                        "sleep interrupted " + ie);
            }
        }
    }
}
