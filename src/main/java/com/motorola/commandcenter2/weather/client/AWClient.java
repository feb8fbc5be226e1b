/*
 * Turns the weather API's JSON answers into the app's models. getAwWeather makes four requests for
 * one location key: current conditions, a five-day forecast, a 24-hour forecast and radar. It
 * merges them with the location into one AWWeatherModel. getAwWeatherFromLocation and getCity
 * first resolve a "latitude,longitude" to a location through the geoposition lookup. Requests go
 * through url() for the base-address override, and most also go through get(), which turns a
 * missing or empty answer into an exception. Each public method catches failures and answers null,
 * or an empty list for a search. getMinuteCast alone can throw, and only for its encoding step.
 */
package com.motorola.commandcenter2.weather.client;

import android.util.Log;

import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.DayWeatherModel;
import com.motorola.commandcenter2.weather.provider.HourWeatherModel;
import com.motorola.commandcenter2.weather.provider.LocationModel;
import com.motorola.commandcenter2.weather.provider.MinuteCastModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the AccuWeather web API. Every model it returns has all its required keys, with
 * temperatures in Fahrenheit; a missing, empty, unauthorized or invalid answer gives null.
 * The base address is https://api.accuweather.com unless the system property weather.api.url
 * names another.
 */
public class AWClient {
    private static final String TAG = "AWClient";
    private static final String HOST = "https://api.accuweather.com";
    /**
     * Appended only to the current-conditions and daily requests, after the key. Those addresses
     * already hold a query, so URL_AND joins it.
     */
    private static final String DETAILS = Weather.URL_AND + "details=true";

    /**
     * @param latLon "latitude,longitude"
     */
    public AWWeatherModel getAwWeatherFromLocation(String latLon) {
        try {
            LocationModel location = locationAt(latLon);
            // Passing the location just found lets getAwWeather skip its own lookup by key.
            return getAwWeather(location.getString(LocationModel.Location_Key.TEXT_LOCATION_CODE), location);
        } catch (Exception e) {
            log("weather at " + latLon, e);
            return null;
        }
    }

