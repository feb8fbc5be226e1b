/*
 * The host's part of running the app under Robolectric, as Android does it on a phone: grant the
 * permissions, give a location fix, send the sticky battery broadcast, add and remove the widget,
 * start the activities the app asks for, and deliver every service start and stop the app makes
 * until none is pending. No app logic: the start and the tests share it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.row2.RowProvider2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mRunning = new HashMap<>();
    private int mStartId;

    public Device() {
        // An AsyncTask runs where it is executed, so settle() sees what it posts back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR,
                Manifest.permission.VIBRATE, Manifest.permission.INTERNET);
    }

    /** Turns the GPS and network providers on and gives them a fix taken now. */
    public void setLocation(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(fix);
        }
    }

    /** A battery broadcast as the system sends it (scale 100); callers may add extras. */
    public static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    public void sendBattery(Intent battery) {
        app.sendStickyBroadcast(battery);
        settle();
    }

    public void sendBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    /** Screen on or off: the power state and its broadcast. */
    public void screen(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** Adds a row-2 widget to the home screen, as the launcher and the widget service do. */
    public int addWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        if (manager.getAppWidgetIds(provider()).length == 0) {
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider()));
        }
        int id = shadowOf(manager).createWidget(RowProvider2.class, R.layout.row_layout_2);
        settle();
        return id;
    }

    /** Removes the last widget: the system's deleted and disabled broadcasts. */
    public void removeLastWidget(int id) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider()));
        settle();
    }

    public View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private ComponentName provider() {
        return new ComponentName(app, RowProvider2.class);
    }

    /** Starts an activity from its intent, as the system would, and settles. */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Starts the next activity that the app asked for, or returns null when none. */
    @SuppressWarnings("unchecked")
    public ActivityController<? extends Activity> startNextActivity() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
        String name = next.getComponent() != null ? next.getComponent().getClassName()
                : info.activityInfo.name;
        return launch((Class<? extends Activity>) Class.forName(name), next);
    }

    /**
     * Runs the main looper and every background looper until they are idle, and delivers each
     * service start and stop, until nothing is pending.
     */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // the service that owned it was destroyed
                    }
                }
            }
            busy = deliverNext();
        }
    }

    private boolean deliverNext() {
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = mRunning.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), start).create();
                mRunning.put(name, service);
            }
            service.withIntent(start).startCommand(0, ++mStartId);
            return true;
        }
        Intent stop = shadowOf(app).getNextStoppedService();
        if (stop != null) {
            stopService(stop.getComponent().getClassName());
            return true;
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : mRunning.entrySet()) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                stopService(e.getKey());
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private void stopService(String name) {
        ServiceController<? extends Service> service = mRunning.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    /** A configuration change (another locale, say), as the system hands it to each running service. */
    public void changeConfiguration(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        for (ServiceController<? extends Service> service : new ArrayList<>(mRunning.values())) {
            service.get().onConfigurationChanged(app.getResources().getConfiguration());
        }
        settle();
    }

    public boolean isRunning(Class<? extends Service> cls) {
        return mRunning.containsKey(cls.getName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
