/*
 * Host gap, not app code: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class,
 * which the SDK 35 android-all lacks, so WallpaperManager fails to load under SDK 35. This empty
 * placeholder lets the shadow load; nothing uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
