/*
 * Runs off the main thread to turn the current static wallpaper into an accent color key, then
 * hands that key to WidgetService as a CHANGE_COLOR request. doInBackground builds a Palette from
 * the wallpaper bitmap only when no live wallpaper is set, takes its light vibrant color and maps
 * it to the key of the nearest entry in Constants.TARGET_COLOR. With a live wallpaper the palette
 * stays null and defaultcolor (0) is sent unchanged. onPostExecute then runs on the main thread
 * with whatever key was produced.
 */
package com.motorola.commandcenter2.row2;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;

import com.motorola.commandcenter2.Constants;
import com.motorola.commandcenter2.Utils;
import com.motorola.commandcenter2.WidgetService;

import java.util.Map;

public class GetColorTask extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "GetColorTask";

    private static final int defaultcolor = 0x00000000;

    Context mContext = null;

    public GetColorTask(Context pContext) {
        // Only the application context is kept, because the task can finish after the caller's own
        // context has gone away.
        mContext = pContext.getApplicationContext();
    }
    
    @Override
    protected Integer doInBackground(Void... pVoids) {

        int newColor = defaultcolor;

        WallpaperManager wallpapermanager = WallpaperManager.getInstance(mContext);

        Palette palette = null;

        // get wallpaper
        if (wallpapermanager.getWallpaperInfo() == null) {
            // A null WallpaperInfo means no live wallpaper is set, so getDrawable yields the
            // static wallpaper image.
            Drawable wallpaperDrawable = wallpapermanager.getDrawable();

            // Palette works on a Bitmap, so the bitmap is pulled out of the drawable.
            Bitmap bitmap = ((BitmapDrawable)wallpaperDrawable).getBitmap();

            palette = Palette.from(bitmap).generate();
        }

        // get color
        if (palette != null) {
            // This is the fallback that getLightVibrantColor returns when the palette has no light
            // vibrant swatch; it is then matched like any other color, as r=g=b=0.
            int vibrant = 0;
            // true asks for the nearest target, so the result is a TARGET_COLOR key rather than
            // the raw palette color.
            newColor = calculate3dDistance(palette.getLightVibrantColor(vibrant), true);
        }

        if (Utils.dLogging()) {
            Utils.dLog(TAG, "calculate3dDistance color: " + newColor);
        }

        return newColor;
    }

    @Override
    protected void onPostExecute(Integer pInt) { // pInt change color to this

        super.onPostExecute(pInt);
        // RowBase2.receiverTriggered reads back this same action and extra name and stores the key
        // through RowBuilder2.setAccentColor.
        Intent intent = new Intent(mContext, WidgetService.class);
        intent.setAction("com.motorola.commandcenter2.action.CHANGE_COLOR");
        intent.putExtra("com.motorola.commandcenter2.extra.ACCENT_COLOR", pInt);
        mContext.startService(intent);
    }

    // returns the key of the nearest (or farthest) target color in RGB space
    protected int calculate3dDistance(int color, boolean isNearOrFar) {

        // Stays 0 when TARGET_COLOR is empty, because the loop then never assigns it.
        int finalColor = 0;

        // color range 00~255
        double maxdistance = Double.MIN_VALUE;
        // Starting at MAX_VALUE ensures the first entry always becomes the current nearest in
        // "near" mode.
        double mindistance = Double.MAX_VALUE;
        double distance;

        // Alpha is dropped and only 8-bit RGB channels are compared, e.g. 0xFF336699 gives r=51,
        // g=102, b=153.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        for (Map.Entry<Integer, Integer> entry : Constants.TARGET_COLOR.entrySet()) {

            int key = entry.getKey();

            int r2 = (entry.getValue() >> 16) & 0xFF;
            int g2 = (entry.getValue() >> 8) & 0xFF;
            int b2 = entry.getValue() & 0xFF;

            int dx = r2 - r;
            int dy = g2 - g;
            int dz = b2 - b;

            // Straight-line distance in RGB space, e.g. (51,102,153) against black gives
            // sqrt(2601+10404+23409) = sqrt(36414) ≈ 190.8. The largest possible value is about
            // 441.7 (white against black).
            distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            if (isNearOrFar) {

                // A strict comparison means that on a tie the entry seen first in the map's
                // iteration order is kept.
                if (distance < mindistance) {
                    mindistance = distance;
                    // The map key is recorded, not the target's color value, so callers receive an
                    // index-like key.
                    finalColor = key;
                }

            } else {

                if (distance > maxdistance) {
                    maxdistance = distance;
                    finalColor = key;
                }
            }
        }
        return finalColor;
    }
}
