/*
 * STAND-IN for the device's check-in service (not rebuilt here): a small content provider at
 * CheckinEventWrapper's authority that keeps each published event as it receives it, in the
 * order received, and answers queries with them. The start and the tests register it.
 */
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.motorola.commandcenter2.CheckinEventWrapper;

import java.util.ArrayList;
import java.util.List;

public class CheckinStandInProvider extends StandInProvider {

    private final List<ContentValues> mEvents = new ArrayList<>();

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mEvents.add(new ContentValues(values));
        return Uri.withAppendedPath(uri, String.valueOf(mEvents.size()));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] columns = {CheckinEventWrapper.COLUMN_TAG, CheckinEventWrapper.COLUMN_SEGMENT};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues event : mEvents) {
            cursor.addRow(new Object[] {event.getAsString(columns[0]), event.getAsString(columns[1])});
        }
        return cursor;
    }
}
