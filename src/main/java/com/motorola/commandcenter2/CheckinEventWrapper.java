package com.motorola.commandcenter2;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * The app's wrapper over the device's check-in service: one event, a header and key/value
 * pairs, published to the check-in content provider as one segment string,
 * "[ID=id;ver=version;time=timestamp;key=value;...]" under the event's tag.
 */
public class CheckinEventWrapper {

    public static final String AUTHORITY = "com.motorola.android.checkin";
    public static final Uri EVENTS_URI = Uri.parse("content://" + AUTHORITY + "/events");
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_SEGMENT = "segment";

    private String mTag;
    private final StringBuilder mSegment = new StringBuilder();

    /**
     * True only where the device's check-in provider exists.
     */
    public static boolean isInitialized() {
        Context app = currentApplication();
        if (app == null) {
            return false;
        }
        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            return false;
        }
        client.release();
        return true;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return false, and the event stays empty, when the tag or the id is missing
     */
    public boolean setHeader(String tag, String id, String version, long timestamp) {
        if (tag == null || tag.isEmpty() || id == null || id.isEmpty()) {
            return false;
        }
        mTag = tag;
        mSegment.setLength(0);
        mSegment.append("ID=").append(id).append(";ver=").append(version)
                .append(";time=").append(timestamp);
        return true;
    }

    public void setValue(String key, String value) {
        mSegment.append(';').append(key).append('=').append(value);
    }

    public void publish(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAG, mTag);
        values.put(COLUMN_SEGMENT, "[" + mSegment + "]");
        cr.insert(EVENTS_URI, values);
    }
}
