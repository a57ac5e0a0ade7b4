/*
 * Robolectric tests drive RWallpaperService's engine the way the system would: startEngine swaps
 * in a surface holder whose canvas draws into a fresh bitmap, so each test can count frames and
 * read the pixels of the last one. Preferences go into the default shared preferences, and a
 * visibility call is made afterwards so the engine takes them up. A media thread of the engine
 * polls music state and sessions outside the main looper, so waitUntil alternates looper idling
 * with real sleeps. Rotation and the media thread are private fields of the engine, read and set
 * by reflection.
 */
package com.branenex.recordlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.SpannableString;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RWallpaperServiceTest {

    /**
     * Surface size handed to the engine; every expected radius and sample point is derived from
     * these.
     */
    private static final int W = 300;
    private static final int H = 400;
    /** Colours of the placeholder art, and of album art whose palette keeps them exactly. */
    private static final int RECORD = Color.rgb(28, 28, 28);
    private static final int LABEL = Color.rgb(229, 57, 53);
    /**
     * Solid fills for album art, so the label and the background from the art's palette both come
     * out as exactly this colour.
     */
    private static final int BLUE = Color.rgb(0x20, 0x40, 0xC0);
    private static final int GREEN = Color.rgb(0x20, 0xA0, 0x40);

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Background expected while no album art is loaded.
     */
    private final int primary = context.getResources().getColor(R.color.colorPrimary);
    /**
     * Bitmap of the most recently locked canvas; replaced on every frame, so reads always see the
     * latest one.
     */
    private Bitmap frame;
    /**
     * Count of locked canvases, used to tell whether frames are still being drawn.
     */
    private int frames;

    /** Starts the engine as Android does, with a bitmap standing in for the system's surface. */
    private WallpaperService.Engine startEngine() {
        WallpaperService.Engine engine = Robolectric.setupService(RWallpaperService.class).onCreateEngine();
        // The engine's own holder is replaced by reflection, since there is no system surface to
        // draw on under Robolectric.
        ReflectionHelpers.setField(engine, "mSurfaceHolder", new BaseSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Counting here, not on post, makes every draw attempt visible, even one that
                // never posts.
                frames++;
                frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }

            @Override
            public void onUpdateSurface() {
            }

            @Override
            public void onRelayoutContainer() {
            }

            @Override
            public boolean onAllowLockCanvas() {
                // Returning true lets the engine lock a canvas at all.
                return true;
            }

            @Override
            public boolean isCreating() {
                return false;
            }

            @Override
            public void setKeepScreenOn(boolean screenOn) {
            }
        });
        // Size first, then visibility, matching the order in which the system brings a wallpaper
        // up; idle then runs the first frames.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, W, H);
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    private static void idle() {
        // The main looper is paused under Robolectric; idling it for 100 ms runs every frame task
        // due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets frames run and the engine's media thread poll until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 100 tries with a 20 ms sleep each, about two seconds of real time for the media
        // thread to poll.
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static float rotation(WallpaperService.Engine engine) {
        return ReflectionHelpers.getField(engine, "rotation");
    }

    /** The last frame shows the background, a record of the given radius, and the label centred. */
    private void assertFrame(int radius, int background, int label) {
        // Samples run left from the centre: corner and 4 px outside the rim must be background, 4
        // px inside the rim is record, the centre is label.
        assertEquals(background, frame.getPixel(0, 0));
        assertEquals(background, frame.getPixel(W / 2 - radius - 4, H / 2));
        assertEquals(RECORD, frame.getPixel(W / 2 - radius + 4, H / 2));
        assertEquals(label, frame.getPixel(W / 2, H / 2));
    }

    @Test
    public void drawsFramesOnlyWhileVisibleAndTheSurfaceExists() {
        WallpaperService.Engine engine = startEngine();
        // Default record is 60% of the width: 300 * 60 / 100 / 2 gives a radius of 90.
        assertFrame(W * 60 / 100 / 2, primary, LABEL);
        engine.onVisibilityChanged(false);
        int drawn = frames;
        idle();
        assertEquals(drawn, frames);
        engine.onVisibilityChanged(true);
        idle();
        assertTrue(frames > drawn);
        // After the surface is gone, no canvas may be locked even though the engine stays visible.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        drawn = frames;
        idle();
        assertEquals(drawn, frames);
    }

    /** Waits for a poll of the engine's media thread: music starts or stops the spin. */
    private void waitForPoll(WallpaperService.Engine engine, boolean music) throws InterruptedException {
        shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(music);
        waitUntil(() -> {
            // Rotation is read either side of one idle: it changes only if frames are spinning,
            // and the result must match the music flag.
            float at = rotation(engine);
            idle();
            return (rotation(engine) != at) == music;
        });
    }

    @Test
    public void spinsEightTenthsOfADegreeTimesSpeedPerFrameWhileMusicPlays() throws InterruptedException {
        WallpaperService.Engine engine = startEngine();
        // Speed is stored as a string, as the list preference keeps it.
        preferences.edit().putString("speed", "2").commit();
        engine.onVisibilityChanged(true);
        // Starting at 359 means the spin soon carries the angle past 360, so a value below 359
        // shows it wrapped around.
        ReflectionHelpers.setField(engine, "rotation", 359f);
        waitForPoll(engine, true);
        float before = rotation(engine);
        assertTrue(before < 359f);
        // Exactly one queued task runs here, one frame: 0.8 times speed 2 adds 1.6 degrees.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(before + 1.6f, rotation(engine), 1e-3f);
        // Stopping music and waiting for the spin to halt leaves the media thread idle before the
        // test ends.
        waitForPoll(engine, false);
    }

    private static MediaMetadata song(CharSequence title, int colour) {
        Bitmap art = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        art.eraseColor(colour);
        return new MediaMetadata.Builder()
                .putText(MediaMetadata.METADATA_KEY_TITLE, title)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art)
                .build();
    }

    @Test
    public void labelShowsTheConnectedAppsAlbumArtOverItsColour() throws InterruptedException {
        // The listener must be connected, or the engine does not read sessions at all.
        RNotificationListener listener = Robolectric.setupService(RNotificationListener.class);
        listener.onListenerConnected();
        // Only sessions whose package is in this set feed the label.
        preferences.edit().putStringSet("connected_apps", Collections.singleton("com.spotify.music")).commit();
        MediaController controller = new MediaController(context, new MediaSession(context, "test").getSessionToken());
        shadowOf(controller).setPackageName("com.spotify.music");
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        WallpaperService.Engine engine = startEngine();
        shadowOf(controller).setMetadata(song("One", BLUE));
        // Both the background and the label turn blue once the poll has read the session and the
        // label has been rebuilt with the art.
        waitUntil(() -> frame.getPixel(0, 0) == BLUE && frame.getPixel(W / 2, H / 2) == BLUE);
        assertFrame(W * 60 / 100 / 2, BLUE, BLUE);

        // Neither another app's session nor one read without the listener changes the label.
        shadowOf(controller).setPackageName("com.example.other");
        // Green art under a package outside connected_apps must leave the blue frame unchanged.
        shadowOf(controller).setMetadata(song("Two", GREEN));
        waitForPoll(engine, true);
        assertFrame(W * 60 / 100 / 2, BLUE, BLUE);
        listener.onListenerDisconnected();
        shadowOf(controller).setPackageName("com.spotify.music");
        // With the listener disconnected, even the allowed package's green song is not read.
        waitForPoll(engine, false);
        assertFrame(W * 60 / 100 / 2, BLUE, BLUE);

        // A new title brings its art, and background_type picks the colour: this art has no muted one.
        listener.onListenerConnected();
        preferences.edit().putString("background_type", "1").commit();
        engine.onVisibilityChanged(true);
        // A solid green bitmap gives no muted swatch, so with background_type 1 the background is
        // expected white while the label still shows the green art.
        waitUntil(() -> frame.getPixel(0, 0) == Color.WHITE && frame.getPixel(W / 2, H / 2) == GREEN);
        assertFrame(W * 60 / 100 / 2, Color.WHITE, GREEN);

        // The same song's art comes back on the label that a new surface size rebuilds.
        shadowOf(controller).setMetadata(song("Two", GREEN));
        // Halving the surface moves the centre to (W / 4, H / 4) and rebuilds the label; the title
        // "Two" is unchanged, yet the green art must reappear on it.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, W / 2, H / 2);
        waitUntil(() -> frame.getPixel(W / 4, H / 4) == GREEN);

        // Art comes with a song that has no title, and with one whose title is styled text.
        shadowOf(controller).setMetadata(song(null, BLUE));
        waitUntil(() -> frame.getPixel(W / 4, H / 4) == BLUE);
        shadowOf(controller).setMetadata(song(new SpannableString("Three"), GREEN));
        waitUntil(() -> frame.getPixel(W / 4, H / 4) == GREEN);
    }

    @Test
    public void destroyingTheEngineEndsItsMediaThread() throws InterruptedException {
        WallpaperService.Engine engine = startEngine();
        // Kept before destroy so that the thread can be joined after the engine lets go of it.
        HandlerThread thread = ReflectionHelpers.getField(engine, "thread");
        engine.onDestroy();
        // Bounded wait: a thread that never ends fails the next assertion instead of hanging the
        // test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void visibilityRebuildsTheRecordAtAChangedSize() {
        WallpaperService.Engine engine = startEngine();
        // Record size is a percentage of width: 300 * 40 / 100 / 2 gives a radius of 60.
        preferences.edit().putInt("record_size", 40).commit();
        engine.onVisibilityChanged(true);
        idle();
        assertFrame(W * 40 / 100 / 2, primary, LABEL);
    }
}
