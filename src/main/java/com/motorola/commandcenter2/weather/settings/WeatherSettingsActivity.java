package com.motorola.commandcenter2.weather.settings;

import android.preference.PreferenceActivity;

/** SKELETON: to be written (issue 6). */
public class WeatherSettingsActivity extends PreferenceActivity {
}
