/*
 * Holds the row widget's process-wide state in mutable statics and builds the row-2 RemoteViews
 * from it. RowBase2 and the initializers move and read mCurrentState through the static setters
 * and checks, and RowBase2 also writes it directly. buildWidget reads the state to choose the
 * layout and which circle is shown. It then runs the middle, weather and battery initializers in
 * that order, and the battery one reads the same state again. setAccentColor persists a clamped
 * color key and a change counter to shared preferences.
 */
package com.motorola.commandcenter2.row2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter2.Constants;
import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.Utils;

public class RowBuilder2 {
    private static final String TAG = "RowBuilder2";

    /**
     * MOD and TURBO are the transient states tested by isTransientState. clearTransientState
     * returns to CLOSED from any state, not only from those two.
     */
    public enum RowWidgetState2 {
        CLOSED,
        REGULAR_CHARGING,
        TURBO,
        MOD,
        INVISIBLE,
        ANIMATING,
        PROVIDER_CHANGING
    }

    /**
     * A public static field, so any class can overwrite it; the value is shared by every builder
     * in the process.
     */
    public static RowWidgetState2 mCurrentState = RowWidgetState2.CLOSED;
    public static boolean sMinuteCasting = false;

    public static void setAccentColor(Context ctx, int accentColor) {
        if (ctx == null) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG, "can't set accent, context is null");
            }
            return;
        }

        Context appCtx = ctx.getApplicationContext();

        // Keys below 0 or at or beyond the map size become 0; for example, with 8 entries a key of
        // 8 or -1 is stored as 0.
        if (accentColor < 0 || accentColor >= Constants.ACCENT_COLOR_HEX_MAP.size()) {
            accentColor = 0;
        }

        // save new accent color to apply
        SharedPreferences prefs = Utils.getSharedPrefs(appCtx);
        // The counter goes up on every call, even when the stored color does not change; apply
        // writes asynchronously.
        int count = prefs.getInt("accentColorChanges", 0);
        count++;
        prefs.edit().putInt("accentColor", accentColor)
                .putInt("accentColorChanges", count)
                .apply();
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "new color is : " + accentColor);
        }
    }

    public RemoteViews buildWidget(Context ctx) {
        return buildVersionTwo(ctx);
    }

    private RemoteViews buildVersionTwo(Context ctx) {
        Context appCtx = ctx.getApplicationContext();

        int layoutId = R.layout.row_layout_2;
        // ANIMATING selects the layout variant that includes the initial animation.
        if (isAnimatingState()) {
            layoutId = R.layout.row_layout_2_with_init_anim;
        }

        RemoteViews row2 = new RemoteViews(appCtx.getPackageName(), layoutId);
        row2.setViewVisibility(R.id.row_layout, View.VISIBLE);

        if (Utils.dLogging()) {
            Utils.dLog(TAG, " buildVersionTwo mCurrentState = " + mCurrentState.name());
        }
        // MOD and TURBO show the turbo circle, INVISIBLE hides the whole row, and the other states
        // show the normal circle.
        switch (mCurrentState) {
            case TURBO:
            case MOD:
                row2.setViewVisibility(R.id.main_circle_turbo, View.VISIBLE);
                row2.setViewVisibility(R.id.main_circle, View.GONE);
                break;
            case PROVIDER_CHANGING:
            case ANIMATING:
            case REGULAR_CHARGING:
            case CLOSED:
                row2.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                row2.setViewVisibility(R.id.main_circle, View.VISIBLE);
                break;
            case INVISIBLE:
                row2.setViewVisibility(R.id.row_layout, View.GONE);
                break;
            // Every enum value has a case, so this runs only if a value is added to the enum
            // without a case here. It resets the state to CLOSED.
            default:
                mCurrentState = RowWidgetState2.CLOSED;
                row2.setViewVisibility(R.id.main_circle_turbo, View.GONE);
                row2.setViewVisibility(R.id.main_circle, View.VISIBLE);
                break;
        }

        // The battery initializer runs last, after the middle and weather initializers have set
        // their views.
        new RowMiddleInitializer(appCtx).initialize(row2);
        new RowWeatherInitializer(appCtx).initialize(row2);
        new RowBatteryInitializer(appCtx).intialize(row2);

        return row2;
    }

    public static void setTransientStateTurbo() {
        mCurrentState = RowWidgetState2.TURBO;
    }

    public static void setTransientStateMod() {
        mCurrentState = RowWidgetState2.MOD;
    }

    public static boolean isAnimatingState() {
        boolean animatingState = (mCurrentState == RowWidgetState2.ANIMATING);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "RowBuilder2.isAnimatingState() = " + animatingState);
        }
        return animatingState;
    }

    public static void setAnimatingState() {
        mCurrentState = RowWidgetState2.ANIMATING;
    }

    public static boolean isProviderChangingState() {
        boolean providerChangingState = (mCurrentState == RowWidgetState2.PROVIDER_CHANGING);
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "RowBuilder2.isProviderChangingState() = " + providerChangingState);
        }
        return providerChangingState;
    }

    public static void setProviderChangingState() {
        mCurrentState = RowWidgetState2.PROVIDER_CHANGING;
    }

    public static boolean isTransientState() {
        return (mCurrentState == RowWidgetState2.MOD || mCurrentState == RowWidgetState2.TURBO);
    }

    /**
     * Sets CLOSED unconditionally, including from ANIMATING, PROVIDER_CHANGING or INVISIBLE.
     */
    public static void clearTransientState() {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "clear transient state");
        }
        mCurrentState = RowWidgetState2.CLOSED;
    }

    public static boolean isMinuteCasting() {
        return sMinuteCasting;
    }
    
    /**
     * Only flips the static flag; nothing in these methods reads it besides isMinuteCasting.
     */
    public static void setMinuteCasting() {
        sMinuteCasting = true;
    }
    
    public static void clearMinuteCasting() {
        sMinuteCasting = false;
    }

    public static void setStateRegularCharging() {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "set State RegularCharging");
        }
        mCurrentState = RowWidgetState2.REGULAR_CHARGING;
    }

    public static boolean isStateRegularCharging() {
        return mCurrentState == RowWidgetState2.REGULAR_CHARGING;
    }
}
