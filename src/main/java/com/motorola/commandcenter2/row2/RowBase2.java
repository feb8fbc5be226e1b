/*
 * Acts as the row-2 widget's event hook: it declares which broadcasts and content URIs should wake
 * it, moves RowBuilder2's shared state in response, and asks RowWidgetUpdater2 to redraw. Battery
 * broadcasts go through three change detectors plus a charge-rate comparison. These work against
 * static "previous value" fields, so a repeated broadcast carrying the same numbers causes no
 * redraw. A wallpaper change starts GetColorTask, whose result comes back later as a CHANGE_COLOR
 * action that saves the accent color before another update.
 */
package com.motorola.commandcenter2.row2;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.motorola.commandcenter2.Constants;
import com.motorola.commandcenter2.Utils;
import com.motorola.commandcenter2.WidgetBase;
import com.motorola.commandcenter2.weather.Weather;

import java.util.ArrayList;
import java.util.List;

public class RowBase2 implements WidgetBase {

    public static final String TAG = "RowBase2";

    /**
     * Last-seen battery values are static, so they survive across RowBase2 instances in the same
     * process. The -1 and UNKNOWN starting values make the first real broadcast count as a change.
     */
    private static int sPrevBatteryPercent = -1;
    private static int sPrevBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private static int sPrevModStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private static int sPrevModPercent = -1;

    private static int sPrevChargeRate = Constants.EXTRA_CHARGE_RATE_NONE;

    private static int sPrevPlugType = -1;

    private Context mContext;

