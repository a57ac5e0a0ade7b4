/*
 * Settings screen for the wallpaper that pairs a preference fragment with a preview of the record
 * and label. The preview's scale and background colour follow record_size and background_type as
 * they change. A listener registered only between onResume and onPause passes each changed key to
 * updatePreviewPref, and onCreate calls it once for both keys to set the initial state. The nested
 * fragment sends the apply button to the system live-wallpaper picker, fills connected_apps from
 * installed packages, and opens notification-access settings. The keys and BG_ values are the ones
 * the wallpaper engine reads.
 */
package com.branenex.recordlivewallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Stored as strings in background_type and parsed back to int by both this screen and the
     * engine.
     */
    public static final int BG_DOMINANT = 0;
    public static final int BG_MUTED = 1;
    public static final int BG_VIBRANT = 2;

    private SharedPreferences preferences;
    /**
     * Kept in a field so the very same object is passed to unregister in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updatePreviewPref(key);
        }
    };
    private ImageView inner;
    private ImageView record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        //check if user allowed notification access
        if (!RNotificationListener.isActive()) {
            // Opens the access screen over this one; the settings are still built beneath it.
            startActivity(new Intent(this, NotificationActivity.class));
        }
        setContentView(R.layout.settings_activity);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        record = findViewById(R.id.imgRecord);
        inner = findViewById(R.id.imgInner);
        record.setRotation(45);
        inner.setRotation(45);
        // The listener fires only on changes, so the preview is set once here from stored values.
        updatePreviewPref("record_size");
        updatePreviewPref("background_type");
    }

    @Override
    protected void onResume() {
        super.onResume();
        //register pref listener
        preferences.registerOnSharedPreferenceChangeListener(prefChanged);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //unregister pref listener
        preferences.unregisterOnSharedPreferenceChangeListener(prefChanged);
    }

    private void updatePreviewPref(String key) {
        // Keys other than these two leave the preview unchanged.
        if (key.equals("record_size")) {
            // Same percent-to-fraction rule as the engine: 60 gives 0.6.
            float newScale = preferences.getInt(key, 60) / 100.0f;
            record.setScaleX(newScale);
            record.setScaleY(newScale);
            inner.setScaleX(newScale);
            inner.setScaleY(newScale);
        }
        if (key.equals("background_type")) {
            int bgType = Integer.parseInt(preferences.getString(key, String.valueOf(BG_DOMINANT)));
            View bgView = findViewById(R.id.background);
            // Colours come from the preview label drawable, which is cast to BitmapDrawable.
            Bitmap innerBitmap = ((BitmapDrawable) inner.getDrawable()).getBitmap();
            Palette palette = Palette.from(innerBitmap).generate();
            // Unknown types keep colorPrimary here, whereas the engine falls back to white.
            int col = getResources().getColor(R.color.colorPrimary);
            switch (bgType) {
                case BG_DOMINANT:
                    col = palette.getDominantColor(getResources().getColor(R.color.colorPrimary));
                    break;
                case BG_MUTED:
                    col = palette.getMutedColor(getResources().getColor(R.color.colorPrimary));
                    break;
                case BG_VIBRANT:
                    col = palette.getVibrantColor(getResources().getColor(R.color.colorPrimary));
                    break;
            }
            bgView.setBackgroundColor(col);
            // The status bar is tinted to match the preview background.
            getWindow().setStatusBarColor(col);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            findPreference("apply").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Applying is refused without notification access, which the wallpaper needs
                    // to read sessions.
                    if (RNotificationListener.isActive()) {
                        Intent intent = new Intent();
                        // Asks the system to show its live-wallpaper screen preselected to this
                        // app's wallpaper service.
                        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(getContext(), RWallpaperService.class));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getContext(), R.string.apply_denied, Toast.LENGTH_LONG).show();
                    }
                    // Returning false leaves the click unconsumed, so the preference library's
                    // default handling still runs.
                    return false;
                }
            });
            MultiSelectListPreference connectedApps = findPreference("connected_apps");
            PackageManager pm = getContext().getPackageManager();
            List<ApplicationInfo> installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            List<ApplicationInfo> filtered = new ArrayList<>();
            for (ApplicationInfo info : installed) {
                // Only these two packages are offered, matched case-insensitively; if neither is
                // installed the list is empty.
                if (info.packageName.equalsIgnoreCase("com.spotify.music") || info.packageName.equalsIgnoreCase("com.google.android.youtube")) {
                    filtered.add(info);
                }
            }
            // Parallel arrays: visible app labels and the package names saved into connected_apps
            // for the engine.
            CharSequence[] entries = new CharSequence[filtered.size()];
            CharSequence[] values = new CharSequence[filtered.size()];
            for (int i = 0; i < filtered.size(); ++i) {
                entries[i] = filtered.get(i).loadLabel(pm);
                values[i] = filtered.get(i).packageName;
            }
            connectedApps.setEntries(entries);
            connectedApps.setEntryValues(values);
            findPreference("notification_access").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The settings screen is opened by its action string.
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                    return false;
                }
            });
        }
    }
}