    /**
     * @param location what a search already knows of the location, or null to look it up by key
     */
    public AWWeatherModel getAwWeather(String locationKey, LocationModel location) {
        try {
            if (location == null) {
                // Without a location, the lookup address is LOCATION_URL with its "search?q=" part
                // replaced by the key, followed by URL_QUES and the API key.
                location = toLocation(new JSONObject(get(Weather.LOCATION_URL.replace("search?q=", locationKey)
                        + Weather.URL_QUES + Weather.API_KEY)));
            }
            String query = locationKey + Weather.URL_QUES + Weather.API_KEY;
            // The current-conditions answer is a JSON array, and only its first element is read.
            JSONObject current = new JSONArray(get(Weather.CURRENT_CONDITION_URL + query + DETAILS)).getJSONObject(0);
            // Day 0 of this forecast also supplies today's minimum, maximum and precipitation
            // chances below.
            JSONArray days = new JSONObject(get(Weather.DAY_FORECAST_URL + Weather.FIVE_DAY + query + DETAILS))
                    .getJSONArray("DailyForecasts");
            JSONArray hours = new JSONArray(get(Weather.HOUR_24_FORECAST_URL + query));
            JSONArray radar = new JSONObject(get(Weather.RADAR_URL + query)).getJSONObject("Radar")
                    .getJSONArray("Images");

            AWWeatherModel weather = new AWWeatherModel();
            JSONObject today = days.getJSONObject(0);
            // Current and RealFeel values come from the Imperial branch through fahrenheit(). The
            // daily minimum and maximum are rounded in whatever unit the answer gives, and that
            // unit is stored beside them.
            weather.setInteger(AWWeatherModel.Key.CURRENT_TEMP, fahrenheit(current.getJSONObject("Temperature")));
            weather.setInteger(AWWeatherModel.Key.REALFEEL_TEMP, fahrenheit(current.getJSONObject("RealFeelTemperature")));
            weather.setString(AWWeatherModel.Key.WEATHER_TEXT, current.getString("WeatherText"));
            weather.setInteger(AWWeatherModel.Key.WEATHER_ICON, current.getInt("WeatherIcon"));
            JSONObject min = today.getJSONObject("Temperature").getJSONObject("Minimum");
            JSONObject max = today.getJSONObject("Temperature").getJSONObject("Maximum");
            weather.setInteger(AWWeatherModel.Key.MIN_TEMP, (int) Math.round(min.getDouble("Value")));
            weather.setString(AWWeatherModel.Key.MIN_TEMP_UNIT, min.getString("Unit"));
            weather.setInteger(AWWeatherModel.Key.MAX_TEMP, (int) Math.round(max.getDouble("Value")));
            weather.setString(AWWeatherModel.Key.MAX_TEMP_UNIT, max.getString("Unit"));
            weather.setInteger(AWWeatherModel.Key.DAY_PERCENT_PRECIPITATION,
                    today.getJSONObject("Day").getInt("PrecipitationProbability"));
            weather.setInteger(AWWeatherModel.Key.NIGHT_PERCENT_PRECIPITATION,
                    today.getJSONObject("Night").getInt("PrecipitationProbability"));
            weather.setString(AWWeatherModel.Key.LINK, link(current.getString("MobileLink")));
            // The last image in the radar list is the one kept.
            weather.setString(AWWeatherModel.Key.RADAR_LINK,
                    radar.getJSONObject(radar.length() - 1).getString("Url"));

            JSONArray dayArray = new JSONArray();
            for (int i = 0; i < days.length(); i++) {
                DayWeatherModel day = toDay(days.getJSONObject(i));
                // One invalid day or hour discards the whole answer, not only that entry.
                if (!day.isValid()) {
                    return null;
                }
                dayArray.put(day.obj());
            }
            JSONArray hourArray = new JSONArray();
            for (int i = 0; i < hours.length(); i++) {
                HourWeatherModel hour = toHour(hours.getJSONObject(i));
                if (!hour.isValid()) {
                    return null;
                }
                hourArray.put(hour.obj());
            }
            // The arrays are stored under the enum constant names, so readers must look them up
            // with Key.name().
            weather.obj().put(AWWeatherModel.Key.ARRAY_DAYS_WEATHER.name(), dayArray);
            weather.obj().put(AWWeatherModel.Key.ARRAY_HOURS_WEATHER.name(), hourArray);
            weather.obj().put(AWWeatherModel.Key.ARRAY_LOCATION.name(), location.obj());
            // A location passed in by the caller is validated only here, so an incomplete location
            // also gives null.
            return weather.isValid() && location.isValid() ? weather : null;
        } catch (Exception e) {
            log("weather of " + locationKey, e);
            return null;
        }
    }

    /**
     * @return "City,StateId" of the location nearest to latLon, or null
     */
    public String getCity(String latLon) {
        try {
            LocationModel location = locationAt(latLon);
            // City and state ID are joined by a comma with no space; for example "Chicago" and
            // "IL" give "Chicago,IL". A missing key makes getString throw, and the catch then
            // answers null.
            return location.getString(LocationModel.Location_Key.TEXT_CITY) + ","
                    + location.getString(LocationModel.Location_Key.TEXT_STATE_ID);
        } catch (Exception e) {
            log("city at " + latLon, e);
            return null;
        }
    }

    /**
     * @return the valid locations whose name matches, empty when none or on failure
     */
    public List<LocationModel> searchCities(String name) {
        List<LocationModel> cities = new ArrayList<LocationModel>();
        try {
            // The name is URL-encoded ("New York" becomes "New+York"). LOCATION_URL already ends
            // in its query, so the key joins with URL_AND.
            JSONArray found = new JSONArray(get(Weather.LOCATION_URL + URLEncoder.encode(name, "UTF-8")
                    + Weather.URL_AND + Weather.API_KEY));
            for (int i = 0; i < found.length(); i++) {
                LocationModel location = toLocation(found.getJSONObject(i));
                // Invalid entries are skipped. If a later entry throws, the locations gathered up
                // to that point are still returned.
                if (location.isValid()) {
                    cities.add(location);
                }
            }
        } catch (Exception e) {
            log("search " + name, e);
        }
        return cities;
    }

