/*
 * Shows a detailed forecast screen for the stored location marked as top. It is a fragment whose
 * view is built in onCreateView, given a blurred copy of the static wallpaper as backdrop, and
 * then filled by the GetWeather background task. The task reads the first matching row from the
 * weather content provider and parses its forecast JSON. It then posts one runnable to the UI
 * thread that fills current conditions, the navigation header, the hourly strip and the daily
 * list, and stores the links the click listeners open later. Each tap records a metric on a
 * short-lived thread and opens its link through startActivitySafely. The hour and day counts are
 * static fields sized in onCreate, which must run before the task builds the lists.
 */
package com.motorola.commandcenter2.weather;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.NavigationView;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.commandcenter2.R;
import com.motorola.commandcenter2.weather.provider.AWWeatherModel;
import com.motorola.commandcenter2.weather.provider.DayWeatherModel;
import com.motorola.commandcenter2.weather.provider.HourWeatherModel;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailWeatherFragment extends Fragment {
    /**
     * The link fields start with a fixed default and are replaced once the forecast loads. The
     * click listeners read them at tap time, so a tap before loading finishes opens the default.
     */
    String mHourlyWeatherLink = "http://www.accuweather.com";
    String mCurrentWeatherLink = "http://www.accuweather.com";
    String mRadarLink = "http://www.accuweather.com";
    String mMinuteCastLink = "http://www.accuweather.com";
    LinearLayout mHourlyWeatherList;
    LinearLayout mDailyWeatherList;
    TextView mCityName;
    TextView mCurrTemp;
    ImageView mIcon;
    TextView mLastUpdate;
    TextView mRealFeelTemp;
    TextView mPhrase;
    TextView mHighTemp;
    TextView mLowTemp;
    TextView mMinuteCast;
    TextView mHeaderCity;
    TextView mHeaderTemp;
    ImageView mHeaderIcon;
    NavigationView mNavigationView;
    RelativeLayout mDetailLayout;
    private TextView radar;
    private GetWeather mGetWeather;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private Resources mRes;

    NumberFormat mNumberFormatter = NumberFormat.getInstance();
    String mUnits;


    /**
     * These are smallest screen widths in dp that onCreate matches exactly. Any other width leaves
     * the list counts unchanged.
     */
    static final int DISPLAY_SMALL = 423;
    static final int DISPLAY_LARGE = 320;

    /**
     * Default number of daily rows and hourly items used when no width case has changed the
     * counts.
     */
    static final int MAX_DAYS = 4;
    static final int MAX_HOURS = 5;

    /**
     * These counts are static, so every instance shares them. A value set by one onCreate stays
     * for later instances, even on a width that matches neither case.
     */
    static int mMaxDaysInList = MAX_DAYS;
    static int mMaxHoursInList = MAX_HOURS;

    public DetailWeatherFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mRes = mContext.getResources();
        // The dialog is created here but shown and dismissed by GetWeather; onDestroyView also
        // dismisses it.
        mProgressDialog = new ProgressDialog(mContext);

        // The unit is read once per fragment, and every temperature the task formats is converted
        // with this value.
        mUnits = getTemperatureUnit();


        Configuration cfg = mContext.getResources().getConfiguration();
        // For example, a width of 423 dp gives 6 days and 6 hours, 320 dp gives 3 days and 4
        // hours, and 360 dp keeps whatever the static fields already hold (4 and 5 by default).
        switch (cfg.smallestScreenWidthDp) {
            case DISPLAY_SMALL: {
                mMaxDaysInList = 6;
                mMaxHoursInList = 6;
            }
            break;

            case DISPLAY_LARGE: {
                mMaxDaysInList = 3;
                mMaxHoursInList = 4;
            }
            break;
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Context is taken again here because the task and the listeners use mContext once the
        // view exists.
        mContext = getActivity();

        View rootView = inflater.inflate(R.layout.weather_page_layout_row,
                container, false);
        mDailyWeatherList = (LinearLayout) rootView
                .findViewById(R.id.day_weather_list);
        mHourlyWeatherList = (LinearLayout) rootView
                .findViewById(R.id.hour_weather_list);
        mCityName = (TextView) rootView.findViewById(R.id.city_name);
        mCurrTemp = (TextView) rootView.findViewById(R.id.current_temp);
        mIcon = (ImageView) rootView.findViewById(R.id.weather_icon);
        mLastUpdate = (TextView) rootView.findViewById(R.id.last_update);
        mRealFeelTemp = (TextView) rootView.findViewById(R.id.real_feel_temp);
        mHighTemp = (TextView) rootView.findViewById(R.id.high_temp);
        mLowTemp = (TextView) rootView.findViewById(R.id.low_temp);
        mPhrase = (TextView) rootView.findViewById(R.id.phrase);
        mMinuteCast = (TextView) rootView.findViewById(R.id.minute_cast);
        mMinuteCast.setClickable(true);

        mDetailLayout = (RelativeLayout) rootView.findViewById(R.id.detail_layout);

        radar = (TextView) rootView.findViewById(R.id.radar);
        radar.setClickable(true);

        // The navigation view belongs to the hosting activity, not to this layout, so the activity
        // must provide nav_view with a header at index 0. The task writes city, temperature and
        // icon into that header.
        mNavigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        View header = mNavigationView.getHeaderView(0);
        mHeaderCity = (TextView) header.findViewById(R.id.header_city);
        mHeaderIcon = (ImageView) header.findViewById(R.id.header_icon);
        mHeaderTemp = (TextView) header.findViewById(R.id.header_temp);

        WallpaperManager wpm = WallpaperManager.getInstance(mContext);

        int widgetType = 2;
        // A null WallpaperInfo means a static image wallpaper, which is cropped and blurred. A
        // live wallpaper gets a plain bg_blue colour instead.
        if (wpm.getWallpaperInfo() == null) {
            Drawable wallpaperDrawable = wpm.getDrawable();
            if (wallpaperDrawable != null) {
                // The cast needs the wallpaper drawable to be a BitmapDrawable. The bitmap is
                // first cut to a portrait screen size and then blurred at reduced scale.
                Bitmap background  = drawWallpaper(((BitmapDrawable)wallpaperDrawable).getBitmap());
                background = blurRenderScript(background);

                // The opaque colour is painted over the blurred bitmap. With widgetType set to 2, the
                // blue variant is the one drawn.
                Canvas canvas = new Canvas(background);
                if (widgetType == 1) {
                    canvas.drawColor(mRes.getColor(R.color.opaque_bg_black));
                } else {
                    canvas.drawColor(mRes.getColor(R.color.opaque_bg_blue));
                }

                mDetailLayout.setBackground(new BitmapDrawable(mRes,background));
            }
        }  else {
            mDetailLayout.setBackground(new ColorDrawable(mRes.getColor(R.color.bg_blue)));
        }

        // Every click target follows the same order: record a metric tag on a new thread, then
        // open the current link in a browser. The thread keeps the preference write off the UI
        // thread.
        radar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        Preferences.writeMetricPref(mContext.getApplicationContext(),
                                "radar");
                    }
                }.start();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mRadarLink));
                startActivitySafely(browserIntent);
            }
        });

        mCurrTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        Preferences.writeMetricPref(mContext.getApplicationContext(),
                                "cur");
                    }
                }.start();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mCurrentWeatherLink));
                startActivitySafely(browserIntent);
            }
        });
        // The whole hourly strip is one click target. Its link comes from the first hour item the
        // task adds.
        mHourlyWeatherList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(mHourlyWeatherLink));
                new Thread() {
                    public void run() {
                        Preferences.writeMetricPref(mContext.getApplicationContext(),
                                "hour");
                    }
                }.start();
                startActivitySafely(browserIntent);
            }
        });
        mMinuteCast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMinuteCastLink is copied from a provider column and can be null. In that case
                // the tap does nothing, and no metric is written.
                if (mMinuteCastLink != null) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(mMinuteCastLink));
                    new Thread() {
                        public void run() {
                            Preferences.writeMetricPref(mContext.getApplicationContext(),
                                    "min");
                        }
                    }.start();
                    startActivitySafely(browserIntent);
                }
            }
        });

        // A new task starts each time the view is created. The field keeps the reference that
        // onDestroyView cancels.
        mGetWeather = new GetWeather();
        mGetWeather.execute();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A load still running when the view goes away is cancelled and its dialog closed.
        mGetWeather.cancel(true);
        mProgressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Opens the intent, and swallows the failure when no installed activity can handle it. The
     * failure is logged only when Weather.isErrorLogging() is true, so a tap can silently do
     * nothing.
     */
    private void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (Weather.isErrorLogging()) {
                Log.e("WeatherApp", "start activity not found: " + intent);
            }
        }
    }

    private String getTemperatureUnit() {
        return Preferences.getTemperatureUnit(mContext);
    }

    /**
     * The bitmap is scaled down before blurring, which makes the blur cheaper and widens its
     * visible spread. For example, 1080x1920 becomes 432x768 (0.4 times each side, rounded).
     */
    private Bitmap blurRenderScript(Bitmap bitmap) {
        int width = Math.round(bitmap.getWidth() * 0.4f);
        int height = Math.round(bitmap.getHeight() * 0.4f);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(bitmap, width, height,
                false);
        // A second bitmap of the same size is created to receive the blurred pixels through
        // tmpOut.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript rs = RenderScript.create(mContext);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        // The radius is in pixels of the already scaled bitmap, so the blur looks wider at full
        // size.
        theIntrinsic.setRadius(15.5f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // A RenderScript context is created and destroyed on every call, after the result has been
        // copied back into outputBitmap.
        rs.destroy();

        return outputBitmap;
    }

    /**
     * Produces a screen-sized portrait ARGB_8888 bitmap containing the wallpaper drawn at the
     * top-left without scaling. Wallpaper pixels beyond that size are cut off, and a smaller
     * wallpaper leaves the rest of the bitmap transparent.
     */
    private Bitmap drawWallpaper(Bitmap inputBitmap) {
        Bitmap.Config bmConfig = Bitmap.Config.ARGB_8888;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getRealMetrics includes system bar areas, so the size is the full physical display.
        display.getRealMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Width and height are swapped in landscape, so the result is always portrait. For
        // example, 1920x1080 metrics give a 1080x1920 bitmap.
        if (width > height) {
            int temp = width;
            width = height;
            height = temp;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, bmConfig);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(inputBitmap, 0f, 0f, null);

        return bitmap;
    }

    /**
     * This is a raw AsyncTask that produces no result value. All of its output reaches the views
     * through the runnable posted from doInBackground.
     */
    private class GetWeather extends AsyncTask {
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getText(R.string.processing));
            mProgressDialog.setIndeterminate(true);
            // The dialog cannot be cancelled by the user, so it stays until onPostExecute or
            // onDestroyView dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            Cursor cursor = null;
            try {
                // Only rows whose current_top column matches "1" are read, and only the first of
                // them is used.
                String selection = "current_top LIKE ? ";
                String[] selectionArgs = {"1"};
                ContentResolver cr = mContext.getContentResolver();
                cursor = cr.query(
                        Weather.Forecast.CONTENT_URI, null,
                        selection, selectionArgs, null);
                // With no cursor or no rows, the task ends at once. The dialog is dismissed and
                // the views keep their layout defaults.
                if (cursor == null
                        || (cursor != null && cursor.getCount() < 1)) {
                    return null;
                }
                if (cursor != null && cursor.moveToFirst()) {
                    // Every column value is copied into locals here, because the runnable runs
                    // later on the UI thread, after the finally block has closed the cursor.
                    final String cityName = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("city"));
                    final String state = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("state"));
                    final String json = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("forecast_json"));
                    final long lastUpdate = cursor
                            .getLong(cursor
                                    .getColumnIndexOrThrow("last_update"));
                    String minuteCastSummary = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("min_cast"));
                    String minuteCastLink = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow("min_cast_link"));
                    cursor.getInt(cursor
                            .getColumnIndexOrThrow("is_current_location"));
                    JSONObject jObj = new JSONObject(json);
                    // CURRENT_TEMP is read before posting, so a JSON error here is caught by the
                    // outer handler and nothing is posted.
                    int currentTemp = jObj
                            .getInt(AWWeatherModel.Key.CURRENT_TEMP.name());
                    // A null activity means the fragment is no longer attached, so there is no UI
                    // thread to post to and the task stops.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return null;
                    }
                    // Views may only be touched on the UI thread, so all view updates and the
                    // remaining JSON reads run inside this runnable.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mCityName.setVisibility(View.INVISIBLE);
                                mHeaderCity.setText(cityName+", "+state);
                                // Each temperature is converted to the stored unit, formatted with
                                // the default locale's NumberFormat, and given a degree sign.
                                mCurrTemp
                                        .setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                                (currentTemp, mUnits)) + "\u00B0");
                                mHeaderTemp
                                        .setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                                (currentTemp, mUnits)) + "\u00B0");
                                int realFeelTemp = jObj
                                        .getInt(AWWeatherModel.Key.REALFEEL_TEMP
                                                .name());

                                mRealFeelTemp
                                        .setText(mRes
                                                .getString(R.string.realfeelstring)
                                                + " " + mNumberFormatter.format(TemperatureUnit.convertTemp
                                                (realFeelTemp, mUnits)) + "\u00B0");

                                mPhrase.setText(jObj
                                        .getString(AWWeatherModel.Key.WEATHER_TEXT.name()));
                                // Icon numbers from the JSON start at 1 and the arrays start at 0.
                                // For example, icon 1 maps to element 0, and icon 7 maps to
                                // element 6.
                                mIcon.setBackgroundResource(Weather.WEATHER_NEW_ANIM_ARRAY[jObj
                                        .getInt(AWWeatherModel.Key.WEATHER_ICON.name()) - 1]);

                                // The cast needs the chosen animation resource to inflate as an
                                // AnimationDrawable. The header only gets the matching static
                                // icon.
                                AnimationDrawable frameAnimation = (AnimationDrawable) mIcon
                                        .getBackground();
                                frameAnimation.start();
                                mHeaderIcon.setBackgroundResource(Weather.WEATHER_NEW_ICON_ARRAY[jObj
                                        .getInt(AWWeatherModel.Key.WEATHER_ICON.name()) - 1]);

                                mLastUpdate.setText(mRes
                                        .getString(R.string.update) + " ");

                                // The age is converted to whole minutes, rounded down. For
                                // example, 150000 ms gives 2, which shows "2 " plus the minutes
                                // string.
                                long milliDiff = System.currentTimeMillis() - lastUpdate;
                                long diff = TimeUnit.MINUTES.convert(milliDiff, TimeUnit.MILLISECONDS);

                                if (diff == 0) {
                                    mLastUpdate.append(mRes
                                            .getString(R.string.now));
                                } else if (diff == 1) {
                                    mLastUpdate.append(mRes
                                            .getString(R.string.minute));
                                } else if (diff > 1 && diff <= 59) {
                                    String s = String
                                            .format(Locale.getDefault(),
                                                    "%d ",
                                                    diff);
                                    mLastUpdate.append(s
                                            + mRes
                                            .getString(R.string.minutes));
                                } else {
                                    // Every other value lands here: 60 minutes or more, and also a
                                    // negative age if last_update is later than the device clock.
                                    mLastUpdate.append(mRes
                                            .getString(R.string.hour));
                                }

                                int maxTemp = jObj
                                        .getInt(AWWeatherModel.Key.MAX_TEMP.name());
                                mHighTemp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                        (maxTemp, mUnits)) + "\u00B0");

                                int minTemp = jObj
                                        .getInt(AWWeatherModel.Key.MIN_TEMP.name());
                                mLowTemp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                        (minTemp, mUnits)) + "\u00B0");

                                mCurrentWeatherLink = jObj
                                        .getString(AWWeatherModel.Key.LINK.name());
                                mRadarLink = jObj
                                        .getString(AWWeatherModel.Key.RADAR_LINK.name());
                                // Stored even when null; the minute-cast listener checks for that
                                // before opening it.
                                mMinuteCastLink = minuteCastLink;
                                if (minuteCastSummary != null) {
                                    mMinuteCast.setText(minuteCastSummary);
                                }

                                // Hour items are appended to mHourlyWeatherList on each load,
                                // after whatever children the inflated layout already holds.
                                JSONArray hourlyWeatherlist = jObj
                                        .getJSONArray(AWWeatherModel.Key.ARRAY_HOURS_WEATHER
                                                .name());
                                // The loop starts at index 1, so array element 0 is not shown.
                                // Entries 1 to mMaxHoursInList are shown, for example 1 to 5 with
                                // the default count.
                                for (int i = 1; i <= mMaxHoursInList; i++) {
                                    JSONObject obj = hourlyWeatherlist
                                            .optJSONObject(i);
                                    View hourItem;
                                    TextView time;
                                    ImageView hourlyIcon;
                                    TextView temp;
                                    // optJSONObject returns null for an index past the end or for
                                    // a non-object entry, so those hours are skipped and the strip
                                    // just gets shorter.
                                    if (obj != null) {
                                        hourItem = ((Activity) mContext)
                                                .getLayoutInflater().inflate(
                                                        R.layout.hourly_weather_item_layout_row,
                                                        null);
                                        time = (TextView) hourItem
                                                .findViewById(R.id.time);
                                    // The device's 12/24-hour setting decides which of the two
                                    // stored hour strings is shown.
                                    if (DateFormat.is24HourFormat(mContext)) {
                                        time.setText(obj
                                                .getString(HourWeatherModel.Hour_Key.HOUR_FORMAT_24
                                                .name()));
                                    } else {
                                        time.setText(obj
                                                .getString(HourWeatherModel.Hour_Key.HOUR_FORMAT_12
                                                        .name()));
                                    }
                                        hourlyIcon = (ImageView) hourItem
                                                .findViewById(R.id.icon);
                                        hourlyIcon
                                                .setBackgroundResource(Weather.WEATHER_NEW_ICON_ARRAY[obj
                                                        .getInt(HourWeatherModel.Hour_Key.ICON
                                                                .name()) - 1]);
                                        temp = (TextView) hourItem
                                                .findViewById(R.id.temp);
                                        temp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                                (obj.getInt(HourWeatherModel.Hour_Key.TEMP.name()),
                                                        mUnits)) + "\u00B0");
                                        mHourlyWeatherList.addView(hourItem);
                                        // the first listed hour item supplies the hourly link
                                        if (i == 1) {
                                            mHourlyWeatherLink = obj.getString(HourWeatherModel
                                                    .Hour_Key.LINK.name());
                                        }
                                    }
                                }
                                // The days array is read from a second parse of the same json
                                // string, separate from jObj.
                                JSONObject data = new JSONObject(json);
                                JSONArray extendedForecastList = data
                                        .getJSONArray(AWWeatherModel.Key.ARRAY_DAYS_WEATHER
                                                .name());

                                // Days are read from index 0, so the first day entry is included.
                                // For example, the default count shows entries 0 to 3.
                                for (int i = 0; i < mMaxDaysInList; i++) {
                                    JSONObject extendedForecast = extendedForecastList
                                            .optJSONObject(i);

                                    View dayItem = ((Activity) mContext)
                                            .getLayoutInflater().inflate(
                                                    R.layout.daily_weather_item_layout_row,
                                                    null);
                                    TextView day = (TextView) dayItem
                                            .findViewById(R.id.day);
                                    TextView condition = (TextView) dayItem
                                            .findViewById(R.id.condition);
                                    TextView highTemp = (TextView) dayItem
                                            .findViewById(R.id.highTemp);
                                    TextView lowTemp = (TextView) dayItem
                                            .findViewById(R.id.lowTemp);
                                    ImageView icon = (ImageView) dayItem
                                            .findViewById(R.id.icon);
                                    day.setText(extendedForecast
                                            .getString(DayWeatherModel.Day_Key.DAY.name()));
                                    int high = extendedForecast
                                            .getInt(DayWeatherModel.Day_Key.HIGH_TEMP.name());
                                    highTemp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                            (high, mUnits)) + "\u00B0");
                                    int low = extendedForecast
                                            .getInt(DayWeatherModel.Day_Key.LOW_TEMP.name());
                                    lowTemp.setText(mNumberFormatter.format(TemperatureUnit.convertTemp
                                            (low, mUnits)) + "\u00B0");
                                    condition
                                            .setText(extendedForecast
                                                    .getString(DayWeatherModel.Day_Key.DAY_PHRASE.name()));
                                    icon.setBackgroundResource(Weather.WEATHER_NEW_ICON_ARRAY[extendedForecast
                                            .getInt(DayWeatherModel.Day_Key.DAY_ICON.name()) - 1]);

                                    // The link is captured per row in a final local, so each day
                                    // row opens its own page and reports the "day" metric.
                                    final String link = extendedForecast.getString(DayWeatherModel
                                            .Day_Key.LINK.name());

                                    dayItem.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent browserIntent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(link));
                                            new Thread() {
                                                public void run() {
                                                    Preferences.writeMetricPref(mContext.getApplicationContext(),
                                                            "day");
                                                }
                                            }.start();
                                            startActivitySafely(browserIntent);
                                        }
                                    });
                                    mDailyWeatherList.addView(dayItem);
                                }

                            } catch (JSONException je) {
                                // A JSON or null-pointer failure stops filling at that point.
                                // Views already set keep their new values, and the remaining views
                                // keep their old ones.
                                je.printStackTrace();
                            } catch (NullPointerException pe) {
                                pe.printStackTrace();
                            }
                        }
                    });
                }
            } catch (IllegalArgumentException ie) {
                // Failures while querying or reading the cursor are printed, and the task still
                // returns normally so onPostExecute dismisses the dialog.
                ie.printStackTrace();
            } catch (NullPointerException pe) {
                pe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the early returns. This is only
                // safe because the runnable holds copied values, not the cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The return value is never used, since onPostExecute only dismisses the dialog.
            return null;
        }
    }
}
