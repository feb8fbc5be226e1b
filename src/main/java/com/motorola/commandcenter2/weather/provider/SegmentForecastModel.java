/*
 * Holds one forecast segment as JSON; isValid accepts it only when every Key name maps to a
 * non-null value, logging the first missing one when error logging is on.
 */
package com.motorola.commandcenter2.weather.provider;

import android.util.Log;

import com.motorola.commandcenter2.weather.Weather;

import org.json.JSONObject;

public class SegmentForecastModel extends JsonBackedModel {
    private static final String TAG = SegmentForecastModel.class.getSimpleName();

    public static enum Key {
        INT_TEMPERATURE, INT_WEATHER_ICON, TEXT_SEGMENTNAME, BOOL_DAYLIGHT
    }

    public SegmentForecastModel(JSONObject jsonObj) {
        super(jsonObj);
    }

    @Override
    public boolean isValid() {
        for (Key k : Key.values()) {
            if (mObj.isNull(k.name())) {
                if (Weather.isErrorLogging()) {
                    Log.e(TAG, "found invalid key in segment: " + k);
                }
                // Returns at the first null key, so only one key is ever logged per call.
                return false;
            }
        }
        return true;
    }
}
