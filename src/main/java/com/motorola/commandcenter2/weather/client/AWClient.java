package com.motorola.commandcenter2.weather.client;

import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.LocationModel;
import com.motorola.commandcenter2.weather.provider.MinuteCastModel;

import java.io.UnsupportedEncodingException;

/** SKELETON: to be written (issue 4). */
public class AWClient {
    public AWWeatherModel getAwWeatherFromLocation(String latLon) {
        return null;
    }

    public AWWeatherModel getAwWeather(String locationKey, LocationModel location) {
        return null;
    }

    public String getCity(String latLon) {
        return null;
    }

    public java.util.List<LocationModel> searchCities(String name) {
        return java.util.Collections.emptyList();
    }

    public MinuteCastModel getMinuteCast(String latLon) throws UnsupportedEncodingException {
        return null;
    }
}
