/*
 * Plays the watch system's part for PaperFreeWearService under Robolectric. createService sizes
 * the screen and builds the service, and sendBattery posts the sticky battery broadcast. start
 * makes the engine and hands it the surface, insets and low-bit property in that order, and runFor
 * advances the looper's clock so timed redraws fire. FrameHolder is the surface: one square
 * bitmap, drawn into for every frame and handed on when posted. run strings these steps into one
 * session set by face.* properties, and PaperFreeWearServiceTest reuses the static helpers.
 */
package com.bralevia.android.wear.paperfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

/**
 * Starts the watch face: does the watch system's part for PaperFreeWearService under Robolectric
 * and writes each frame that the engine posts as a numbered PNG. Surefire's default includes leave
 * it out; start it with {@code mvn -B -q test -Dtest=WatchFaceHost} and the face.* properties of
 * the README.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceHost {
    /** The bottom system-window inset that a round screen with a chin reports. */
    static final int CHIN = 30;

    @Test
    public void run() throws Exception {
        // Unset properties give a 400-pixel round face run 3 s per phase into target/face;
        // battery, zone, zone2 and time stay null when absent.
        int width = Integer.getInteger("face.width", 400);
        String shape = System.getProperty("face.shape", "round");
        String battery = System.getProperty("face.battery");
        String zone = System.getProperty("face.zone");
        String zone2 = System.getProperty("face.zone2");
        Duration stretch = Duration.ofSeconds(Long.getLong("face.seconds", 3));
        File out = new File(System.getProperty("face.out", "target/face"));
        out.mkdirs();

        // Set before the clock and the service, so every frame and printed time is in this zone.
        if (zone != null) TimeZone.setDefault(TimeZone.getTimeZone(zone));
        String time = System.getProperty("face.time");
        // face.time must be an ISO instant such as 2026-12-16T10:10:30Z; without it the run starts
        // at the real current time.
        SystemClock.setCurrentTimeMillis(time == null ? Instant.now().toEpochMilli() : Instant.parse(time).toEpochMilli());

        ServiceController<PaperFreeWearService> service = createService(width);
        // Absent, nothing is sent; "none" sends a broadcast with no EXTRA_LEVEL; any other value
        // must parse as an integer.
        if (battery != null) sendBattery(battery.equals("none") ? null : Integer.valueOf(battery));
        // One-element arrays let the lambda read the engine assigned after it is built and
        // increment the frame counter.
        CanvasWatchFaceService.Engine[] engine = new CanvasWatchFaceService.Engine[1];
        int[] count = {0};
        FrameHolder holder = new FrameHolder(width, frame -> {
            SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss"); // in the zone in force now
            // Numbered from 001 with three-digit padding, so names sort in posting order up to
            // 999.
            File file = new File(out, String.format("frame-%03d.png", ++count[0]));
            try (OutputStream stream = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            System.out.printf("frame %03d %s %s %s%n", count[0], clock.format(new Date(ShadowSystem.currentTimeMillis())),
                    engine[0].isInAmbientMode() ? "ambient" : "interactive", file);
        });
        engine[0] = start(service.get(), holder, shape, Boolean.getBoolean("face.lowbit"));
        engine[0].onVisibilityChanged(true);
        // Interactive for the stretch, then ambient, where only the time tick below redraws, then
        // interactive again.
        runFor(stretch);
        engine[0].onAmbientModeChanged(true);
        runFor(stretch);
        engine[0].onTimeTick();
        engine[0].onAmbientModeChanged(false);
        runFor(stretch);
        // Hiding, switching zone and showing again draws a frame in the second zone.
        if (zone2 != null) {
            engine[0].onVisibilityChanged(false);
            TimeZone.setDefault(TimeZone.getTimeZone(zone2));
            engine[0].onVisibilityChanged(true);
        }
        engine[0].onDestroy();
        service.destroy();
    }

    /** Creates the service on a width x width screen. */
    static ServiceController<PaperFreeWearService> createService(int width) {
        // At mdpi one dp is one pixel, so the display is width x width pixels; the engine's
        // desired size reads these metrics.
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + width + "dp-mdpi");
        return Robolectric.buildService(PaperFreeWearService.class).create();
    }

    /** Sends the sticky battery broadcast, with EXTRA_LEVEL unless level is null. */
    static void sendBattery(Integer level) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        if (level != null) intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Sticky, so a receiver registered later, even in a service built after this call, still
        // gets it; idling delivers it now to receivers already registered.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the engine and hands it the surface, the window insets of shape and the properties. */
    static CanvasWatchFaceService.Engine start(PaperFreeWearService service, SurfaceHolder holder, String shape, boolean lowBit) {
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(holder);
        // Only "square" is not round and only "chin" adds the CHIN bottom inset; any other value,
        // such as round, gives a round face without one.
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setRound(!shape.equals("square"))
                .setSystemWindowInsets(Insets.of(0, 0, 0, shape.equals("chin") ? CHIN : 0))
                .build());
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBit);
        engine.onPropertiesChanged(properties);
        return engine;
    }

    /** Runs the main looper, and with it the face's clock, for the given time. */
    static void runFor(Duration duration) {
        // idleFor moves Robolectric's clock forward by the duration and runs every task that falls
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** A surface backed by a size x size bitmap that hands each posted frame on. */
    static class FrameHolder implements SurfaceHolder {
        /**
         * Reused for every frame; a consumer that keeps a frame must copy it before the next draw.
         */
        final Bitmap bitmap;
        private final Consumer<Bitmap> onPost;

        FrameHolder(int size, Consumer<Bitmap> onPost) {
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            this.onPost = onPost;
        }

        @Override
        public Canvas lockCanvas() {
            // A new Canvas over the same bitmap each time, so each draw lands on the previous
            // frame's pixels.
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            onPost.accept(bitmap);
        }

        @Override
        public Rect getSurfaceFrame() {
            // invalidate passes this as onDraw's bounds, so the face covers the whole square.
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
