/*
 * STAND-IN for the AccuWeather web API (api.accuweather.com), which cannot be reached here: a small
 * HTTP server on the JDK's com.sun.net.httpserver, on loopback at a free port, answering the
 * endpoints AWClient calls (locations by geoposition, search and key; current conditions; 5-day
 * daily and 12-hour hourly forecasts; radar imagery; MinuteCast) in the response shapes of
 * AccuWeather's public API docs. Every answer is computed from accuweather-cities.json and the
 * request: the nearest city to a position, a case-insensitive name match, the asked key's weather at
 * the city's local time. Unknown key or path: 404; no apikey: 401 "Unauthorized".
 * start() sets the system property weather.api.url to its base; stop() leaves it set, so a stopped
 * stand-in means a failing API, never the real host.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccuWeatherStandIn {

    private HttpServer mServer;
    private JSONArray mCities;
    private JSONObject mPhrases;
    private String mBase;

    public AccuWeatherStandIn start() throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = AccuWeatherStandIn.class.getResourceAsStream("accuweather-cities.json")) {
            in.transferTo(data);
        }
        JSONObject json = new JSONObject(data.toString("UTF-8"));
        mCities = json.getJSONArray("cities");
        mPhrases = json.getJSONObject("phrases");
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("weather.api.url", mBase);
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        int code = 200;
        String body;
        try {
            Object answer = query.containsKey("apikey") ? answer(path, query) : null;
            if (answer == null) {
                code = query.containsKey("apikey") ? 404 : 401;
                answer = new JSONObject().put("Code", code == 401 ? "Unauthorized" : "ResourceNotFound")
                        .put("Message", code == 401 ? "Api Authorization failed" : "Not found").put("Reference", path);
            }
            body = answer.toString();
        } catch (JSONException | RuntimeException e) {
            code = 400;
            body = "{\"Code\":\"ServiceError\",\"Message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String path, Map<String, String> query) throws JSONException {
        switch (path) {
            case "/locations/v1/cities/geoposition/search.json":
                // The public geoposition search resolves a point to the location it lies in; this
                // gives the nearest listed city by flat squared distance, however far away the
                // point is.
                return location(nearest(query.get("q")));
            case "/forecasts/v1/minute.json":
                return minuteCast(nearest(query.get("q")));
            case "/locations/v1/search":
                JSONArray found = new JSONArray();
                for (int i = 0; i < mCities.length(); i++) {
                    JSONObject city = mCities.getJSONObject(i);
                    if (city.getString("name").toLowerCase().startsWith(query.get("q").trim().toLowerCase())) {
                        found.put(location(city));
                    }
                }
                return found;
        }
        int slash = path.lastIndexOf('/');
        JSONObject city = null;
        for (int i = 0; i < mCities.length(); i++) {
            if (mCities.getJSONObject(i).getString("key").equals(path.substring(slash + 1))) {
                city = mCities.getJSONObject(i);
            }
        }
        if (city == null) {
            return null;
        }
        switch (path.substring(0, slash + 1)) {
            case "/locations/v1/":
                return location(city);
            case "/currentconditions/v1/":
                return new JSONArray().put(current(city));
            case "/forecasts/v1/daily/5day/":
                return daily(city);
            case "/forecasts/v1/hourly/12hour/":
                return hourly(city);
            case "/imagery/v1/maps/radsat/1024x1024/":
                return radar(city);
        }
        return null;
    }

    private JSONObject nearest(String latLon) throws JSONException {
        String[] parts = latLon.split(",");
        double lat = Double.parseDouble(parts[0].trim()), lon = Double.parseDouble(parts[1].trim());
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < mCities.length(); i++) {
            JSONObject city = mCities.getJSONObject(i);
            double dLat = city.getDouble("lat") - lat;
            double dLon = (city.getDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < bestDistance) {
                bestDistance = dLat * dLat + dLon * dLon;
                best = city;
            }
        }
        return best;
    }

    private static JSONObject named(String id, String name) throws JSONException {
        return new JSONObject().put("ID", id).put("LocalizedName", name).put("EnglishName", name);
    }

    private JSONObject location(JSONObject city) throws JSONException {
        ZonedDateTime now = now(city);
        // Rank is fixed at 10 and both names are the English one whatever language is asked for,
        // where the public API ranks locations differently and localizes LocalizedName.
        return new JSONObject().put("Version", 1).put("Key", city.getString("key")).put("Type", "City")
                .put("Rank", 10).put("LocalizedName", city.getString("name"))
                .put("EnglishName", city.getString("name")).put("PrimaryPostalCode", city.getString("postal"))
                .put("Country", named(city.getString("countryId"), city.getString("country")))
                .put("AdministrativeArea", named(city.getString("stateId"), city.getString("state"))
                        .put("CountryID", city.getString("countryId")))
                .put("TimeZone", new JSONObject().put("Name", city.getString("tz"))
                        .put("GmtOffset", now.getOffset().getTotalSeconds() / 3600.0))
                .put("GeoPosition", new JSONObject().put("Latitude", city.getDouble("lat"))
                        .put("Longitude", city.getDouble("lon")));
    }

    private static ZonedDateTime now(JSONObject city) throws JSONException {
        return ZonedDateTime.now(ZoneId.of(city.getString("tz")));
    }

    private static String time(ZonedDateTime t) {
        return t.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private String link(JSONObject city, String page) throws JSONException {
        // Links point back at this server rather than at the public website pages the real API
        // links to, and this server has no route for those pages.
        return mBase + "/en/" + page + "/" + city.getString("key") + "?lang=en-us";
    }

    private static JSONObject value(double fahrenheit, boolean metric) throws JSONException {
        return new JSONObject().put("Value", metric ? Math.round((fahrenheit - 32) * 50 / 9) / 10.0 : fahrenheit)
                .put("Unit", metric ? "C" : "F").put("UnitType", metric ? 17 : 18);
    }

    /** The city's figures for the day of local time t. */
    private static JSONArray day(JSONObject city, ZonedDateTime t) throws JSONException {
        return city.getJSONArray("days").getJSONArray((int) ChronoUnit.DAYS.between(
                now(city).toLocalDate(), t.toLocalDate()));
    }

    /** On a curve from the day's min at 4:00 to its max at 16:00. */
    private static int temperature(JSONObject city, ZonedDateTime t) throws JSONException {
        JSONArray day = day(city, t);
        double share = (1 - Math.cos(2 * Math.PI * (t.getHour() - 4) / 24)) / 2;
        return (int) Math.round(day.getInt(0) + (day.getInt(1) - day.getInt(0)) * share);
    }

    private static boolean isDaylight(ZonedDateTime t) {
        return t.getHour() >= 6 && t.getHour() < 19;
    }

    private int icon(JSONObject city, ZonedDateTime t) throws JSONException {
        return day(city, t).getInt(isDaylight(t) ? 2 : 4);
    }

    private JSONObject current(JSONObject city) throws JSONException {
        ZonedDateTime now = now(city);
        int temp = temperature(city, now);
        int realFeel = temp + city.getInt("feel");
        JSONObject precip = city.optJSONObject("precip");
        boolean raining = precip != null && precip.getInt("from") == 0;
        return new JSONObject().put("LocalObservationDateTime", time(now)).put("EpochTime", now.toEpochSecond())
                .put("WeatherText", mPhrases.getString("" + icon(city, now))).put("WeatherIcon", icon(city, now))
                .put("HasPrecipitation", raining).put("PrecipitationType", raining ? precip.get("type") : JSONObject.NULL)
                .put("IsDayTime", isDaylight(now))
                .put("Temperature", new JSONObject().put("Metric", value(temp, true)).put("Imperial", value(temp, false)))
                .put("RealFeelTemperature", new JSONObject().put("Metric", value(realFeel, true))
                        .put("Imperial", value(realFeel, false)))
                .put("MobileLink", link(city, "current-weather")).put("Link", link(city, "current-weather"));
    }

    private JSONObject half(JSONArray day, int at) throws JSONException {
        return new JSONObject().put("Icon", day.getInt(at)).put("IconPhrase", mPhrases.getString("" + day.getInt(at)))
                .put("HasPrecipitation", day.getInt(at + 1) >= 50).put("PrecipitationProbability", day.getInt(at + 1));
    }

    /**
     * Daily and hourly temperatures are always Fahrenheit: a metric query parameter, which the
     * public forecasts honor by answering in Celsius, is ignored here.
     */
    private JSONObject daily(JSONObject city) throws JSONException {
        JSONArray forecasts = new JSONArray();
        ZonedDateTime morning = now(city).truncatedTo(ChronoUnit.DAYS).plusHours(7);
        for (int i = 0; i < 5; i++) {
            ZonedDateTime date = morning.plusDays(i);
            JSONArray day = day(city, date);
            forecasts.put(new JSONObject().put("Date", time(date)).put("EpochDate", date.toEpochSecond())
                    .put("Temperature", new JSONObject().put("Minimum", value(day.getInt(0), false))
                            .put("Maximum", value(day.getInt(1), false)))
                    .put("Day", half(day, 2)).put("Night", half(day, 4))
                    .put("Sources", new JSONArray().put("AccuWeather"))
                    .put("MobileLink", link(city, "daily-weather-forecast") + "&day=" + (i + 1))
                    .put("Link", link(city, "daily-weather-forecast") + "&day=" + (i + 1)));
        }
        JSONObject first = forecasts.getJSONObject(0);
        // Severity is fixed at 4 and the headline text is just the first day's phrase, where the
        // public headline's severity and text vary with the forecast.
        return new JSONObject().put("Headline", new JSONObject().put("EffectiveDate", first.get("Date"))
                        .put("Text", first.getJSONObject("Day").getString("IconPhrase")).put("Severity", 4)
                        .put("MobileLink", first.get("MobileLink")).put("Link", first.get("Link")))
                .put("DailyForecasts", forecasts);
    }

    private JSONArray hourly(JSONObject city) throws JSONException {
        JSONArray hours = new JSONArray();
        ZonedDateTime hour = now(city).truncatedTo(ChronoUnit.HOURS);
        for (int i = 0; i < 12; i++) {
            hour = hour.plusHours(1);
            int precip = day(city, hour).getInt(isDaylight(hour) ? 3 : 5);
            hours.put(new JSONObject().put("DateTime", time(hour)).put("EpochDateTime", hour.toEpochSecond())
                    .put("WeatherIcon", icon(city, hour)).put("IconPhrase", mPhrases.getString("" + icon(city, hour)))
                    .put("HasPrecipitation", precip >= 50).put("IsDaylight", isDaylight(hour))
                    .put("Temperature", value(temperature(city, hour), false)).put("PrecipitationProbability", precip)
                    .put("MobileLink", link(city, "hourly-weather-forecast") + "&hbhhour=" + hour.getHour())
                    .put("Link", link(city, "hourly-weather-forecast") + "&hbhhour=" + hour.getHour()));
        }
        return hours;
    }

    private JSONObject radar(JSONObject city) throws JSONException {
        JSONArray images = new JSONArray();
        ZonedDateTime frame = ZonedDateTime.now(ZoneId.of("UTC")).truncatedTo(ChronoUnit.HOURS);
        for (int i = 3; i >= 0; i--) {
            ZonedDateTime at = frame.minusMinutes(15 * i);
            // The frame URLs point back at this server, which has no route for them, so no radar
            // image is served, unlike the public imagery endpoint.
            images.put(new JSONObject().put("Date", time(at)).put("Url", mBase + "/imagery/radar/"
                    + city.getString("key") + "/" + at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")) + ".png"));
        }
        return new JSONObject().put("Radar", new JSONObject().put("Size", "1024x1024").put("Images", images));
    }

    /** Two hours by the minute: dry, then the city's precipitation between its from and to minutes, then dry. */
    private JSONObject minuteCast(JSONObject city) throws JSONException {
        JSONObject precip = city.optJSONObject("precip");
        int from = precip == null ? 120 : precip.getInt("from"), to = precip == null ? 120 : precip.getInt("to");
        String type = precip == null ? null : precip.getString("type");
        String word = type == null ? "" : type.charAt(0) + type.substring(1).toLowerCase();
        JSONArray summaries = new JSONArray();
        int[][] spans = {{0, from, 0}, {from, to, 1}, {to, 120, 0}};
        for (int[] span : spans) {
            if (span[1] > span[0]) {
                summaries.put(new JSONObject().put("StartMinute", span[0]).put("EndMinute", span[1] - 1)
                        .put("CountMinute", span[1] - span[0])
                        .put("MinuteText", span[2] == 1 ? word + " for {0} min" : "No precipitation for {0} min")
                        .put("Type", span[2] == 1 ? type : JSONObject.NULL)
                        .put("TypeId", span[2] == 1 ? precip.getInt("typeId") : 0));
            }
        }
        JSONArray intervals = new JSONArray();
        ZonedDateTime minute = now(city).truncatedTo(ChronoUnit.MINUTES);
        for (int m = 0; m < 120; m++) {
            boolean wet = m >= from && m < to;
            intervals.put(new JSONObject().put("StartDateTime", time(minute.plusMinutes(m))).put("Minute", m)
                    .put("Dbz", wet ? 30.0 : 0.0).put("ShortPhrase", wet ? word : "No Precipitation")
                    .put("Type", wet ? type : JSONObject.NULL).put("TypeId", wet ? precip.getInt("typeId") : 0));
        }
        String phrase = precip == null || from >= 120 ? "No precipitation for at least 120 min"
                : from > 0 ? word + " starting in " + from + " min"
                : to < 120 ? word + " ending in " + to + " min" : word + " for at least 120 min";
        return new JSONObject().put("Summary", new JSONObject().put("Phrase", phrase)
                        .put("Type", type == null ? JSONObject.NULL : type)
                        .put("TypeId", precip == null ? 0 : precip.getInt("typeId")))
                .put("Summaries", summaries).put("Intervals", intervals)
                .put("MobileLink", link(city, "minute-weather-forecast")).put("Link", link(city, "minute-weather-forecast"));
    }
}
