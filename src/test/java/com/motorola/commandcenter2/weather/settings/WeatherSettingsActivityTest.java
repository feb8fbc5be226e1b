/*
 * Walks the weather settings screens the way a user would: it clicks preference rows, types into
 * the add-city search, picks results and answers dialogs, then reads the forecast and widget
 * tables back through row(). Adding a city is split into search() and pick(), so a test can stop
 * the api between the two; pick() passes the add screen's result code back to the caller itself.
 * The first test starts from an empty app, adds and removes cities, switches the unit and returns
 * to the forecast screen. The second turns the current location on through a permission request
 * and off again, then covers failed searches, failed fetches and the ten-city limit.
 */
package com.motorola.commandcenter2.weather.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.Preferences;
import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.WeatherActivity;

import host.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccuWeatherStandIn;

@RunWith(RobolectricTestRunner.class)
public class WeatherSettingsActivityTest {

    private final Device d = new Device();
    private final ContentResolver cr = d.app.getContentResolver();
    /**
     * Started in the constructor; JUnit builds a new instance for each test, so every test gets
     * its own api, which stopApi stops.
     */
    private final AccuWeatherStandIn api;

    public WeatherSettingsActivityTest() throws Exception {
        api = new AccuWeatherStandIn().start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Clicks the first entry whose key or title equals name, then settles; if nothing matches,
     * fail(name) ends the test.
     */
    private void click(PreferenceActivity a, String name) {
        ListView list = a.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItemAtPosition(i);
            if (name.equals(p.getKey()) || name.equals(String.valueOf(p.getTitle()))) {
                list.performItemClick(null, i, 0);
                d.settle();
                return;
            }
        }
        fail(name);
    }

    /** The add-city screen that was asked for, and a search for the name there. */
    private Activity search(String name) throws Exception {
        // Takes the activity the previous click started, so the click that opens the add screen
        // must come first.
        Activity add = d.startNextActivity().get();
        ((TextView) add.findViewById(R.id.search_text)).setText(name);
        add.findViewById(R.id.search_button).performClick();
        d.settle();
        return add;
    }

    /** A tap on the first result, if any; the result goes back to the caller. */
    private Activity pick(Activity caller, Activity add) {
        ListView results = add.findViewById(R.id.search_results);
        if (results.getCount() > 0) {
            results.performItemClick(null, 0, 0);
            d.settle();
        }
        if (add.isFinishing()) {
            // Passes on only the result code, with request code 0 and no data.
            shadowOf(caller).callOnActivityResult(0, shadowOf(add).getResultCode(), null);
            d.settle();
        }
        return add;
    }

    private Activity addCity(PreferenceActivity settings, String name) throws Exception {
        click(settings, "add_city");
        return pick(settings, search(name));
    }

