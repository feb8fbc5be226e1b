/*
 * Holds the weather settings as preference listeners plus a list of saved cities built by
 * fillCities. fillCities rebuilds the list after every return from AddCityActivity and after each
 * removal. removeCity keeps display orders running from 0 with no gaps, keeps city_count equal to
 * the number of saved cities, and moves the top city when its row goes. Turning on the current
 * location requires the fine-location permission. Without it, the switch stays off until the
 * request's result turns it on.
 */
package com.motorola.commandcenter2.weather.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.Preferences;
import com.motorola.commandcenter2.weather.TemperatureUnit;
import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.WeatherActivity;

/**
 * The weather settings: temperature unit, use of the current location, and the saved cities with
 * add and remove.
 */
public class WeatherSettingsActivity extends PreferenceActivity {

    /**
     * The same key Preferences reads for the use-current-location flag, so the checkbox stores
     * that flag directly.
     */
    private static final String CURRENT_LOCATION = "current_location_checkbox";
    private final Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.weather_settings);
        findPreference("unit_list_preference").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The widget row carries its own unit; changing it redraws the widget.
                ContentValues val = new ContentValues();
                // The stored position is 0 for Fahrenheit, 1 for Celsius and -1 for an unknown
                // unit. A null selection updates every widget row.
                val.put(Weather.Widget.TEMP_UNIT, TemperatureUnit.getPositionByTempUnit(mContext, (String) newValue));
                getContentResolver().update(Weather.Widget.CONTENT_URI, val, null, null);
                // Returning true lets the preference store the new unit.
                return true;
            }
        });
        findPreference(CURRENT_LOCATION).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!(Boolean) newValue) {
                    // As WeatherService does: the top moves to the first city before the
                    // current location goes.
                    if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
                        // When no saved city exists at order 0, the empty result leaves the top
                        // city as it is.
                        String nextTopCity = Weather.getCityByDisplayOrder(mContext, 0);
                        if (!nextTopCity.isEmpty()) {
                            Weather.updateTopCity(mContext, nextTopCity);
                        }
                    }
                    // The current location is removed whether or not the top city moved.
                    new Weather().removeCurrentLocation(mContext);
                } else if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Turned on in onRequestPermissionsResult once granted.
                    ActivityCompat.requestPermissions(WeatherSettingsActivity.this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                    // Returning false keeps the box unchecked while the permission request is
                    // pending.
                    return false;
                } else {
                    // With the permission already granted, the flag and forecast are set at once,
                    // and returning true stores the checked state.
                    useCurrentLocation();
                }
                return true;
            }
        });
        findPreference("add_city").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The same limit as the drawer's "add city".
                int max = getResources().getInteger(R.integer.max_locations_allowed);
                // city_count is the number of saved cities, kept by AddCityActivity and
                // removeCity. With a maximum of 10 and 10 saved, the toast shows instead.
                if (Preferences.getIntPref(mContext, "city_count", 0) < max) {
                    // The request code is ignored; onActivityResult rebuilds the list for any
                    // result.
                    startActivityForResult(new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI), 0);
                } else {
                    Toast.makeText(mContext, getString(R.string.exceeded_maximum_locations_allowed, max),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        fillCities();
    }

    private void useCurrentLocation() {
        Preferences.setUseCurrentLocation(mContext, true);
        Weather.addCurrentLocationForecast(mContext);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, the fine-location permission, is checked. A denial leaves the box
        // off.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((CheckBoxPreference) findPreference(CURRENT_LOCATION)).setChecked(true);
            // Sets the flag and adds the current-location forecast, as the direct path does.
            useCurrentLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on any result, including a cancel, and rebuilds from the database.
        fillCities();
    }

    /**
     * Lists the saved cities as "city, state"; a tap on one offers to remove it.
     */
    private void fillCities() {
        PreferenceCategory category = (PreferenceCategory) findPreference("saved_cities");
        // Emptied first, so a rebuild does not list cities twice.
        category.removeAll();
        Cursor c = new ForecastDbHelper(mContext).getSavedCities();
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            // Each listener keeps the ID of its own row, because the cursor moves on.
            final long id = c.getLong(0);
            Preference city = new Preference(mContext);
            // Shows the city and state ID as AddCityActivity stored them.
            city.setTitle(c.getString(1) + ", " + c.getString(2));
            city.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(mContext).setTitle(preference.getTitle())
                            .setPositiveButton(R.string.remove_city, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // removeCity rebuilds this list when it is done.
                                    removeCity(id);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).show();
                    return true;
                }
            });
            category.addPreference(city);
        }
        c.close();
    }

    /**
     * Deletes the city's forecast, closes the gap in the display order and recounts city_count.
     * When it was the top city, the first city left becomes top, else the current location; with
     * neither, the widget row goes.
     */
    private void removeCity(long id) {
        // Read before the delete, so the test compares against the top city as it was.
        boolean wasTop = Weather.getTopCityId(mContext) == id;
        String[] idArg = {String.valueOf(id)};
        getContentResolver().delete(Weather.Forecast.CONTENT_URI, Weather.Forecast._ID + " = ?", idArg);
        long first = 0;
        int order = 0;
        Cursor c = new ForecastDbHelper(mContext).getSavedCities();
        if (c != null) {
            // Saved cities come in display order and are renumbered from 0. For example, orders 0,
            // 1 and 2 with 1 removed become 0 and 1.
            for (; c.moveToNext(); order++) {
                if (order == 0) {
                    first = c.getLong(0);
                }
                ContentValues val = new ContentValues();
                val.put(Weather.Forecast.DISPLAY_ORDER, order);
                // The one-element argument array is reused for each row's update.
                idArg[0] = c.getString(0);
                getContentResolver().update(Weather.Forecast.CONTENT_URI, val, Weather.Forecast._ID + " = ?", idArg);
            }
            c.close();
        }
        // After the loop, order equals the number of saved cities left, or 0 without a cursor.
        Preferences.setIntPref(mContext, "city_count", order);
        if (wasTop) {
            // A first ID above 0 means at least one saved city remains.
            if (first > 0) {
                Weather.updateTopCityById(mContext, first);
            } else if (Weather.getCurrentLocationForecastId(getContentResolver()) > 0) {
                Weather.updateTopCity(mContext, getString(R.string.current_location));
            } else {
                // With no saved city and no current location, there is nothing left for the widget
                // to show.
                getContentResolver().delete(Weather.Widget.CONTENT_URI, null, null);
            }
        }
        fillCities();
    }

    /**
     * Back shows the weather screen while any forecast is stored: it rereads the cities when it
     * opened this screen, and starts again when it had finished on opening it.
     */
    @Override
    public void onBackPressed() {
        // Counts every forecast row, including the current location.
        Cursor c = getContentResolver().query(Weather.Forecast.CONTENT_URI, new String[] {Weather.Forecast._ID},
                null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                // CLEAR_TOP with SINGLE_TOP reuses a WeatherActivity already on the stack;
                // otherwise a new one is started.
                startActivity(new Intent(mContext, WeatherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            c.close();
        }
        // This screen finishes either way, after any start above.
        super.onBackPressed();
    }
}
