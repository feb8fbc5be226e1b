/*
 * Holds the constants shared across the widget: widget type ids, the shared-preference file name
 * and keys, intent actions and extras, vibration and animation timings, and the accent color
 * palette. Each of the twelve palette colors has an int index from 0 to 11 and a hex string. Four
 * maps translate between hex string, index, parsed color int, physical finish name and metrics
 * label. The weather condition ints line up with positions in CC2_WEATHER_STYLES_ARRAY, which
 * pairs each condition with an animated layout and a still drawable.
 */
package com.motorola.commandcenter2;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, and the class holds no state beyond these values.
 */
public class Constants {

    /**
     * TYPE_ROW equals BuildConfig.WIDGET_TYPE (2) in this build. TYPE_INVALID (-1) is a value
     * outside WIDGET_TYPES.
     */
    public static final int TYPE_INVALID = -1;
    public static final int TYPE_ROW = 2;
    public static final int TYPE_VIBE = 3;
    /**
     * Filled by an instance initializer in an anonymous ArrayList subclass; it holds only TYPE_ROW
     * and TYPE_VIBE, so a contains check rejects TYPE_INVALID.
     */
    public static final List<Integer> WIDGET_TYPES = new ArrayList<Integer>() {
        {
            add(TYPE_ROW);
            add(TYPE_VIBE);
        }
    };

    /**
     * Name of the preference file; the PREF_ strings below are keys inside it.
     */
    public static final String SHARED_PREF_NAME = "CmdCenterPrefs";
    public static final String PREF_WIDGET_TYPE = "widgetType";
    public static final String PREF_AFX_ACCENT_COLOR = "afxColor";
    public static final String PREF_AFX_READ = "afxRead";
    public static final String PREF_LAST_OPEN_TIMESTAMP = "lastOpenTimeStamp";
    public static final String PREF_WIDGET_OPEN_DURATION = "openDuration";
    public static final String PREF_WIDGET_TRANSITS = "widgetTransits";
    public static final String PREF_LAST_WIDGET_STATE = "lastWidgetState";
    public static final String PREF_ACCENT_COLOR_CHANGES = "accentColorChanges";
    public static final String PREF_ACCENT_COLOR = "accentColor";
    public static final String PREF_IS_AFX_UNIT = "isAfxUnit";

    /**
     * The two widget state values, closed 0 and opened 1.
     */
    public static final int METRIC_CLOSED = 0;
    public static final int METRIC_OPENED = 1;

    /**
     * Open and close both refer to this one array object, so changing an element changes both
     * patterns.
     */
    public static final long[] TRANSITION_HUM_40 = {0, 0, 67 };
    public static final int VIBRATE_LENGTH = 200; // 200ms
    public static final long[] VIBRATE_OPEN_WIDGET = TRANSITION_HUM_40;
    public static final long[] VIBRATE_CLOSE_WIDGET = TRANSITION_HUM_40;
    public static final int WING_ANIM_LENGTH = 500; // 500 ms

    /**
     * Both constants are in milliseconds.
     */
    public static final int APP_WIDGET_MIN_UPDATE_INTERVAL_MS = 200;
    public static final String ACTION_ON_UPDATE = "com.motorola.commandcenter2.action.ACTION_ON_UPDATE";
    public static final String ACTION_ON_ENABLED = "com.motorola.commandcenter2.action.ACTION_ON_ENABLED";
    /**
     * The ACTION_ strings share the package prefix, and ACTION_TAG is the plain key "action".
     */
    public static final String ACTION_TAG = "action";
    public static final String WEATHER_ACTION = "com.motorola.weather.action.START_WEATHER_APPLICATION";

    public static final String ACTION_CHANGE_COLOR = "com.motorola.commandcenter2.action.CHANGE_COLOR";
    public static final String ACTION_CLEAR_TURBO = "com.motorola.commandcenter2.action.CLEAR_TURBO";
    public static final String ACTION_WING_CLICKED = "com.motorola.commandcenter2.action.WING_CLICKED";
    public static final String ACTION_REFRESH_WIDGET = "com.motorola.commandcenter2.action.REFRESH_WIDGET";
    public static final String EXTRA_ACCENT_COLOR = "com.motorola.commandcenter2.extra.ACCENT_COLOR";
    public static final String EXTRA_SHOW_WIDGET_ANIM = "com.motorola.commandcenter2.action.WIDGET_ANIM";