    public MinuteCastModel getMinuteCast(String latLon) throws UnsupportedEncodingException {
        // This call bypasses get(), so an empty or missing answer is not checked here. It fails
        // when parsed inside the try and still gives null. The comma in latLon is encoded as %2C.
        String answer = Weather.processGetRequest(url(Weather.MINUTE_CAST_URL + Weather.URL_QUES + "q="
                + URLEncoder.encode(latLon, "UTF-8") + Weather.URL_AND + Weather.API_KEY));
        try {
            JSONObject cast = new JSONObject(answer);
            JSONObject summary = cast.getJSONObject("Summary");
            // The first span is the weather now; the summary names the precipitation of the two hours.
            JSONObject now = cast.getJSONArray("Summaries").getJSONObject(0);
            MinuteCastModel model = new MinuteCastModel();
            model.setString(MinuteCastModel.Minute_Cast_Key.PHRASE, summary.getString("Phrase"));
            // type() maps a JSON null Type, meaning no precipitation, to "".
            model.setString(MinuteCastModel.Minute_Cast_Key.TYPE, type(summary));
            model.setInteger(MinuteCastModel.Minute_Cast_Key.TYPE_ID, summary.getInt("TypeId"));
            model.setInteger(MinuteCastModel.Minute_Cast_Key.START_MINUTE, now.getInt("StartMinute"));
            model.setInteger(MinuteCastModel.Minute_Cast_Key.END_MINUTE, now.getInt("EndMinute"));
            model.setInteger(MinuteCastModel.Minute_Cast_Key.COUNT_MINUTE, now.getInt("CountMinute"));
            model.setString(MinuteCastModel.Minute_Cast_Key.MINUTE_TEXT, now.getString("MinuteText"));
            model.setString(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE, type(now));
            model.setInteger(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE_ID, now.getInt("TypeId"));
            model.setString(MinuteCastModel.Minute_Cast_Key.TEXT_LINK, link(cast.getString("Link")));
            model.setString(MinuteCastModel.Minute_Cast_Key.TEXT_MOBILE_LINK, link(cast.getString("MobileLink")));
            return model.isValid() ? model : null;
        } catch (Exception e) {
            log("MinuteCast at " + latLon, e);
            return null;
        }
    }

    /**
     * Only the HOST prefix is swapped for the system property weather.api.url. Without the
     * property, or with it empty, the address is used unchanged.
     */
    private static String url(String url) {
        String base = System.getProperty("weather.api.url");
        return base == null || base.isEmpty() ? url : url.replace(HOST, base);
    }

    /**
     * @return the answer's body; an exception when there is none
     */
    private static String get(String url) throws UnsupportedEncodingException, JSONException {
        String answer = Weather.processGetRequest(url(url));
        if (answer == null || answer.isEmpty()) {
            // A JSONException is thrown, so callers' catch blocks treat no answer like a malformed
            // one.
            throw new JSONException("no answer from " + url);
        }
        return answer;
    }

    /**
     * The location nearest to latLon, "latitude,longitude".
     */
    private static LocationModel locationAt(String latLon) throws Exception {
        // latLon is inserted unencoded directly after GEO_POSITION_URL, and the key follows with
        // URL_AND.
        return toLocation(new JSONObject(get(Weather.GEO_POSITION_URL + latLon + Weather.URL_AND + Weather.API_KEY)));
    }

    private static LocationModel toLocation(JSONObject o) throws JSONException {
        LocationModel location = new LocationModel();
        JSONObject area = o.getJSONObject("AdministrativeArea");
        JSONObject country = o.getJSONObject("Country");
        location.setString(LocationModel.Location_Key.TEXT_CITY, o.getString("LocalizedName"));
        location.setString(LocationModel.Location_Key.TEXT_STATE, area.getString("LocalizedName"));
        location.setString(LocationModel.Location_Key.TEXT_STATE_ID, area.getString("ID"));
        location.setString(LocationModel.Location_Key.TEXT_LOCATION_CODE, o.getString("Key"));
        // A missing postal code becomes "" through optString. Every other field is required, and a
        // missing one throws JSONException, so the whole request fails.
        location.setString(LocationModel.Location_Key.TEXT_POSTAL_CODE, o.optString("PrimaryPostalCode"));
        location.setString(LocationModel.Location_Key.TEXT_COUNTRY, country.getString("LocalizedName"));
        location.setString(LocationModel.Location_Key.TEXT_COUNTRY_ID, country.getString("ID"));
        return location;
    }

