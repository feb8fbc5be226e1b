package com.motorola.commandcenter2.weather;

import android.content.Context;

import com.motorola.commandcenter2.R;

import java.util.Arrays;

/**
 * Temperatures are stored in Fahrenheit; the unit is one of the unit_list values.
 */
public class TemperatureUnit {

    public static final String CELSIUS = "Celsius";

    public static int convertTemp(int fahrenheit, String unit) {
        return CELSIUS.equals(unit) ? Weather.toCelsius(fahrenheit) : fahrenheit;
    }

    /**
     * The unit's index in the unit list (Fahrenheit 0, Celsius 1), as the widget's temp_unit
     * stores it; -1 for an unknown unit.
     */
    public static int getPositionByTempUnit(Context context, String unit) {
        return Arrays.asList(context.getResources().getStringArray(R.array.unit_list)).indexOf(unit);
    }
}
