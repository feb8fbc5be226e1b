/*
 * Widget provider that passes lifecycle events on to WidgetService rather than building views
 * itself. Enabling and each update start the service with distinct action strings. Disabling stops
 * metrics, stops the service, and broadcasts a request to stop the weather service. Deleting
 * individual widgets only calls the superclass.
 */
package com.motorola.commandcenter2.row2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.motorola.commandcenter2.MetricsIntentService;
import com.motorola.commandcenter2.Utils;
import com.motorola.commandcenter2.WidgetService;

/**
 * Handles updates and delete and enable events of the widget
 * <p/>
 **/
public class RowProvider2 extends AppWidgetProvider {

    private final static String TAG = "RowProvider2";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "onEnabled()");
        }
        // All later calls here use the application context, not the broadcast's context.
        context = context.getApplicationContext();
        Intent intent = new Intent(context, WidgetService.class);
        intent.setAction("com.motorola.commandcenter2.action.ACTION_ON_ENABLED");
        context.startService(intent);
    }

    @Override
    public void onUpdate(final Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "onUpdate()");
        }
        // appWidgetIds is not passed on; the service receives only the action, so it cannot tell
        // which widgets triggered the update.
        Context localContext = context.getApplicationContext();
        Intent intent = new Intent(localContext, WidgetService.class);
        intent.setAction("com.motorola.commandcenter2.action.ACTION_ON_UPDATE");
        localContext.startService(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget instance is removed. Cleanup happens in this order: metrics,
        // then the widget service, then the weather broadcast. The superclass call and logging
        // come last.
        context = context.getApplicationContext();
        MetricsIntentService.stopMetrics(context);
        Intent cc2ServiceIntent = new Intent(context, WidgetService.class);
        context.stopService(cc2ServiceIntent);

        // Implicit broadcast carrying only an action string; any receiver registered for it
        // handles the stop.
        Intent stopWeatherIntent = new Intent("com.motorola.commandcenter2.weather.action.STOP_WEATHER_SERVICE");
        context.sendBroadcast(stopWeatherIntent);

        super.onDisabled(context);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "onDisabled()");
        }
    }
}
