package com.motorola.commandcenter2.weather.settings;

import android.app.Activity;

/** SKELETON: to be written (issue 6). */
public class AddCityActivity extends Activity {
}