    /**
     * Lowercase, exact strings that serve as keys in ACCENT_COLOR_HEX_MAP. A lookup with "#56C9FF"
     * would miss the AQUA entry because the map compares the strings exactly.
     */
    public static final String AQUA_HEX = "#56c9ff";
    public static final String CHAMPAGNE_HEX = "#eddcac";
    public static final String LEMONLIME_HEX = "#dded02";
    public static final String PINK_HEX = "#ff6192";
    public static final String RED_HEX = "#f7073e";
    public static final String ROYALBLUE_HEX = "#0d71ea";
    public static final String TANGERINE_HEX = "#ff8700";
    public static final String VIOLET_HEX = "#de1cce";
    public static final String GREEN_HEX = "#00e000";
    public static final String TURQUOISE_HEX = "#1eb4be";
    public static final String FLAME_HEX = "#dd3900";
    public static final String WHITECHALK_HEX = "#f7f7f7";

    /**
     * Palette indices 0 to 11. They are the keys of TARGET_COLOR and METRICS_ACCENT_COLOR_MAP and
     * the values of the two string-keyed maps.
     */
    public static final int AQUA = 0;
    public static final int CHAMPAGNE = 1;
    public static final int LEMONLIME = 2;
    public static final int PINK = 3;
    public static final int RED = 4;
    public static final int ROYALBLUE = 5;
    public static final int TANGERINE = 6;
    public static final int VIOLET = 7;
    public static final int GREEN = 8;
    public static final int TURQUOISE = 9;
    public static final int FLAME = 10;
    public static final int WHITECHALK = 11;

    /**
     * Key of the charge-rate extra and two of its values, none 0 and turbo 3; other values have no
     * name here.
     */
    public static final String EXTRA_CHARGE_RATE = "charge_rate";
    public static final int EXTRA_CHARGE_RATE_NONE = 0;
    public static final int EXTRA_CHARGE_RATE_TURBO = 3;

    public static final int BATTERY_PLUGGED_MOD = 8;
    public static final String EXTRA_MOD_LEVEL = "mod_level";
    public static final String EXTRA_MOD_STATUS = "mod_status";
    public static final String EXTRA_PLUGGED_RAW = "plugged_raw";

    /**
     * Maps a hex string to its palette index, e.g. "#ff8700" to TANGERINE 6. get returns null for
     * any string outside the twelve listed.
     */
    public static final Map<String, Integer> ACCENT_COLOR_HEX_MAP = new HashMap<String, Integer>() {
        {
            put(AQUA_HEX,       AQUA);
            put(CHAMPAGNE_HEX,  CHAMPAGNE);
            put(LEMONLIME_HEX,  LEMONLIME);
            put(PINK_HEX,       PINK);
            put(RED_HEX,        RED);
            put(ROYALBLUE_HEX,  ROYALBLUE);
            put(TANGERINE_HEX,  TANGERINE);
            put(VIOLET_HEX,     VIOLET);
            put(GREEN_HEX,      GREEN);
            put(TURQUOISE_HEX,  TURQUOISE);
            put(FLAME_HEX,      FLAME);
            put(WHITECHALK_HEX, WHITECHALK);
        }
    };

    /**
     * Maps an index to an ARGB int, parsed once when the class loads. Color.parseColor adds full
     * alpha to six-digit strings, so AQUA 0 becomes 0xFF56C9FF; a malformed hex string would throw
     * during class initialization.
     */
    public static final Map<Integer, Integer> TARGET_COLOR = new HashMap<Integer, Integer>() {
        {
            put(AQUA, Color.parseColor(AQUA_HEX));
            put(CHAMPAGNE, Color.parseColor(CHAMPAGNE_HEX));
            put(LEMONLIME, Color.parseColor(LEMONLIME_HEX));
            put(PINK, Color.parseColor(PINK_HEX));
            put(RED, Color.parseColor(RED_HEX));
            put(ROYALBLUE, Color.parseColor(ROYALBLUE_HEX));
            put(TANGERINE, Color.parseColor(TANGERINE_HEX));
            put(VIOLET, Color.parseColor(VIOLET_HEX));
            put(GREEN, Color.parseColor(GREEN_HEX));
            put(TURQUOISE, Color.parseColor(TURQUOISE_HEX));
            put(FLAME, Color.parseColor(FLAME_HEX));
            put(WHITECHALK, Color.parseColor(WHITECHALK_HEX));
        }
    };

    /**
     * Maps a physical finish name to a palette index, matching case and spaces exactly. Three
     * neutral finishes share AQUA, e.g. "METALLIC SILVER" gives 0. GREEN, TURQUOISE, FLAME and
     * WHITECHALK have no finish entry, so no name here yields them.
     */
    public static final Map<String, Integer> PHYSICAL_ACCENT_COLOR_MAP = new HashMap<String, Integer>() {
        {
            put("METALLIC ROYAL BLUE", ROYALBLUE);
            put("METALLIC CHAMPAGNE", CHAMPAGNE);
            put("METALLIC ORANGE", TANGERINE);
            put("METALLIC RED", RED);
            put("METALLIC PINK", PINK);
            put("METALLIC VIOLET", VIOLET);
            put("METALLIC LEMON LIME", LEMONLIME);
            put("METALLIC DARK GRAY", AQUA);
            put("METALLIC SILVER", AQUA);
            put("METALLIC BLACK", AQUA);
        }
    };