    /**
     * Queries the table at uri ordered by _id and writes each row as comma-joined columns ending
     * in ";", so two rows read like "Chicago,0,1;Phoenix,1,0;".
     */
    private String row(String uri, String columns) {
        Cursor c = cr.query(android.net.Uri.parse("content://" + Weather.AUTHORITY + "/" + uri),
                columns.split(","), null, null, "_id");
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            s.append(";");
        }
        c.close();
        return s.toString();
    }

    @Test
    public void fromAnEmptyAppAddTwoCitiesRemoveTheTopOneAndSwitchTheUnit() throws Exception {
        d.grantPermissions();
        d.launch(WeatherActivity.class, new Intent(Intent.ACTION_MAIN));
        // With no cities saved, launching WeatherActivity is expected to open settings straight
        // away.
        PreferenceActivity settings = (PreferenceActivity) d.startNextActivity().get();

        // A blank name shows the prompt and keeps the add screen open, so pick() delivers nothing.
        Activity add = addCity(settings, "  ");
        assertEquals("Enter a city name to search", ((TextView) add.findViewById(R.id.search_empty)).getText().toString());
        assertFalse(add.isFinishing());
        add = addCity(settings, "chicago");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("348308,Chicago,IL,0,1,0;", row("forecast", "location_code,city,state,display_order,current_top,is_current_location"));
        assertEquals(1, Preferences.getIntPref(d.app, "city_count", 0));
        // The widget temperature is checked against CURRENT_TEMP in the stored forecast JSON
        // rather than against a fixed number.
        int temp = new JSONObject(row("forecast", "forecast_json").replace(";", "")).getInt("CURRENT_TEMP");
        assertEquals("Chicago," + temp + ",0;", row("widget", "city,current_temp,temp_unit"));

        addCity(settings, "phoenix");
        // Adding Chicago a second time still leaves two rows and a count of two.
        addCity(settings, "Chicago");
        assertEquals("Chicago,0,1;Phoenix,1,0;", row("forecast", "city,display_order,current_top"));
        assertEquals(2, Preferences.getIntPref(d.app, "city_count", 0));

        // A saved city's entry is titled "city, state", and clicking it asks for confirmation
        // before the delete.
        click(settings, "Chicago, IL");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        d.settle();
        // With Chicago gone, Phoenix moves to display_order 0, becomes top, and the widget follows
        // it.
        assertEquals("Phoenix,0,1;", row("forecast", "city,display_order,current_top"));
        assertEquals(1, Preferences.getIntPref(d.app, "city_count", 0));
        temp = new JSONObject(row("forecast", "forecast_json").replace(";", "")).getInt("CURRENT_TEMP");
        assertEquals("Phoenix," + temp + ";", row("widget", "city,current_temp"));

        click(settings, "unit_list_preference");
        // Item 1 of the unit list is Celsius, which the widget records as temp_unit 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        d.settle();
        assertEquals("Celsius", Preferences.getTemperatureUnit(d.app));
        assertEquals("1;", row("widget", "temp_unit"));

        settings.onBackPressed();
        Activity weather = d.startNextActivity().get();
        assertEquals("Phoenix, AZ", weather.getTitle().toString());
        assertEquals(Weather.toCelsius(temp) + "°", ((TextView) weather.findViewById(R.id.current_temp)).getText().toString());

        Menu drawer = ((NavigationView) weather.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.drawer_add_city, 0);
        pick(weather, search("seattle"));
        SubMenu cities = drawer.findItem(R.id.list_cities).getSubMenu();
        // Seattle is the second of the drawer's two city entries, after Phoenix.
        assertEquals("Seattle, WA", cities.getItem(1).getTitle().toString());
        assertEquals(2, cities.size());
    }

    @Test
    public void currentLocationOnAndOffAndCitiesThatAreNotAdded() throws Exception {
        // A location is set but permission is not yet granted, so turning on current location has
        // to go through a permission request.
        d.setLocation(47.61, -122.33);
        PreferenceActivity settings = (PreferenceActivity) d.launch(WeatherSettingsActivity.class,
                new Intent(Weather.Intents.ACTION_START_WEATHER_SETTINGS)).get();
        assertEquals("No cities found", ((TextView) addCity(settings, "atlantis").findViewById(R.id.search_empty)).getText().toString());
        addCity(settings, "london");

        click(settings, "current_location_checkbox");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Preferences.getUseCurrentLocation(d.app));
        // Discards the activity started for the permission dialog, so the final null check sees
        // only what later clicks start.
        shadowOf(d.app).getNextStartedActivity(); // the host's permission dialog: granted
        d.grantPermissions();
        settings.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        d.settle();
        assertTrue(((CheckBoxPreference) settings.findPreference("current_location_checkbox")).isChecked());
        // After the grant, Seattle is added as the current location and made top, and London drops
        // to current_top 0.
        assertEquals("London,0,0;Seattle,1,1;", row("forecast", "city,current_top,is_current_location"));
        assertEquals("Seattle,1;", row("widget", "city,is_current"));

        click(settings, "current_location_checkbox");
        assertFalse(Preferences.getUseCurrentLocation(d.app));
        // Turning the option off removes the Seattle row and gives top back to London.
        assertEquals("London,1,0;", row("forecast", "city,current_top,is_current_location"));
        assertEquals("London,0;", row("widget", "city,is_current"));

        click(settings, "add_city");
        Activity add = search("phoenix");
        // The api stops after the search but before the pick, so fetching the picked city fails:
        // the add screen stays open, a toast explains why, and no row is added.
        api.stop();
        assertFalse(pick(settings, add).isFinishing());
        assertEquals("Could not get the forecast for this city", ShadowToast.getTextOfLatestToast());
        assertEquals("London;", row("forecast", "city"));

        // A count of 10 hits the limit, so the click only shows a toast and starts no activity.
        Preferences.setIntPref(d.app, "city_count", 10);
        click(settings, "add_city");
        assertEquals("You can add up to 10 cities", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d.app).getNextStartedActivity());
    }
}
