/*
 * Draws a live wallpaper of a spinning record whose centre label carries the album art of the
 * first active media session, on a background coloured from that art. The engine's constructor
 * starts two loops. A main-thread draw loop repaints and re-posts itself about every 8 ms while
 * the wallpaper is visible. A poll on its own thread runs every 500 ms: it reads session metadata,
 * rebuilds the label and picks the colour, and turns rotation on or off by whether music is
 * playing. Both loops share innerRecord, backgroundColor, currentSong and enableRotation without
 * locking, and preferences are reloaded on each visibility change.
 */
package com.branenex.recordlivewallpaper;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import androidx.palette.graphics.Palette;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RWallpaperService extends WallpaperService {

    /**
     * Each wallpaper instance the system asks for gets its own engine, with its own poll thread.
     */
    @Override
    public Engine onCreateEngine() {
        return new RWallpaperEngine();
    }

    private class RWallpaperEngine extends Engine {

        /**
         * Bound to the looper of the thread that builds the engine, so draw() runs there.
         */
        private final Handler mHandler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private boolean visible;
        private Bitmap record;
        private Bitmap innerRecord;
        /**
         * Placeholder size used for the first bitmaps built in the constructor, until
         * onSurfaceChanged gives the real one.
         */
        private int width = 1080;
        private int height = 1920;
        /**
         * Milliseconds between the end of one frame and the next.
         */
        private int drawDelay = 8;
        /**
         * Record side as a fraction of surface width; it starts at 0, so the first updatePrefs
         * with the default 60 sees a change and builds the bitmaps.
         */
        private double recordScale;
        /**
         * Label side as a fraction of the record side.
         */
        private final double innerRecordScale = 0.32;
        private float rotation = 0;
        private double speedMply;
        private boolean enableRotation = false;
        private final SharedPreferences pref;
        private int backgroundType;
        private int backgroundColor = getResources().getColor(R.color.colorPrimary);
        /**
         * Title whose art is on the label; an empty value forces the next poll to rebuild the
         * label and colour.
         */
        private String currentSong = "";

        private Matrix recordMatrix;
        private Matrix innerMatrix;

        /**
         * Package names from connected_apps; only sessions from these apps supply art.
         */
        private Set<String> connectedApps;
        private final HandlerThread thread;

        private RWallpaperEngine() {
            pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            connectedApps = new HashSet<>();
            // The posted frame runs only after the constructor returns, by which time updatePrefs
            // has built the bitmaps it draws.
            mHandler.post(drawRunner);
            updatePrefs();
            final MediaSessionManager mediaManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            thread = new HandlerThread("RThread");
            thread.start();
            // The poll runs on the background looper so the per-pixel label work does not stall
            // frames.
            final Handler albumHandler = new Handler(thread.getLooper());
            //music thread
            albumHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (RNotificationListener.isActive()) {
                        // Listing sessions through the listener's component needs notification
                        // access, which is why isActive is checked first.
                        List<MediaController> sessions = mediaManager.getActiveSessions(new ComponentName(getApplicationContext(), RNotificationListener.class));
                        if (sessions.size() > 0) {
                            MediaController controller = sessions.get(0);
                            MediaMetadata metadata = controller.getMetadata();
                            if (metadata != null && connectedApps.contains(controller.getPackageName())) {
                                Bitmap art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                                if (art != null) {
                                    // Compares titles so the costly label and palette work runs
                                    // only when the song changes; a null title becomes the text
                                    // "null".
                                    if (!currentSong.contentEquals(String.valueOf(metadata.getText(MediaMetadata.METADATA_KEY_TITLE)))) {
                                        currentSong = String.valueOf(metadata.getText(MediaMetadata.METADATA_KEY_TITLE));
                                        innerRecord = makeInnerBitmap(art);
                                        // The palette is taken from the composed label, so only
                                        // art pixels inside the label shape count.
                                        Palette palette = Palette.from(innerRecord).generate();
                                        switch (backgroundType) {
                                            case SettingsActivity.BG_DOMINANT:
                                                backgroundColor = palette.getDominantColor(Color.WHITE);
                                                break;
                                            case SettingsActivity.BG_MUTED:
                                                backgroundColor = palette.getMutedColor(Color.WHITE);
                                                break;
                                            case SettingsActivity.BG_VIBRANT:
                                                backgroundColor = palette.getVibrantColor(Color.WHITE);
                                                break;
                                            // Any stored type other than the three constants falls
                                            // back to white.
                                            default:
                                                backgroundColor = Color.WHITE;
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs on every poll, art or not, and reflects whether any app plays music,
                    // not just the session's app.
                    enableRotation = audioManager.isMusicActive();
                    // Removing before re-posting keeps exactly one pending poll, which repeats
                    // until the thread quits.
                    albumHandler.removeCallbacks(this);
                    albumHandler.postDelayed(this, 500);
                }
            });
        }

        @Override
        public void onDestroy() {
            // Ends the media thread and drops its queued poll, so no engine outlives its use.
            thread.quit();
            super.onDestroy();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            visible = false;
            mHandler.removeCallbacks(drawRunner);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The bitmaps are rebuilt at the new width because record size is a fraction of
            // surface width.
            this.width = width;
            this.height = height;
            createRecordBitmaps();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // One post restarts the loop, since draw() re-posts itself while visible.
                mHandler.post(drawRunner);
            } else {
                mHandler.removeCallbacks(drawRunner);
            }
            // Settings changed while the wallpaper was hidden take effect here.
            updatePrefs();
        }

        /**
         * At width 1080 and scale 0.6 the record is 648 px square and the label int(648 × 0.32) =
         * 207 px square.
         */
        private void createRecordBitmaps() {
            record = BitmapFactory.decodeResource(getResources(), R.drawable.record);
            record = rescaleBitmap(record, (int) (width * recordScale), (int) (width * recordScale));
            Bitmap inner = BitmapFactory.decodeResource(getResources(), R.drawable.record_inner);
            inner = rescaleBitmap(inner, (int) (record.getWidth() * innerRecordScale), (int) (record.getHeight() * innerRecordScale));
            // Fills the plain label with its own pixels, so a blank label shows until a song's art
            // arrives.
            innerRecord = makeInnerBitmap(inner);
            // Forgets the song, so that the next poll paints its art onto the new plain label.
            currentSong = "";
        }

        /**
         * Stretches to exactly width by height and recycles the input, so callers must use only
         * the returned bitmap.
         */
        private Bitmap rescaleBitmap(Bitmap bitmap, int width, int height) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(width / ((float) bmpWidth), height / ((float) bmpHeight));
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
            bitmap.recycle();
            return scaledBitmap;
        }

        /**
         * Fresh label, scaled as in createRecordBitmaps, so record must already exist; art is
         * stretched to the same size and copied only where the label pixel is non-zero, giving it
         * the label's shape. A 207 px label means about 42,800 getPixel checks.
         */
        private Bitmap makeInnerBitmap(Bitmap art) {
            Bitmap inner = BitmapFactory.decodeResource(getResources(), R.drawable.record_inner);
            inner = rescaleBitmap(inner, (int) (record.getWidth() * innerRecordScale), (int) (record.getHeight() * innerRecordScale));
            art = rescaleBitmap(art, inner.getWidth(), inner.getHeight());
            for (int x = 0; x < inner.getWidth(); ++x) {
                for (int y = 0; y < inner.getHeight(); ++y) {
                    // An ARGB value of 0 is fully transparent black, so transparent label pixels
                    // stay empty.
                    if (inner.getPixel(x, y) != 0) {
                        inner.setPixel(x, y, art.getPixel(x, y));
                    }
                }
            }
            art.recycle();
            return inner;
        }

        private void updatePrefs() {
            // With the empty default no app is connected and no art is ever shown.
            connectedApps = pref.getStringSet("connected_apps", new HashSet<String>());
            speedMply = Double.parseDouble(pref.getString("speed", "1"));
            int oldBackgroundType = backgroundType;
            backgroundType = Integer.parseInt(pref.getString("background_type", String.valueOf(SettingsActivity.BG_DOMINANT)));
            // A new background type forgets the song, so that the next poll picks the colour again.
            if (backgroundType != oldBackgroundType) {
                currentSong = "";
            }
            // Stored as a whole percent; the default 60 becomes 0.6.
            double recordSize = pref.getInt("record_size", 60) / 100.0;
            if (recordScale != recordSize) {
                recordScale = recordSize;
                createRecordBitmaps();
            }
        }

        /**
         * Rotates by rotation degrees and places the bitmap's centre at (posX, posY); the offsets
         * centre it only for square bitmaps, as both here are. At 0 degrees and 648 px, halves of
         * 324 give a total shift of (−323, −323) before posX and posY, the two 0.5 terms adding 1
         * px.
         */
        private Matrix calculateRotation(Bitmap bitmap, int posX, int posY) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            final Matrix matrix = new Matrix();
            // Integer division happens before widening, so odd sizes lose half a pixel.
            double halfWidth = w / 2;
            double halfHeight = h / 2;
            matrix.setRotate(rotation);
            matrix.postTranslate((float) (0.5 + (-halfHeight * Math.cos(Math.PI * (rotation) / 180))), (float) (0.5 + (-halfHeight * Math.sin(Math.PI * (rotation) / 180))));
            matrix.postTranslate((float) (0.5 + (-halfWidth * Math.cos(Math.PI * (270 - rotation) / 180))), (float) (0.5 + (halfWidth * Math.sin(Math.PI * (270 - rotation) / 180))));
            matrix.postTranslate(posX, posY);
            return matrix;
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas returns null when the surface is not ready; the frame is then skipped
                // but the loop still re-posts.
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawColor(backgroundColor);
                    innerMatrix = calculateRotation(innerRecord, width / 2, height / 2);
                    recordMatrix = calculateRotation(record, width / 2, height / 2);
                    // The label is painted first, so the record image lies over it.
                    canvas.drawBitmap(innerRecord, innerMatrix, null);
                    canvas.drawBitmap(record, recordMatrix, null);
                    if (enableRotation) {
                        // 0.8 degrees per frame at speed 1, kept within one turn so that the
                        // float keeps its precision.
                        rotation = (float) ((rotation + 0.8 * speedMply) % 360);
                    }
                }
            } finally {
                // Unlock only a canvas that was actually locked, even if drawing threw.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            // Clearing any queued frame keeps exactly one pending, and none once the wallpaper is
            // hidden.
            mHandler.removeCallbacks(drawRunner);
            if (visible) {
                mHandler.postDelayed(drawRunner, drawDelay);
            }
        }

    }

}