    public RowBase2(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    @Override
    public List<IntentFilter> getReceiverTriggers() {
        // A single filter carries every action; the Utils helpers add further actions to this same
        // filter.
        List<IntentFilter> filters = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        Utils.setDateTimeFilter(filter);
        Utils.setChargeStateFilter(filter);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        filters.add(filter);

        return filters;
    }

    @Override
    public List<Uri> getContentProviderTriggers() {
        List<Uri> providerUris = new ArrayList<>();
        // A change under either URI calls providerTriggered; only the weather URI also changes the
        // row state.
        providerUris.add(Settings.System.CONTENT_URI);
        providerUris.add(Weather.Widget.CONTENT_URI);

        return providerUris;
    }

    @Override
    public void receiverTriggered(Intent intent) {
        // A null intent or an empty action is ignored completely, with no update.
        if ((intent != null) && !intent.getAction().isEmpty()) {
            final String action = intent.getAction();
            // Battery broadcasts are split off first and decide for themselves whether to redraw.
            // ACTION_ON_ENABLED gets no handling and no update. Every other action ends in
            // updateWidget(intent) unless the locked-keyguard check returns early.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "got battery change intent");
                }
                handleBatteryTrigger(intent);
            } else if (!"com.motorola.commandcenter2.action.ACTION_ON_ENABLED".equals(action)) {
                // plain update and refresh requests need no state change before the update
                if (!"com.motorola.commandcenter2.action.ACTION_ON_UPDATE".equals(action)
                        && !"com.motorola.commandcenter2.action.REFRESH_WIDGET".equals(action)) {
                    if ("com.motorola.commandcenter2.action.CHANGE_COLOR".equals(action)) {
                        if (Utils.dLogging()) {
                            Utils.dLog(TAG, "GOT ACTION CHANGE COLOR");
                        }
                        // A missing extra falls back to 0; setAccentColor also turns any
                        // out-of-range key into 0.
                        RowBuilder2.setAccentColor(mContext, intent.getIntExtra("com.motorola.commandcenter2.extra.ACCENT_COLOR", 0));
                    } else if (Intent.ACTION_WALLPAPER_CHANGED.equals(action)) {
                        // The task is asynchronous, so the update below still uses the old color;
                        // the new one arrives later through CHANGE_COLOR.
                        new GetColorTask(mContext).execute();
                    } else if ("com.motorola.commandcenter2.action.CLEAR_TURBO".equals(action)) {
                        if (Utils.dLogging()) {
                            Utils.dLog(TAG, "Clear transient view");
                        }
                        RowBuilder2.clearTransientState();
                    } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                        // The extra is placed on the same intent that is passed to updateWidget
                        // below, so the updater receives it.
                        intent.putExtra("com.motorola.commandcenter2.action.WIDGET_ANIM", true);
                        RowBuilder2.setAnimatingState();
                    } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
                        // When the keyguard is locked, the method returns before updateWidget, so
                        // this screen-on produces no redraw.
                        if (km.isKeyguardLocked()) {
                            if (Utils.dLogging()) {
                                Utils.dLog(TAG, "keyguard locked, don't update");
                            }
                            return;
                        } else {
                            if (Utils.dLogging()) {
                                Utils.dLog(TAG, "keyguard unlocked, setStateWait()");
                            }
                            intent.putExtra("com.motorola.commandcenter2.action.WIDGET_ANIM", true);
                            RowBuilder2.setAnimatingState();
                        }
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        // INVISIBLE makes buildVersionTwo hide the whole row_layout on the next
                        // build.
                        RowBuilder2.mCurrentState = RowBuilder2.RowWidgetState2.INVISIBLE;
                    }
                }
                updateWidget(intent);
            }
        }
    }

    @Override
    public void providerTriggered(Uri changedUri) {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "provider triggered: " + changedUri);
        }

        // compareTo returning 0 means the URIs are equal. Only weather changes set
        // PROVIDER_CHANGING; settings changes just trigger a redraw.
        if (changedUri.compareTo(Weather.Widget.CONTENT_URI) == 0) {
            RowBuilder2.setProviderChangingState();
        }

        // A null intent is passed because a provider change has no broadcast to forward.
        updateWidget(null);
    }

    private void handleBatteryTrigger(Intent intent) {
        // The |= operator does not short-circuit, so all three detectors always run and each
        // refreshes its stored previous value, even when an earlier one already reported a change.
        boolean updateWidget = modChanged(intent);
        updateWidget |= batteryChanged(intent);
        updateWidget |= plugTypeChanged(intent);

        // Falls back to -1 when the broadcast has no charge_rate extra.
        int chargeRate = intent.getIntExtra("charge_rate", -1);
        // if they're different, check to see if the new state is fast charging
        if (sPrevChargeRate != chargeRate) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "sPrevChargeRate = " + sPrevChargeRate + ", newChargeRate = "
                        + chargeRate);
            }
            // TURBO enters the turbo transient state. NONE clears the state only if the previous
            // rate was turbo or the row is showing regular charging. Any other rate switches to
            // REGULAR_CHARGING.
            if (chargeRate == Constants.EXTRA_CHARGE_RATE_TURBO) {
                RowBuilder2.setTransientStateTurbo();
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "mChargeRate is turbo, set turboPlugged = true");
                }
            } else if (chargeRate == Constants.EXTRA_CHARGE_RATE_NONE) {
                if (sPrevChargeRate == Constants.EXTRA_CHARGE_RATE_TURBO) {
                    if (Utils.dLogging()) {
                        Utils.dLog(TAG, "turbo power unplugged. new rate is none, old rate was turbo");
                    }
                    RowBuilder2.clearTransientState();
                } else if(RowBuilder2.isStateRegularCharging()) {
                    RowBuilder2.clearTransientState();
                }
            } else {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "newChargeRate = " + chargeRate);
                }
                RowBuilder2.setStateRegularCharging();
            }
            // The new rate is stored, and any rate change forces a redraw whatever the detectors
            // returned.
            sPrevChargeRate = chargeRate;
            updateWidget = true;
        }

        if (updateWidget) {
            updateWidget(intent);
        }
    }

    private boolean batteryChanged(Intent intent) {
        // Starts true, so a status change alone reports a change without looking at the
        // percentage. In that case the stored percent is left as it was.
        boolean updateWidget = true;
        int newBatStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "sPrevBatStatus: " + sPrevBatteryStatus + ", status: " + newBatStatus);
        }
        if (sPrevBatteryStatus != newBatStatus) {
            sPrevBatteryStatus = newBatStatus;
        } else {
            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 150 and scale 200 give 0.75 and then 75. The int cast truncates,
            // so level 199 over 200 becomes 99.
            final float fpercent = level / (float) scale;
            int newPercent = (int)(100 * fpercent);

            if (Utils.dLogging()) {
                Utils.dLog(TAG, "sPrevBatteryPercent: " + sPrevBatteryPercent +
                        " newPercent: " + newPercent);
            }

            if (newPercent != sPrevBatteryPercent) {
                sPrevBatteryPercent = newPercent;
            } else {
                updateWidget = false;
            }
        }

        return updateWidget;
    }

    private boolean modChanged(Intent intent) {
        boolean updateWidget = true;
        // When the extra is absent the status reads as UNKNOWN, which this code treats as no mod
        // attached.
        int newModStatus = intent.getIntExtra("mod_status",
                BatteryManager.BATTERY_STATUS_UNKNOWN);

        if (Utils.dLogging()) {
            Utils.dLog(TAG, "sPrevModStatus: " + sPrevModStatus + ", modStatus: " + newModStatus);
        }

        if (sPrevModStatus != newModStatus) {
            // UNKNOWN to a known status enters the MOD transient state, and a known status to
            // UNKNOWN clears it. A change between two known statuses is only recorded.
            if (sPrevModStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                RowBuilder2.setTransientStateMod();
            } else if (newModStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                RowBuilder2.clearTransientState();
            }

            sPrevModStatus = newModStatus;
        } else {
            int modLevel = intent.getIntExtra("mod_level", -1);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The mod percentage is scaled with the core battery's EXTRA_SCALE.
            final float fpercent = modLevel / (float) scale;
            final int newPercent = (int) (100 * fpercent);

            if (Utils.dLogging()) {
                Utils.dLog(TAG, "sPrevModPercent: " + sPrevModPercent +
                        " newPercent: " + newPercent);
            }

            if (sPrevModPercent != newPercent) {
                sPrevModPercent = newPercent;
            } else {
                updateWidget = false;
            }
        }

        return updateWidget;
    }

    private boolean plugTypeChanged(Intent intent) {
        // Starts false, unlike the other two detectors: only a differing plug type reports a
        // change.
        boolean updateWidget = false;

        // The raw plug value is preferred; EXTRA_PLUGGED is used only when that extra is missing
        // or negative.
        int newPlugType = intent.getIntExtra("plugged_raw", -1);
        if (newPlugType < 0) {
            newPlugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        if (Utils.dLogging()) {
            Utils.dLog(TAG, "sPrevPlugType: " + sPrevPlugType + " plugType: " + newPlugType);
        }

        if (sPrevPlugType != newPlugType) {
            updateWidget = true;
            sPrevPlugType = newPlugType;
        }

        return updateWidget;
    }

    private void updateWidget(@Nullable Intent updateIntent) {
        // A null intent is allowed here and is forwarded as is.
        RowWidgetUpdater2.updateWidget(mContext, updateIntent);
    }
}