    /**
     * Maps each of the twelve indices to a lowercase label, e.g. ROYALBLUE 5 to "royal_blue".
     */
    public static final Map<Integer, String> METRICS_ACCENT_COLOR_MAP = new HashMap<Integer, String>() {
        {
            put(AQUA, "aqua");
            put(CHAMPAGNE, "champagne");
            put(LEMONLIME, "lemon_lime");
            put(PINK, "pink");
            put(RED, "red");
            put(ROYALBLUE, "royal_blue");
            put(TANGERINE, "tangerine");
            put(VIOLET, "violet");
            put(GREEN, "green");
            put(TURQUOISE, "turquoise");
            put(FLAME, "flame");
            put(WHITECHALK, "white_chalk");
        }
    };

    /**
     * Each condition int equals the position of its style in CC2_WEATHER_STYLES_ARRAY, whose own
     * index field is one higher. For example, SUNNY 8 is element 8 with index 9 and name "sunny".
     * SNOW 6 and SNOW_FLURRIES 7 share the same layout and drawable.
     */
    public static int CLOUDY = 0;
    public static int FOG = 1;
    public static int PARTLY_CLOUDY = 2;
    public static int PARTLY_SUNNY_W_RAIN = 3;
    public static int RAIN = 4;
    public static int SLEET = 5;
    public static int SNOW = 6;
    public static int SNOW_FLURRIES = 7;
    public static int SUNNY = 8;
    public static int THUNDERSTORMS = 9;
    public static int TSTORMS_WITH_SUN = 10;
    public static int WINDY = 11;
    public static int CLEAR_NIGHT = 12;
    public static int PARTLY_CLOUDY_NIGHT = 13;
    public static int INVALID_TEMP = -999;

    /**
     * Only the two resource ids are public. The index, the name and the constructor are
     * package-private, so only classes in this package can create or read them.
     */
    public static class WidgetWeatherStyle {
        int index;
        public int animation_resource_id;
        public int still_frame_resource_id;
        String text_name;

        WidgetWeatherStyle(int in, String txt_name, int animation_id, int still_id) {
            index = in;
            text_name = txt_name;
            animation_resource_id = animation_id;
            still_frame_resource_id = still_id;
        }
    }

    /**
     * Weather styles supported in the commandcenter 2 application
     */
    public static final WidgetWeatherStyle[] CC2_WEATHER_STYLES_ARRAY = new WidgetWeatherStyle[] {
            new WidgetWeatherStyle(1, "cloudy", R.layout.row_weather_cloudy,
                    R.drawable.ic_weather_cloudy_17),
            new WidgetWeatherStyle(2, "fog", R.layout.row_weather_fog,
                    R.drawable.ic_weather_fog_20),
            new WidgetWeatherStyle(3, "partly_cloudy", R.layout.row_weather_partly_sunny,
                    R.drawable.ic_weather_partly_sunny_17),
            new WidgetWeatherStyle(4, "partly_sunny_w_rain", R.layout.row_weather_partly_sunny_rain,
                    R.drawable.ic_weather_partly_sunny_rain_13),
            new WidgetWeatherStyle(5, "rain", R.layout.row_weather_rain,
                    R.drawable.ic_weather_rain_10),
            new WidgetWeatherStyle(6, "sleet", R.layout.row_weather_sleet,
                    R.drawable.ic_weather_sleet_17),
            new WidgetWeatherStyle(7, "snow", R.layout.row_weather_snow_flurries,
                    R.drawable.ic_weather_snow_flurries_14),
            new WidgetWeatherStyle(8, "snow_flurries", R.layout.row_weather_snow_flurries,
                    R.drawable.ic_weather_snow_flurries_14),
            new WidgetWeatherStyle(9, "sunny", R.layout.row_weather_sunny,
                    R.drawable.ic_weather_sunny_20),
            new WidgetWeatherStyle(10, "thunderstorms", R.layout.row_weather_thunderstorms,
                    R.drawable.ic_weather_thunderstorms_15),
            new WidgetWeatherStyle(11, "tstorms_with_sun",
                    R.layout.row_weather_partly_sunny_thunderstorms,
                    R.drawable.ic_weather_partly_sunny_thunderstorms_13),
            new WidgetWeatherStyle(12, "windy", R.layout.row_weather_windy,
                    R.drawable.ic_weather_windy_20),
            new WidgetWeatherStyle(13, "night_clear", R.layout.row_weather_clear_night,
                    R.drawable.ic_weather_clear_night_20),
            new WidgetWeatherStyle(14, "night_partly_cloudy", R.layout.row_weather_cloudy_night,
                    R.drawable.ic_weather_cloudy_night_13)
            };

}
