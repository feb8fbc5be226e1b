package com.motorola.commandcenter2.weather.provider;

import android.util.Log;

import com.motorola.commandcenter2.weather.Weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model whose data is held in a json object and accessed through enum keys,
 * the enum constant's name being the json key.
 * <p/>
 * These methods should be wrapped in methods that make it more friendly to
 * the containing class.
 */
public abstract class JsonBackedModel {

    public abstract boolean isValid();

    /**
     * Subclasses read this directly in isValid and obj.
     */
    protected JSONObject mObj;

    private static final String TAG = JsonBackedModel.class.getSimpleName();

    JsonBackedModel() {
        mObj = new JSONObject();
    }

    /**
     * A string that cannot be parsed becomes an IllegalArgumentException carrying the whole input,
     * so callers need not catch JSONException.
     */
    JsonBackedModel(String jsonStr) {
        try {
            mObj = new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Encountered an invalid json string, " + jsonStr);
        }
    }

    /**
     * Keeps the caller's object itself, so changes made through either reference are seen by both.
     */
    public JsonBackedModel(JSONObject obj) {
        mObj = obj;
    }

    /**
     * Getters never throw for a missing or unconvertible key. They log when error logging is on
     * and return null, so callers must check for null before unboxing.
     */
    public String getString(Enum<?> key) {
        String str = null;
        try {
            // The JSON key is the enum constant's name; for example, Day_Key.HIGH_TEMP reads
            // "HIGH_TEMP".
            str = mObj.getString(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find string value for key, "
                        + key);
            }
        }
        return str;
    }

    public Integer getInteger(Enum<?> key) {
        Integer val = null;
        try {
            val = mObj.getInt(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find int value for key, " + key);
            }
        }
        return val;
    }

    public Long getLong(Enum<?> key) {
        Long val = null;
        try {
            val = mObj.getLong(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find int value for key, " + key);
            }
        }
        return val;
    }

    /**
     * @return the result may be null iff the underlying json does not have the key or the value
     * is not a valid boolean
     */
    public Boolean getBoolean(Enum<?> key) {
        Boolean val = null;
        try {
            val = mObj.getBoolean(key.name());
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to find boolean value for key, " + key);
            }
        }
        return val;
    }

    /**
     * @return the stored boolean for the key, or defaultVal if there is no valid boolean value
     */
    public boolean getBoolean(Enum<?> key, boolean defaultVal) {
        // Falls back to defaultVal when the key is absent or its value is not a boolean.
        boolean val = defaultVal;
        Boolean boolObj = getBoolean(key);
        if(getBoolean(key) != null){
            // noinspection SimplifiableConditionalExpression
            val = boolObj ? true : false;
        }
        return val;
    }

    public void setString(Enum<?> key, String val) {
        try {
            // Putting a null value removes the key, and isValid then treats it as missing.
            mObj.put(key.name(), val);
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to set value for key, " + key);
            }
        }
    }

    public void setInteger(Enum<?> key, Integer val) {
        try {
            mObj.put(key.name(), val);
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to set value for key, " + key);
            }
        }
    }

    public void setBoolean(Enum<?> key, Boolean val) {
        try {
            mObj.put(key.name(), val);
        } catch (JSONException e) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "Unable to set value for key, " + key);
            }
        }
    }
}
