package com.motorola.commandcenter2.weather;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The looper of one background thread, started on first use, that location updates are
 * delivered on.
 */
public class MyLooper {

    private static HandlerThread sThread;

    public static synchronized Looper singleton() {
        if (sThread == null) {
            sThread = new HandlerThread("WeatherLocationThread");
            sThread.start();
        }
        return sThread.getLooper();
    }
}
