// Stand-in for android.app.wallpaper.WallpaperDescription: Robolectric 4.18.1's wallpaper shadow
// names this class, which the SDK 35 android-all jar does not hold. Empty: nothing here calls it.
package android.app.wallpaper;

public class WallpaperDescription {
}
