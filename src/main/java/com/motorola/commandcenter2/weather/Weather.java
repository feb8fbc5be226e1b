/*
 * Gathers the shared constants and helpers of the weather feature: content-provider contracts for
 * the stored forecasts and the widget row, broadcast action strings, web API base addresses, icon
 * and animation lookup tables, and temperature-to-color mappings. Static helpers read and rewrite
 * the forecast table through the ContentResolver. Their main job is to move the current_top flag
 * to one city and then copy that city's forecast JSON into the widget table. A Weather instance
 * keeps one LocationListenerImpl, which getCurrentLocation uses as a cache of the last fix; when
 * no recent fix is known, it starts a single location request whose result arrives by broadcast.
 * The HTTP helpers fetch a URL, undo gzip compression when the server applied it, and return the
 * body as text.
 */
package com.motorola.commandcenter2.weather;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.provider.AWWeatherModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static constants and helpers plus per-instance location state; only the location methods
 * need an instance, because they share mLocationListener.
 */
public class Weather {

    /**
     * True on every build whose type string is not "user", for example "eng" or "userdebug"; the
     * value is fixed once, when the class loads.
     */
    public static final boolean LOG_DEBUG = !"user".equals(Build.TYPE);
    public static final String TAG = "WeatherApp";
    /**
     * Unlike the info and error checks below, this ignores the tag's log level and returns only
     * the build-type flag.
     */
    public static boolean isDebugLogging(){
        return LOG_DEBUG;
    }

