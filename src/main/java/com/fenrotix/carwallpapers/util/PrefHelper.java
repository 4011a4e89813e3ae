/*
 * Reads and writes app settings in one private SharedPreferences file named "preference". Instance
 * methods cover the notification flag, the download counter and the SD-card flag, while the static
 * helpers take any key and a default. Both open the same file, so a value written one way is read
 * back the other. Writes go through apply, which updates memory at once and the disk in the
 * background.
 */
package com.fenrotix.carwallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {

    /**
     * Key names within the preference file; the public ones can be passed to the static helpers as
     * keys.
     */
    public static final String NEVER="neverKey";
    public static final String OPEN_APP="openKey";
    public static final String REWARD_TIME="reward_time";
    private static final String PREF_FILE = "preference";
    public static final String APOLOGY_FOR_FAVOURITE = "PREF_APOLOGY_FOR_FAVOURITE";
    public static final String PREF_PREMIUM = "PREF_PREMIUM";
    public static final String PREF_DOWNLOAD_COUNT = "PREF_DOWNLOAD_COUNT";
    public static final String PREF_SAVE_LOCATION = "PREF_SAVE_LOCATION";
    public static final String PREF_NOTIFICATION_STATE = "PREF_NOTIFICATION_STATE";
    private static final String PREF_SAVED_ON_SD_CARD = "PREF_SAVED_ON_SD_CARD";

    private SharedPreferences preferences;
    private SharedPreferences.Editor prefEditor;

    private static PrefHelper INSTANCE;

    private PrefHelper(Context context) {
        // Opens the file in private mode, so only this app can read it.
        preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static PrefHelper getInstance(Context ctx) {
        // Returns INSTANCE when it is set, otherwise a new helper; every helper reads the same
        // file, so separate helpers see the same values.
        if (INSTANCE != null) {
            return INSTANCE;
        } else return new PrefHelper(ctx);
    }

    public boolean isNotificationOn() {
        // Defaults to true, so notifications count as on until a state is first stored.
        return preferences.getBoolean(PREF_NOTIFICATION_STATE, true);
    }

    public void setNotificationState(boolean setOn) {
        preferences.edit().putBoolean(PREF_NOTIFICATION_STATE, setOn).apply();
    }

    private void setDownloadCount(int count) {
        preferences.edit().putInt(PREF_DOWNLOAD_COUNT, count).apply();
    }

    public int getDownloadCount() {
        return preferences.getInt(PREF_DOWNLOAD_COUNT, 0);
    }

    public void incrementDownloadCount() {
        // Reads the count and then writes it back one higher, e.g. a stored 3 becomes 4; with
        // nothing stored it starts from the default 0 and becomes 1.
        setDownloadCount(getDownloadCount() + 1);
    }

    public void resetDownloadCount() {
        setDownloadCount(0);
    }

    public boolean savedOnSdCard() {
        // Returns false while the key is unset.
        return preferences.getBoolean(PREF_SAVED_ON_SD_CARD, false);
    }

    // Shared Preference
    public static void setSharedPreferenceString(Context context, String key, String value) {
        // Each static helper fetches the file afresh from the given context instead of using an
        // instance, so it works without getInstance.
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public static void setSharedPreferenceLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        // The getters return defaultValue when the key is absent; a key stored under a different
        // type makes the platform throw ClassCastException.
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getString(key, defaultValue);
    }

    public static int getSharedPreferenceInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getInt(key, defaultValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defaultValue);
    }

    public static long getSharedPreferenceLong(Context context, String key, long defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return preferences.getLong(key, defaultValue);
    }

}
