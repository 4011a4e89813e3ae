/*
 * Shows the settings screen: a toolbar with an up arrow above one PreferenceFragment that is added
 * to the back stack. SettingFragment loads the preference XML in onCreate and binds click and
 * change listeners by key in onCreateView. It then handles clicks for clearing the cache, choosing
 * a stored resolution through a radio dialog, showing the download folder, and toggling
 * notifications through PrefHelper. The resolution dialog writes an int preference and raises
 * HomeActivity.refreshResolution when the value changes. Because the fragment sits on the back
 * stack, back and up end the activity once only that fragment remains.
 */
package com.fenrotix.carwallpapers.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenrotix.carwallpapers.AppController;
import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.util.PrefHelper;
import com.fenrotix.carwallpapers.util.StorageHelper;

import java.io.File;
import java.util.Objects;

public class SettingActivity extends AppCompatActivity {
    public static final String TAG = SettingActivity.class.getSimpleName();
    public static final String FRAGMENT_TAG_SETTING = "settings";

    /**
     * Static handle to the default SharedPreferences, assigned in onCreate; it is not read
     * anywhere in this file.
     */
    public static SharedPreferences preferences;

    private Toolbar toolbar;

    public static void start(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();
        // Adding the fragment to the back stack gives a count of 1, which onBackPressed relies on
        // to finish the activity.
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingFragment(), FRAGMENT_TAG_SETTING)
                .addToBackStack("Settings").commit();
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_color));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With only the settings fragment on the stack, super.onBackPressed would pop it and leave
        // an empty container, so the activity is finished instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 7) {
            data.getData().getPath();
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        // requireNonNull throws if setSupportActionBar produced no action bar, so the two calls
        // below only run after that check has passed.
        Objects.requireNonNull(getSupportActionBar()).setTitle("Settings");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public static class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
        PreferenceScreen preferenceScreen;
        /**
         * The keys of the preferences in R.xml.preference_setting.
         */
        private final String KEY_PARENT = "Pref.Key.Holder";

        /**
         * These key strings must match the keys in R.xml.preference_setting; findPreference
         * returns null for a key that does not match, and onCreateView dereferences every result.
         */
        private final String KEY_NOTIFICATION = "Pref.Key.Notification";
        private final String KEY_VERSION = "Pref.Key.Version";
        private final String KEY_RESOLUTION = "Pref.Key.Resolution";
        private final String KEY_STORAGE = "Pref.Key.Storage";
        private final String KEY_CACHE = "Pref.Key.Cache";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The XML must be loaded here, before onCreateView looks up preferences by key.
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_setting);
            PrefHelper prefHelper = PrefHelper.getInstance(getActivity());
            prefHelper.savedOnSdCard();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.preference_list_fragment, container, false);

            boolean notificationState = AppController.getPrefHelper(getActivity()).isNotificationOn();

            File album = StorageHelper.getAlbum(getActivity(), getResources().getString(R.string.directory_name));
            album.getAbsolutePath();

            preferenceScreen = (PreferenceScreen) findPreference(KEY_PARENT);

            Preference cachePreference = findPreference(KEY_CACHE);
            SwitchPreference switchPreference = (SwitchPreference) findPreference(KEY_NOTIFICATION);

            switchPreference.setOnPreferenceChangeListener(this);
            switchPreference.setOnPreferenceClickListener(this);

            cachePreference.setOnPreferenceClickListener(this);
            findPreference(KEY_RESOLUTION).setOnPreferenceClickListener(this);
            findPreference(KEY_STORAGE).setOnPreferenceClickListener(this);
            // Setting the checked state programmatically does not invoke onPreferenceChange, so
            // loading the stored state shows no toast.
            switchPreference.setChecked(notificationState);

            findPreference(KEY_VERSION).setSummary("5.0.25");
            return view;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            switch (key) {
                case KEY_CACHE:
                    if (StorageHelper.canClearCache(getActivity())) {
                        StorageHelper.clearCache(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.message_cache_not_available, Toast.LENGTH_SHORT).show();
                    }
                    return false;
                case KEY_RESOLUTION:
                    if (getActivity() instanceof SettingActivity) {
                        final SettingActivity activity = (SettingActivity) getActivity();
                        // 0, 2400 and 3200 are the only stored values that map to a radio button;
                        // any other stored value opens the dialog with none of them checked.
                        final int savedResolution = PrefHelper.getSharedPreferenceInt(activity, "RESOLUTION", 0);
                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_resolution);

                        RadioButton radioButtonAll = dialog.findViewById(R.id.radioAll);
                        RadioButton radioButtonQHD = dialog.findViewById(R.id.radioQHD);
                        RadioButton radioButton4K = dialog.findViewById(R.id.radio4K);

                        TextView tvSave = dialog.findViewById(R.id.tvSave);

                        if (savedResolution == 0) {
                            radioButtonAll.setChecked(true);
                        } else if (savedResolution == 2400) {
                            radioButtonQHD.setChecked(true);
                        } else if (savedResolution == 3200) {
                            radioButton4K.setChecked(true);
                        }

                        tvSave.setOnClickListener(view -> {
                            // Starts from the saved value in case no button is checked. For
                            // example, if 2400 is saved and 4K is picked, resolution becomes 3200;
                            // because it differs, the refresh flag is raised. Picking the same
                            // option leaves the flag untouched, but the value is still written.
                            int resolution = savedResolution;

                            if (radioButtonAll.isChecked()) {
                                resolution = 0;
                            } else if (radioButtonQHD.isChecked()) {
                                resolution = 2400;
                            } else if (radioButton4K.isChecked()) {
                                resolution = 3200;
                            }

                            if (savedResolution != resolution) {
                                HomeActivity.refreshResolution = true;
                            }
                            PrefHelper.setSharedPreferenceInt(activity, "RESOLUTION", resolution);
                            dialog.dismiss();
                        });

                        dialog.show();
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setGravity(Gravity.CENTER);
                    }
                    break;
                case KEY_STORAGE:
                    // The storage case is the last one in the switch, so it needs no break; it
                    // only reports the album path from StorageHelper.
                    Toast.makeText(getActivity(),
                            "Downloaded wallpapers are saved to " + StorageHelper.getAlbum(getActivity(), getResources().getString(R.string.directory_name)).getAbsolutePath(),
                            Toast.LENGTH_LONG).show();
            }

            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the notification switch registers this listener, so newValue is always a
            // Boolean here.
            boolean notificationOn = (Boolean) newValue;
            AppController.getPrefHelper(getActivity()).setNotificationState(notificationOn);
            if (notificationOn) {
                Toast.makeText(getActivity(), R.string.message_notification_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.message_notification_off, Toast.LENGTH_SHORT).show();
            }
            return true;
        }

    }
}
