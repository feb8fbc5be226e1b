/*
 * Exercises the row widget end to end on a Robolectric Device. The tests feed in battery
 * broadcasts, weather rows inserted into the widget table, screen and unlock events, locale and
 * wallpaper changes, and clicks, then inspect the inflated widget view by id. Helpers build the
 * inputs, such as battery intents with a charge rate and widget rows. Other helpers read the
 * results: text, visibility, the resource an ImageView was created from, and the next started
 * activity. Because static state outlives a test in this JVM, each test resets the row state first
 * and removes its widget afterwards. Transient states are cleared by letting alarms run on the
 * main looper.
 */
package com.motorola.commandcenter2.row2;

import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.motorola.commandcenter2.MetricsIntentService;
import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.Utils;
import com.motorola.commandcenter2.WidgetService;
import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.WeatherActivity;
import com.motorola.commandcenter2.weather.WeatherService;

import host.Device;
import host.WallpaperShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class RowWidgetTest {
    private final Device d = new Device();
    /**
     * Id of the widget added last; tearDown removes it, so a test that removes and re-adds must
     * store the new id here.
     */
    private int id;

    @Before
    public void setUp() {
        d.grantPermissions();
        // RowBuilder2's state is static and outlives a test in this JVM; a new process starts CLOSED.
        RowBuilder2.mCurrentState = RowBuilder2.RowWidgetState2.CLOSED;
    }

    @After
    public void tearDown() {
        d.removeLastWidget(id); // stops WidgetService, which clears its static base
    }

    /** A battery broadcast as this device sends it: with its charge rate (0 none, 3 turbo). */
    private static Intent bat(int level, int status, int plugged, int rate) {
        return Device.battery(level, status, plugged).putExtra("charge_rate", rate);
    }

    /**
     * One widget table row. Max and min equal the current temperature and last_update is a fixed
     * 1, so only temperature, icon, minute cast, is_current and unit vary between tests.
     */
    private ContentValues row(int temp, int icon, String minCast, int current, int unit) {
        ContentValues cv = new ContentValues();
        cv.put("current_temp", temp);
        cv.put("icon", icon);
        cv.put("min_cast", minCast);
        cv.put("last_update", 1L);
        cv.put("max_temp", temp);
        cv.put("min_temp", temp);
        cv.put("is_current", current);
        cv.put("temp_unit", unit);
        cv.put("city", "Chicago");
        return cv;
    }

    /**
     * Settles after each insert, before any view is read.
     */
    private void insert(Uri uri, ContentValues cv) {
        d.app.getContentResolver().insert(uri, cv);
        d.settle();
    }

    /**
     * Looks each view up afresh through d.widgetView(id) instead of caching it, so assertions made
     * after a broadcast read the newer rendering.
     */
    private View v(int viewId) {
        return d.widgetView(id).findViewById(viewId);
    }

    private String text(int viewId) {
        return ((TextView) v(viewId)).getText().toString();
    }

    private int vis(int viewId) {
        return v(viewId).getVisibility();
    }

    /**
     * Compares images by the resource they were created from, e.g. R.drawable.battery_ring_57 for
     * a 57% charge.
     */
    private static int img(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns null when the click started nothing; the tap test relies on this before any handler
     * is registered.
     */
    private Intent click(int viewId) {
        v(viewId).performClick();
        return shadowOf(d.app).getNextStartedActivity();
    }

    /** Time passes: the alarms due in the next seconds go off. */
    private void wait(int seconds) {
        // Idling the main looper for this span runs whatever was queued within it, including
        // alarms when auto-scheduling is on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        d.settle();
    }

    @Test
    public void addingWidgetShowsClockDateBatteryAndAddCities() {
        d.sendBattery(bat(57, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        // A second widget checks that both instances get the same battery text.
        int other = d.addWidget();
        assertTrue(d.isRunning(WeatherService.class));
        assertEquals("57%", ((TextView) d.widgetView(other).findViewById(R.id.battery_text)).getText().toString());
        assertEquals("57%", text(R.id.battery_text));
        assertEquals(R.drawable.battery_ring_57, img(v(R.id.row2_battery_image)));
        assertEquals("Add cities", text(R.id.row2_add_city));
        assertEquals(VISIBLE, vis(R.id.row2_add_city));
        assertEquals(GONE, vis(R.id.row2_temprature_text));
        // The 12-hour clock format is expected under the default en-US locale.
        assertEquals("h:mm", ((TextClock) v(R.id.clock)).getFormat12Hour());
        // en-US writes "EEE, MMM d": month left, weekday right; de-DE "EEE, d. MMM": the other way
        assertEquals(VISIBLE, vis(R.id.month_left));
        assertEquals(VISIBLE, vis(R.id.weekday_right));
        assertEquals(GONE, vis(R.id.weekday_left));
        Locale.setDefault(Locale.GERMANY);
        // The broadcast follows the default-locale change so the widget rebuilds the date for
        // de-DE.
        d.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals(VISIBLE, vis(R.id.month_right));
        assertEquals(VISIBLE, vis(R.id.weekday_left));
        assertEquals(GONE, vis(R.id.month_left));
    }

    @Test
    public void batteryBroadcastsRedrawAndShowTransientStates() {
        // RowWidgetUpdater2's guard against rescheduling the clear alarm is static: let it pass
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // Auto-scheduling turns scheduled alarms into main-looper tasks, so wait() can fire the
        // alarm that ends a transient state.
        ShadowAlarmManager.setAutoSchedule(true);
        d.sendBattery(bat(57, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        d.sendBattery(bat(58, BATTERY_STATUS_DISCHARGING, 0, 0));
        assertEquals("58%", text(R.id.battery_text));
        assertEquals(R.drawable.battery_ring_58, img(v(R.id.row2_battery_image)));

        // A mod charging with its own level shows the turbo circle with the mods logo and the
        // phone's 58%, not the mod's 80.
        d.sendBattery(bat(58, BATTERY_STATUS_DISCHARGING, 0, 0).putExtra("mod_status", BATTERY_STATUS_CHARGING)
                .putExtra("mod_level", 80));
        assertEquals(VISIBLE, vis(R.id.main_circle_turbo));
        assertEquals(GONE, vis(R.id.main_circle));
        assertEquals(R.drawable.mods_logo, img(v(R.id.transition_logo)));
        assertEquals("58%", text(R.id.transition_battery_text));
        // After six seconds the transient view has been cleared back to the plain circle.
        wait(6);
        assertEquals(GONE, vis(R.id.main_circle_turbo));
        assertEquals(VISIBLE, vis(R.id.main_circle));

        // Normal charging (rate 1) swaps the weather box for the battery box and shows the normal
        // charging icon.
        d.sendBattery(bat(59, BATTERY_STATUS_CHARGING, 1, 1));
        assertEquals(VISIBLE, vis(R.id.row2_box_battery_layout));
        assertEquals(GONE, vis(R.id.row2_box_weather_layout));
        assertEquals(VISIBLE, vis(R.id.battery_charging_icon));
        assertEquals(R.drawable.charging_normal, img(v(R.id.battery_charging_icon)));

        // Turbo rate 3 plays the turbo transition. Once it clears, the weather box is back and the
        // charging icon stays turbo.
        d.sendBattery(bat(59, BATTERY_STATUS_CHARGING, 1, 3));
        assertEquals(VISIBLE, vis(R.id.main_circle_turbo));
        assertEquals(R.drawable.turbo_power_logo, img(v(R.id.transition_logo)));
        wait(6);
        assertEquals(GONE, vis(R.id.main_circle_turbo));
        assertEquals(VISIBLE, vis(R.id.row2_box_weather_layout));
        assertEquals(R.drawable.charging_turbo, img(v(R.id.battery_charging_icon)));
    }

    @Test
    public void screenAndUnlockAnimateAndShowMinuteCast() {
        // An is_current row with min_cast "12,5" makes the minute-cast layout appear on unlock;
        // icon 12 is expected to map to the rain image.
        insert(Weather.Widget.CONTENT_URI, row(68, 12, "12,5", 1, 0));
        d.sendBattery(bat(45, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        // No battery transition view exists until the first unlock.
        assertNull(v(R.id.row2_battery_transition));
        d.screen(false);
        assertEquals(GONE, vis(R.id.row_layout));
        KeyguardManager km = (KeyguardManager) d.app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
        // Turning the screen on while the keyguard is locked keeps the row hidden; only
        // USER_PRESENT brings it up.
        d.screen(true);
        assertEquals(GONE, vis(R.id.row_layout));

        shadowOf(km).setKeyguardLocked(false);
        d.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(VISIBLE, vis(R.id.row_layout));
        assertEquals(R.drawable.battery_ring_45, img(v(R.id.row2_battery_transition)));
        assertEquals(VISIBLE, vis(R.id.m_c_layout));
        assertEquals(INVISIBLE, vis(R.id.weather_box));
        assertEquals("Rain in", text(R.id.minute_cast_text));
        // The first comma-separated field of min_cast is the minute count shown.
        assertEquals("12", text(R.id.minute_cast_time));
        assertEquals("minutes", text(R.id.minute_cast_time_text));
        ViewGroup anim = (ViewGroup) v(R.id.weather_anim_container);
        // The animation container holds exactly one image, the rain frame for icon 12.
        assertEquals(1, anim.getChildCount());
        assertEquals(R.drawable.ic_weather_rain_10, img(anim.getChildAt(0)));

        // Screen off drops the transition view again; the next screen-on, with the keyguard now
        // unlocked, brings it back.
        d.screen(false);
        assertNull(v(R.id.row2_battery_transition));
        d.screen(true);
        assertEquals(R.drawable.battery_ring_45, img(v(R.id.row2_battery_transition)));
    }

    @Test
    public void widgetTableChangeRedraws() {
        // 68 stored with temp_unit 1 renders as 20°, the Celsius value of 68 °F: (68 − 32) × 5 / 9
        // = 20.
        insert(Weather.Widget.CONTENT_URI, row(68, 1, null, 0, 1));
        d.sendBattery(bat(45, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        assertEquals("20°", text(R.id.row2_temprature_text));
        assertEquals(GONE, vis(R.id.row2_add_city));
        ViewGroup icon = (ViewGroup) v(R.id.weather_normal_icon_layout);
        assertEquals(R.drawable.ic_weather_sunny_20, img(icon.getChildAt(0)));

        ContentValues cv = new ContentValues();
        cv.put("current_temp", 75);
        cv.put("icon", 15);
        cv.put("temp_unit", 0);
        // Updating the existing row, not inserting a new one, must also redraw; with unit 0 the 75
        // is shown as stored.
        d.app.getContentResolver().update(Weather.Widget.CONTENT_URI, cv, null, null);
        d.settle();
        assertEquals("75°", text(R.id.row2_temprature_text));
        // Still one child, so the new icon replaced the old one instead of being appended.
        assertEquals(1, icon.getChildCount());
        assertEquals(R.drawable.ic_weather_thunderstorms_15, img(icon.getChildAt(0)));
    }

    @Test
    public void accentColorFromPersonalisationAndWallpaper() throws Exception {
        // Base URI of the personalization provider; its tables are reached by appending
        // personalizedinfo or physicalpropertiesinfo.
        String dp = "content://com.motorola.digitalpersonalization.dpprovider/";
        Robolectric.setupContentProvider(standin.PersonalizationStandInProvider.class, Uri.parse(dp).getAuthority());
        d.sendBattery(bat(45, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        // With the provider empty the AFX flag stays unset (null).
        assertNull(Utils.isAfxAccentColor(d.app)); // a plain unit
        d.removeLastWidget(id);

        // Clears Utils' preferences before the second add, so state stored by the first add cannot
        // carry over.
        Utils.getSharedPrefs(d.app).edit().clear().commit();
        ContentValues cv = new ContentValues();
        cv.put("is_personalized", 1);
        insert(Uri.parse(dp + "personalizedinfo"), cv);
        cv = new ContentValues();
        cv.put("accent_color", "METALLIC RED");
        insert(Uri.parse(dp + "physicalpropertiesinfo"), cv);
        id = d.addWidget();
        // A personalized unit with a metallic red accent is expected to give accent 4 and the AFX
        // flag "true".
        assertEquals(4, Utils.getAccentColor(d.app));
        assertEquals("true", Utils.isAfxAccentColor(d.app));

        Bitmap wallpaper = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(0xFF56C9FF);
        WallpaperManager.getInstance(d.app).setBitmap(wallpaper);
        // A solid-colour wallpaper plus WALLPAPER_CHANGED moves the accent off the personalization
        // value: accent 0, flag "false", and one recorded accent change.
        d.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        assertEquals(0, Utils.getAccentColor(d.app));
        assertEquals("false", Utils.isAfxAccentColor(d.app));
        assertEquals(1, Utils.getAccentColorChanges(d.app));
    }

    @Test
    public void tapsOpenAlarmsCalendarAndWeather() {
        d.sendBattery(bat(45, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        // Before any app handles these actions, taps on the clock and on the date space start
        // nothing.
        assertNull(click(R.id.clock));
        assertNull(click(R.id.dynamic_space));
        Intent weather = click(R.id.row2_add_city);
        assertEquals(WeatherActivity.class.getName(),
                d.app.getPackageManager().resolveActivity(weather, 0).activityInfo.name);

        IntentFilter alarms = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        IntentFilter calendar = new IntentFilter(Intent.ACTION_VIEW);
        calendar.addDataScheme("content");
        for (IntentFilter f : new IntentFilter[] {alarms, calendar}) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            // The action string doubles as the class name, giving each registered activity a
            // distinct component.
            ComponentName app = new ComponentName("other.app", f.getAction(0));
            shadowOf(d.app.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(d.app.getPackageManager()).addIntentFilterForActivity(app, f);
        }
        // Sent so the widget rebuilds its click intents now that the handlers exist.
        d.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, click(R.id.clock).getAction());
        // The date-space tap opens a time URI on the calendar content provider.
        assertTrue(click(R.id.dynamic_space).getData().toString().startsWith("content://com.android.calendar/time/"));
    }

    @Test
    public void removingLastWidgetStopsMetricsWidgetAndWeatherServices() {
        d.sendBattery(bat(45, BATTERY_STATUS_DISCHARGING, 0, 0));
        id = d.addWidget();
        assertTrue(d.isRunning(WidgetService.class) && d.isRunning(WeatherService.class));
        assertTrue(metricsAlarmSet());
        // Removing the last widget must stop both services and cancel the metrics alarm.
        d.removeLastWidget(id);
        assertFalse(d.isRunning(WidgetService.class) || d.isRunning(WeatherService.class));
        assertFalse(metricsAlarmSet());
    }

    /**
     * Picks out the metrics alarm by the component of its PendingIntent, since the widget
     * schedules other alarms too.
     */
    private boolean metricsAlarmSet() {
        AlarmManager am = (AlarmManager) d.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(MetricsIntentService.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
