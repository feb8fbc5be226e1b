/*
 * Fills the weather part of row2 from the first row of the cursor that Utils.getWeatherInfo
 * returns. The result is one of three outcomes: an "add cities" prompt when no valid temperature
 * is available, a weather box with icon and temperature, or minute-cast content parsed from a
 * "minutes,condition" string. Minute-cast content appears as a large animated circle in the
 * animating state, or inline in the weather box otherwise. Shared state lives in RowBuilder2's
 * static flags: the minute-cast flag is cleared on every call and set only on the animated
 * minute-cast path. mWeatherIcon is written by initialize and read later by getWeatherAnim through
 * getWeatherStyle.
 */
package com.motorola.commandcenter2.row2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.commandcenter2.Constants;
import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.Utils;
import com.motorola.commandcenter2.weather.Weather;

/**
 * Initializes the weather portion of the row2 box.
 *
 **/
public class RowWeatherInitializer {

    public static final String TAG = "RowWeatherInitializer";

    private Context mContext;

    /**
     * Icon code from the weather cursor, reset to INVALID_TEMP before each read. getWeatherStyle
     * maps codes that are not listed in its switch to the SUNNY style.
     */
    private int mWeatherIcon;

    public RowWeatherInitializer(Context context) {
        mContext = context.getApplicationContext();
    }

