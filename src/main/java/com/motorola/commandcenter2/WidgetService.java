package com.motorola.commandcenter2;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.motorola.commandcenter2.row2.RowBase2;

import java.util.List;

/**
 * The base and its trigger lists live in static fields, so they outlive one service instance.
 * onDestroy clears the base so the next start rebuilds it.
 */
public class WidgetService extends Service {
    private static final String TAG = "WidgetService";

    private static WidgetBase sWidgetBase;
    private static boolean sTriggersRegistered = false;
    private static List<IntentFilter> sReceiverTriggers;
    private static List<Uri> sObserverTriggers;
    /**
     * -1 means no type has been chosen yet in this process.
     */
    private static int sWidgetType = Constants.TYPE_INVALID;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (Utils.dLogging()) Utils.dLog(TAG, "onCreate()");

        // The screen receiver stays registered for the service's whole life. It is what adds and
        // removes all other triggers.
        registerScreenOnOffReceiver();
        Utils.readAfx(getApplicationContext());

        MetricsIntentService.startMetrics(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            if (Utils.dLogging()) Utils.dLog(TAG, "onStartCommand action =" + action);

            if ("com.motorola.commandcenter2.action.ACTION_ON_ENABLED".equals(action)) {
                // The first time any widgets are added, but only once, regardless
                // of how many widgets are instantiated.
                if (Utils.dLogging()) Utils.dLog(TAG, "onEnabled()");

                //Create and start Weather service
                sendBroadcast(new Intent("com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE"));
            } else if ("com.motorola.commandcenter2.action.ACTION_ON_UPDATE".equals(action)) {
                //Start Weather service
                sendBroadcast(new Intent("com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE"));
            }

            if (sWidgetBase == null) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "sWidgetBase is null, reinitialize from gradle buildconfig");
                }
                // Rebuilds as BuildConfig.WIDGET_TYPE when the base was lost, e.g. after onDestroy.
                initializeFromBase(BuildConfig.WIDGET_TYPE);

            }

            // The start intent itself is also handed to the base, whatever its action.
            sWidgetBase.receiverTriggered(intent);
        } else {
            //this would happen if the system killed the service and called startService
            //we have no context of what to do with this scenario, for now our choice is to
            //refresh widgets with the default.
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "intent null, service killed/restarted. " +
                        "reinitialize from gradle buildconfig");
            }

            // A null intent means a sticky restart, so the type is forced to BuildConfig.WIDGET_TYPE.
            initializeFromBase(BuildConfig.WIDGET_TYPE);
            //Start Weather Service once more,
            sendBroadcast(new Intent("com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE"));

            //Refresh widgets if the screen is not off
            if (Utils.isScreenOn(this.getApplicationContext()) && sWidgetBase != null) {
                sWidgetBase.receiverTriggered(new Intent("com.motorola.commandcenter2.action.REFRESH_WIDGET"));
            }
        }
        // START_STICKY makes the system restart the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Triggers are removed before the screen receiver and before the base is cleared.
        unregisterTriggers();
        unregisterScreenOnOffReceiver();
        sWidgetBase = null;

        super.onDestroy();
    }

    /**
     * Registers the triggers when the screen turns on and unregisters them when it turns off,
     * passing the screen broadcast on to the widget base.
     */
    private BroadcastReceiver mScreenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null || sWidgetBase == null) {
                return;
            }
            action = intent.getAction();
            if (action == null  || action.isEmpty()) {
                return;
            }
            // On screen on, triggers are registered before the base sees the event. On screen off,
            // the base sees it first and then triggers are dropped, so nothing fires while the
            // screen is off.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                //register triggers
                registerTriggers();
                sWidgetBase.receiverTriggered(intent);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                sWidgetBase.receiverTriggered(intent);
                unregisterTriggers();
            }
        }
    };

    /**
     * One receiver serves every trigger filter, so a single unregisterReceiver removes all of
     * them.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null) {
                return;
            }
            action = intent.getAction();
            if (action == null  || action.isEmpty()) {
                return;
            }
            if (Utils.dLogging()) Utils.dLog(TAG, "received intent action: " + action);
            sWidgetBase.receiverTriggered(intent);
        }
    };
    /**
     * The Handler binds to the thread creating the service, so onChange runs there.
     */
    ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            sWidgetBase.providerTriggered(uri);
        }
    };

    private void registerScreenOnOffReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mScreenOnOffReceiver, filter);
    }

    private void unregisterScreenOnOffReceiver() {
        unregisterReceiver(mScreenOnOffReceiver);
    }

    private void registerTriggers () {
        if (Utils.dLogging()) Utils.dLog(TAG, "registerTriggers()");
        // sTriggersRegistered keeps a repeated screen-on from registering twice. It is set when
        // either list is non-null.
        if (sTriggersRegistered) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "triggers Already registered: return");
            }
            return;
        }

        if (sReceiverTriggers != null) {
            for (IntentFilter filter : sReceiverTriggers) {
                registerReceiver(mReceiver, filter);
            }
            //confirm that triggers were registered.
            sTriggersRegistered = true;
        }
        ContentResolver contentResolver = getContentResolver();
        if (sObserverTriggers != null) {
            for (Uri uri : sObserverTriggers) {
                // With notifyForDescendants true, changes under each URI fire as well.
                contentResolver.registerContentObserver(uri, true, mObserver);
            }
            //confirm that triggers were registered.
            sTriggersRegistered = true;
        }
    }

    private void unregisterTriggers() {
        if (Utils.dLogging()) Utils.dLog(TAG, "unregisterTriggers()");
        // Mirrors registerTriggers: does nothing when the flag is clear.
        if (!sTriggersRegistered) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "triggers already unregistered: return");
            }
            return;
        }
        if (sReceiverTriggers != null) {
            unregisterReceiver(mReceiver);
            //confirm that triggers were unregistered.
            sTriggersRegistered = false;
        }
        if (sObserverTriggers != null) {
            ContentResolver contentResolver = getContentResolver();
            contentResolver.unregisterContentObserver(mObserver);
            //confirm that triggers were unregistered.
            sTriggersRegistered = false;
        }
    }

    private void initializeFromBase(int widgetType) {
        // Types outside Constants.WIDGET_TYPES are ignored and leave the current base untouched.
        if (!Constants.WIDGET_TYPES.contains(widgetType)) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "return. we received an invalid type: " + widgetType);
            }
            return;
        }

        // checks the current widget type, and sets it if the we receive on a different type:
        if (sWidgetType == Constants.TYPE_INVALID || sWidgetType != widgetType) {
            Utils.setWidgetType(getApplicationContext(), widgetType);
            sWidgetType = widgetType;
        }

        switch (sWidgetType) {
            //instantiate object corresponding to its type.
            case Constants.TYPE_ROW:
                sWidgetBase = new RowBase2(getApplicationContext());
                break;
            case Constants.TYPE_VIBE:
                break;
            default:
                //we didn't match any approved types, so return right away and do nothing.
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "return. we received an invalid type: " + widgetType);
                }
                return;
        }

        // The trigger lists are fetched once per initialization and reused on every screen-on.
        sObserverTriggers = sWidgetBase.getContentProviderTriggers();
        sReceiverTriggers = sWidgetBase.getReceiverTriggers();

        // Registers now only if the screen is on; otherwise the next ACTION_SCREEN_ON does it.
        if (Utils.isScreenOn(this.getApplicationContext()) && sWidgetBase != null) {
            registerTriggers();
        }
    }
}
