package com.motorola.commandcenter2.weather.client;

import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.MinuteCastModel;

import java.io.UnsupportedEncodingException;

/** SKELETON: to be written (issue 4). */
public class AWClient {
    public AWWeatherModel getAwWeatherFromLocation(String latLon) {
        return null;
    }

    public AWWeatherModel getAwWeather(String locationKey, Object location) {
        return null;
    }

    public String getCity(String latLon) {
        return null;
    }

    public MinuteCastModel getMinuteCast(String latLon) throws UnsupportedEncodingException {
        return null;
    }
}
