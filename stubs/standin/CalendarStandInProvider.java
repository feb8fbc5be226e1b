/*
 * STAND-IN for the device's calendar provider (CalendarContract.AUTHORITY), for the Instances query
 * of Utils.getCalendarInfo: instances inserted are kept in an in-memory SQLite table; a query on
 * instances/when/<begin>/<end> returns those overlapping that range that match the caller's
 * selection, in the caller's order.
 */
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarStandInProvider extends StandInProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER,"
                + " end INTEGER, allDay INTEGER DEFAULT 0, selfAttendeeStatus INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(Instances.CONTENT_URI, String.valueOf(mDb.insert("instances", null, values)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments(); // instances, when, <begin>, <end>
        List<String> args = new ArrayList<>(Arrays.asList(path.get(3), path.get(2)));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String where = "begin < ? AND end > ?" + (selection == null ? "" : " AND (" + selection + ")");
        return mDb.query("instances", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }
}