    public void initialize(RemoteViews root) {
        boolean isCurrent = false;
        int currentTemp = Constants.INVALID_TEMP;
        String minuteCast = null;
        boolean isCelcius = false;
        String minuteCastTime = "";
        int minuteCastWeather = 0;
        // Cleared before the transient check, so the flag is false even when this call returns
        // early. RowWidgetUpdater2 reads it to choose between a 5000 ms and a 3000 ms clear delay.
        RowBuilder2.clearMinuteCasting();

        // Returning here leaves every weather view in root as it was.
        if (RowBuilder2.isTransientState()) {
            // we don't update your weather if you're in a transient state.
            return;
        }

        Cursor cur = Utils.getWeatherInfo(mContext);
        mWeatherIcon = Constants.INVALID_TEMP;

        // Only the first row is read. An empty cursor fails moveToFirst and is closed by the
        // else-if branch.
        if (cur != null && cur.moveToFirst()) {
            // Columns are read in order, so a missing column keeps the values already read and
            // leaves the rest at their defaults. For example, a missing "is_current" still sets
            // temperature, icon and unit, but isCurrent stays false and minuteCast stays null.
            try {
                currentTemp = cur.getInt(cur.getColumnIndexOrThrow("current_temp"));
                mWeatherIcon = cur.getInt(cur.getColumnIndexOrThrow("icon"));
                isCelcius = cur.getInt(cur.getColumnIndexOrThrow("temp_unit")) == 1;
                isCurrent = cur.getInt(cur.getColumnIndexOrThrow("is_current")) == 1;
                minuteCast = cur.getString(cur.getColumnIndexOrThrow("min_cast"));
            } catch (IllegalArgumentException e) {
                if (Utils.dLogging()) {
                    Utils.dLog(TAG,
                            "cursor column Index invalid:" + e);
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        } else if (cur != null) {
            cur.close();
        }

        // Outside the animating state, a missing temperature goes straight to the add-cities
        // prompt. In the animating state, the else branch decides what is shown.
        if (!RowBuilder2.isAnimatingState() && currentTemp == Constants.INVALID_TEMP) {
            setMainCircleVisibility(root, View.VISIBLE, View.INVISIBLE);
            initWeatherBox(root, currentTemp);
        } else {
            // Conversion only happens when the unit flag is 1 and the value is valid. INVALID_TEMP
            // is therefore never converted and still matches the check in initWeatherBox.
            if (isCelcius && currentTemp != Constants.INVALID_TEMP) {
                currentTemp = Weather.toCelsius(currentTemp);
            }
            // minute cast is "<minutes>,<condition digit>"
            boolean minuteCastComma = false;
            // Characters before the first comma build minuteCastTime, and each character after it
            // is parsed as one digit, the last one winning. "15,2" yields time "15" and condition
            // 2, and "15,12" also yields condition 2.
            if (minuteCast != null) {
                for (int i = 0; i < minuteCast.length(); i++) {
                    if (minuteCastComma == false) {
                        if ((",").equals("" + minuteCast.charAt(i))) {
                            minuteCastComma = true;
                        } else {
                            minuteCastTime += minuteCast.charAt(i);
                        }
                    } else {
                        minuteCastWeather = Integer.valueOf("" + minuteCast.charAt(i));
                    }
                }
            }

            // Minute-cast needs a non-zero condition, a non-null string and current-location data.
            // Without them, the animating state shows the battery layout and the normal state
            // shows the regular weather box.
            if (minuteCastWeather == 0 || minuteCast == null || !isCurrent) {
                setMainCircleVisibility(root, View.VISIBLE, View.INVISIBLE);
                if (RowBuilder2.isAnimatingState()) {
                    root.setViewVisibility(R.id.row2_box_battery_layout, View.VISIBLE);
                    root.setViewVisibility(R.id.row2_box_weather_layout, View.INVISIBLE);
                } else {
                    initWeatherBox(root, currentTemp);
                }
            } else {
                if (RowBuilder2.isAnimatingState()) {
                    // Marks that minute-cast is on screen, which gives the turbo clear the longer
                    // delay.
                    RowBuilder2.setMinuteCasting();
                    // Hides the clock, dynamic space and weather box, and shows the minute-cast
                    // layout in their place.
                    setMainCircleVisibility(root, View.INVISIBLE, View.VISIBLE);
                    String weather_txt = getMinCastText(minuteCastWeather);
                    int animResource = getMinCastAnim(minuteCastWeather);
                    // The container is emptied before adding, so repeated updates do not stack
                    // animation views.
                    root.removeAllViews(R.id.weather_anim_container);
                    root.addView(R.id.weather_anim_container, new RemoteViews(
                            mContext.getPackageName(), animResource));
                    root.setTextViewText(R.id.minute_cast_text, weather_txt);
                    root.setOnClickPendingIntent(R.id.minute_cast_text,
                            Utils.getWeatherIntent(mContext));
                    String minute_txt;
                    // The text before the comma is parsed. Exactly 1 picks the singular word; any
                    // other number, such as 0 or 15, picks the plural.
                    int minute = Integer.parseInt(minuteCastTime);
                    if (minute == 1) {
                        minute_txt = mContext.getApplicationContext().getResources().getString(
                                R.string.row2_single_word_minute);
                    } else {
                        minute_txt = mContext.getApplicationContext().getResources().getString(
                                R.string.row2_single_word_minutes);

                    }

                    root.setTextViewText(R.id.minute_cast_time, minuteCastTime);
                    root.setTextViewText(R.id.minute_cast_time_text, minute_txt);
                } else {
                    setMainCircleVisibility(root, View.VISIBLE, View.INVISIBLE);
                    root.setViewVisibility(R.id.row2_box_battery_layout, View.INVISIBLE);
                    root.setViewVisibility(R.id.row2_box_weather_layout, View.VISIBLE);
                    // Normal-state minute-cast replaces the battery with the weather box and
                    // clears the icon container before adding the small animation.
                    root.removeAllViews(R.id.weather_normal_icon_layout);

                    root.addView(R.id.weather_normal_icon_layout, new RemoteViews(
                            mContext.getPackageName(),
                            getMinCastAnimForNormalState(minuteCastWeather)));
                    initMinuteCastInNormalState(root, minuteCastTime, minuteCastWeather);
                    root.setOnClickPendingIntent(R.id.row2_box_weather_layout,
                            Utils.getWeatherIntent(mContext));
                }
            }
        }
    }

    /**
     * Shows the weather layout instead of the battery and empties the icon container first. An
     * invalid temperature hides the icon, temperature and minute-cast text in favour of the
     * add-cities prompt. Otherwise it shows the icon chosen through mWeatherIcon and the formatted
     * temperature.
     */
    private void initWeatherBox(RemoteViews root, int currentTemp) {
        root.setViewVisibility(R.id.row2_box_battery_layout, View.INVISIBLE);
        root.setViewVisibility(R.id.row2_box_weather_layout, View.VISIBLE);
        root.removeAllViews(R.id.weather_normal_icon_layout);
        if (currentTemp == Constants.INVALID_TEMP) {
            root.setViewVisibility(R.id.weather_normal_icon_layout, View.GONE);
            root.setViewVisibility(R.id.row2_temprature_text, View.GONE);
            root.setViewVisibility(R.id.row2_minutecast_text, View.GONE);
            root.setViewVisibility(R.id.row2_add_city, View.VISIBLE);
            root.setTextViewText(R.id.row2_add_city, mContext.getString(R.string.add_cities));
            root.setOnClickPendingIntent(R.id.row2_add_city, Utils.getWeatherIntent(mContext));
        } else {
            root.setViewVisibility(R.id.weather_normal_icon_layout, View.VISIBLE);
            root.addView(R.id.weather_normal_icon_layout,
                    new RemoteViews(mContext.getPackageName(), getWeatherAnim()));
            root.setViewVisibility(R.id.row2_temprature_text, View.VISIBLE);
            root.setViewVisibility(R.id.row2_add_city, View.GONE);
            root.setViewVisibility(R.id.row2_minutecast_text, View.GONE);
            root.setTextViewText(R.id.row2_temprature_text, getCurrentTempText(currentTemp));
            root.setOnClickPendingIntent(R.id.row2_temprature_text,
                    Utils.getWeatherIntent(mContext));
        }
        // These tap targets are set in both branches, so the icon area and the whole box always
        // open the weather intent.
        root.setOnClickPendingIntent(R.id.weather_normal_icon_layout,
                Utils.getWeatherIntent(mContext));
        root.setOnClickPendingIntent(R.id.row2_box_weather_layout,
                Utils.getWeatherIntent(mContext));
    }

    // conditions 1-4 are "for" minute casts, 5-8 are "in" minute casts (rain, snow, ice, mix)
    private int getMinCastAnimForNormalState(int condition) {
        // Defaults to the small rain layout, so a condition outside 1-8 also gets rain.
        int animResource = R.layout.row2_weather_anim_layout_mc_small_rain;
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "getMinCastAnim condition is "
                    + condition);
        }
        // Conditions n and n+4 share a layout because they differ only in whether the text says
        // "for" or "in".
        if (condition == 1
                || condition == 5) {
            animResource = R.layout.row2_weather_anim_layout_mc_small_rain;
        } else if (condition == 2
                || condition == 6) {
            animResource = R.layout.row2_weather_anim_layout_mc_small_snow;
        } else if (condition == 3
                || condition == 7) {
            animResource = R.layout.row2_weather_anim_layout_mc_small_ice;
        } else if (condition == 4
                || condition == 8) {
            animResource = R.layout.row2_weather_anim_layout_mc_small_mix;
        }
        return animResource;
    }

