// Stand-in for a piece of the host: Robolectric 4.18.1's wallpaper shadow names this API 36 class,
// which Android SDK 35 lacks. Empty on purpose; nothing of it is called.
package android.app.wallpaper;

public class WallpaperDescription {
}
