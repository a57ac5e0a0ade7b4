/*
 * Robolectric tests for SettingsActivity, NotificationActivity and RNotificationListener.
 * Notification access is faked by connecting or disconnecting a listener instance, which flips the
 * static flag that every check reads. The activity's preview, made of a rotated record, an inner
 * label and a background, is checked against record_size and background_type written straight into
 * the default preferences. Started activities and toasts are read through Robolectric shadows to
 * check where apply and the notification_access preference lead.
 */
package com.branenex.recordlivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.palette.graphics.Palette;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

    /**
     * Same default preferences file that the activity's preference screen writes and the preview
     * listens to.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void setAccess(boolean granted) {
        // Any instance changes the flag, because isActive reads a static field shared by every
        // listener.
        RNotificationListener listener = Robolectric.setupService(RNotificationListener.class);
        if (granted) {
            listener.onListenerConnected();
        } else {
            listener.onListenerDisconnected();
        }
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity activity) {
        // The preference screen is the fragment hosted in the R.id.settings container.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** The background colour that the preview's label image gives for a background_type. */
    private static int labelColour(SettingsActivity activity, boolean muted) {
        // The preview's label image is the record_inner drawable, and its palette decides the
        // background. Primary colour is the fallback when the wanted swatch is missing.
        Palette palette = Palette.from(BitmapFactory.decodeResource(activity.getResources(), R.drawable.record_inner)).generate();
        int primary = activity.getResources().getColor(R.color.colorPrimary);
        // Muted goes with background_type 1; dominant goes with the default.
        return muted ? palette.getMutedColor(primary) : palette.getDominantColor(primary);
    }

    private static void assertPreview(SettingsActivity activity, float scale, int colour) {
        for (int id : new int[]{R.id.imgRecord, R.id.imgInner}) {
            View view = activity.findViewById(id);
            // Both images must sit at 45 degrees and share the size scale.
            assertEquals(45f, view.getRotation(), 0f);
            assertEquals(scale, view.getScaleX(), 1e-6f);
            assertEquals(scale, view.getScaleY(), 1e-6f);
        }
        assertEquals(colour, ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void opensWithAllPreferencesAndTheWallpapersDefaultsInThePreview() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        for (String key : new String[]{"apply", "notification_access", "connected_apps", "speed", "background_type", "record_size"}) {
            assertNotNull(key, fragment(activity).findPreference(key));
        }
        // Default scale 0.6 matches a record_size of 60 percent.
        assertPreview(activity, 0.6f, labelColour(activity, false));
    }

    @Test
    public void previewFollowsPreferencesUntilPaused() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        preferences.edit().putInt("record_size", 80).putString("background_type", "1").commit();
        // Committing is enough for the preview to follow: scale 80 percent gives 0.8, and type 1
        // gives the muted colour.
        assertPreview(activity, 0.8f, labelColour(activity, true));
        controller.pause();
        preferences.edit().putInt("record_size", 30).putString("background_type", "0").commit();
        // After pause, new values no longer reach the preview, which keeps the earlier 0.8 and
        // muted colour.
        assertPreview(activity, 0.8f, labelColour(activity, true));
    }

    @Test
    public void applyNeedsNotificationAccessThenOpensTheWallpaperPicker() {
        setAccess(false);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Without access, opening the screen launches NotificationActivity first; that start is
        // drained so the next check sees only what apply starts.
        shadowOf(activity).getNextStartedActivity();
        fragment(activity).findPreference("apply").performClick();
        assertEquals(activity.getString(R.string.apply_denied), ShadowToast.getTextOfLatestToast());
        // Denied apply shows the toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        setAccess(true);
        fragment(activity).findPreference("apply").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The picker is pointed straight at this app's wallpaper service through the component
        // extra.
        assertEquals(new ComponentName(activity, RWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void connectedAppsOffersOnlyTheInstalledMusicApps() {
        install("com.spotify.music", "Spotify");
        install("com.example.other", "Other");
        install("com.google.android.youtube", "YouTube");
        MultiSelectListPreference apps = fragment(Robolectric.setupActivity(SettingsActivity.class)).findPreference("connected_apps");
        // The other package is installed but left out; labels come from each app's
        // nonLocalizedLabel.
        assertArrayEquals(new CharSequence[]{"Spotify", "YouTube"}, apps.getEntries());
        assertArrayEquals(new CharSequence[]{"com.spotify.music", "com.google.android.youtube"}, apps.getEntryValues());
    }

    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void notificationAccessIsAskedForAndOpensItsSettings() {
        setAccess(true);
        SettingsActivity granted = Robolectric.setupActivity(SettingsActivity.class);
        // With access already granted, opening settings starts nothing.
        assertNull(shadowOf(granted).getNextStartedActivity());
        fragment(granted).findPreference("notification_access").performClick();
        assertEquals(LISTENER_SETTINGS, shadowOf(granted).getNextStartedActivity().getAction());

        setAccess(false);
        SettingsActivity denied = Robolectric.setupActivity(SettingsActivity.class);
        // Without access, opening settings starts NotificationActivity at once.
        assertEquals(new ComponentName(denied, NotificationActivity.class), shadowOf(denied).getNextStartedActivity().getComponent());
        NotificationActivity notification = Robolectric.setupActivity(NotificationActivity.class);
        notification.findViewById(R.id.btnOpenSettings).performClick();
        assertEquals(LISTENER_SETTINGS, shadowOf(notification).getNextStartedActivity().getAction());
        // The button both opens the listener settings and finishes the activity.
        assertTrue(notification.isFinishing());
    }

    @Test
    public void listenerIsActiveOnlyWhileConnected() {
        RNotificationListener listener = Robolectric.setupService(RNotificationListener.class);
        listener.onListenerConnected();
        assertTrue(RNotificationListener.isActive());
        listener.onListenerDisconnected();
        assertFalse(RNotificationListener.isActive());
    }
}
