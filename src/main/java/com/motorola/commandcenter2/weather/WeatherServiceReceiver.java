/*
 * Relays every received broadcast to WeatherService, copying its action and extras into a new
 * intent aimed at that service and starting it.
 */
package com.motorola.commandcenter2.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(intent);
        startIntent.setClass(context, WeatherService.class);
        context.startService(startIntent);
    }

}
