package com.motorola.commandcenter2.weather.provider;

import org.json.JSONObject;

public class MinuteCastModel extends JsonBackedModel {

        /**
         * Constant names are the JSON keys. All eleven, including both link keys and
         * CURRENT_TYPE_ID, must be non-null for isValid to pass.
         */
        public static enum Minute_Cast_Key {
            PHRASE, TYPE, TYPE_ID, START_MINUTE, END_MINUTE, COUNT_MINUTE, MINUTE_TEXT,
            CURRENT_TYPE, CURRENT_TYPE_ID, TEXT_LINK, TEXT_MOBILE_LINK;
        }

        public MinuteCastModel() {
        }

        public MinuteCastModel(String jsonStr) {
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
            for (MinuteCastModel.Minute_Cast_Key key : MinuteCastModel.Minute_Cast_Key.values()) {
                // An absent key and one holding JSON null are treated alike, so an empty model
                // from the no-arg constructor is invalid.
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