    private static DayWeatherModel toDay(JSONObject o) throws Exception {
        DayWeatherModel day = new DayWeatherModel();
        // Only the first ten characters, the date part, are parsed, so time and offset are
        // ignored. The result is midnight in the default time zone, and the formatters below use
        // the same zone, so the day is unchanged. It then yields the day of month without a
        // leading zero, the short weekday and the short month, all in the device locale.
        Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(o.getString("Date").substring(0, 10));
        JSONObject min = o.getJSONObject("Temperature").getJSONObject("Minimum");
        JSONObject max = o.getJSONObject("Temperature").getJSONObject("Maximum");
        day.setString(DayWeatherModel.Day_Key.DATE, new SimpleDateFormat("d", Locale.getDefault()).format(date));
        day.setString(DayWeatherModel.Day_Key.DAY, new SimpleDateFormat("EEE", Locale.getDefault()).format(date));
        day.setString(DayWeatherModel.Day_Key.MONTH, new SimpleDateFormat("MMM", Locale.getDefault()).format(date));
        day.setInteger(DayWeatherModel.Day_Key.HIGH_TEMP, (int) Math.round(max.getDouble("Value")));
        day.setInteger(DayWeatherModel.Day_Key.LOW_TEMP, (int) Math.round(min.getDouble("Value")));
        day.setString(DayWeatherModel.Day_Key.HIGH_TEMP_UNIT, max.getString("Unit"));
        day.setString(DayWeatherModel.Day_Key.LOW_TEMP_UNIT, min.getString("Unit"));
        day.setInteger(DayWeatherModel.Day_Key.DAY_ICON, o.getJSONObject("Day").getInt("Icon"));
        day.setString(DayWeatherModel.Day_Key.DAY_PHRASE, o.getJSONObject("Day").getString("IconPhrase"));
        day.setInteger(DayWeatherModel.Day_Key.NIGHT_ICON, o.getJSONObject("Night").getInt("Icon"));
        day.setString(DayWeatherModel.Day_Key.NIGHT_PHRASE, o.getJSONObject("Night").getString("IconPhrase"));
        day.setString(DayWeatherModel.Day_Key.LINK, link(o.getString("MobileLink")));
        return day;
    }

    /**
     * The hour is read from the location's local time in DateTime, "yyyy-MM-ddTHH:mm:ss+hh:mm".
     */
    private static HourWeatherModel toHour(JSONObject o) throws JSONException {
        HourWeatherModel hour = new HourWeatherModel();
        // Characters 11 and 12 hold the hour of the location's local time. The offset is ignored,
        // so the hour is not shifted to the device's zone.
        int h = Integer.parseInt(o.getString("DateTime").substring(11, 13));
        // Hour 0 gives "12 AM", 12 gives "12 PM" and 15 gives "3 PM". The 24-hour form of 15 is
        // "15:00".
        hour.setString(HourWeatherModel.Hour_Key.HOUR_FORMAT_12, (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " AM" : " PM"));
        hour.setString(HourWeatherModel.Hour_Key.HOUR_FORMAT_24, String.format(Locale.US, "%02d:00", h));
        hour.setInteger(HourWeatherModel.Hour_Key.TEMP, (int) Math.round(o.getJSONObject("Temperature").getDouble("Value")));
        hour.setInteger(HourWeatherModel.Hour_Key.ICON, o.getInt("WeatherIcon"));
        hour.setString(HourWeatherModel.Hour_Key.PHRASE, o.getString("IconPhrase"));
        hour.setString(HourWeatherModel.Hour_Key.LINK, link(o.getString("MobileLink")));
        return hour;
    }

    /**
     * Temperatures come in Metric and Imperial; the app keeps Fahrenheit.
     */
    private static int fahrenheit(JSONObject temperature) throws JSONException {
        // Math.round rounds halves up, so 68.5 becomes 69 and -0.5 becomes 0.
        return (int) Math.round(temperature.getJSONObject("Imperial").getDouble("Value"));
    }

    /**
     * The precipitation type, "" for none (JSON null).
     */
    private static String type(JSONObject o) throws JSONException {
        return o.isNull("Type") ? "" : o.getString("Type");
    }

    private static String link(String link) {
        // The partner code starts the query with URL_QUES when the link has none yet; otherwise it
        // is added with URL_AND.
        return link + (link.contains(Weather.URL_QUES) ? Weather.URL_AND : Weather.URL_QUES) + Weather.PARTNER_CODE;
    }

    private static void log(String what, Exception e) {
        // Only the exception's toString is logged, with no stack trace, and only when error
        // logging is on.
        if (Weather.isErrorLogging()) {
            Log.e(TAG, "Failed to get " + what + ": " + e);
        }
    }
}
