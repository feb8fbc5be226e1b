package com.motorola.commandcenter2.weather.settings;

import android.content.Context;
import android.database.Cursor;

import com.motorola.commandcenter2.weather.Weather;

/**
 * Questions about the stored forecasts.
 */
public class ForecastDbHelper {

    private final Context mContext;

    public ForecastDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * True when the top city is the current location.
     */
    public boolean isTopCityAndCurrentLocation() {
        Cursor c = mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {Weather.Forecast._ID},
                Weather.Forecast.CURRENT_TOP + " = 1 AND " + Weather.Forecast.IS_CURRENT_LOCATION + " = 1",
                null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * The saved cities (not the current location) in display order: _id, city, state,
     * location_code.
     */
    public Cursor getSavedCities() {
        return mContext.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] {Weather.Forecast._ID, Weather.Forecast.CITY, Weather.Forecast.STATE,
                        Weather.Forecast.LOCATION_CODE},
                Weather.Forecast.NOT_CURRENT_LOCATION, null, Weather.Forecast.DISPLAY_ORDER);
    }
}
