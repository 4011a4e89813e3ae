package android.app.wallpaper;

/**
 * Test classpath only. Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its
 * fields and signatures, and SDK 35's android-all lacks it, so WallpaperManager could not even be
 * initialised in tests. Gradle builds get it from the API 36 android.jar; this empty class fills
 * the same place (the SDK 35 code paths never use it).
 */
public final class WallpaperDescription {
}
