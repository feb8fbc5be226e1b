package com.motorola.commandcenter2.weather.provider;

import org.json.JSONObject;

public class CityscapePhotoModel extends JsonBackedModel {
    /**
     * Constant names are the JSON keys; both links must be present for isValid to pass.
     */
    public static enum Photo_Key {
        PORTRAIT_LINK, LANDSCAPE_LINK;
    }

    public CityscapePhotoModel() {
    }

    public CityscapePhotoModel(String jsonStr) {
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
        for (CityscapePhotoModel.Photo_Key key : CityscapePhotoModel.Photo_Key.values()) {
            // isNull is true both for an absent key and for an explicit JSON null, so a model from
            // the no-arg constructor is invalid.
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
