/*
 * Shows the weather detail screen for the top city, with a navigation drawer listing saved cities
 * and a swipe-to-refresh gesture. onCreate and onActivityResult both build the city list with
 * getSavedCities, fill the drawer submenu from it and call setFragment, which swaps in a fresh
 * detail fragment and sets the title. Picking a city stores it as the top city and redraws. The
 * add-city and settings entries start other activities for a result, after which the drawer is
 * rebuilt, or the activity finishes if no city is left. A swipe broadcasts an update request and
 * registers a content observer that redraws once while the activity is resumed; a 10-second timer
 * stops the spinner in any case.
 */
package com.motorola.commandcenter2.weather;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.Utils;
import com.motorola.commandcenter2.weather.settings.WeatherSettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeatherActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Display strings from getSavedCities: the current-location label first when it is included,
     * then "city, state" entries.
     */
    private List<String> mCityList = new ArrayList<String>();
    private Context mContext;
    private Toolbar toolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;
    private int mSelectedPosition = 0;
    /**
     * True only between onResume and onPause; the forecast observer redraws only while it is set,
     * so provider changes during a pause do not touch the fragment.
     */
    private boolean mActivityReady = false;
    /**
     * False after onCreate, so the first onResume does not redraw what onCreate just drew;
     * onResume then sets it, so every later resume redraws, and the unit listener also sets it.
     */
    private boolean mRefreshUI;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The Handler binds to the thread that constructs the activity, so onChange is posted there
     * and may touch views.
     */
    private ContentObserver mForecastDbObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (Weather.isDebugLogging()) {
                Log.d("WeatherApp", "mActivityReady : " + mActivityReady);
            }
            // When ready, it redraws once and unregisters itself so later provider writes do not
            // redraw again; when not ready, it stays registered until the 10-second timer or
            // onDestroy removes it.
            if (mActivityReady) {
                setFragment();
                unregisterForecastDbObserver();
                if (Weather.isDebugLogging()) {
                    Log.d("WeatherApp", "mSwipeRefreshLayout : " + String.valueOf(mSwipeRefreshLayout));
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mTempUnitChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            // Only a temperature unit change marks the screen for a redraw at the next onResume.
            if (key.equals("unit_list_preference")) {
                mRefreshUI = true;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "onCreate");
        }
        super.onCreate(savedInstanceState);
        int widgetType = 2;
        if (widgetType == 1) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.bg_black));
        } else {
            getWindow().setStatusBarColor(getResources().getColor(R.color.bg_blue));
        }
        setContentView(R.layout.main);
        mContext = this;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.spinner_color, R.color.spinner_color,
                R.color.spinner_color, R.color.spinner_color);
        mRefreshUI = false;

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // With no saved cities, settings are shown and this activity finishes. finish() does not
        // end onCreate, so the rest of it still runs and still needs the views found above.
        mCityList = getSavedCities();
        // No city at all: settings opens and this activity finishes.
        if (mCityList.size() < 1) {
            startSettingsActivity();
            Weather.setActionBarColor("");
        } else {
            Intent intent = getIntent();
            // When the only entry is the current-location label, an unknown current city sends the
            // user to settings; otherwise only the drawer-open action is honoured, and the
            // settings action is not checked on this path.
            if (mCityList.size() == 1 && mCityList.get(0).equals(getString(R.string.current_location))) {
                String currentCity = Weather.getCurrentCity(mContext);
                if (currentCity == null || currentCity.isEmpty()) {
                    startSettingsActivity();
                    Weather.setActionBarColor("");
                } else {
                    // getAction can return null, which the next check covers; the empty default
                    // covers a missing intent.
                    String action = "";
                    if (intent != null) {
                        action = intent.getAction();
                    }
                    if (action != null) {
                        if (action.equals("com.motorola.commandcenter2.action.START_WEATHER_APPLICATION_DRAWER_OPEN")) {
                            if (mDrawerLayout != null) {
                                mDrawerLayout.openDrawer(Gravity.START);
                            }
                        }
                    }
                }
            } else {
                // With several cities, either action may arrive: the settings action leaves for
                // settings, and the drawer action opens the drawer animated.
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null && !action.isEmpty()) {
                        if (Weather.isDebugLogging()) {
                            Log.d("WeatherApp", "action: " + action);
                        }
                        if (action.equals("com.motorola.commandcenter2.weather.action.START_WEATHER_SETTINGS")) {
                            startSettingsActivity();
                            Weather.setActionBarColor("");
                        } else if (action.equals("com.motorola.commandcenter2.action.START_WEATHER_APPLICATION_DRAWER_OPEN")) {
                            if (mDrawerLayout != null) {
                                mDrawerLayout.openDrawer(Gravity.START);
                            }
                        }
                    }
                }
            }
            // The help overlay is only offered when at least one city exists.
            if (Preferences.getShowRefreshOverlay(mContext)) {
                startActivity(new Intent(this, RefreshHelpOverlayActivity.class));
            }
        }
        // Ask for stale forecasts to be updated
        sendBroadcast(new Intent("com.motorola.commandcenter2.weather.UPDATE_STALE_FORECASTS"));

        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Unregistered in onDestroy; keeping the listener in a field keeps it reachable, since
        // SharedPreferences holds its listeners weakly.
        defPreferences.registerOnSharedPreferenceChangeListener(mTempUnitChangeListener);

        // Set up swipe refresh with progress spinner
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The observer is registered after the broadcast, and its first change while the
                // activity is ready ends the spinner.
                sendBroadcast(new Intent("com.motorola.commandcenter2.weather.UPDATE_TOP_CITY_FORECAST"));
                registerForecastDbObserver();

                // The metric reads the provider, so it runs off the main thread.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        writeRefreshMetric();
                    }
                };
                t.start();

                // setup timer for 10 sec
                Handler handler = new Handler();
                // Fallback after 10,000 ms: stops the spinner and drops the observer even if no
                // forecast change arrived.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        unregisterForecastDbObserver();
                    }
                }, 10000);
            }
        });


        // setting toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Hook the drawer toggle to the toolbar
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // Keeps the toolbar's drawer icon in step with the drawer; the icon itself is synced in
        // onPostCreate.
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        //Setting Navigation View Item Selected Listener to handle the item click of the
        // navigation menu
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Populate city list in the drawer menu
        SubMenu locSubmenu = mNavigationView.getMenu().findItem(R.id.list_cities).getSubMenu();
        // Only the item whose text matches the top city, ignoring case, is made checkable and
        // checked.
        Iterator<String> itr = mCityList.iterator();
        String tempCity;
        String topCity = Weather.getTopCity(mContext);
        MenuItem item;
        while (itr.hasNext()) {
            tempCity = itr.next();
            item = locSubmenu.add(tempCity);
            item.setIcon(R.drawable.ic_garvey_location);
            if (tempCity.equalsIgnoreCase(topCity)) {
                item.setCheckable(true).setChecked(true);
            }
        }

        setFragment();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem mi) {
        // get item selected and close the drawer
        int id = mi.getItemId();
        // At the limit nothing is launched: for a limit of 10, a count of 9 opens the add screen,
        // a count of 10 shows the toast and returns without closing the drawer.
        if (id == R.id.drawer_add_city) {
            int cityCount = Preferences.getIntPref(mContext, "city_count", 0);
            if (cityCount < getResources().getInteger(R.integer.max_locations_allowed)) {
                // Request code 0; onActivityResult ignores the code and rebuilds the city list for
                // every result.
                Intent intent = new Intent(Intent.ACTION_INSERT, Weather.Forecast.CONTENT_URI);
                startActivityForResult(intent, 0);
            } else {
                Toast.makeText(
                        mContext,
                        getString(R.string.exceeded_maximum_locations_allowed,
                                getResources().getInteger(R.integer.max_locations_allowed)), Toast.LENGTH_LONG).show();
                return true;
            }
        } else if (id == R.id.drawer_settings) {
            try {
                Intent settingsIntent = new Intent(this, WeatherSettingsActivity.class);
                settingsIntent.setAction("com.motorola.commandcenter2.weather.action.START_WEATHER_SETTINGS");
                // Request code 1; unlike startSettingsActivity, this path keeps the activity open.
                startActivityForResult(settingsIntent, 1);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            // Any other id is taken as a city entry: every item is unchecked first so only the
            // chosen one stays checked.
            SubMenu subMenu = mNavigationView.getMenu().findItem(R.id.list_cities).getSubMenu();
            int size = subMenu.size();
            for (int i = 0; i < size; i++) {
                subMenu.getItem(i).setChecked(false);
            }
            mi.setCheckable(true);
            mi.setChecked(true);
            setTitle(mi.getTitle());
            if (Weather.isDebugLogging()) {
                Log.d("WeatherApp", "Selected item: " + mi.toString());
            }

            // The top city is stored before setFragment, which reads it back for the title and the
            // new fragment; swapping these two lines would show the old city.
            Weather.updateTopCity(mContext, mi.toString());
            setFragment();
        }

        // Reached by every branch except the location-limit toast, which returns early with the
        // drawer open.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    private void setFragment() {
        // A new fragment replaces the old one on every call; commit is asynchronous, so the swap
        // happens after this method returns.
        DetailWeatherFragment fragment = new DetailWeatherFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
        setTitle(Weather.getTopCity(mContext));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after state restore so the toggle icon matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Called in cases when the activity is already running in the background and another activity starts
        // that activity again
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.motorola.commandcenter2.action.START_WEATHER_APPLICATION_DRAWER_OPEN")) {
                    if (mDrawerLayout != null) {
                        // Opened without animation here, while onCreate opens it animated.
                        mDrawerLayout.openDrawer(Gravity.START, false);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "onResume");
        }
        super.onResume();
        if (mRefreshUI) {
            setFragment();
        }

        mRefreshUI = true;
        mActivityReady = true;
    }

    @Override
    protected void onPause() {
        if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "onPause : " + mSelectedPosition);
        }
        super.onPause();
        // The observer stays registered while paused; mActivityReady stops it from redrawing until
        // the next resume.
        mActivityReady = false;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDrawerLayout != null) {
            // Closed without animation so a return to this screen starts with the drawer shut
            // unless an intent reopens it.
            mDrawerLayout.closeDrawer(Gravity.START, false);
        }
    }

    @Override
    protected void onDestroy() {
        if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "onDestroy");
        }
        // Both registrations end here, with the observer and listener owned by this activity.
        unregisterForecastDbObserver();
        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        defPreferences.unregisterOnSharedPreferenceChangeListener(mTempUnitChangeListener);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true either way, so no options item reaches the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return true;
    }

    private void writeRefreshMetric() {
        // Selects the row flagged as the current top city and reads only its last_update.
        String selectionClauseTop = "current_top LIKE ? ";
        String[] selectionArgsTop = {
                "1"
        };
        String[] projectionTop = {
                "last_update"
        };
        Cursor curTop = getContentResolver().query(Weather.Forecast.CONTENT_URI, projectionTop, selectionClauseTop, selectionArgsTop, null);
        if (Utils.dLogging()) {
            Utils.dLog("WeatherApp", "writeRefreshMetric()");
        }
        // Only the first matching row is used; with no row no bucket is written.
        if (null != curTop && curTop.moveToFirst()) {
            long lastUpdate = 0;
            try {
                lastUpdate = curTop.getLong(curTop.getColumnIndexOrThrow("last_update"));
            } catch (IllegalArgumentException e) {
                if (Utils.dLogging()) {
                    Utils.dLog("WeatherApp", "exception getting last update");
                }
                return;
            }

            // last_update is compared with currentTimeMillis, so it is read as epoch milliseconds;
            // a value in the future gives a negative age, which lands in the first bucket.
            long forecastAge = System.currentTimeMillis() - lastUpdate;
            if (Utils.dLogging()) {
                Utils.dLog("WeatherApp", "metric forecastAge = " + forecastAge);
            }
            // Buckets of 15 minutes of forecast age
            if (forecastAge <= 900000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket1");
            } else if (forecastAge <= 1800000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket2");
            } else if (forecastAge <= 2700000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket3");
            } else if (forecastAge <= 3600000) {
                Preferences.writeMetricPref(getApplicationContext(), "bucket4");
            } else {
                Preferences.writeMetricPref(getApplicationContext(), "bucket5");
            }
        }

        if (null != curTop) {
            curTop.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "onActivityResult. requestCode: " + requestCode + ", result: " + resultCode);
        }

        // Request and result codes are ignored: every returning activity triggers a re-read of the
        // saved cities.
        ArrayList<String> updatedCityList = getSavedCities();
        if ((updatedCityList.size()) < 1) {
            // With no city left, all widget rows are deleted before the activity finishes.
            getContentResolver().delete(Weather.Widget.CONTENT_URI, null, null);
            finish();
        } else {
            SubMenu locSubmenu;

            // Repopulate city list in the drawer menu
            mNavigationView = (NavigationView) findViewById(R.id.nav_view);
            if (mNavigationView.getMenu() != null) {
                locSubmenu = mNavigationView.getMenu().findItem(R.id.list_cities).getSubMenu();
                // The menu is rebuilt every time: a list of the same size may hold other cities or
                // another top city.
                locSubmenu.clear();
                String tempCity;
                String topCity = Weather.getTopCity(mContext);
                Iterator<String> itr = updatedCityList.iterator();
                while (itr.hasNext()) {
                    tempCity = itr.next();
                    MenuItem item = locSubmenu.add(tempCity);
                    item.setIcon(R.drawable.ic_garvey_location);
                    if (tempCity.equalsIgnoreCase(topCity)) {
                        item.setCheckable(true).setChecked(true);
                    }
                }
            }
            // Redrawn because the returning activity may have changed the top city.
            setFragment();
        }
    }

    /**
     * Builds the drawer list: the current-location label first, only when the preference is on and
     * a current city is known, then each provider row that is not the current location as "city,
     * state", for example "Springfield, IL"; it can return an empty list.
     */
    private ArrayList<String> getSavedCities() {
        ArrayList<String> list = new ArrayList<String>();
        String[] projection = {
                "city",
                "is_current_location",
                "state",
                "location_code",
        };

        ContentResolver cr = getContentResolver();

        if (Preferences.getUseCurrentLocation(mContext)) {
            String currentCity = Weather.getCurrentCity(mContext);
            if (currentCity != null && !currentCity.isEmpty()) {
                list.add(getString(R.string.current_location));
            }
        }

        Cursor cursor = cr.query(Weather.Forecast.CONTENT_URI, projection,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            boolean isCurrentLocation;
            while (!cursor.isAfterLast()) {
                // Columns are read by index, following the projection order: 0 city, 1
                // is_current_location, 2 state; location_code is fetched but not read.
                isCurrentLocation = cursor.getInt(1) != 0 ? true : false;
                // Current-location rows are skipped because that place is already shown by the
                // label added above.
                if (!isCurrentLocation) {
                    list.add(cursor.getString(0) + ", " + cursor.getString(2));
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    private void registerForecastDbObserver() {
        ContentResolver cr = getContentResolver();
        // Passing true also reports changes to URIs below the forecast URI.
        cr.registerContentObserver(Weather.Forecast.CONTENT_URI, true, mForecastDbObserver);
    }

    private void unregisterForecastDbObserver() {
        ContentResolver cr = getContentResolver();
        cr.unregisterContentObserver(mForecastDbObserver);
    }

    private void startSettingsActivity() {
        try {
            Intent settingsIntent = new Intent(this, WeatherSettingsActivity.class);
            settingsIntent.setAction("com.motorola.commandcenter2.weather.action.START_WEATHER_SETTINGS");
            startActivityForResult(settingsIntent, 1);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

        // Finishes even when the settings launch throws, so the user is left on whatever screen is
        // underneath.
        finish();
    }
}
