package com.motorola.commandcenter2.weather.provider;

import org.json.JSONObject;

/**
 * Weather for one location, stored as JSON keyed by the names of the Key constants.
 */
public class AWWeatherModel extends JsonBackedModel {
    /**
     * Each constant's name is the literal JSON key, so renaming one stops older stored JSON from
     * being read under it.
     */
    public static enum Key {
        CURRENT_TEMP, WEATHER_TEXT, WEATHER_ICON, MIN_TEMP, MIN_TEMP_UNIT, MAX_TEMP,
        MAX_TEMP_UNIT, LINK, RADAR_LINK, REALFEEL_TEMP, DAY_PERCENT_PRECIPITATION,
        NIGHT_PERCENT_PRECIPITATION, ARRAY_DAYS_WEATHER, ARRAY_HOURS_WEATHER, ARRAY_LOCATION,
        ARRAY_PHOTOS;
    }

    public AWWeatherModel() {
    }

    public AWWeatherModel(String jsonStr) {
        super(jsonStr);
    }

    /**
     * specialized isValid method for AW Weather: ARRAY_PHOTOS and ARRAY_LOCATION are optional,
     * every other key must have a non-null value.
     */
    @Override
    public boolean isValid() {
        for (AWWeatherModel.Key key : AWWeatherModel.Key.values()) {
            // The two optional keys are matched by name string, so renaming either constant makes
            // it required. An empty model from the no-arg constructor fails here.
            if (!key.name().equals("ARRAY_PHOTOS") && !key.name().equals("ARRAY_LOCATION")
                    && mObj.isNull(key.name())) {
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
            // Indented by two spaces; an empty string is returned if serialization throws.
            str = mObj.toString(2);
        } catch (Exception e) {
        }

        return str;
    }
}
