/*
 * Runs as a started, sticky background service that keeps a forecast table and a widget table up
 * to date for the device's current location, the top city and the other saved cities. Intents that
 * reach onStartCommand, including those from the service's own AlarmManager PendingIntents, and
 * broadcasts caught by two receivers are mostly turned into Runnables posted to one background
 * HandlerThread, so update(), updateMinuteCast() and retries run one after another off the main
 * thread. update() reads each city's row through the ContentResolver and fetches new data from
 * mClient when the row is older than an hour or a forced refresh is asked for. It then writes the
 * forecast row and the widget row. mLatitude and mLongitude are shared state: update() and
 * updateMinuteCast() set them, and the db writers and minute-cast fetch read them.
 */
package com.motorola.commandcenter2.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.client.AWClient;
import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.LocationModel;
import com.motorola.commandcenter2.weather.provider.MinuteCastModel;
import com.motorola.commandcenter2.weather.settings.ForecastDbHelper;

import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherService extends Service {

  /**
   * 60,000 ms, the unit from which every interval below is built.
   */
  private static final int ONE_MINUTE_MS = 1 * 60 * 1000;
  /**
   * 3,600,000 ms (one hour). It is both the staleness limit for cached rows in update() and the
   * period of the periodic refresh alarm.
   */
  private static final int UPDATE_INTERVAL_MS = 60 * ONE_MINUTE_MS;
  /**
   * 300,000 ms. updateMinuteCast() skips a fetch until this long has passed since the row's
   * last_partial_update.
   */
  private static final long MIN_CAST_UPDATE_INTERVAL = 5 * ONE_MINUTE_MS;

  /**
   * Delay of the one-shot alarm that fires STOP_LOCATION_REQUEST_TIMER after a location request is
   * started.
   */
  private static final long LOCATION_REQ_INTERVAL = 3 * ONE_MINUTE_MS;

  /**
   * Selects the single forecast row that holds the device's current location, as opposed to saved
   * cities.
   */
  private static final String CURRENT_LOCATION_SELECTION = "is_current_location = 1";

  /**
   * Last coordinates, rounded to two decimals. They stay 0 until update() or updateMinuteCast()
   * gets a location, and insertDbRow, updateDbRow and the minute-cast fetch read them.
   */
  private double mLatitude = 0;
  private double mLongitude = 0;
  /**
   * Used here only for acquiring, stopping and removing the current location.
   */
  private Weather mWeather = new Weather();

  // handler needed for repeating the updates and running functions
  private Handler mHandler;

  // client required to get latest weather data
  private AWClient mClient;

  // cr required for updating the forecast db
  private ContentResolver mCr;

  private Context mContext;
  private Looper mLooper;

  /**
   * True while the five-minute minute-cast alarm is armed. The fresh-row branch of update() checks
   * it to keep refreshing minute-cast data between full updates.
   */
  private boolean isMinuteCastAlarmOn = false;

  /**
   * Snapshot of the last seen configuration. onConfigurationChanged diffs against it to detect
   * locale changes only.
   */
  private Configuration mOldConfig;

  // post retry attempts for getting weather data at later times
  private static final long MILLIS_TO_WAIT_BEFORE_RETRY = 2 * ONE_MINUTE_MS; // 2 minutes.
  /**
   * Combined with the strict > test in postRetryAttemptAtLaterTime, this permits three delayed
   * forecast retries. The location-timer path uses >= and so permits two.
   */
  private static final int MAX_RETRIES_ALLOWED = 2;
  /**
   * Counts pending forecast retries for the current-location fetch. It is reset on a successful
   * insert or when retries run out.
   */
  private int mAttemptsUpdateForecasts = 0;
  /**
   * Counts how many times the location timer expired and a new current update was tried.
   * LOCATION_UPDATE_AVAILABLE resets it.
   */
  private int mAttemptsRequestLocation = 0;

  /**
   * Sets up the worker thread, the data client and the configuration snapshot, then registers
   * receivers and the hourly alarm before any start command arrives.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    if (Weather.isInfoLogging()) {
      Log.i("WeatherApp", "Creating weather service");
    }
    mContext = this;
    // Background priority keeps network and db work from competing with the UI. Every Runnable
    // posted to mHandler runs on this one thread, in posting order.
    HandlerThread thread = new HandlerThread("WeatherHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();
    mLooper = thread.getLooper();
    mHandler = new Handler(mLooper);
    mClient = new AWClient();
    // A copy is taken so that later changes to the live configuration object cannot alter the
    // baseline used for diffing.
    mOldConfig = new Configuration(getResources().getConfiguration());
    // Must run after mHandler exists, because the receivers it registers post work to mHandler.
    registerTriggers();
  }

  /**
   * Returning null means clients cannot bind. The service is driven only through startService
   * intents and its own alarms.
   */
  @Override
  public IBinder onBind(Intent arg0) {
    return null;
  }

  /**
   * Dispatches on the intent action. Cheap checks and alarm changes run here on the main thread,
   * and network and db work is posted to mHandler.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    // Refreshed on each start command. update() and every db helper use mCr, so it has to be set
    // before their posted Runnables run.
    mCr = this.getContentResolver();
    if (intent != null) {
      String action = intent.getAction();
      if (Weather.isInfoLogging()) {
        Log.i("WeatherApp", "onStartCommand action: " + action);
      }
      if ("com.motorola.commandcenter2.weather.action.START_WEATHER_SERVICE".equals(action)) {
        // If no location provider is on but a current-location entry exists, that entry is
        // removed. When it was the top city, the first city in display order becomes top, provided
        // one exists.
        if (!Weather.anyLocationProviderEnabled(mContext) &&
          !Weather.getCurrentCity(mContext).isEmpty()) {
          if (Weather.getTopCity(mContext).equalsIgnoreCase(mContext.getResources().
              getString(R.string.current_location))) { // current location was top city
            String nextTopCity = Weather.getCityByDisplayOrder(mContext, 0);
            if (nextTopCity != null && !nextTopCity.isEmpty()) {
              Weather.updateTopCity(mContext, nextTopCity);
            }
          }
          mWeather.removeCurrentLocation(mContext);
        }
        // Current location is refreshed before the top city. Neither call is forced, so only rows
        // older than an hour are fetched.
        mHandler.post(new Runnable() {
          public void run() {
            update(Weather.Settings.UPDATE_CURRENT, false);
            update(Weather.Settings.UPDATE_TOP, false);
          }
        });
      }
      else if ("com.motorola.commandcenter2.weather.action.STOP_WEATHER_SERVICE".equals(action)) {
        // Stopping leads to onDestroy, which quits the worker looper and cancels all alarms.
        stopSelf();
      }
      else if ("com.motorola.commandcenter2.weather.UPDATE_STALE_FORECASTS".equals(action)) {
        mHandler.post(new Runnable() {
          public void run() {
            // Three outcomes: FORCE_UPDATE true forces the current location and every saved city.
            // FORCE_UPDATE present but false does nothing. No extra refreshes only stale saved
            // cities, and only while the screen is on.
            if (intent.hasExtra("FORCE_UPDATE")) {
              boolean isForceUpdate = intent.getBooleanExtra("FORCE_UPDATE", false);
              if (isForceUpdate) {
                update(Weather.Settings.UPDATE_CURRENT, true);
                update(Weather.Settings.UPDATE_ALL_CITY, true);
              }
            }
            else {
              if (Weather.isDebugLogging()) {
                Log.d("WeatherApp","Updating all cities (called by activity).");
              }
              PowerManager pm = ( PowerManager )WeatherService.this.getSystemService(Context.POWER_SERVICE);
              if (pm.isScreenOn()) {
                update(Weather.Settings.UPDATE_ALL_CITY, false);
              }
            }
          }
        });
      }
      else if (action.equals("com.motorola.commandcenter2.weather.UPDATE_CURRENT_LOCATION_FORECAST")) {
        // This action comes from the 15-minute screen-on alarm. Re-arming with setRepeating
        // replaces the existing alarm for the same PendingIntent, so the next run is again 15
        // minutes away.
        PowerManager pm = ( PowerManager )this.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
          startScreenOnAlarm();
        }
        mHandler.post( new Runnable() {
          public void run() {
            update(Weather.Settings.UPDATE_CURRENT, false);
          }
        });
      }
      else if (action.equals("com.motorola.commandcenter2.weather.UPDATE_TOP_CITY_FORECAST")) {
        mHandler.post( new Runnable() {
          public void run() {
            // When the top city is the current location, the top row is the current-location row,
            // so that row is force-refreshed instead.
            if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation())
              update(Weather.Settings.UPDATE_CURRENT, true);
            else
              update(Weather.Settings.UPDATE_TOP, true);
          }
        });
      }
      else if (action.equals("com.motorola.commandcenter2.weather.LOCATION_UPDATE_AVAILABLE")) {
        // A location arrived, so the retry counter and the pending three-minute timeout are
        // cleared before the current row is updated with the new position.
        mAttemptsRequestLocation = 0;
        stopLocationReqAlarm();
        mHandler.post(new Runnable() {
          public void run() {
            mWeather.stopAcquireLocation(mContext);
            update(Weather.Settings.UPDATE_CURRENT, false);
          }
        });
      }
      else if (action.equals("com.motorola.commandcenter2.weather.UPDATE_MINUTE_CAST")) {
        PowerManager pm = ( PowerManager )this.getSystemService(Context.POWER_SERVICE);
        // With the screen on, a new location is read and the 5-minute interval check still
        // applies. With the screen off, the alarm is only re-armed, which pushes the next attempt
        // 5 minutes out.
        if (pm.isScreenOn()) {
          mHandler.post( new Runnable() {
            public void run() {
              updateMinuteCast(true, false);
            }
          });
        }
        else {
          startMinuteCastAlarm();
        }
      }
      else if (action.equals("com.motorola.commandcenter2.weather.PERIODIC_UPDATE_FORECASTS")) {
        // Fired by the hourly elapsed-realtime alarm. Nothing happens while the screen is off, and
        // the next refresh then comes from screen-on or a later alarm.
        PowerManager pm = ( PowerManager )this.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
          mHandler.post(new Runnable() {
            public void run() {
              if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
                // Both refreshes are forced, so each one fetches regardless of row age.
                update(Weather.Settings.UPDATE_CURRENT, true);
              }
              update(Weather.Settings.UPDATE_TOP, true);
            }
          });
        }
      }
      else if (action.equals("com.motorola.commandcenter2.weather.STOP_LOCATION_REQUEST_TIMER")) {
        // Fired three minutes after START_LOCATION_REQUEST_TIMER without a location arriving.
        // Trace: counter 0 becomes 1 and retries, 1 becomes 2 and retries, and at 2 the counter
        // resets with no further try.
        mWeather.stopAcquireLocation(mContext);
        if (mAttemptsRequestLocation >= MAX_RETRIES_ALLOWED) {
          if (Weather.isInfoLogging()) {
            Log.i("WeatherApp",
                "Retried to get location " + mAttemptsRequestLocation + " times. No more tries.");
          }
          mAttemptsRequestLocation = 0;
        }
        else {
          mAttemptsRequestLocation++;
          mHandler.post(new Runnable() {
            public void run() {
              update(Weather.Settings.UPDATE_CURRENT, true);
            }
          });
        }
      }
      else if (action.equals("com.motorola.commandcenter2.weather.START_LOCATION_REQUEST_TIMER")) {
        startLocationReqAlarm();
      }
    }
    // With START_STICKY the system may recreate the service and call onStartCommand with a null
    // intent. The null check above turns that into a no-op apart from setting mCr.
    return START_STICKY;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged( newConfig);
    // The snapshot is replaced before testing the diff, so each change is compared only with the
    // configuration directly before it.
    int diff = mOldConfig.diff(newConfig);
    mOldConfig = new Configuration(newConfig);
    if((diff & ActivityInfo.CONFIG_LOCALE) != 0 ) // locale has changed. update.
    {
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "Updating weather forecast due to locale change.");
      }
      // The FORCE_UPDATE extra set to true is what makes the UPDATE_STALE_FORECASTS branch of
      // onStartCommand force current and all-city refreshes when that intent reaches it.
      sendBroadcast(new Intent("com.motorola.commandcenter2.weather.UPDATE_STALE_FORECASTS")
          .putExtra("FORCE_UPDATE", true));
    }
  }


  @Override
  public void onDestroy() {
    // Quitting the looper first drops queued and delayed Runnables, including pending retries, so
    // no update runs after teardown.
    mLooper.quit();
    unregisterTriggers();
    super.onDestroy();
  }

  /**
   * Handles screen on, screen off and user switches. It is registered in registerTriggers and
   * removed in unregisterTriggers.
   */
  private BroadcastReceiver mWeatherReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if (Weather.isInfoLogging()) {
          Log.i("WeatherApp", "Receiver action: " + action);
        }
        if (action.equals(Intent.ACTION_SCREEN_ON)) {
          // current location update (includes MinuteCast)
          if (Preferences.getUseCurrentLocation(mContext) && new ForecastDbHelper(mContext).isTopCityAndCurrentLocation()) {
            startScreenOnAlarm();
          }
          // The refresh is not forced, so waking the screen fetches only the rows that are older
          // than an hour.
          mHandler.post(new Runnable() {
            public void run() {
              if (new ForecastDbHelper(mContext).isTopCityAndCurrentLocation())
                update(Weather.Settings.UPDATE_CURRENT, false);
              update(Weather.Settings.UPDATE_TOP, false);
            }
          });
        }
        else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
          // Only the 15-minute alarm is cancelled. The hourly alarm and any minute-cast alarm keep
          // their schedules.
          stopScreenOnAlarm();
        }
        else if (action.equals(Intent.ACTION_USER_BACKGROUND)) {
          // Provider-change broadcasts are ignored while another user is in the foreground. The
          // matching foreground action registers the receiver again.
          unregisterProviders();
          if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "user going background");
          }
        }
        else if (action.equals(Intent.ACTION_USER_FOREGROUND)) {
          registerProviders();
          if (Weather.isDebugLogging()) {
            Log.d("WeatherApp", "user coming to foreground");
          }
        }
      }
    }
  };

  /**
   * Reacts to location providers being switched on or off.
   */
  private BroadcastReceiver mProviderReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        String action = intent.getAction();
        if (Weather.isInfoLogging()) {
          Log.i("WeatherApp", "Receiver action: " + action);
        }
        if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
          // Unlike the START_WEATHER_SERVICE path, this promotes the first city in display order
          // without first checking whether the current location was top, then removes the
          // current-location entry.
          if(!Weather.anyLocationProviderEnabled(mContext)) {
            String nextTopCity = Weather.getCityByDisplayOrder(mContext, 0); //get first city to be in use
            if (nextTopCity != null && !nextTopCity.isEmpty()) {
              Weather.updateTopCity(mContext, nextTopCity);
            }
            mWeather.removeCurrentLocation(mContext);
          }
          PowerManager pm = ( PowerManager )WeatherService.this.getSystemService(Context.POWER_SERVICE);
          // The posted update does nothing if no provider is enabled, because update() checks the
          // same condition before acquiring a location.
          if (pm.isScreenOn()) {
            mHandler.post(new Runnable() {
              public void run() {
                if (Weather.isDebugLogging()) {
                  Log.d("WeatherApp", "Provider changed. Screen is ON");
                }
                update(Weather.Settings.UPDATE_CURRENT, false);
              }
            });
          }
          else {
            if (Weather.isDebugLogging()) {
              Log.d("WeatherApp", "Screen is OFF");
            }
          }
        }
      }
    }
  };

  /**
   * Returns true when the new rounded position is at least five miles from the coordinates saved
   * after the last successful db write. It returns false when nothing is saved yet, so a first
   * location never forces a fetch by itself.
   */
  private boolean findLocationChangeDiff () {
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "check if moved more than five miles.");
    }
    try {
      float[] savedLocation = Preferences.getCurrentLocationData(mContext);
      if (savedLocation == null) {
        if (Weather.isDebugLogging()) {
          Log.d("WeatherApp", "saved lat and long not found - no comparison needed.");
        }
        return false;
      }
      double savedLatitude = savedLocation[0];
      double savedLongitude = savedLocation[1];
      float[] results = new float[99];
      // distanceBetween writes the distance in meters to results[0]. Example: saved 0.00,0.00 and
      // current 0.10,0.00 give about 11,100 m, which is at least 8046.72, so the result is true.
      Location.distanceBetween(savedLatitude, savedLongitude, mLatitude, mLongitude, results);
      if (results.length >= 1) {
        float diff = results[0];
        if (Weather.isDebugLogging()) {
          Log.d("WeatherApp", "distance difference in meters = " + diff);
        }
        // 5 × 1609.344 m per mile = 8046.72 m.
        final double FIVE_MILES_IN_METERS = 8046.72;
        return (diff >= FIVE_MILES_IN_METERS);
      }
    }
    catch (IllegalArgumentException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /** Updates the cached forecast when it is old or when forceUpdate is set.
   * @param update_action 1: current location, 2: top city, 3: all other cities*/
  public void update(final int update_action, boolean forceUpdate) {
    // Only the UPDATE_CURRENT branch sets this. It gates saving the new coordinates so that move
    // distance is always measured from the last position actually written.
    boolean dbUpdateStatus = false;
    if (Weather.isInfoLogging()) {
      Log.i("WeatherApp","is force update = "+forceUpdate);
    }
    switch(update_action) {
      case Weather.Settings.UPDATE_CURRENT:
        // Both the user preference and at least one enabled provider are required. Otherwise no
        // location is requested and nothing is written.
        if (Preferences.getUseCurrentLocation(mContext) &&
          Weather.anyLocationProviderEnabled(mContext)) {
          Location location = mWeather.getCurrentLocation(mContext, true);
          if (location != null) {
            // Example: 41.87813 × 100 = 4187.813, which Math.round makes 4188, and dividing by 100
            // gives 41.88. For -87.6298: -8762.98 rounds to -8763, giving -87.63. Two decimals are
            // roughly 1.1 km in latitude.
            mLatitude = (double) Math.round(location.getLatitude() * 100) / 100; // round to 2 decimals
            mLongitude = (double) Math.round(location.getLongitude() * 100) / 100; // round to 2 decimals
            // A move of five miles or more forces a fetch even when the cached row is less than an
            // hour old.
            if (findLocationChangeDiff()) {
              forceUpdate = true;
              if (Weather.isInfoLogging()) {
                Log.i("WeatherApp","Moved too far. Force update.");
              }
            }
            /* get current forecast data */
            AWWeatherModel weather = null;
            String[] projection = new String[]{"last_update", "current_top", "city"};
            Cursor cur =  mCr.query(Weather.Forecast.CONTENT_URI, projection, CURRENT_LOCATION_SELECTION, null, null);

            // if no cursor or no cursor data
            if (cur == null || !cur.moveToFirst()) {
              weather = mClient.getAwWeatherFromLocation(mLatitude + "," + mLongitude);
              if (weather == null) {
                // forceUpdate is carried into the retry, so a retry caused by a long move still
                // fetches even if a row appears in the meantime.
                postRetryAttemptAtLaterTime(update_action, forceUpdate);
              }
              else {
                mAttemptsUpdateForecasts = 0;
                // The order matters: the row is inserted, then the widget is written with city
                // null so the name comes from the response, then precipitation is checked with
                // force true. Insert sets last_partial_update to now, which would otherwise block
                // the minute-cast fetch for five minutes.
                dbUpdateStatus = insertDbRow(weather);
                updateWidgetDb(weather, 1, null);
                checkforPrecipitation(weather, true);
              }
            }
            else{
              long lastUpdate = cur.getLong(cur.getColumnIndexOrThrow("last_update"));
              int isTop = cur.getInt(cur.getColumnIndexOrThrow("current_top"));
              String city = cur.getString(cur.getColumnIndex("city"));
              // if cache update is old update location
              if ((System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL_MS) || forceUpdate) {
                if (Weather.isInfoLogging()) {
                  Log.i("WeatherApp","Current city info is old.");
                }
                weather = mClient.getAwWeatherFromLocation(mLatitude + "," + mLongitude);
                String updateSelectionClause = "is_current_location LIKE ? ";
                String[] updateSelectionArgs = {"1"};
                // If the fetch returns null, updateDbRow returns false. The row stays as it was
                // and the coordinates are not saved, so the next call compares against the older
                // position.
                dbUpdateStatus = updateDbRow(weather, updateSelectionClause, updateSelectionArgs, 1);
                // The widget shows one city. The current location is written there only when its
                // row is marked top.
                if (isTop == 1) { // update widget only when the current city is top
                  updateWidgetDb(weather, 1 ,null);
                  checkforPrecipitation(weather, false);
                }
              }
              else { // refresh the city name in the db
                if (Weather.isInfoLogging()) {
                  Log.i("WeatherApp","Current city info is fresh. Update city name if changed.");
                }
                // The row is fresh, so only the place name is looked up. The response is split on
                // commas, and the first part is compared with the stored city.
                String newCity = mClient.getCity(mLatitude + "," + mLongitude);
                if (newCity != null && !newCity.isEmpty()) {// if city name has changed update db
                  try {
                    String[] cityInfo = newCity.split(",");
                    if(!city.equals(cityInfo[0])) {
                      // partialUpdateCurrentForecast reads cityInfo[1]. A name without a comma
                      // throws there, and that method catches it itself.
                      partialUpdateCurrentForecast(cityInfo);
                    }
                  } catch (NullPointerException ex) {
                    ex.printStackTrace();
                  }
                  catch ( PatternSyntaxException ex ) {
                    ex.printStackTrace();
                  }
                }
                // While precipitation is being tracked, a fresh-row call still refreshes
                // minute-cast data, reusing the coordinates just set instead of reading a new
                // location.
                if(isMinuteCastAlarmOn){
                  updateMinuteCast(false, false);
                }
              }
            }
            if (cur != null) {
              cur.close();
            }
            // if succeeded, store new lat and long values in shared prefs,
            // so that next update call can compare lat/long and see if it has moved more than 5 miles
            if (dbUpdateStatus) {
              Preferences.setCurrentLocation(WeatherService.this, (float) mLatitude, (float) mLongitude);
              mWeather.stopAcquireLocation(mContext);
            }
          }
        }
        else { // current location is turned off - do nothing
          if (Weather.isInfoLogging()) {
            Log.i("WeatherApp","Current Location is OFF or no provider available.");
          }
        }
        break;
      case Weather.Settings.UPDATE_TOP: {
        // Matches the row marked top that is not the current location. With these single-character
        // arguments and no wildcards, LIKE acts as an equality test.
        String selectionClauseTop = "current_top LIKE ? " +
          "AND " + "is_current_location LIKE ? ";
        String[] selectionArgsTop = {"1", "0"};
        String[] projectionTop = new String[]{
          "city",
          "location_code",
          "last_update"
        };
        Cursor curTop = mCr.query(Weather.Forecast.CONTENT_URI, projectionTop, selectionClauseTop, selectionArgsTop, null);
        if (curTop == null || !curTop.moveToFirst()) {
          if (Weather.isInfoLogging()) {
            Log.i("WeatherApp", "No top city.");
          }
        } else {
          long lastUpdate = curTop.getLong(curTop.getColumnIndexOrThrow("last_update"));
          String locationCode = curTop.getString(curTop.getColumnIndexOrThrow("location_code"));
          String city = curTop.getString(curTop.getColumnIndexOrThrow("city"));
          if ((System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL_MS) || forceUpdate) {
            if (Weather.isInfoLogging()) {
              Log.i("WeatherApp","Top city info is old");
            }
            // Saved cities are fetched by their stored location_code, not by coordinates. The
            // update result is ignored, and the widget is rewritten with the top city's stored
            // name and is_current 0.
            AWWeatherModel topWeather = mClient.getAwWeather(locationCode, null);
            String updateSelectionClause = "current_top LIKE ? ";
            String[] updateSelectionArgs = {"1"};
            updateDbRow(topWeather, updateSelectionClause,  updateSelectionArgs, 0);
            updateWidgetDb(topWeather, 0, city);
          } else {
            if (Weather.isInfoLogging()) {
              Log.i("WeatherApp", "top city is fresh");
            }
          }
        }
        if (curTop != null) {
          curTop.close();
        }
      }
      break;
      case Weather.Settings.UPDATE_ALL_CITY: {
        String[] projectionAll = new String[]{
          "location_code",
          "city",
          "last_update",
          "current_top"
        };
        // Every saved city row, including the top one. An empty cursor simply skips the loop.
        String selectionClauseAll = "is_current_location LIKE ? ";
        String[] selectionArgsAll = {"0"};
        Cursor curAll = mCr.query(Weather.Forecast.CONTENT_URI, projectionAll, selectionClauseAll, selectionArgsAll, null);
        if (curAll == null) {
          if (Weather.isInfoLogging()) {
            Log.i("WeatherApp", "No city found");
          }
        } else {
          while (curAll.moveToNext()) {
            long lastUpdate = curAll.getLong(curAll.getColumnIndexOrThrow("last_update"));
            String locationCode = curAll.getString(curAll.getColumnIndexOrThrow("location_code"));
            String city = curAll.getString(curAll.getColumnIndexOrThrow("city"));
            int iscurrentTop = curAll.getInt(curAll.getColumnIndexOrThrow("current_top"));
            if ((System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL_MS) || forceUpdate) {
              if (Weather.isInfoLogging()) {
                Log.i("WeatherApp","city info is old");
              }
              // Each stale row costs its own network call on the worker thread, so many stale
              // cities make this loop run long. Rows are matched back by location_code.
              AWWeatherModel cityWeather = mClient.getAwWeather(locationCode, null);
              String updateSelectionClause = "location_code LIKE ? ";
              String[] updateSelectionArgs = {locationCode};
              updateDbRow(cityWeather, updateSelectionClause, updateSelectionArgs, 0);
              // The widget shows only the top city, so only that row's data is copied into it.
              if (iscurrentTop == 1) { // update widget only when the current city is top
                updateWidgetDb(cityWeather, 0, city);
              }
            } else {
              if (Weather.isInfoLogging()) {
                Log.i("WeatherApp"," city info is fresh.");
              }
            }
          }
        }
        if (curAll != null) {
          curAll.close();
        }
      }
      break;
      default:
        if (Weather.isDebugLogging()) {
          Log.d("WeatherApp", "Update action not found");
        }
    }
  }

  //insert the current location data in the db
  private boolean insertDbRow(AWWeatherModel weather) {
    // Builds the first current-location row from the response's location object. location_code
    // stores the rounded coordinates as "%f||%f", for example 41.880000||-87.630000. A missing
    // JSON key ends in false with nothing inserted.
    try {
      JSONObject location = weather.obj().getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name());
      ContentValues val = new ContentValues();
      String city = location.getString(LocationModel.Location_Key.TEXT_CITY.name());
      val.put("city", city);
      val.put("state", location.getString(LocationModel.Location_Key.TEXT_STATE_ID.name()));
      val.put("location_code", String.format("%f||%f", mLatitude, mLongitude));
      // Both timestamps start at now. The hourly and five-minute intervals are counted from this
      // insert.
      val.put("last_update", System.currentTimeMillis());
      val.put("last_partial_update", System.currentTimeMillis());
      val.put("forecast_json", weather.obj().toString());
      val.put("is_current_location", 1);
      Uri uri = mCr.insert(Weather.Forecast.CONTENT_URI, val);
      // After a successful insert the current location becomes the top city. The 15-minute alarm
      // starts at once if the screen is on, instead of waiting for the next screen-on broadcast.
      if (uri != null) {
        Weather.updateTopCity(mContext, mContext.getResources().getString(R.string.current_location));
        PowerManager pm = ( PowerManager )WeatherService.this.getSystemService(Context.POWER_SERVICE);
        if (pm.isScreenOn()) {
          startScreenOnAlarm();
        }
        return true;
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  //update the same row in the db with latest forecast(for top, other cities and current location)
  private boolean updateDbRow(AWWeatherModel weather, String updateSelectionClause, String[] updateSelectionArgs, int isCurrent) {
    // A null response means the fetch failed. The row keeps its old data and the caller sees
    // false.
    if (weather == null) {
      return false;
    }
    ContentValues val = new ContentValues();
    try {
      // City and state are rewritten only when the response carries a location object. Otherwise
      // only the timestamp and the JSON are replaced.
      if(weather.obj().has(AWWeatherModel.Key.ARRAY_LOCATION.name())) {
        JSONObject location = weather.obj().getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name());
        val.put("city", location.getString(LocationModel.Location_Key.TEXT_CITY.name()));
        val.put("state", location.getString(LocationModel.Location_Key.TEXT_STATE_ID.name()));
        // Only the current-location row moves with the device, so only it gets the new coordinates
        // as its code. Saved cities keep theirs.
        if (isCurrent == 1) {
          val.put("location_code", String.format("%f||%f", mLatitude, mLongitude));
        }
      }
      // last_partial_update is left alone, so a full refresh does not reset the minute-cast
      // interval.
      val.put("last_update", System.currentTimeMillis());
      val.put("forecast_json", weather.obj().toString());
      try {
        int rowsUpdated = mCr.update(Weather.Forecast.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
        // True only if at least one row matched the selection. Callers use this as the success
        // signal.
        return rowsUpdated > 0;
      } catch (NullPointerException ex) {
        ex.printStackTrace();
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  // updates the city name based on current location, if needed
  private void partialUpdateCurrentForecast(String[] cityInfo) {
    // cityInfo must have at least two entries. A shorter array throws, and the broad catch leaves
    // the rows unchanged.
    ContentValues val = new ContentValues();
    try {
      val.put("city", cityInfo[0]);
      val.put("state", cityInfo[1]);
      int rowsUpdated = mCr.update(Weather.Forecast.CONTENT_URI, val,
          "is_current_location = 1", null);

      // The widget city is renamed only after the forecast row changed, and only in a widget row
      // marked as current, so a widget showing a saved city keeps its name.
      if (rowsUpdated > 0) { // update widget
        ContentValues widgetVal = new ContentValues();
        widgetVal.put("city", cityInfo[0]);
        mCr.update(Weather.Widget.CONTENT_URI, widgetVal, "is_current = 1", null);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** store the current temp and cond and also push the high of the day and low of the day into the db, get the city name */
  private void updateWidgetDb(AWWeatherModel weather, int isCurrent, String city) {
    // A null response leaves the widget row as it was.
    if (weather == null) {
      return;
    }
    try {
      JSONObject weatherObj = weather.obj();
      ContentValues val = new ContentValues();
      val.put("current_temp", weatherObj.getString(AWWeatherModel.Key.CURRENT_TEMP.name()));
      val.put("max_temp", weatherObj.getString(AWWeatherModel.Key.MAX_TEMP.name()));
      val.put("min_temp", weatherObj.getString(AWWeatherModel.Key.MIN_TEMP.name()));
      val.put("last_update", System.currentTimeMillis());
      val.put("icon", weatherObj.getString(AWWeatherModel.Key.WEATHER_ICON.name()));
      val.put("phrase", weatherObj.getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
      // Marks whether the widget now shows the current location. updateMinuteCastInWidget and
      // partialUpdateCurrentForecast select on this flag.
      val.put("is_current", isCurrent);
      // Stores the list position of the selected unit, taken from the preference, not the unit
      // value itself.
      val.put("temp_unit",
                  TemperatureUnit.getPositionByTempUnit(mContext, Preferences.getTemperatureUnit(mContext)));
      // city is already existing, isCurrent indicates if its current and city null indicates that it came as callback from Listview
      val.put("city", city == null && isCurrent == 1 ?
          weather.obj().getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name())
              .getString(LocationModel.Location_Key.TEXT_CITY.name()) : city);

      String[] projection = new String[] {"_id"};
      // Only the first widget row is ever written: it is inserted when the table is empty and
      // updated by its _id after that.
      Cursor cur = mCr.query(Weather.Widget.CONTENT_URI, projection, null, null, null);
      if (cur == null || !cur.moveToFirst()) {
        mCr.insert(Weather.Widget.CONTENT_URI, val);
      }
      else {
        String id = "" + cur.getInt(0);
        String updateSelectionClause = "_id LIKE ? ";
        String[] updateSelectionArgs = {id};
        mCr.update(Weather.Widget.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
      }
      if (cur != null) {
        cur.close();
      }
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
    return;
  }

  private void updateMinuteCastInForecast(MinuteCastModel minuteCastModel, String updateSelectionClause,
                                          String[] updateSelectionArgs) throws JSONException {
    // Writes the phrase and link into the rows matched by the caller's selection, which is the
    // current-location row. A missing key throws JSONException to the caller before any write.
    ContentValues val = new ContentValues();
    JSONObject minuteCastObj = minuteCastModel.obj();
    String summary = minuteCastObj.getString(MinuteCastModel.Minute_Cast_Key.PHRASE.name());
    String mobileLink = minuteCastObj.getString(MinuteCastModel.Minute_Cast_Key.TEXT_MOBILE_LINK.name());
    val.put("min_cast_link", mobileLink);
    val.put("min_cast" , summary);
    // This timestamp is what updateMinuteCast compares with the five-minute interval, so writing
    // it starts the next wait.
    val.put("last_partial_update", System.currentTimeMillis());

    mCr.update(Weather.Forecast.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
  }

  private void checkforPrecipitation(AWWeatherModel weather, boolean forceUpdate) {
    // Decides whether a minute-cast fetch is worthwhile after a current-location forecast arrives.
    if (weather == null) {
      return;
    }
    JSONObject weatherObj = weather.obj();
    try {
      JSONObject location = weatherObj.getJSONObject(AWWeatherModel.Key.ARRAY_LOCATION.name());
      // A missing location object or country id throws, which is caught below and skips the
      // minute-cast fetch.
      String countryID = location.getString(LocationModel.Location_Key.TEXT_COUNTRY_ID.name());
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "countryID: " + countryID);
      }

      int dayPrecip = weatherObj.getInt(AWWeatherModel.Key.DAY_PERCENT_PRECIPITATION.name());
      int nightPrecip = weatherObj.getInt(AWWeatherModel.Key.NIGHT_PERCENT_PRECIPITATION.name());
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "DayPrecip: " + dayPrecip + ", NightPrecip: " + nightPrecip);
      }
      // Look at previous state. if it is not 0 do an update
      if (Weather.Minute.supportMinuteCast(countryID) && (dayPrecip > 10 || nightPrecip > 10 ||
          Preferences.getIntPref(mContext, "weather_state", -1) != Weather.Minute.DRY || forceUpdate)) {
        updateMinuteCast(false, forceUpdate);
      }
    } catch (JSONException e) {
      e.printStackTrace();
      if (Weather.isInfoLogging()) {
        Log.i("WeatherApp", "Retrieve Precip failed");
      }
    }
  }

  /**
   * Turns a minute-cast response into the widget's "minutes,state" string and keeps the alarm and
   * stored state in step with it.
   */
  private void updateMinuteCastInWidget(MinuteCastModel minuteCastModel) throws JSONException {
    String updateSelectionClause;
    String[] updateSelectionArgs;
    JSONObject minuteCastObj = minuteCastModel.obj();
    int typeId = minuteCastObj.getInt(MinuteCastModel.Minute_Cast_Key.TYPE_ID.name());
    int currentTypeId = minuteCastObj.getInt(MinuteCastModel.Minute_Cast_Key.CURRENT_TYPE_ID.name());
    int countMinute = minuteCastObj.getInt(MinuteCastModel.Minute_Cast_Key.COUNT_MINUTE.name());
    //start minute cast alarm if further updates are needed.
    if(typeId != Weather.Minute.DRY) {
      startMinuteCastAlarm();
    } else {
      stopMinuteCastAlarm();
    }

    String state = "";
    // Number of minutes when the state will change
    state += countMinute;
    state += ",";

    // The raw type is stored before the mapping below. checkforPrecipitation compares this
    // unmapped value with the dry state.
    Preferences.setIntPref(mContext, "weather_state", typeId);

    // type id is mapped to another widget state id when it differs from the current type id.
    if (currentTypeId != typeId) {
      if (typeId == Weather.Minute.IS_RAINING) typeId = Weather.Minute.WILL_RAIN;
      else if (typeId == Weather.Minute.IS_SNOWING) typeId = Weather.Minute.WILL_SNOW;
      else if (typeId == Weather.Minute.IS_ICE) typeId = Weather.Minute.WILL_ICE;
      else if (typeId == Weather.Minute.IS_MIX) typeId = Weather.Minute.WILL_MIX;
    }
    // Example: countMinute 12 and mapped type t give the string "12,t".
    state += typeId;

    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "MinuteCast Condition: " + state);
    }
    // Only a widget row marked as current is changed. If the widget shows a saved city, nothing is
    // written.
    updateSelectionClause = "is_current LIKE ? ";
    updateSelectionArgs = new String[]{"1"};

    ContentValues val = new ContentValues();
    val.put("min_cast", state);
    mCr.update(Weather.Widget.CONTENT_URI, val, updateSelectionClause, updateSelectionArgs);
  }

  /**
   * Returns true when the current-location row has a non-null min_cast summary. It returns false
   * when the row is missing or the column is null.
   */
  private boolean checkForMinuteCastSummary() {
    String[] projection = new String[]{"min_cast"};
    String selectionClause = "is_current_location LIKE ? ";
    String[] selectionArgs = {"1"};

    Cursor cur = mCr.query(Weather.Forecast.CONTENT_URI, projection, selectionClause, selectionArgs, null);
    if (cur != null && cur.moveToFirst()) {
      String summary = cur.getString(0);
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "Summary: " + summary);
      }
      if (summary != null) {
        return true;
      }
    } else {
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "Cursor returned nothing in updateMinuteCast");
      }
    }

    if (cur != null) {
      cur.close();
    }

    return false;
  }

  /**
   * getLocation true reads a new location and overwrites the shared coordinates. false reuses the
   * ones last set by update(). forceUpdate skips the five-minute check.
   */
  private void updateMinuteCast(boolean getLocation, boolean forceUpdate) {
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "updateMinuteCast: getLocation= " + getLocation + ", isForceUpdate= " + forceUpdate);
    }
    // MinuteCast is only for current location.
    if (!new ForecastDbHelper(mContext).isTopCityAndCurrentLocation() ||
        !Weather.anyLocationProviderEnabled(mContext)) {
      return;
    }

    // Stays 0 when no current-location row exists, so the interval test below passes.
    long lastUpdate = 0;
    String[] projection = new String[]{"last_partial_update"};
    String selectionClause = "is_current_location LIKE ? ";
    String[] selectionArgs = {"1"};
    Cursor cur = mCr.query( Weather.Forecast.CONTENT_URI, projection, selectionClause, selectionArgs, null);
    if (cur != null && cur.moveToFirst()) {
      lastUpdate = cur.getLong(0);
    } else {
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "Cursor returned nothing in updateMinuteCast");
      }
    }
    if (cur != null) {
      cur.close();
    }

    // Example: last update 10:00:00. At 10:04 the sum 10:05 is later than now, so the call is
    // skipped. At 10:05 the <= test passes and data is fetched.
    if (lastUpdate + MIN_CAST_UPDATE_INTERVAL <= System.currentTimeMillis() || forceUpdate) {
      if (getLocation) {
        Location location = mWeather.getCurrentLocation(mContext, true);
        // Without a location the call returns early. The db and alarm state stay as they were
        // until the next trigger.
        if (location == null) {
          if (Weather.isInfoLogging()) {
            Log.i("WeatherApp", "MC update fail, Location null");
          }
          return;
        }
        mLatitude = (double) Math.round(location.getLatitude() * 100) / 100; // round to 2 decimals
        mLongitude = (double) Math.round(location.getLongitude() * 100) / 100; // round to 2 decimals
      }
      try {
        MinuteCastModel minuteCast = mClient.getMinuteCast(mLatitude + "," + mLongitude);
        if (minuteCast != null) {
          // The forecast row is written before the widget. If the widget step throws,
          // last_partial_update has already moved forward and the next fetch waits five minutes.
          updateMinuteCastInForecast(minuteCast, selectionClause, selectionArgs);
          updateMinuteCastInWidget(minuteCast);
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      if (Weather.isDebugLogging()) {
        Log.d("WeatherApp", "MC update not needed, too soon.");
      }
    }
  }


  /**
   * Called once from onCreate. unregisterTriggers undoes all of it.
   */
  private void registerTriggers() {
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction("com.motorola.commandcenter2.weather.PERIODIC_UPDATE_FORECASTS");
    filter.addAction("com.motorola.commandcenter2.weather.UPDATE_MINUTE_CAST");
    filter.addAction(Intent.ACTION_USER_BACKGROUND);
    filter.addAction(Intent.ACTION_USER_FOREGROUND);
    registerReceiver(mWeatherReceiver, filter);
    // Provider changes have their own receiver so they can be dropped and restored separately on
    // user switches.
    registerProviders();
    startWeatherUpdateAlarm();
  }

  private void registerProviders () {
    IntentFilter filter = new IntentFilter();
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    registerReceiver(mProviderReceiver, filter);
  }

  /**
   * unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
   * Catching it lets this run twice, for example after a user switch and again in onDestroy.
   */
  private void unregisterProviders() {
    if (mProviderReceiver != null) {
      try {
        unregisterReceiver(mProviderReceiver);
      }
      catch (IllegalArgumentException e) {
        if (Weather.isErrorLogging()) {
          Log.e("WeatherApp", "Provider Receiver not registered");
        }
      }
    }
  }

  /**
   * Cancels all four alarm types, so none can restart the service once it is destroyed.
   */
  private void unregisterTriggers() {
    if (mWeatherReceiver != null) {
      try {
        unregisterReceiver(mWeatherReceiver);
      }
      catch (IllegalArgumentException e) {
        if (Weather.isErrorLogging()) {
          Log.e("WeatherApp", "Receiver not registered");
        }
      }
    }
    unregisterProviders();
    stopWeatherUpdateAlarm();
    stopScreenOnAlarm();
    stopMinuteCastAlarm();
    stopLocationReqAlarm();
  }

  private void startWeatherUpdateAlarm() {
    AlarmManager am = ( AlarmManager )mContext.getSystemService( Context.ALARM_SERVICE );
    // ELAPSED_REALTIME is a non-wakeup alarm that counts time since boot. The first run is one
    // hour after start, and it is delivered late if the device is asleep.
    am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS,
        UPDATE_INTERVAL_MS, genIntent("com.motorola.commandcenter2.weather.PERIODIC_UPDATE_FORECASTS"));
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "weather update alarm set for 60 minutes");
    }
  }

  private void stopWeatherUpdateAlarm() {
    AlarmManager am = (AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE );
    // cancel matches on an equal PendingIntent, which genIntent rebuilds from the same action.
    am.cancel(genIntent("com.motorola.commandcenter2.weather.PERIODIC_UPDATE_FORECASTS"));
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "stop weather update alarm");
    }
  }

  /**
   * Explicit service intents with request code 0 and no flags. Intents that differ only in action
   * are distinct PendingIntents, so each alarm can be set and cancelled on its own, and the same
   * action always yields the matching one.
   */
  private PendingIntent genIntent(String action) {
    Intent intent = new Intent(action);
    intent.setClass(mContext, WeatherService.class);
    return PendingIntent.getService(mContext, 0, intent, 0);
  }

  private void startScreenOnAlarm() {
    AlarmManager am = ( AlarmManager )mContext.getSystemService( Context.ALARM_SERVICE);
    // Wall-clock RTC alarm, first at now plus 15 minutes, then every 15 minutes. Setting it again
    // with the same PendingIntent replaces the earlier schedule.
    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 15 *
        ONE_MINUTE_MS, 15 * ONE_MINUTE_MS,
        genIntent("com.motorola.commandcenter2.weather.UPDATE_CURRENT_LOCATION_FORECAST"));
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "screen on alarm set for 15 minutes");
    }
  }

  private void stopScreenOnAlarm() {
    AlarmManager am = ( AlarmManager )mContext.getSystemService( Context.ALARM_SERVICE);
    am.cancel(genIntent("com.motorola.commandcenter2.weather.UPDATE_CURRENT_LOCATION_FORECAST"));
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "stop screen on alarm");
    }
  }

  private void startMinuteCastAlarm() {
    AlarmManager am = ( AlarmManager )mContext.getSystemService( Context.ALARM_SERVICE);
    // Cancelling first and re-setting moves the first run to five minutes from this call, so
    // repeated calls keep postponing it.
    am.cancel(genIntent("com.motorola.commandcenter2.weather.UPDATE_MINUTE_CAST"));
    am.setRepeating(AlarmManager.RTC,System.currentTimeMillis() + (5 * ONE_MINUTE_MS),
        (5 * ONE_MINUTE_MS), genIntent("com.motorola.commandcenter2.weather.UPDATE_MINUTE_CAST"));
    isMinuteCastAlarmOn = true;
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "MinuteCastAlarm set for 5 minutes");
    }
  }

  private void stopMinuteCastAlarm() {
    AlarmManager am = ( AlarmManager )mContext.getSystemService( Context.ALARM_SERVICE);
    am.cancel(genIntent("com.motorola.commandcenter2.weather.UPDATE_MINUTE_CAST"));
    isMinuteCastAlarmOn = false;
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "stop minute cast alarm");
    }
  }

  /**
   * Allows MAX_RETRIES_ALLOWED + 1 delayed retries: the counter goes 0→1, 1→2 and 2→3, each
   * scheduling a retry, and only the call that finds 3 stops. It then resets the counter and stops
   * location acquisition so the next trigger starts fresh; a fetch that succeeds resets it too.
   * Retries are posted two minutes apart on mHandler.
   */
  private void postRetryAttemptAtLaterTime(final int update_action, final boolean forceUpdate) {
    // Counter values 0 to 2 schedule a retry, and 3 ends the sequence.
    if (mAttemptsUpdateForecasts > MAX_RETRIES_ALLOWED) {
      if (Weather.isInfoLogging()) {
        Log.i("WeatherApp", "Retried " + mAttemptsUpdateForecasts  + " times. No more tries.");
      }
      mAttemptsUpdateForecasts = 0; // reset value to 0 for next trigger
      mWeather.stopAcquireLocation(mContext);
    } else {
      final Runnable runnable = new Runnable() {
        public void run() {
          if (Weather.isInfoLogging()) {
            Log.i("WeatherApp", "Re-attempting to update current locations");
          }
          // The retry repeats the whole action, including reading a new location, not only the
          // network fetch.
          update(update_action, forceUpdate);
        }
      };
      // Incremented before posting, so a retry that fails again sees the higher count.
      mAttemptsUpdateForecasts++;
      mHandler.postDelayed(runnable, MILLIS_TO_WAIT_BEFORE_RETRY);
    }
  }

  private void startLocationReqAlarm() {
    AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    // One-shot wall-clock alarm. If LOCATION_UPDATE_AVAILABLE arrives first, it cancels this alarm
    // through stopLocationReqAlarm.
    am.set(AlarmManager.RTC, System.currentTimeMillis() + LOCATION_REQ_INTERVAL,
        genIntent("com.motorola.commandcenter2.weather.STOP_LOCATION_REQUEST_TIMER"));
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "location request alarm set for 3 minutes");
    }
  }

  private void stopLocationReqAlarm() {
    AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
    // Also called from unregisterTriggers, so a timeout still pending at teardown never fires.
    am.cancel(genIntent("com.motorola.commandcenter2.weather.STOP_LOCATION_REQUEST_TIMER"));
    if (Weather.isDebugLogging()) {
      Log.d("WeatherApp", "stop location request alarm");
    }
  }
}
