package com.motorola.commandcenter2.weather.provider;

import org.json.JSONObject;

public class DayWeatherModel extends JsonBackedModel {

    /**
     * Constant names double as JSON keys. isValid requires all twelve, so adding a constant makes
     * older stored JSON invalid.
     */
    public static enum Day_Key {
        DATE, DAY, MONTH, HIGH_TEMP, LOW_TEMP, HIGH_TEMP_UNIT, LOW_TEMP_UNIT, DAY_ICON, DAY_PHRASE,
        NIGHT_ICON, NIGHT_PHRASE, LINK;
    }

    public DayWeatherModel() {
    }

    public DayWeatherModel(String jsonStr) {
        super(jsonStr);
    }

    /**
     * check if the json data is valid, i.e., it has parsed all the
     * necessary information required
     *
     * @return true if every key has a non-null value
     */
    @Override
    public boolean isValid() {
        for (DayWeatherModel.Day_Key key : DayWeatherModel.Day_Key.values()) {
            if (mObj.isNull(key.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * get the json form of the model
     *
     * @return json
     */
    public JSONObject obj() {
        return mObj;
    }

    @Override
    public String toString() {
        String str = "";
        try {
            // Two-space indentation; yields an empty string if serialization fails.
            str = mObj.toString(2);
        } catch (Exception e) {

        }
        return str;
    }

}
