/*
 * Serves two SQLite tables, forecast and widget, through a content provider: each request's URI is
 * matched to a code, which picks the table and, for item URIs ending in a numeric id, an _id
 * restriction combined with the caller's selection. DatabaseHelper creates or migrates the schema
 * when the database is first opened, and successful changes notify content observers so that
 * cursors returned by query, which are registered on their URI, can refresh. onCreate must run
 * before any other call, since it sets mDbHelper.
 */
package com.motorola.commandcenter2.weather.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.motorola.commandcenter2.weather.Preferences;
import com.motorola.commandcenter2.weather.Weather;

public class WeatherProvider extends ContentProvider {
    /**
     * Created in onCreate; the database itself opens lazily on the first getWritableDatabase call,
     * which is when the helper's onCreate or onUpgrade runs.
     */
    private DatabaseHelper mDbHelper;
    /**
     * Match codes returned by mUriMatcher; the DIR codes address a whole table and the ITEM codes
     * one row by _id.
     */
    private static final int MATCH_FORECAST_DIR = 2, MATCH_FORECAST_ITEM = 4, MATCH_WIDGET_DIR = 6,
            MATCH_WIDGET_ITEM = 8;
    private static final String DATABASE_NAME = "weather";
    /**
     * Raising this runs onUpgrade on existing databases. Each step added there must also appear in
     * the CREATE_STATEMENT that onCreate and resetDatabase run, so that fresh and upgraded schemas
     * agree.
     */
    private static final int DATABASE_VERSION = 3;
    private static final UriMatcher mUriMatcher;

