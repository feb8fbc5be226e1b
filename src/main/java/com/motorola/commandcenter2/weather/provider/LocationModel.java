package com.motorola.commandcenter2.weather.provider;

import org.json.JSONObject;

public class LocationModel extends JsonBackedModel {
    /**
     * Constant names are the JSON keys. All seven are required, including TEXT_POSTAL_CODE and
     * TEXT_STATE_ID, so a location lacking any of them is invalid.
     */
    public static enum Location_Key {
        TEXT_CITY, TEXT_STATE, TEXT_STATE_ID, TEXT_LOCATION_CODE, TEXT_POSTAL_CODE, TEXT_COUNTRY,
        TEXT_COUNTRY_ID
    }

    public LocationModel() {
    }

    public LocationModel(String jsonStr) {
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
        for (LocationModel.Location_Key key : LocationModel.Location_Key.values()) {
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
            // Two-space indentation; an empty string if serialization fails.
            str = mObj.toString(2);
        } catch (Exception e) {
        }

        return str;
    }

}
