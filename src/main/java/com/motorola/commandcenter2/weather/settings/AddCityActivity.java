/*
 * Lets the user find a city by name and save it with its forecast. search() clears the list and
 * runs SearchTask, which queries the API off the main thread. The results then fill mResults and
 * the adapter together, so a tapped row's position indexes its LocationModel. A tap runs AddTask,
 * which calls addCity in the background. On success it returns RESULT_OK and finishes; on failure
 * it shows a toast. mResults and the adapter are changed only on the main thread, in click
 * handlers and onPostExecute.
 */
package com.motorola.commandcenter2.weather.settings;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.Preferences;
import com.motorola.commandcenter2.weather.Weather;
import com.motorola.commandcenter2.weather.client.AWClient;
import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.LocationModel;
import com.motorola.commandcenter2.weather.provider.LocationModel.Location_Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers ACTION_INSERT on the forecast table: searches cities by name through the API, and
 * stores the picked one with its forecast. Returns RESULT_OK once the city is saved.
 */
public class AddCityActivity extends Activity {

    private final AWClient mClient = new AWClient();
    /**
     * Kept index for index in step with mAdapter; both are cleared and filled together.
     */
    private final List<LocationModel> mResults = new ArrayList<LocationModel>();
    private ArrayAdapter<String> mAdapter;
    private EditText mSearchText;
    private TextView mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_city);
        mSearchText = (EditText) findViewById(R.id.search_text);
        mEmpty = (TextView) findViewById(R.id.search_empty);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.search_results);
        list.setAdapter(mAdapter);
        // The hint, or "no results" after a search, shows while the list is empty.
        list.setEmptyView(mEmpty);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new AddTask().execute(mResults.get(position));
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                // Any editor action, such as the keyboard's search key or Enter, runs a search and
                // is consumed.
                return true;
            }
        });
    }

    /**
     * An empty name searches nothing and shows the hint again.
     */
    private void search() {
        String name = mSearchText.getText().toString().trim();
        // Both lists are cleared at once, so old results cannot be tapped while a new search runs.
        mResults.clear();
        mAdapter.clear();
        if (name.isEmpty()) {
            mEmpty.setText(R.string.enter_city_name);
        } else {
            new SearchTask().execute(name);
        }
    }

    private class SearchTask extends AsyncTask<String, Void, List<LocationModel>> {
        @Override
        protected List<LocationModel> doInBackground(String... name) {
            return mClient.searchCities(name[0]);
        }

        @Override
        protected void onPostExecute(List<LocationModel> cities) {
            // Results replace the list whole. When searches overlap, the last one to finish is
            // what stays shown.
            mResults.clear();
            mAdapter.clear();
            if (cities != null) {
                for (LocationModel city : cities) {
                    mResults.add(city);
                    mAdapter.add(city.getString(Location_Key.TEXT_CITY) + ", "
                            + city.getString(Location_Key.TEXT_STATE) + ", "
                            + city.getString(Location_Key.TEXT_COUNTRY));
                }
            }
            // Set even when cities were found; the text only shows while the list is empty.
            mEmpty.setText(R.string.no_results);
        }
    }

    private class AddTask extends AsyncTask<LocationModel, Void, Boolean> {
        @Override
        protected Boolean doInBackground(LocationModel... city) {
            // The network and content-provider work of addCity runs here, off the main thread.
            return addCity(city[0]);
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            if (saved) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(AddCityActivity.this, R.string.add_city_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the city's forecast and inserts its row after the saved cities; the first city
     * becomes the top city, which writes the widget row. A city already saved is not added again.
     *
     * @return true when the city is saved
     */
    private boolean addCity(LocationModel city) {
        String locationCode = city.getString(Location_Key.TEXT_LOCATION_CODE);
        int count = 0;
        Cursor saved = new ForecastDbHelper(this).getSavedCities();
        if (saved != null) {
            try {
                while (saved.moveToNext()) {
                    // Column 3 is location_code in getSavedCities' projection.
                    if (locationCode.equals(saved.getString(3))) {
                        // A city already saved counts as success, so the screen closes with
                        // RESULT_OK and nothing new is fetched or inserted.
                        return true;
                    }
                }
                // The saved cities hold orders 0 to count-1, so the new one goes last. For
                // example, with two saved it gets order 2 and city_count becomes 3. Without a
                // cursor, count stays 0.
                count = saved.getCount();
            } finally {
                saved.close();
            }
        }
        // Passing the search's location skips the lookup by key inside getAwWeather.
        AWWeatherModel weather = mClient.getAwWeather(locationCode, city);
        if (weather == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        ContentValues val = new ContentValues();
        val.put(Weather.Forecast.LOCATION_CODE, locationCode);
        val.put(Weather.Forecast.CITY, city.getString(Location_Key.TEXT_CITY));
        // STATE stores the state ID, not its name; the settings list shows it as "city, state".
        val.put(Weather.Forecast.STATE, city.getString(Location_Key.TEXT_STATE_ID));
        val.put(Weather.Forecast.FORECAST_JSON, weather.obj().toString());
        val.put(Weather.Forecast.LAST_UPDATE, now);
        // Both update times start equal at the moment of insertion.
        val.put(Weather.Forecast.LAST_PARTIAL_UPDATE, now);
        val.put(Weather.Forecast.DISPLAY_ORDER, count);
        val.put(Weather.Forecast.IS_CURRENT_LOCATION, 0);
        Uri uri = getContentResolver().insert(Weather.Forecast.CONTENT_URI, val);
        // A failed insert answers false, so the user sees the failure toast.
        if (uri == null) {
            return false;
        }
        if (Weather.isDebugLogging()) {
            Log.d(Weather.TAG, "city added: " + uri);
        }
        // city_count counts the saved cities, not the current location.
        Preferences.setIntPref(this, "city_count", count + 1);
        // A top-city ID of 0 means no top city yet, so the first city saved becomes top.
        if (Weather.getTopCityId(this) == 0) {
            Weather.updateTopCityById(this, ContentUris.parseId(uri));
        }
        return true;
    }
}
