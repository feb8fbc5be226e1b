/*
 * Fills the battery part of the row-2 RemoteViews from the current sticky battery broadcast.
 * intialize reads that broadcast once into instance fields, then draws the battery ring. The ring
 * is an animated layout or a static drawable depending on whether RowBuilder2 is in ANIMATING. It
 * then picks one of three text renderings from RowBuilder2's state: transient (MOD or TURBO),
 * regular charging, or the default. Ring resources are found by a name built from the percentage.
 * The public statics can be changed by any caller; mProgressBarMax scales the ring's progress
 * value.
 */
package com.motorola.commandcenter2.row2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter2.Constants;
import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.Utils;

public class RowBatteryInitializer {

    public static final String TAG = "RowBatteryInitializer";

    private boolean mIsModAttached = false;

    private int mPlugType = -1;
    private int mCorePercent = -1;
    private int mCoreStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mModPercent = -1;
    private int mModStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private boolean mIsTurboCharging = false;

    public static int mBatteryTextColor = Color.WHITE;
    public static int mProgressBarMax = 100;

    private Context mContext;

    public RowBatteryInitializer(Context context) {
        mContext = context.getApplicationContext();
    }

    public void intialize(RemoteViews row2) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = mContext.registerReceiver(null, filter);

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int modLevel = intent.getIntExtra("mod_level", -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 30 and scale 40 give 0.75, which later becomes the core percent 75.
        final float percentage = level / (float) scale;
        int chargeRate = intent.getIntExtra("charge_rate", -1);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "chargeRate = " + chargeRate);
        }
        if (Constants.EXTRA_CHARGE_RATE_TURBO == chargeRate) {
            mIsTurboCharging = true;
        } else {
            mIsTurboCharging = false;
        }
        mCoreStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        mModStatus = intent.getIntExtra("mod_status",
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        mCorePercent = (int) (100 * percentage);
        // This must come after mModStatus is assigned above, because isModAttached reads that
        // field.
        mIsModAttached = isModAttached(modLevel);
        if (mIsModAttached) {
            // With a mod attached the raw plug value is used; otherwise the standard EXTRA_PLUGGED
            // value is used.
            mPlugType = intent.getIntExtra("plugged_raw", -1);
            mModPercent = (int)(100 * (modLevel / (float) scale));
        } else {
            mPlugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        setBatteryRing(row2, percentage);
        // Any positive plug type counts as charging except BATTERY_PLUGGED_MOD, so power coming
        // from the mod shows no charging icon.
        boolean isCharging = (mPlugType > 0) && (mPlugType != Constants.BATTERY_PLUGGED_MOD);

        if (RowBuilder2.isTransientState()) {
            boolean showModBatteryRate = false;
            if (mIsModAttached && RowBuilder2.mCurrentState == RowBuilder2.RowWidgetState2.MOD) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "initialize mod transient");
                }
                row2.setImageViewResource(R.id.transition_logo, R.drawable.mods_logo);
                showModBatteryRate = true;
            }

            // Both checks run; because TURBO and MOD are values of one state field, at most one of
            // them matches, and TURBO sets showModBatteryRate back to false.
            if (RowBuilder2.mCurrentState == RowBuilder2.RowWidgetState2.TURBO) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG, "initialize turbo transient");
                }
                row2.setImageViewResource(R.id.transition_logo, R.drawable.turbo_power_logo);
                showModBatteryRate = false;
            }

            // showModBatteryRate only changes logging inside initializeBatteryInfoTurbo.
            initializeBatteryInfoTurbo(row2, showModBatteryRate);
        } else if (RowBuilder2.isStateRegularCharging()) {
            initializeRegularChargingInfo(row2);
        } else {
            initializeBatteryInfo(row2, isCharging);
        }
    }

    private void setBatteryRing(RemoteViews row2, float percentage) {
        // For example, 0.42 gives 42 and the name battery_ring_42, while 0.05 gives 5 and
        // battery_ring_05.
        int progress = (int) (mProgressBarMax * percentage);

        if (RowBuilder2.isAnimatingState()) {
            showBatteryRingAnim(row2, progress);
        } else {
            showBatteryRingImage(row2, progress);
        }
    }

    private void showBatteryRingImage(RemoteViews row2, int progress) {
        // Progress outside 1..100, such as 0 or a negative value from missing extras, leaves the
        // image unchanged.
        if ((progress >= 1) && (progress <= 100)) {
            String resNameString = "battery_ring_";
            if (progress < 10) {
                resNameString = resNameString + "0";
            }

            resNameString = resNameString + progress;
            // getIdentifier returns 0 when no drawable has that name.
            int resID = mContext.getResources().getIdentifier(resNameString,
                    "drawable", mContext.getPackageName());

            row2.setImageViewResource(R.id.row2_battery_image, resID);
        }
    }

    private void showBatteryRingAnim(RemoteViews row2, int progress) {
        if ((progress >= 1) && (progress <= 100)) {
            String resNameString = "row2_battery_transition_layout_";
            if (progress < 10) {
                resNameString = resNameString + "0";
            }

            resNameString = resNameString + progress;
            int resID = mContext.getResources().getIdentifier(resNameString,
                    "layout", mContext.getPackageName());

            // setLayoutResource is invoked on the view through RemoteViews to swap in the layout
            // for this percentage, and the view is then shown.
            row2.setInt(R.id.row2_display_on_transition, "setLayoutResource", resID);
            row2.setViewVisibility(R.id.row2_display_on_transition, View.VISIBLE);
        }
    }

    private void initializeBatteryInfo(RemoteViews row2, boolean charging) {
        // Negative or out-of-range percentages, for example from missing level or scale extras,
        // skip the text entirely.
        if ((mCorePercent <= 100) && (mCorePercent >= 0)) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "initializeBatteryInfo charging = " + charging);
            }
            if (charging) {
                row2.setViewVisibility(R.id.battery_charging_icon, View.VISIBLE);
                // The turbo icon follows the charge_rate of this broadcast, not RowBuilder2's
                // state.
                if (mIsTurboCharging) {
                    row2.setImageViewResource(R.id.battery_charging_icon, R.drawable.charging_turbo);
                } else {
                    row2.setImageViewResource(R.id.battery_charging_icon, R.drawable.charging_normal);
                }
            } else {
                row2.setViewVisibility(R.id.battery_charging_icon, View.GONE);
            }

            row2.setTextViewText(R.id.battery_text,
                    String.format(mContext.getString(R.string.battery_percent), mCorePercent));
        }
    }

    private void initializeRegularChargingInfo(RemoteViews row2) {
        if ((mCorePercent <= 100) && (mCorePercent >= 0)) {

            // Only this path hides the weather box and shows the battery box.
            row2.setViewVisibility(R.id.row2_box_weather_layout, View.GONE);
            row2.setViewVisibility(R.id.row2_box_battery_layout, View.VISIBLE);

            row2.setViewVisibility(R.id.battery_charging_icon, View.VISIBLE);

            row2.setImageViewResource(R.id.battery_charging_icon, R.drawable.charging_normal);

            row2.setTextViewText(R.id.battery_text,
                    String.format(mContext.getString(R.string.battery_percent), mCorePercent));
        }
    }

    private void initializeBatteryInfoTurbo(RemoteViews row2, boolean showModBatteryRate) {
        if (showModBatteryRate) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG,
                        " initializeBatteryInfoTurbo, maybe show mod battery rate");
            }
        }

        // Transient states write to transition_battery_text instead of battery_text.
        if ((mCorePercent <= 100) && (mCorePercent >= 0)) {
            row2.setTextViewText(R.id.transition_battery_text,
                    String.format(mContext.getString(R.string.battery_percent), mCorePercent));
        }
    }

    private boolean isModAttached(int modLevel) {
        // A mod counts as attached only when a mod level is present and its status is known.
        return (modLevel >= 0) && (mModStatus != BatteryManager.BATTERY_STATUS_UNKNOWN);
    }
}