    static {
        // Unmatched URIs yield NO_MATCH, for which getTable and getType return null.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI("com.motorola.commandcenter2.weather", "forecast", MATCH_FORECAST_DIR);
        // The # wildcard matches only a numeric path segment, so forecast/12 maps to
        // MATCH_FORECAST_ITEM and ContentUris.parseId later reads 12.
        mUriMatcher.addURI("com.motorola.commandcenter2.weather", "forecast/#", MATCH_FORECAST_ITEM);
        mUriMatcher.addURI("com.motorola.commandcenter2.weather", "widget", MATCH_WIDGET_DIR);
        mUriMatcher.addURI("com.motorola.commandcenter2.weather", "widget/#", MATCH_WIDGET_ITEM);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = mUriMatcher.match(uri);

        String table = getTable(uri, match);
        // For a directory URI with no selection this is empty, and SQLiteDatabase.delete then
        // removes every row of the table.
        String whereclause = getSelection(selection, match, uri);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int result = db.delete(table, whereclause, selectionArgs);
        // Observers are notified only when at least one row was removed.
        if (result != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "deleted " + result + " rows in " + uri);
            }
        } else {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "deleted failed in " + uri);
            }
        }

        return result;
    }

    /**
     * Builds the WHERE clause from the item id and the caller's selection; for example forecast/7
     * with selection city=? gives the _ID column = 7 AND city=?, while a directory match with a
     * null or empty selection gives an empty string.
     */
    private static String getSelection(String selection, final int match, Uri uri) {
        StringBuilder whereClauseBuilder = new StringBuilder();
        switch (match) {
            case MATCH_FORECAST_ITEM:
                whereClauseBuilder.append(Weather.Forecast._ID + " = " + ContentUris.parseId(uri));
                break;
            case MATCH_WIDGET_ITEM:
                whereClauseBuilder.append(Weather.Widget._ID + " = " + ContentUris.parseId(uri));
                break;
        }

        if (selection != null && selection.length() > 0) {
            if (whereClauseBuilder.length() > 0) {
                whereClauseBuilder.append(" AND ");
            }
            whereClauseBuilder.append(selection);
        }
        return whereClauseBuilder.toString();
    }

    @Override
    public String getType(Uri uri) {
        String result = null;
        // MIME types follow the Android cursor convention: dir for a table, item for one row.
        switch (mUriMatcher.match(uri)) {
            case MATCH_FORECAST_DIR:
                result = "vnd.android.cursor.dir/vnd.motorola.commandcenter2.weather.forecast";
                break;
            case MATCH_FORECAST_ITEM:
                result = "vnd.android.cursor.item/vnd.motorola.commandcenter2.weather.forecast";
                break;
            case MATCH_WIDGET_DIR:
                result = "vnd.android.cursor.dir/vnd.motorola.commandcenter2.weather.widget";
                break;
            case MATCH_WIDGET_ITEM:
                result = "vnd.android.cursor.item/vnd.motorola.commandcenter2.weather.widget";
                break;
        }
        return result;
    }

    /**
     * Item and directory codes share a table; any other code returns null.
     */
    private static String getTable(Uri uri, int match) {
        String table = null;
        switch (match) {
            case MATCH_FORECAST_DIR:
            case MATCH_FORECAST_ITEM:
                table = "forecast";
                break;
            case MATCH_WIDGET_DIR:
            case MATCH_WIDGET_ITEM:
                table = "widget";
                break;
        }
        return table;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;

        /**
         * The context is kept for reading Preferences during onUpgrade.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            if (Weather.isDebugLogging()) {
                Log.d("WeatherApp", "OnCreate in MSHelper");
            }

            db.execSQL(Weather.Forecast.CREATE_STATEMENT);
            // This column list must match the upgrade steps. temp_unit defaults to 0 and is set to
            // 1 for Celsius during upgrade.
            db.execSQL(Weather.Widget.CREATE_STATEMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "upgrade db, old:" + oldVersion + ", new:" + newVersion);
            }

            // Steps are cumulative: a version 1 database runs this block and the next, while a
            // version 2 database runs only the city column step.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + Weather.Widget.TABLE_NAME + " ADD COLUMN "
                        + Weather.Widget.IS_CURRENT + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + Weather.Widget.TABLE_NAME + " ADD COLUMN "
                        + Weather.Widget.TEMP_UNIT + " INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + Weather.Forecast.TABLE_NAME + " ADD COLUMN "
                        + Weather.Forecast.MINUTE_CAST + " TEXT");
                db.execSQL("ALTER TABLE " + Weather.Forecast.TABLE_NAME + " ADD COLUMN "
                        + Weather.Forecast.MINUTE_CAST_LINK + " TEXT");

                // Carries the app-wide current-location preference into every existing widget row,
                // since the new column defaults to 0.
                if (Preferences.getUseCurrentLocation(mContext)) {
                    db.execSQL("UPDATE " + Weather.Widget.TABLE_NAME + " SET " + Weather.Widget.IS_CURRENT
                            + "=1");
                }

                // Compares the stored unit name exactly, so any other value leaves every row at
                // the default 0.
                if (Preferences.getTemperatureUnit(mContext).equals("Celsius")) {
                    db.execSQL("UPDATE " + Weather.Widget.TABLE_NAME + " SET " + Weather.Widget.TEMP_UNIT
                            + "=1");
                }
            }

            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + Weather.Widget.TABLE_NAME + " ADD COLUMN "
                        + Weather.Widget.CITY + " TEXT");
            }
        }

        /**
         * Overriding SQLiteOpenHelper's default, which throws when the stored version is higher,
         * lets an older build open the newer schema unchanged with only a log line.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "Downgrade db, old:" + oldVersion + ", new:" + newVersion);
            }
        }

        /**
         * Discards all rows in both tables and recreates them at the current schema without
         * running onUpgrade.
         */
        public void resetDatabase(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Weather.Forecast.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + Weather.Widget.TABLE_NAME);

            db.execSQL(Weather.Forecast.CREATE_STATEMENT);

            db.execSQL(Weather.Widget.CREATE_STATEMENT);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Uri resulturi = null;
        long rownum;
        // Only directory URIs accept inserts; an item or unmatched URI leaves resulturi null.
        switch (mUriMatcher.match(uri)) {
            case MATCH_FORECAST_DIR:
                rownum = db.insert("forecast", null, values);
                // SQLiteDatabase.insert returns -1 on failure, so a positive id means a new row;
                // the notification goes to that row's own URI, built on
                // Weather.Forecast.CONTENT_URI.
                if (rownum > 0) {
                    resulturi = ContentUris.withAppendedId(Weather.Forecast.CONTENT_URI, rownum);
                    getContext().getContentResolver().notifyChange(resulturi, null);
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert success: " + uri);
                    }
                } else {

                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert failed: " + uri);
                    }
                }
                break;
            case MATCH_WIDGET_DIR:
                rownum = db.insert("widget", null, values);
                if (rownum > 0) {
                    resulturi = ContentUris.withAppendedId(Weather.Widget.CONTENT_URI, rownum);
                    getContext().getContentResolver().notifyChange(resulturi, null);
                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert success: " + uri);
                    }
                } else {

                    if (Weather.isInfoLogging()) {
                        Log.i("WeatherApp", "insert failed: " + uri);
                    }
                }
                break;
        }

        return resulturi;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful load; no database is opened here.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = mUriMatcher.match(uri);
        qb.setTables(getTable(uri, match));
        // Item URIs add an _id restriction that SQLiteQueryBuilder ANDs with the caller's
        // selection, so widget/3 returns at most row 3 whatever the selection adds.
        switch (match) {
            case MATCH_FORECAST_ITEM:
                qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
                break;
            case MATCH_WIDGET_ITEM:
                qb.appendWhere("_id" + "=" + ContentUris.parseId(uri));
                break;
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI so that later notifyChange calls for this URI
        // let the cursor's observers reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        String table = getTable(uri, match);
        int ret = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // An item URI limits the rows to its _id, ANDed with the caller's selection.
        ret = db.update(table, values, getSelection(selection, match, uri), selectionArgs);
        // Zero rows changed means no notification, so observers are not woken for an update that
        // matched nothing.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "update success for " + uri);
            }
        } else {

            if (Weather.isInfoLogging()) {
                Log.i("WeatherApp", "update failed for " + uri);
            }
        }

        return ret;
    }
}