    /**
     * Asks the platform at each call whether the WeatherApp tag is loggable at INFO, so the answer
     * can change while the app runs.
     */
    public static boolean isInfoLogging(){
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static boolean isErrorLogging(){
        return Log.isLoggable(TAG, Log.ERROR);
    }
    /**
     * Authority of the content provider; every table URI in this class is built from it.
     */
    public static final String AUTHORITY = "com.motorola.commandcenter2.weather";
    private static final Uri CONTENT_URI = Uri.parse("content://" + Weather.AUTHORITY);

    /**
     * Passed directly as a selection to queries and deletes; it has no placeholders, so callers
     * pass null selection arguments with it.
     */
    private static final String IS_CURRENT_LOCATION = "is_current_location = 1";
    public static final String CURRENT_LOCATION_SELECTION = "is_current_location = 1";
    private static final String TOP_CITY_SELECTION = "current_top = 1";

    public static final boolean USE_ROW = true;

    /**
     * Shared codes for update requests: which set of cities to refresh (1 current location, 2 top
     * city, 3 all cities) and whether the refresh is forced.
     */
    public interface Settings {
        String LATITUDE  = "latitude";
        String LONGITUDE = "longitude";

        int UPDATE_CURRENT      = 1;
        int UPDATE_TOP          = 2;
        int UPDATE_ALL_CITY     = 3;

        boolean FORCE_UPDATE        = true;
        boolean REGULAR_UPDATE      = false;
    }

    /**
     * Base addresses of the forecast web API. The ones ending in "q=" or "/" take a query text or
     * location key appended directly, and further parameters are joined with URL_QUES and URL_AND.
     */
    public static final String MINUTE_CAST_URL = "https://api.accuweather.com/forecasts/v1/minute.json";
    public static final String RADAR_URL = "https://api.accuweather.com/imagery/v1/maps/radsat/1024x1024/";
    public static final String LOCATION_URL = "https://api.accuweather.com/locations/v1/search?q=";
    public static final String GEO_POSITION_URL = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?q=";
    public static final String AUTOCOMPLETE_URL = "https://api.accuweather.com/locations/v1/cities/autocomplete.json?q=";
    public static final String CURRENT_CONDITION_URL = "https://api.accuweather.com/currentconditions/v1/";
    public static final String DAY_FORECAST_URL = "https://api.accuweather.com/forecasts/v1/daily/";
    public static final String HOUR_24_FORECAST_URL = "https://api.accuweather.com/forecasts/v1/hourly/12hour/";
    public static final String API_KEY = "apikey=YOUR_API_KEY";
    public static final String PARTNER_CODE = "partner=YOUR_PARTNER_CODE";
    /**
     * Path pieces appended after DAY_FORECAST_URL to choose how many days the forecast covers.
     */
    public static final String ONE_DAY = "1day/";
    public static final String FIVE_DAY = "5day/";
    public static final String TEN_DAY = "10day/";
    public static final String URL_QUES = "?";
    public static final String URL_AND = "&";


    /**
     * Five black colors in #AARRGGBB form whose alpha byte rises from 0x19 to 0xCC, so each later
     * entry gives a darker overlay.
     */
    public static final String[] WEATHER_BACKGROUND_COLOR_ARRAY = {
            "#19000000",
            "#33000000",
            "#66000000",
            "#99000000",
            "#CC000000"
    };

    public static final int MILLISECONDS_PER_SECOND = 1000;
    /**
     * 15 × 1000 × 60 = 900000 ms, that is 15 minutes; isLastKnownLocationOld uses it to decide
     * whether a fix is recent enough. The cast makes the product a long.
     */
    public static final long LAST_LOCATION_UPDATE_INTERVAL = ((long) 15 * MILLISECONDS_PER_SECOND * 60);
    public static final String THREE_DAY_ACCUEWEATHER_LINK = "http://m.accuweather.com?partner=YOUR_PARTNER_CODE";
    /**
     * 44 drawables labelled case 1 to case 44 in order, so index 0 carries the case 1 label and
     * index n-1 carries case n. Several codes share one icon, and the day codes 1–32 come before
     * the night codes 33–44.
     */
    public static final int[] WEATHER_NEW_ICON_ARRAY = {
            R.drawable.ic_weather_sunny_20,                     //case 1: Sunny
            R.drawable.ic_weather_sunny_20,                     //case 2: Mostly Sunny
            R.drawable.ic_weather_partly_sunny_17,              //case 3: Partly Sunny
            R.drawable.ic_weather_partly_sunny_17,              //case 4: Intermittent Clouds
            R.drawable.ic_weather_partly_sunny_17,              //case 5: Hazy Sunshine
            R.drawable.ic_weather_cloudy_17,                    //case 6: Mostly Cloudy
            R.drawable.ic_weather_cloudy_17,                    //case 7: Cloudy
            R.drawable.ic_weather_cloudy_17,                    //case 8: Dreary (Overcast)
            R.drawable.ic_weather_sunny_20,                     //case 9: (Reserved)
            R.drawable.ic_weather_sunny_20,                     //case 10: Fog This icon is actually the same as mostly sunny
            R.drawable.ic_weather_fog_20,                       //case 11: Fog
            R.drawable.ic_weather_rain_10,                      //case 12: Showers
            R.drawable.ic_weather_partly_sunny_rain_13,         //case 13: Mostly Cloudy w/ Showers
            R.drawable.ic_weather_partly_sunny_rain_13,         //case 14: Partly Sunny w/ Showers
            R.drawable.ic_weather_thunderstorms_15,             //case 15: T-Storms
            R.drawable.ic_weather_partly_sunny_thunderstorms_13,//case 16: Mostly Cloudy w/ T-Storms
            R.drawable.ic_weather_partly_sunny_thunderstorms_13,//case 17: Partly Sunny w/ T-Storms
            R.drawable.ic_weather_rain_10,                      //case 18: Rain
            R.drawable.ic_weather_snow_flurries_14,             //case 19: Flurries
            R.drawable.ic_weather_snow_flurries_14,             //case 20: Mostly Cloudy w/ Flurries
            R.drawable.ic_weather_snow_flurries_14,	            //case 21: Partly Sunny w/ Flurries
            R.drawable.ic_weather_snow_flurries_14,             //case 22: Snow
            R.drawable.ic_weather_snow_flurries_14,             //case 23: Mostly Cloudy w/ Snow
            R.drawable.ic_weather_sleet_17,	                    //case 24: Ice
            R.drawable.ic_weather_sleet_17,                	    //case 25: Sleet
            R.drawable.ic_weather_sleet_17,	                    //case 26: Freezing Rain
            R.drawable.ic_weather_sunny_20,	                    //case 27: Rain and Snow
            R.drawable.ic_weather_sunny_20,  	                //case 28: Hot
            R.drawable.ic_weather_sleet_17,	                    //case 29: Cold
            R.drawable.ic_weather_sunny_20,     	            //case 30: (Reserved)
            R.drawable.ic_weather_sunny_20,             	    //case 31: (Reserved)
            R.drawable.ic_weather_windy_20,                     //case 32: Wind

            R.drawable.ic_weather_clear_night_20,     	        //case 33: Clear night (night version of sunny)
            R.drawable.ic_weather_clear_night_20,	            //case 34: Mostly clear night (night version of mostly sunny)
            R.drawable.ic_weather_cloudy_night_13,	            //case 35: Partly cloudy night (night version of partly sunny)
            R.drawable.ic_weather_cloudy_night_13,	            //case 36: Intermittent clouds night (night version of intermittent clouds)
            R.drawable.ic_weather_cloudy_night_13,	            //case 37: Hazy cloudy night (night version of hazy cloudy)
            R.drawable.ic_weather_cloudy_17,                    //case 38: Mostly cloudy night (night version of mostly cloudy)
            R.drawable.ic_weather_rain_10,                      //case 39: Partly clody night with showers (night version of partly cloudy with showers)
            R.drawable.ic_weather_rain_10,                      //case 40: Mostly clody night with showers (night version of mostly cloudy with showers)
            R.drawable.ic_weather_partly_sunny_thunderstorms_13,//case 41: Partly clody night with thunderstorms (night version of mostly cloudy with thunderstorms)
            R.drawable.ic_weather_thunderstorms_15,             //case 42: Mostly clody night with thunderstorms (night version of mostly cloudy with thunderstorms)
            R.drawable.ic_weather_snow_flurries_14,     	    //case 43: Mostly clody night with flurries (night version of mostly cloudy with flurries)
            R.drawable.ic_weather_snow_flurries_14              //case 44: Mostly clody night with snow (night version of mostly cloudy with snow)
    };

    /**
     * Parallel to WEATHER_NEW_ICON_ARRAY, with the same 44 labels in the same order, but it gives
     * an animated drawable instead of a static icon. When a code is added, keep both arrays the
     * same length and order.
     */
    public static final int[] WEATHER_NEW_ANIM_ARRAY = {
            R.drawable.weather_anim_sunny,                      //case 1: Sunny
            R.drawable.weather_anim_sunny,                      //case 2: Mostly Sunny
            R.drawable.weather_anim_partly_sunny,               //case 3: Partly Sunny
            R.drawable.weather_anim_partly_sunny,               //case 4: Intermittent Clouds
            R.drawable.weather_anim_partly_sunny,               //case 5: Hazy Sunshine
            R.drawable.weather_anim_cloudy,                     //case 6: Mostly Cloudy
            R.drawable.weather_anim_cloudy,                     //case 7: Cloudy
            R.drawable.weather_anim_cloudy,                     //case 8: Dreary (Overcast)
            R.drawable.weather_anim_sunny,                      //case 9: (Reserved)
            R.drawable.weather_anim_sunny,                      //case 10: Fog This icon is actually the same as mostly sunny
            R.drawable.weather_anim_fog,                        //case 11: Fog
            R.drawable.weather_anim_rain,                       //case 12: Showers
            R.drawable.weather_anim_partly_sunny_rain,          //case 13: Mostly Cloudy w/ Showers
            R.drawable.weather_anim_partly_sunny_rain,          //case 14: Partly Sunny w/ Showers
            R.drawable.weather_anim_thunderstorms,              //case 15: T-Storms
            R.drawable.weather_anim_partly_sunny_thunderstorms, //case 16: Mostly Cloudy w/ T-Storms
            R.drawable.weather_anim_partly_sunny_thunderstorms, //case 17: Partly Sunny w/ T-Storms
            R.drawable.weather_anim_rain,                       //case 18: Rain
            R.drawable.weather_anim_snow_flurries,              //case 19: Flurries
            R.drawable.weather_anim_snow_flurries,              //case 20: Mostly Cloudy w/ Flurries
            R.drawable.weather_anim_snow_flurries,	            //case 21: Partly Sunny w/ Flurries
            R.drawable.weather_anim_snow_flurries,              //case 22: Snow
            R.drawable.weather_anim_snow_flurries,              //case 23: Mostly Cloudy w/ Snow
            R.drawable.weather_anim_sleet,                      //case 24: Ice
            R.drawable.weather_anim_sleet,                      //case 25: Sleet
            R.drawable.weather_anim_sleet,                      //case 26: Freezing Rain
            R.drawable.weather_anim_sunny,                      //case 27: Rain and Snow
            R.drawable.weather_anim_sunny,                      //case 28: Hot
            R.drawable.weather_anim_sleet,                      //case 29: Cold
            R.drawable.weather_anim_sunny,                      //case 30: (Reserved)
            R.drawable.weather_anim_sunny,                      //case 31: (Reserved)
            R.drawable.weather_anim_windy,                      //case 32: Wind

            R.drawable.weather_anim_clear_night,     	        //case 33: Clear night (night version of sunny)
            R.drawable.weather_anim_clear_night,	            //case 34: Mostly clear night (night version of mostly sunny)
            R.drawable.weather_anim_cloudy_night,	            //case 35: Partly cloudy night (night version of partly sunny)
            R.drawable.weather_anim_cloudy_night,	            //case 36: Intermittent clouds night (night version of intermittent clouds)
            R.drawable.weather_anim_cloudy_night,	            //case 37: Hazy cloudy night (night version of hazy cloudy)
            R.drawable.weather_anim_cloudy,                     //case 38: Mostly cloudy night (night version of mostly cloudy)
            R.drawable.weather_anim_rain,                       //case 39: Partly clody night with showers (night version of partly cloudy with showers)
            R.drawable.weather_anim_rain,                       //case 40: Mostly clody night with showers (night version of mostly cloudy with showers)
            R.drawable.weather_anim_partly_sunny_thunderstorms, //case 41: Partly clody night with thunderstorms (night version of mostly cloudy with thunderstorms)
            R.drawable.weather_anim_thunderstorms,              //case 42: Mostly clody night with thunderstorms (night version of mostly cloudy with thunderstorms)
            R.drawable.weather_anim_snow_flurries,     	        //case 43: Mostly clody night with flurries (night version of mostly cloudy with flurries)
            R.drawable.weather_anim_snow_flurries               //case 44: Mostly clody night with snow (night version of mostly cloudy with snow)
    };

    /**
     * Constants and a country check for the minute-by-minute forecast.
     */
    public static final class Minute {
        public static final String COUNTRY_CODE_US = "US";
        public static final boolean GET_LOCATION = true;
        public static final boolean NO_LOCATION_NEEDED = false;

        /**
         * Precipitation states 0 to 8: DRY, then four IS_ states for what is falling now, then
         * four WILL_ states in the same order (rain, snow, ice, mix) for what is coming.
         */
        public static final int DRY = 0;
        public static final int IS_RAINING = 1;
        public static final int IS_SNOWING = 2;
        public static final int IS_ICE = 3;
        public static final int IS_MIX = 4;
        public static final int WILL_RAIN = 5;
        public static final int WILL_SNOW = 6;
        public static final int WILL_ICE = 7;
        public static final int WILL_MIX = 8;
        /**
         * 21 upper-case two-letter country codes; supportMinuteCast compares against them exactly.
         */
        public static final String[] COUNTRIES = {"US","CA","GB","ES","IE","FR","DE","BE","CH","NL","LU","NO","SE","FI","EE","DK","CZ","GI","LI","JP","KR"};

        /**
         * Linear, case-sensitive scan of COUNTRIES. "US" gives true, while "us" or null gives
         * false, because String.equals returns false for those arguments.
         */
        public static boolean supportMinuteCast(String country){
            for (String c : COUNTRIES) {
                if (c.equals(country)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Contract for the forecast table: one row per stored location, holding its raw forecast JSON
     * plus flags for the device location and the top city.
     */
    public static final class Forecast implements BaseColumns {
        public static final String TABLE_NAME = "forecast";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.commandcenter2.weather.forecast";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.commandcenter2.weather.forecast";
        /**
         * Resolves to the provider root followed by "/forecast".
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, TABLE_NAME);

        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String FORECAST_JSON = "forecast_json";
        public static final String LOCATION_CODE = "location_code";
        public static final String LAST_UPDATE = "last_update";
        public static final String LAST_PARTIAL_UPDATE = "last_partial_update";
        public static final String IS_CURRENT_LOCATION = "is_current_location";
        public static final String MINUTE_CAST = "min_cast";
        public static final String MINUTE_CAST_LINK = "min_cast_link";
        public static final String DISPLAY_ORDER = "display_order";
        public static final String CURRENT_TOP = "current_top";

        /**
         * Selection for rows other than the device-location row; SQLite accepts "==" as equality.
         */
        public static final String NOT_CURRENT_LOCATION = IS_CURRENT_LOCATION + " == 0";

        public static final String ERROR = "error";//add a flag to identify it's an error forecast

        /**
         * location_code is UNIQUE and NOT NULL, so a second row with the same code is rejected.
         * forecast_json and both update times must be present on insert, while
         * is_current_location, current_top and error default to 0.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                LOCATION_CODE + " TEXT NOT NULL UNIQUE, " +
                CITY + " TEXT, " +
                STATE + " TEXT, " +
                FORECAST_JSON + " TEXT NOT NULL, " +
                LAST_UPDATE + " INTEGER NOT NULL, " +
                LAST_PARTIAL_UPDATE + " INTEGER NOT NULL, " +
                IS_CURRENT_LOCATION + " INTEGER DEFAULT 0," +
                MINUTE_CAST  + " TEXT, " +
                MINUTE_CAST_LINK  + " TEXT, " +
                DISPLAY_ORDER + " INTEGER," +
                CURRENT_TOP + " INTEGER DEFAULT 0, " +
                ERROR + " INTEGER DEFAULT 0 );";

    }

    /**
     * Contract for the widget table; updateWidgetDbWithTopCity keeps it to one row that mirrors
     * the top city.
     */
    public static final class Widget implements BaseColumns {
        public static final String TABLE_NAME = "widget";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.motorola.commandcenter2.weather.widget";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.motorola.commandcenter2.weather.widget";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Weather.CONTENT_URI, TABLE_NAME);

        public static final String CITY = "city";
        public static final String CURRENT_TEMP = "current_temp";
        public static final String WEATHER_ICON = "icon";
        public static final String WEATHER_PHRASE = "phrase";
        public static final String MINUTE_CAST = "min_cast";
        public static final String LAST_UPDATE = "last_update";
        public static final String MAX_TEMP = "max_temp";
        public static final String MIN_TEMP = "min_temp";
        public static final String IS_CURRENT = "is_current";
        public static final String TEMP_UNIT = "temp_unit";

        /**
         * Temperatures, icon and update time are required on insert; is_current and temp_unit
         * default to 0.
         */
        public static final String CREATE_STATEMENT = "create table if not exists " + TABLE_NAME + "(" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                CITY + " TEXT, " +
                CURRENT_TEMP + " INTEGER NOT NULL, " +
                WEATHER_PHRASE + " TEXT, " +
                WEATHER_ICON + " INTEGER NOT NULL, " +
                MINUTE_CAST + " TEXT, " +
                LAST_UPDATE + " INTEGER NOT NULL, " +
                MAX_TEMP + " INTEGER NOT NULL, " +
                MIN_TEMP + " INTEGER NOT NULL," +
                IS_CURRENT + " INTEGER DEFAULT 0," +
                TEMP_UNIT + " INTEGER DEFAULT 0 );";
    }

    /**
     * A non-static inner class, so every listener belongs to a Weather instance; it remembers the
     * last fix delivered and whether a single request is still pending.
     */
    public class LocationListenerImpl implements LocationListener {

        /**
         * Last provider name passed to acquireLocation; it is read only for log messages.
         */
        String mProvider;
        Location mLocation;
        /**
         * Keeps requests from stacking: it is set after requestSingleUpdate and cleared by
         * onLocationChanged or cleanup.
         */
        boolean mIsLocationBeingAcquired;
        
        // Cache the context object to use as an argument to broadcast the
        // new Intent
        private Context mContext = null;

        public LocationListenerImpl(Context context) {
            mContext = context;
        }
        
        /**
         * Returns the last delivered fix, or null; getCurrentLocation checks its age before using
         * it.
         */
        public Location getCurrentLocation() {
            return mLocation;
        }

        /**
         * Clears the pending flag before storing the fix, so a later acquireLocation can start a
         * new request. The broadcast tells receivers that a new call to getCurrentLocation will
         * now find this fix in the cache, provided it is under 15 minutes old.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (Weather.isInfoLogging()) {
                Log.i(TAG, "Location Changed");
            }
            mIsLocationBeingAcquired = false;
            mLocation = location;

            // Broadcast event to notify that we have current location
            Intent intent = new Intent(Intents.ACTION_LOCATION_UPDATE_AVAILABLE);

            // Send the broadcast
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (Weather.isDebugLogging()) {
                Log.d(TAG, "onProviderDisabled " + provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (Weather.isDebugLogging()) {
                Log.d(TAG, "onProviderEnabled " + provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (Weather.isDebugLogging()) {
                Log.d(TAG, "onStatusChanged " + provider + status);
            }
        }

        /**
         * Starts one location request unless one is already pending; mProvider is overwritten even
         * when the request is skipped. If the provider is disabled, nothing is requested and no
         * timer broadcast is sent.
         */
        public void acquireLocation(String provider) {
            mProvider = provider;
            if (mIsLocationBeingAcquired) {
                if (Weather.isInfoLogging()) {
                    Log.i(TAG, "Acquire Location already started");
                }
            } else {
                // Fetched on each call rather than cached, so the listener only holds the Context.
                LocationManager locationManager = (LocationManager)
                        mContext.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(provider)) {
                    if (Weather.isErrorLogging()) {
                        Log.e(TAG, "Acquire Location no provider available");
                    }
                } else {
                    if (provider != null) {
                        if (Weather.isInfoLogging()) {
                            Log.i(TAG, "Acquire Location from provider " + provider);
                        }
                        // single update, delivered on our own looper thread
                        locationManager.requestSingleUpdate(provider, this, MyLooper.singleton());
                        // Set only after the request has been registered; an exception from
                        // requestSingleUpdate leaves the flag false, so a later call can try
                        // again.
                        mIsLocationBeingAcquired = true;

                        // Sent only after a request was actually registered, so a receiver can
                        // start a timeout for that request.
                        Intent intent = new Intent(Intents.ACTION_START_LOCATION_REQUEST_TIMER);
                        mContext.sendBroadcast(intent);
                    }
                }
            }
        }

        /**
         * Forgets both the pending state and the cached fix. stopAcquireLocation calls this, so
         * the next getCurrentLocation goes back to the LocationManager.
         */
        public void cleanup() {
            mIsLocationBeingAcquired = false;
            mLocation = null;
        }
    }

    /**
     * Action and extra names used by the weather feature's broadcasts and service starts.
     */
    public static final class Intents {
        public static final String EXTRA_FORCE_UPDATE = "FORCE_UPDATE";
        public static final String ACTION_START_WEATHER_SERVICE = "com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE";
        public static final String ACTION_STOP_WEATHER_SERVICE = "com.motorola.commandcenter2.weather.action.STOP_WEATHER_SERVICE";
        public static final String ACTION_START_WEATHER_SETTINGS = "com.motorola.commandcenter2.weather.action.START_WEATHER_SETTINGS";
        public static final String ACTION_PERIODIC_UPDATE_FORECASTS = "com.motorola.commandcenter2.weather.PERIODIC_UPDATE_FORECASTS";
        public static final String ACTION_UPDATE_CURRENT_LOCATION_FORECAST = "com.motorola.commandcenter2.weather.UPDATE_CURRENT_LOCATION_FORECAST";
        public static final String ACTION_UPDATE_TOP_CITY_FORECAST = "com.motorola.commandcenter2.weather.UPDATE_TOP_CITY_FORECAST";
        public static final String ACTION_UPDATE_STALE_FORECASTS = "com.motorola.commandcenter2.weather.UPDATE_STALE_FORECASTS";
        public static final String ACTION_UPDATE_MINUTE_CAST = "com.motorola.commandcenter2.weather.UPDATE_MINUTE_CAST";

        // Action to broadcast when location acquiring starts
        public static final String ACTION_START_LOCATION_REQUEST_TIMER = "com.motorola.commandcenter2.weather.START_LOCATION_REQUEST_TIMER";
        // Action to broadcast if we are able to acquire current location
        public static final String ACTION_LOCATION_UPDATE_AVAILABLE = "com.motorola.commandcenter2.weather.LOCATION_UPDATE_AVAILABLE";

        // Action to send broadcast to cancel location acquiring timer
        public static final String ACTION_STOP_LOCATION_REQUEST_TIMER = "com.motorola.commandcenter2.weather.STOP_LOCATION_REQUEST_TIMER";

        public static final String ACTION_START_WEATHER_APPLICATION = "com.motorola.commandcenter2.action.START_WEATHER_APPLICATION";
        public static final String ACTION_START_WEATHER_APP_DRAWER_OPEN = "com.motorola.commandcenter2.action.START_WEATHER_APPLICATION_DRAWER_OPEN";
    }

    /**
     * Maps an integer temperature to a color in bands of ten: 0 or below, then 1–10, 11–20 and so
     * on up to 91–100, then above 100. The bands cover every int, so the empty default is never
     * returned. For example, 25 falls in 21–30 and gives "#5677fc", and 101 gives "#ff5722".
     */
    public static String getBackgroundColor(int tempC){
        String color = "";
        if (tempC <= 0) {
            color = "#9c27b0";
        } else if (tempC >= 1 && tempC <= 10) {
            color = "#673ab7";
        } else if (tempC >= 11 && tempC <= 20) {
            color = "#3f51b5";
        } else if (tempC >= 21 && tempC <= 30) {
            color = "#5677fc";
        } else if (tempC >= 31 && tempC <= 40) {
            color = "#03a9f4";
        } else if (tempC >= 41 && tempC <= 50) {
            color = "#00bcd4";
        } else if (tempC >= 51 && tempC <= 60) {
            color = "#009688";
        } else if (tempC >= 61 && tempC <= 70) {
            color = "#259b24";
        } else if (tempC >= 71 && tempC <= 80) {
            color = "#8bc34a";
        } else if (tempC >= 81 && tempC <= 90) {
            color = "#ffc107";
        } else if (tempC >= 91 && tempC <= 100) {
            color = "#ff9800";
        } else if (tempC > 100) {
            color = "#ff5722";
        }
        return color;
    }

    /**
     * Same bands and same colors as getBackgroundColor; for example, -5 gives "#9c27b0" and 95
     * gives "#ff9800".
     */
    public static String getTempTextColor(int tempC){
        String color = "";
        if (tempC <= 0) {
            color = "#9c27b0";
        } else if (tempC >= 1 && tempC <= 10) {
            color = "#673ab7";
        } else if (tempC >= 11 && tempC <= 20) {
            color = "#3f51b5";
        } else if (tempC >= 21 && tempC <= 30) {
            color = "#5677fc";
        } else if (tempC >= 31 && tempC <= 40) {
            color = "#03a9f4";
        } else if (tempC >= 41 && tempC <= 50) {
            color = "#00bcd4";
        } else if (tempC >= 51 && tempC <= 60) {
            color = "#009688";
        } else if (tempC >= 61 && tempC <= 70) {
            color = "#259b24";
        } else if (tempC >= 71 && tempC <= 80) {
            color = "#8bc34a";
        } else if (tempC >= 81 && tempC <= 90) {
            color = "#ffc107";
        } else if (tempC >= 91 && tempC <= 100) {
            color = "#ff9800";
        } else if (tempC > 100) {
            color = "#ff5722";
        }
        return color;
    }

    /**
     * Same bands as the two methods above but with its own colors; for example, 25 gives "#3474ba"
     * and 0 gives "#783392".
     */
    public static String getStatusBarColor(int tempC){
        String color = "";
        if (tempC <= 0) {
            color = "#783392";
        } else if (tempC >= 1 && tempC <= 10) {
            color = "#543d97";
        } else if (tempC >= 11 && tempC <= 20) {
            color = "#334499";
        } else if (tempC >= 21 && tempC <= 30) {
            color = "#3474ba";
        } else if (tempC >= 31 && tempC <= 40) {
            color = "#1c87c8";
        } else if (tempC >= 41 && tempC <= 50) {
            color = "#0497a7";
        } else if (tempC >= 51 && tempC <= 60) {
            color = "#00796b";
        } else if (tempC >= 61 && tempC <= 70) {
            color = "#358e43";
        } else if (tempC >= 71 && tempC <= 80) {
            color = "#669f41";
        } else if (tempC >= 81 && tempC <= 90) {
            color = "#f3a71d";
        } else if (tempC >= 91 && tempC <= 100) {
            color = "#f37c20";
        } else if (tempC > 100) {
            color = "#e34c25";
        }
        return color;
    }

    /**
     * Uses integer arithmetic, so the result is truncated toward zero: 100 gives 68 × 5 / 9 = 340
     * / 9 = 37, and 0 gives -160 / 9 = -17.
     */
    public static int toCelsius(int fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * Performs a blocking GET on the calling thread. It returns the body text from request() on
     * status 200, "" on any other status, and null if executing the request throws; callers must
     * handle all three cases.
     */
    public static String processGetRequest(String uri) throws UnsupportedEncodingException {
        String result = null;
        String get = uri;
        // Only spaces are escaped; every other character is sent as given. For example, "q=New
        // York" becomes "q=New%20York".
        if (uri.contains(" ")) {
            get = uri.replace(" ", "%20");
        }
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(get);
        // Asks for a compressed body; request() undoes the compression when the response's
        // Content-Encoding says gzip.
        request.addHeader("Accept-Encoding", "gzip");

        // Get response using http client
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            // Only an exact 200 counts as success; a redirect or error status gives "" without the
            // body being read.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = request(httpResponse);
            } else {
                result = "";
            }
        } catch (IllegalArgumentException ex) {
            // Neither catch sets result, so a failure while executing the request leaves it null.
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the whole entity line by line and appends "\n" after each line, so the text ends with
     * a newline whatever line endings the server sent. It then turns "&lt;" and "&gt;" back into
     * angle brackets. A read failure yields "Error", and any body containing "Unauthorized"
     * anywhere becomes "".
     */
    protected static String request(HttpResponse response) {
        String result = "";
        try {
            InputStream in = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Without this wrap the compressed bytes would be read as text. The comparison ignores
            // case, so "GZIP" also matches.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                str.append(line + "\n");
            }
            in.close();
            result = str.toString();
            // Only these two entities are converted; other escapes such as "&amp;" stay as they
            // are.
            result = result.replace("&lt;", "<");
            result = result.replace("&gt;", ">");
        } catch (Exception ex) {
            result = "Error";
            ex.printStackTrace();
        }

        // This check also runs after a read failure, but "Error" does not contain the word, so
        // that value is kept.
        if (result != null && result.contains("Unauthorized")) {
            if (Weather.isErrorLogging()) {
                Log.e(TAG, "HTTP RESPONSE is Unauthorized");
            }
            result = "";
        }

        return result;
    }
    /**
     * Looks up the row by _id and passes its "city, state" text to updateTopCity; an id with no
     * row changes nothing.
     */
    public static void updateTopCityById(Context context, long newTopCityId){
        String newTopCity = "";
        Cursor cur = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { Weather.Forecast.CITY,
                               Weather.Forecast.STATE },
                Weather.Forecast._ID + "=" + newTopCityId,
                null, null);
        if (cur != null && cur.getCount() > 0) {
            if (cur.moveToFirst()) {
                // Builds the same "city, state" form that updateTopCity splits apart.
                newTopCity = cur.getString(0) + ", " + cur.getString(1);
                updateTopCity(context, newTopCity);
            }else{
                if (Weather.isErrorLogging()) {
                    Log.e(TAG, "Next Top city name not found.");
                }
            }
        }
        if (cur != null) {
            cur.close();
        }

        return;
    }
    /**
     * Moves the top-city flag in two updates, then refreshes the widget row from the new top row.
     * If the clearing update throws NullPointerException, the method returns before anything is
     * set or copied.
     */
    public static void updateTopCity(Context context, String newTopCity) {
        //clear old top city
        ContentResolver conRes = context.getContentResolver();
        ContentValues oldValue = new ContentValues();
        oldValue.put(Weather.Forecast.CURRENT_TOP, 0);
        // Matches every row whose current_top is 1. It is cleared first, so the old top row loses
        // the flag even when the new choice fails to match any row.
        String oldTopCityClause = Weather.Forecast.CURRENT_TOP + " LIKE ? ";
        String[] oldTopCityArgs = {"1"};

        try {
            conRes.update(Weather.Forecast.CONTENT_URI, oldValue,
                    oldTopCityClause, oldTopCityArgs);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return;
        }

        //set new top city
        ContentValues val = new ContentValues();
        val.put(Weather.Forecast.CURRENT_TOP, 1);

        String updateSelectionClause;
        String[] updateSelectionArgs = {""};
        String currentCity;
        boolean isCurrent = false;
        // If newTopCity equals the localized current-location label, which is what getTopCity
        // returns for such a row, the device-location row is selected. Otherwise the text is split
        // on ", ": "Paris, FR" gives "Paris" and "FR" for the two placeholders, and the
        // device-location row is excluded.
        if(newTopCity.equals(context.getResources().getString(R.string.current_location))){
            updateSelectionClause = Weather.Forecast.IS_CURRENT_LOCATION + " LIKE ? ";
            updateSelectionArgs[0] = "1";
            isCurrent = true;
            // The widget gets the stored city name of the device-location row rather than the
            // label.
            currentCity = getCurrentCity(context);
        }else{
            updateSelectionClause = Weather.Forecast.CITY + " LIKE ? AND " +
                    Weather.Forecast.STATE + " LIKE ? AND " + Weather.Forecast.IS_CURRENT_LOCATION + " = 0 ";
            updateSelectionArgs = newTopCity.split(", ");
            currentCity = updateSelectionArgs[0];
        }

        try {
            conRes.update(Weather.Forecast.CONTENT_URI, val,
                    updateSelectionClause, updateSelectionArgs);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        // Runs after the second update, because updateWidgetDbWithTopCity reads whichever row now
        // has current_top 1.
        updateWidgetDbWithTopCity(context, currentCity, isCurrent ? 1 : 0);
    }

    /**
     * City of the first row flagged as the device location, or "" when there is none or the query
     * returns null.
     */
    public static String getCurrentCity(Context context) {
        String city = "";
        Cursor c = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { Weather.Forecast.CITY },
                Weather.Forecast.IS_CURRENT_LOCATION + " = 1",
                null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            city = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        if (Weather.isDebugLogging()) {
            Log.d(TAG, "Current city = " + city);
        }
        return city;
    }

    /**
     * Gives text in the form updateTopCity accepts: the localized current-location label for the
     * device-location row, otherwise "city, state". Returns "" when no row is top.
     */
    public static String getTopCity(Context context) {
        String city = "";
        Cursor c = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { Weather.Forecast.CITY, Weather.Forecast.STATE, Weather.Forecast.IS_CURRENT_LOCATION},
                Weather.Forecast.CURRENT_TOP + " = 1",
                null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            // Column 2 is is_current_location from the projection above.
            if(c.getInt(2) == 1){
                city = context.getResources().getString(R.string.current_location);
            }else {
                city = c.getString(0) + ", " + c.getString(1);
            }
        }
        if (c != null) {
            c.close();
        }
        if (Weather.isDebugLogging()) {
            Log.d(TAG, "Top city = " + city);
        }
        return city;
    }

    /**
     * Returns 0 when no row is top; the table's AUTOINCREMENT ids start at 1, so 0 does not
     * collide with a real row.
     */
    public static int getTopCityId(Context context) {
        int id = 0;
        Cursor c = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { Weather.Forecast._ID },
                Weather.Forecast.CURRENT_TOP + " = 1",
                null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            id = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        if (Weather.isDebugLogging()) {
            Log.d(TAG, "Top city id = " + id);
        }
        return id;
    }

    /**
     * "city, state" of the first row whose display_order equals the argument, or "" if none; the
     * number is concatenated directly into the selection text.
     */
    public static String getCityByDisplayOrder(Context context, int displayOrder) {
        String city = "";
        Cursor c = context.getContentResolver().query(Weather.Forecast.CONTENT_URI,
                new String[] { Weather.Forecast.CITY, Weather.Forecast.STATE },
                Weather.Forecast.DISPLAY_ORDER + "=" + displayOrder,
                null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            city = c.getString(0) + ", " + c.getString(1);
        }
        if (c != null) {
            c.close();
        }
        if (Weather.isDebugLogging()) {
            Log.d(TAG, "city " + city + " at position " + displayOrder);
        }
        return city;
    }

    /**
     * Copies the top row's current, minimum and maximum temperatures, icon and phrase from its
     * forecast JSON into the widget table. It adds the caller's city name and current-location
     * flag, the current time and the unit position. If the widget table is empty it inserts a row;
     * otherwise it updates only the first row, found by its _id. A field missing from the stored
     * JSON throws JSONException, which is caught below, and nothing is written.
     */
    private static void updateWidgetDbWithTopCity(Context context, String topCity, int topCityIsCurrentLocation) {
        if (Weather.isDebugLogging()) {
            Log.d(TAG, "updateWidgetDbWithTopCity");
        }
        // query forecast db for the top city.
        try {
            ContentResolver conRes = context.getContentResolver();
            String selectionClauseTop = Weather.Forecast.CURRENT_TOP + " LIKE ? ";
            String[] selectionArgsTop = {"1"};
            String[] projectionTop = {Weather.Forecast.FORECAST_JSON, Weather.Forecast.CITY};
            Cursor curTop = conRes.query(Weather.Forecast.CONTENT_URI,
                    projectionTop, selectionClauseTop,
                    selectionArgsTop, null);

            // moveToFirst is false for an empty cursor, so when no row is top the widget table is
            // left untouched.
            if (curTop != null &&curTop.moveToFirst()) {
                String json = curTop.getString(0);
                if (Weather.isDebugLogging()) {
                    Log.d(TAG, "New Widget City is " + curTop.getString(1));
                }
                // The keys are the constant names from AWWeatherModel.Key, so renaming a constant
                // changes which JSON field is read.
                JSONObject weatherObj = new JSONObject(json);
                // update the widget table based on id.
                ContentValues val = new ContentValues();
                val.put(Weather.Widget.CURRENT_TEMP,weatherObj.getString(AWWeatherModel.Key.CURRENT_TEMP.name()));
                val.put(Weather.Widget.MAX_TEMP,weatherObj.getString(AWWeatherModel.Key.MAX_TEMP.name()));
                val.put(Weather.Widget.MIN_TEMP,weatherObj.getString(AWWeatherModel.Key.MIN_TEMP.name()));
                val.put(Weather.Widget.LAST_UPDATE,System.currentTimeMillis());
                val.put(Weather.Widget.WEATHER_ICON,weatherObj.getString(AWWeatherModel.Key.WEATHER_ICON.name()));
                val.put(Weather.Widget.WEATHER_PHRASE,weatherObj.getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
                // Stores the position of the preferred unit as TemperatureUnit computes it, not
                // the unit itself.
                val.put(Weather.Widget.TEMP_UNIT, TemperatureUnit.getPositionByTempUnit(context, Preferences.getTemperatureUnit(context)));
                // The city comes from the caller, not from the cursor; for the device-location row
                // it is the name getCurrentCity found.
                val.put(Weather.Widget.CITY,topCity);
                val.put(Weather.Widget.IS_CURRENT,topCityIsCurrentLocation);

                String[] projection = {Weather.Widget._ID};
                Cursor cur = conRes.query(Weather.Widget.CONTENT_URI,
                        projection, null, null, null);
                // A null cursor is treated like an empty table and leads to an insert.
                if (cur == null || cur.getCount() < 1) {
                    if (Weather.isDebugLogging()) {
                        Log.d(TAG, "Widget DB is empty, insert.");
                    }
                    conRes.insert(Weather.Widget.CONTENT_URI, val);
                }else {
                    if (Weather.isDebugLogging()) {
                        Log.d(TAG, "Widget DB is not empty, update.");
                    }
                    if (cur.moveToFirst()) {
                        // The id is matched as text with LIKE; digits contain no wildcards, so
                        // exactly that row is updated.
                        String id = "" + cur.getInt(0);
                        if (Weather.isDebugLogging()) {
                            Log.d(TAG, "Old ID is " + id);
                        }
                        String updateSelectionClause = Weather.Widget._ID + " LIKE ? ";
                        String[] updateSelectionArgs = {id};
                        conRes.update(Weather.Widget.CONTENT_URI, val,
                                        updateSelectionClause, updateSelectionArgs);
                    } else {
                        if (Weather.isErrorLogging()) {
                            Log.e(TAG, "cursor move to first failed");
                        }
                    }
                }

                if (cur != null) {
                    cur.close();
                }
            }

            if (curTop != null) {
                curTop.close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Process-wide value shared by every caller through the static setter and getter; it is ""
     * until set.
     */
    private static String mActionBarColor = "";
    public static void setActionBarColor(String actionBarColor){
        mActionBarColor = actionBarColor;
    }
    public static String getActionBarColor(){
        return mActionBarColor;
    }

    /**
     * True only when the enabled providers include GPS or network; other providers are ignored,
     * and a missing LocationManager gives false.
     */
    public static boolean anyLocationProviderEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            if (isErrorLogging()) {
                Log.e(TAG, "Error. Location manager not found");
            }
        } else {
            // The argument true limits the list to enabled providers.
            List<String> providers = locationManager.getProviders(true);
            if (providers != null) {
                for (int i = 0; i < providers.size(); ++i) {
                    String provider = providers.get(i);
                    if (provider == null) {
                        continue;
                    }
                    if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0
                            || provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
                        if (isDebugLogging()) {
                            Log.d(TAG, "Found location provider " + provider);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Created lazily by getCurrentLocation with the first Context passed to it;
     * stopAcquireLocation does nothing while it is null.
     */
    private LocationListenerImpl mLocationListener = null;

    /**
     * Tries sources in order: the listener's cached fix, the last known fine fix, then the last
     * known coarse fix, each accepted only if at most 15 minutes old. If the coarse fix is also
     * missing or stale, it starts a single update on the coarse provider and returns null. After
     * onLocationChanged broadcasts, calling again returns the new fix from the cache. It also
     * returns null without requesting anything when the flag is false, the manager is missing, or
     * no fine provider is enabled.
     */
    public Location getCurrentLocation(Context context, boolean isAnyLocationProviderEnabled) {

        if (mLocationListener == null) {
            mLocationListener = new LocationListenerImpl(context);
        }

        Location savedLocation = mLocationListener.getCurrentLocation();

        if (savedLocation != null
                && !isLastKnownLocationOld(savedLocation.getTime(),
                Weather.LAST_LOCATION_UPDATE_INTERVAL)) {
            //use the saved location
            if (Weather.isInfoLogging()) {
                Log.i(TAG, "Saved location from " + mLocationListener.mProvider);
            }
            return savedLocation;
        }
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (isAnyLocationProviderEnabled && locationManager != null) {
            // The second argument limits the choice to enabled providers; null means none fits the
            // criteria.
            String bestProvider = locationManager.getBestProvider(
                    getProviderCriteria(Criteria.ACCURACY_FINE), true);
            if (bestProvider != null) {
                savedLocation = locationManager.getLastKnownLocation(bestProvider);

                if (savedLocation != null
                        && !isLastKnownLocationOld(savedLocation.getTime(),LAST_LOCATION_UPDATE_INTERVAL)) {
                    //use the last known fine location
                    if (isInfoLogging()) {
                        Log.i(TAG, "Got the fine location " + bestProvider);
                    }
                    return savedLocation;
                } else {
                    if (isInfoLogging()) {
                        Log.i(TAG, bestProvider + " last known fine location not good, check coarse");
                    }
                    // Looked up again with coarse accuracy, which may choose a different provider
                    // from the fine lookup.
                    bestProvider = locationManager.getBestProvider(
                            getProviderCriteria(Criteria.ACCURACY_COARSE), true);
                    if (bestProvider == null) {
                        if (isErrorLogging()) {
                            Log.e(TAG, "Failed to get coarse location provider.");
                        }
                    } else {
                        savedLocation = locationManager.getLastKnownLocation(bestProvider);
                        if (savedLocation != null
                                && !isLastKnownLocationOld(savedLocation.getTime(),
                                Weather.LAST_LOCATION_UPDATE_INTERVAL)) {
                            //use the last known coarse location
                            if (isInfoLogging()) {
                                Log.i(TAG, "Got the coarse location " + bestProvider);
                            }
                            return savedLocation;
                        } else {
                            if (isInfoLogging()) {
                                Log.i(TAG, bestProvider
                                        + " last known coarse location not good, request update");
                            }
                            // A request already pending is not repeated; either way this call
                            // falls through and returns null.
                            mLocationListener.acquireLocation(bestProvider);
                        }
                    }
                }
            } else {
                if (isErrorLogging()) {
                    Log.e(TAG, "Failed to get fine location provider");
                }
            }
        } else {
            if (isErrorLogging()) {
                Log.e(TAG, "Failed to get location manager");
            }
        }

        return null;
    }

    /**
     * Turns the feature off in this order: preference, cached location, pending updates, then
     * stored data.
     */
    public void removeCurrentLocation(Context ctx) {
        // mark current location as off
        Preferences.setUseCurrentLocation(ctx, false);

        // remove the cached location
        Preferences.removeCurrentLocationCache(ctx);

        // stop location services
        stopAcquireLocation(ctx);

        // remove the current location forecast and widget
        if (ctx.getContentResolver().delete(Weather.Forecast.CONTENT_URI,
                Weather.IS_CURRENT_LOCATION, null) > 0) {
            // The widget row flagged is_current is deleted only when at least one forecast row was
            // removed.
            ctx.getContentResolver().delete(Widget.CONTENT_URI,
                    Widget.IS_CURRENT + " = 1", null);
        }
    }

    /**
     * Low power, no altitude or bearing, cost allowed; only the accuracy differs between the fine
     * and coarse lookups.
     */
    private Criteria getProviderCriteria(int accuracy) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(accuracy);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    public void stopAcquireLocation(Context context) {
        if (mLocationListener != null) {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // Runs before removeUpdates, so the cached fix and pending flag are gone even if
                // no request was registered.
                mLocationListener.cleanup();
                locationManager.removeUpdates(mLocationListener);
                if (isInfoLogging()) {
                    Log.i(TAG, "unsubscribe from updates of " + mLocationListener.mProvider);
                }
            } else {
                if (isInfoLogging()) {
                    Log.i(TAG, "unable to unsubscribe");
                }
            }
        }
    }

    /**
     * A fix counts as stale only when it is strictly older than the interval. With 900000 ms, a
     * fix 600000 ms old is fresh, one 900001 ms old is stale, and one exactly 900000 ms old still
     * counts as fresh. A timestamp ahead of the clock gives a negative age, so it is fresh.
     */
    private boolean isLastKnownLocationOld(long lastKnownLocationTime, long timeBasedInterval) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastKnownLocationTime) > timeBasedInterval) {
            // Last Known Location is old
            if (isInfoLogging()) {
                Log.i(TAG, "Last known location is old.");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when a current-location forecast row already exists; otherwise it asks for one by
     * broadcast and returns 1. The row appears later, so a second call made right away can
     * broadcast again.
     */
    public static int addCurrentLocationForecast(Context context) {
        //if the current location forecast is already added to DB, just return.
        if (Weather.getCurrentLocationForecastId(context.getContentResolver()) > 0) {
            return 0;
        }

        //start current location service
        Intent intent = new Intent(Weather.Intents.ACTION_UPDATE_CURRENT_LOCATION_FORECAST);
        context.sendBroadcast(intent);
        return 1;
    }

    /**
     * Returns the _id of the first current-location row, or 0 when none exists, the query returns
     * null or the query throws. The finally block also closes the cursor on the early return.
     */
    public static long getCurrentLocationForecastId(ContentResolver cr) {
        String[] proj = new String[]{ Weather.Forecast._ID };
        Cursor c = null;
        try {
            c = cr.query(Weather.Forecast.CONTENT_URI, proj,
                    IS_CURRENT_LOCATION, null, null);
            if (c != null && c.moveToFirst() && c.getCount() != 0) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            if (isErrorLogging()) {
                Log.e(TAG, "Unable to find current location forecast", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return 0;
    }
}
