/*
 * STAND-IN base for the device providers that only store what they are given and answer queries:
 * the calls the app never makes on them (getType, delete, update) do nothing.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

abstract class StandInProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
