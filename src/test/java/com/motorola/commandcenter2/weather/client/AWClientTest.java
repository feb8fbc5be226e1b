/*
 * Calls each AWClient request against the AccuWeatherStandIn api and checks the models it returns:
 * a city search, a forecast by location key with its day, hour and location arrays, a forecast and
 * a city name looked up from coordinates, and a minute cast. The same client then returns null for
 * a key the api rejects, and for requests made after the api stops, so callers have to treat null
 * as a failed fetch.
 */
package com.motorola.commandcenter2.weather.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.LocationModel;
import com.motorola.commandcenter2.weather.provider.MinuteCastModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.AccuWeatherStandIn;

@RunWith(RobolectricTestRunner.class)
public class AWClientTest {

    @Test
    public void modelsFromTheApiAndNullWhenItFails() throws Exception {
        AccuWeatherStandIn api = new AccuWeatherStandIn().start();
        AWClient client = new AWClient();

        List<LocationModel> found = client.searchCities("chic");
        assertEquals(1, found.size());
        assertTrue(found.get(0).isValid());
        assertEquals("348308", found.get(0).getString(LocationModel.Location_Key.TEXT_LOCATION_CODE));

        AWWeatherModel byKey = client.getAwWeather("348308", null);
        assertTrue(byKey.isValid());
        assertEquals(61, (int) byKey.getInteger(AWWeatherModel.Key.MAX_TEMP)); // Fahrenheit
        assertEquals(5, byKey.obj().getJSONArray("ARRAY_DAYS_WEATHER").length());
        assertEquals(12, byKey.obj().getJSONArray("ARRAY_HOURS_WEATHER").length());
        JSONObject location = byKey.obj().getJSONObject("ARRAY_LOCATION");
        assertEquals("IL", location.getString("TEXT_STATE_ID"));
        // The location object nested in a forecast also parses as a valid LocationModel on its
        // own.
        assertTrue(new LocationModel(location.toString()).isValid());

        // Coordinates are passed as a single "latitude,longitude" string.
        AWWeatherModel here = client.getAwWeatherFromLocation("33.5,-112.1");
        assertEquals("346935", here.obj().getJSONObject("ARRAY_LOCATION").getString("TEXT_LOCATION_CODE"));
        assertEquals("Seattle,WA", client.getCity("47.6,-122.3"));

        MinuteCastModel cast = client.getMinuteCast("41.88,-87.63");
        assertTrue(cast.isValid());
        assertEquals(12, (int) cast.getInteger(MinuteCastModel.Minute_Cast_Key.COUNT_MINUTE));
        assertEquals(1, (int) cast.getInteger(MinuteCastModel.Minute_Cast_Key.TYPE_ID));
        assertEquals(0, (int) cast.getInteger(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE_ID));

        assertNull(client.getAwWeather("999999", null));
        api.stop();
        assertNull(client.getAwWeather("348308", null));
        assertNull(client.getCity("47.6,-122.3"));
    }
}