    private void initMinuteCastInNormalState(RemoteViews root, String minute, int condition) {
        root.setViewVisibility(R.id.row2_add_city, View.GONE);
        root.setViewVisibility(R.id.row2_temprature_text, View.GONE);
        root.setViewVisibility(R.id.row2_minutecast_text, View.VISIBLE);
        // Conditions outside 1-8 leave the text empty.
        String mTvText = "";
        Resources res = mContext.getResources();
        if (condition >= 1
                && condition <= 4) {
            mTvText = res.getString(com.motorola.commandcenter2.R.string.normal_minute_cast_for,
                    minute);
        } else if (condition >= 5
                && condition <= 8) {
            mTvText = res.getString(com.motorola.commandcenter2.R.string.normal_minute_cast_in,
                    minute);
        }
        // The first occurrence of the minute value splits the text into styled spans. For a text
        // such as "Rain for 15 min", startIndex is 9 and endIndex is 11. That gives spans [0,9)
        // and [11,end) in the letter style and [9,11) in the number style.
        int startIndex = mTvText.indexOf(minute);
        SpannableString spanText = new SpannableString(mTvText);
        if (startIndex != 0) {
            int endIndex = startIndex + minute.length();
            spanText.setSpan(
                    new TextAppearanceSpan(mContext, R.style.RowMinuteCastLetter), 0,
                    startIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanText.setSpan(
                    new TextAppearanceSpan(mContext, R.style.RowNumber), startIndex,
                    endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanText.setSpan(
                    new TextAppearanceSpan(mContext, R.style.RowMinuteCastLetter), endIndex,
                    mTvText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // When the text starts with the number, such as "15 min", only two spans are needed:
            // [0,2) as number and [2,end) as letters.
            spanText.setSpan(
                    new TextAppearanceSpan(mContext, R.style.RowNumber), startIndex,
                    minute.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spanText.setSpan(
                    new TextAppearanceSpan(mContext, R.style.RowMinuteCastLetter),
                    minute.length(), mTvText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        root.setTextViewText(R.id.row2_minutecast_text, spanText);
        root.setOnClickPendingIntent(R.id.row2_minutecast_text,
                Utils.getWeatherIntent(mContext));
    }

    /**
     * The first value applies to the dynamic space, clock and weather box together, and the second
     * to the minute-cast layout. Callers pass VISIBLE/INVISIBLE pairs, and INVISIBLE keeps the
     * hidden views' layout space.
     */
    private void setMainCircleVisibility(RemoteViews root,
                                         int weatherVisiblity, int mcVisiblity) {
        root.setViewVisibility(R.id.dynamic_space, weatherVisiblity);
        root.setViewVisibility(R.id.clock, weatherVisiblity);
        root.setViewVisibility(R.id.weather_box, weatherVisiblity);
        root.setViewVisibility(R.id.m_c_layout, mcVisiblity);
    }

    private String getCurrentTempText(int temp) {
        // The temperature is formatted into the resource pattern as an int, and surrounding
        // whitespace is trimmed.
        String tmpString = String.format(mContext.getString(R.string.temperature_degrees), temp);
        return tmpString.trim();
    }

    private int getWeatherAnim() {
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "get anim for " +
                    mWeatherIcon);
        }

        // The result depends on mWeatherIcon as set by the latest initialize call.
        return getWeatherStyle().animation_resource_id;
    }

    private String getMinCastText(int condition) {
        String weather;
        // Returned unchanged for conditions outside 1-8.
        String mincast = "-";
        if (condition == 1
                || condition == 5) {
            // The condition names are English literals inserted into the localized "for" or "in"
            // template. Any condition not in 1-3 or 5-7 is named "Mix".
            weather = "Rain";
        } else if (condition == 2
                || condition == 6) {
            weather = "Snow";
        } else if (condition == 3
                || condition == 7) {
            weather = "Ice";
        } else {
            weather = "Mix";
        }
        Resources res = mContext.getResources();
        if (condition >= 1
                && condition <= 4) {
            mincast = String.format(res.getString(R.string.row2_minute_cast_for),
                    weather);
        } else if (condition >= 5
                && condition <= 8) {
            if (Utils.dLogging()) {
                Utils.dLog(TAG,
                        "setting minutecast text");
            }
            mincast = String.format(res.getString(R.string.row2_minute_cast_in),
                    weather);
        }
        return mincast;
    }

    private int getMinCastAnim(int condition) {
        // Large variants for the animated circle, using the same condition pairing and rain
        // default as getMinCastAnimForNormalState.
        int animResource = R.layout.row2_weather_anim_layout_mc_rain;
        if (Utils.dLogging()) {
            Utils.dLog(TAG, "getMinCastAnim condition is "
                    + condition);
        }
        if (condition == 1
                || condition == 5) {
            animResource = R.layout.row2_weather_anim_layout_mc_rain;
        } else if (condition == 2
                || condition == 6) {
            animResource = R.layout.row2_weather_anim_layout_mc_snow;
        } else if (condition == 3
                || condition == 7) {
            animResource = R.layout.row2_weather_anim_layout_mc_ice;
        } else if (condition == 4
                || condition == 8) {
            animResource = R.layout.row2_weather_anim_layout_mc_mix;
        }
        return animResource;
    }

    // Maps the weather icon code from the weather provider to a widget style.
    private Constants.WidgetWeatherStyle getWeatherStyle() {
        // Icon codes are grouped into style indices of CC2_WEATHER_STYLES_ARRAY. Codes not listed,
        // such as 9, 10, 27, 28, 30 and 31, fall to the SUNNY default.
        Constants.WidgetWeatherStyle myStyle;

        if (Utils.dLogging()) {
            Utils.dLog(TAG, "weather icon from db: " + mWeatherIcon);
        }
        switch (mWeatherIcon) {
            case 1:
            case 2:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SUNNY];
                break;
            case 3:
            case 4:
            case 5:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_CLOUDY];
                break;
            case 6:
            case 7:
            case 8:
            case 38:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.CLOUDY];
                break;
            case 11:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.FOG];
                break;
            case 12:
            case 18:
            case 39:
            case 40:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.RAIN];
                break;
            case 13:
            case 14:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_SUNNY_W_RAIN];
                break;
            case 15:
            case 42:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.THUNDERSTORMS];
                break;
            case 16:
            case 17:
            case 41:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.TSTORMS_WITH_SUN];
                break;
            case 19:
            case 20:
            case 21:
            case 43:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SNOW_FLURRIES];
                break;
            case 22:
            case 23:
            case 44:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SNOW];
                break;
            case 24:
            case 25:
            case 26:
            case 29:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SLEET];
                break;
            case 32:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.WINDY];
                break;
            case 33:
            case 34:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.CLEAR_NIGHT];
                break;
            case 35:
            case 36:
            case 37:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.PARTLY_CLOUDY_NIGHT];
                break;
            // The default also covers the INVALID_TEMP reset value unless it equals one of the
            // listed codes.
            default:
                myStyle = Constants.CC2_WEATHER_STYLES_ARRAY[Constants.SUNNY];
        }

        return myStyle;
    }
}
