/*
 * STAND-IN for the device's personalisation provider (content://com.motorola.digitalpersonalization
 * .dpprovider), which Utils.readAfx queries: each path (personalizedinfo, physicalpropertiesinfo)
 * keeps the last row inserted under it and answers a query with that row, or with no row.
 */
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class PersonalizationStandInProvider extends StandInProvider {

    private final Map<String, ContentValues> mRows = new HashMap<>();

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mRows.put(uri.getPath(), new ContentValues(values));
        return uri;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        ContentValues row = mRows.get(uri.getPath());
        if (row == null) {
            return new MatrixCursor(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String column : row.keySet()) {
            builder.add(row.get(column));
        }
        return cursor;
    }
}
