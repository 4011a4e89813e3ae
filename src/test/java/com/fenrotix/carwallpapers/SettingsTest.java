/*
 * Exercises the settings screen through its rows. The screen is opened from the home drawer, or
 * built directly for the cache case. tap finds a row by key after idling the looper and clicks it,
 * and results are read from the latest toast, stored preferences or the resolution dialog. The
 * tests cover the notification switch persisting across reopenings, the storage path toast, the
 * version summary, closing by up and by back, and clearing the cache. The resolution dialog stores
 * a value and sets HomeActivity.refreshResolution only when the choice changed, which makes home
 * reload its grid on resume. That flag is static, so the After method resets it.
 */
package com.fenrotix.carwallpapers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.widget.ListView;
import android.widget.RadioButton;

import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.activities.SettingActivity;
import com.fenrotix.carwallpapers.adapter.HomeGridAdapter;
import com.fenrotix.carwallpapers.util.PrefHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public AppRule app = new AppRule();

    @After
    public void resetFlag() {
        // The flag is a static field and would otherwise carry into the next test.
        HomeActivity.refreshResolution = false;
    }

    private static SettingActivity openSettings(Activity home) throws Exception {
        home.findViewById(R.id.navSettings).performClick();
        return AppRule.<SettingActivity>next(home).get();
    }

    /** Taps the settings row with this key. */
    private static Preference tap(SettingActivity settings, String key) {
        // Idling first lets the fragment tagged settings attach and fill its list before the rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.getFragmentManager().findFragmentByTag("settings").getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference row = (Preference) list.getAdapter().getItem(i);
            if (key.equals(row.getKey())) {
                // performItemClick goes through the ListView's click path, as a tap would, so the
                // preference's own click handling runs.
                shadowOf(list).performItemClick(i);
                return row;
            }
        }
        // A key with no matching row fails the test here instead of passing silently.
        throw new AssertionError("no row " + key);
    }

    private static String toast() {
        // getTextOfLatestToast gives null when no toast was shown, so toString throws in that
        // case.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void settingsFromDrawerStoreNotificationShowStorageAndVersionAndUpCloses() throws Exception {
        SettingActivity settings = openSettings(AppRule.launch());
        tap(settings, "Pref.Key.Notification");
        // One tap turns notifications off, so the setting starts out on.
        assertEquals("Notifications off", toast());
        assertFalse(AppController.getPrefHelper(settings).isNotificationOn());

        tap(settings, "Pref.Key.Storage");
        // The expected path is built the same way the message shows it: the public Pictures folder
        // plus the directory_name string.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), settings.getString(R.string.directory_name));
        assertEquals("Downloaded wallpapers are saved to " + album.getAbsolutePath(), toast());

        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertEquals(version, tap(settings, "Pref.Key.Version").getSummary());
        // The toolbar's up arrow is the menu item android.R.id.home.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notificationSwitchShowsStoredStateAndTurnsBackOn() throws Exception {
        HomeActivity home = AppRule.launch();
        SettingActivity settings = openSettings(home);
        tap(settings, "Pref.Key.Notification");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // A new SettingActivity is opened, so the switch state comes from storage. The second tap
        // turns notifications back on.
        settings = openSettings(home);
        TwoStatePreference notification = (TwoStatePreference) tap(settings, "Pref.Key.Notification");
        assertEquals("Notifications on", toast());
        assertTrue(notification.isChecked() && AppController.getPrefHelper(settings).isNotificationOn());
    }

    @Test
    public void resolutionChangeReloadsTheGridOnceAndSavingItUnchangedDoesNot() throws Exception {
        ActivityController<HomeActivity> home = AppRule.<HomeActivity>launchController();
        HomeGridAdapter grid = (HomeGridAdapter) AppRule.recentGrid().getAdapter();
        // With the default resolution (the radioAll button, checked below) the server returns 60
        // previews.
        assertEquals(60, grid.getServerPreviewCount());

        SettingActivity settings = openSettings(home.get());
        // Home is paused as it would be under settings, so that resuming it later runs its reload
        // check.
        home.pause();
        tap(settings, "Pref.Key.Resolution");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioAll)).isChecked());
        dialog.findViewById(R.id.radio4K).performClick();
        dialog.findViewById(R.id.tvSave).performClick();
        // The 4K choice is stored as 3200 under the key RESOLUTION.
        assertEquals(3200, PrefHelper.getSharedPreferenceInt(settings, "RESOLUTION", 0));
        assertTrue(HomeActivity.refreshResolution);
        settings.onBackPressed();

        home.resume(); // the stub server has 20 wallpapers of 4K or more
        // The reload is asynchronous, so the test polls until the count falls from 60 to 20, both
        // in the server count and in the adapter.
        AppRule.waitUntil(() -> grid.getServerPreviewCount() == 20 && grid.getItemCount() == 20);
        // The reload clears the flag, so one change causes one reload.
        assertFalse(HomeActivity.refreshResolution);

        tap(openSettings(home.get()), "Pref.Key.Resolution");
        dialog = ShadowDialog.getLatestDialog();
        // The dialog opens with the stored choice selected.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio4K)).isChecked());
        dialog.findViewById(R.id.tvSave).performClick();
        // Saving the same choice leaves the flag false, so home would not reload.
        assertFalse(HomeActivity.refreshResolution);
    }

    @Test
    public void clearCacheEmptiesCacheFoldersThenHasNothingToClear() throws Exception {
        // Built directly with no HomeActivity behind it, since clearing the cache does not involve
        // home.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        File cached = new File(settings.getCacheDir(), "cached");
        File shared = new File(settings.getExternalCacheDir(), "sharing/shared");
        shared.getParentFile().mkdirs();
        // 1000 plus 500 bytes is 1500, shown below as 1.5 kB, so the message divides by 1000 (1500
        // / 1000 = 1.5). With 1024 it would read about 1.46.
        Files.write(cached.toPath(), new byte[1000]);
        Files.write(shared.toPath(), new byte[500]);

        tap(settings, "Pref.Key.Cache");
        assertEquals("Cache cleared: 1.5 kB freed", toast());
        // Both the internal cache file and the file under the external cache's sharing folder must
        // be gone.
        assertFalse(cached.exists() || shared.exists());
        tap(settings, "Pref.Key.Cache");
        // The second tap finds no bytes left, so it gives a different message instead of 0 kB
        // freed.
        assertEquals("Nothing to clear", toast());
    }
}
