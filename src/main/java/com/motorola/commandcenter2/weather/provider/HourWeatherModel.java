package com.motorola.commandcenter2.weather.provider;

import org.json.JSONObject;

public class HourWeatherModel extends JsonBackedModel {

    /**
     * Constant names are the JSON keys. Both HOUR_FORMAT_12 and HOUR_FORMAT_24 are required, not
     * just one of them.
     */
    public static enum Hour_Key {
        HOUR_FORMAT_12, HOUR_FORMAT_24, TEMP, ICON, PHRASE, LINK;
    }

    public HourWeatherModel() {
    }

    public HourWeatherModel(String jsonStr) {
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
        for (HourWeatherModel.Hour_Key key : HourWeatherModel.Hour_Key.values()) {
            // Stops at the first key that is missing or holds JSON null.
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
            str = mObj.toString(2);
        } catch (Exception e) {

        }
        return str;
    }

}
