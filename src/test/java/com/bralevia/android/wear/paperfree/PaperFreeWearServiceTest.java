/*
 * Drives PaperFreeWearService through WatchFaceHost's helpers under Robolectric and checks single
 * pixels of the frames its engine posts. Each test fixes the clock with setClock and builds a
 * service and engine with start. It then feeds battery broadcasts, visibility, ambient and
 * time-tick calls, and advances the main looper with runFor. Every posted frame lands, copied, in
 * frames, with its clock time in frameTimes. The at helper turns a hand angle and length into a
 * pixel, and assertColor allows a small difference per channel.
 */
package com.bralevia.android.wear.paperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;

/** The watch face's jobs, driven as WatchFaceHost drives them, checked on the frames it posts. */
@RunWith(RobolectricTestRunner.class)
public class PaperFreeWearServiceTest {
    // The placeholder art's colours.
    private static final int PAPER = 0xFFF5EEDC, FRAME = 0xFF3C465A, RED = 0xFFDC1E1E, DARK = 0xFF282828,
            BLUE = 0xFF1E46C8, BROWN = 0xFF82501E, AMB_HOUR = 0xFFD2D2D2, AMB_MINUTE = 0xFF96DCFF;

    /**
     * Copies of every posted frame, in order; FrameHolder hands over the same bitmap each time, so
     * storing it uncopied would make every entry show the latest drawing.
     */
    private final List<Bitmap> frames = new ArrayList<>();
    /**
     * The clock time in milliseconds at each post, index for index with frames.
     */
    private final List<Long> frameTimes = new ArrayList<>();
    private TimeZone zone;
    /**
     * Replaced by every start, so destroy acts on the most recently built service.
     */
    private ServiceController<PaperFreeWearService> service;

    @Before
    public void setUp() {
        // The default zone is JVM-wide and one test switches it to Tokyo, so it is saved here and
        // put back in tearDown.
        zone = TimeZone.getDefault();
        // The clock strings are UTC instants, so with UTC as default the face shows them as
        // written, e.g. 12:30:15Z as 12:30:15.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void batteryLevelTurnsTheHandAndTintsTheScaleUntilTheServiceIsDestroyed() {
        setClock("2026-12-16T00:00:00Z");
        CanvasWatchFaceService.Engine engine = start(400, "round");
        WatchFaceHost.sendBattery(25);
        engine.onVisibilityChanged(true);
        Bitmap frame = last();
        // hue 25 * 144 / 100 = 36; MULTIPLY over the white bar shows the tint itself
        assertColor(Color.HSVToColor(new float[] {36, .9f, .9f}), frame, 160, 247);
        // 25 * 120 / 100 - 60 = -30 degrees around the pivot (200, 316)
        assertColor(BROWN, frame, at(200, 316, -30, 40));
        // The mirrored point at +30 degrees stays paper, which shows the hand leans left of the
        // pivot and does not merely cross it.
        assertColor(PAPER, frame, at(200, 316, 30, 40));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The service must hold a battery receiver while alive, and destroying the service alone,
        // with no engine onDestroy, must drop it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
        service.destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
    }

    @Test
    public void eachWidthPlacesTheHandsOnTheCentreAndTheBatteryHandOnItsPivot() {
        setClock("2026-12-16T00:00:30Z");
        // Sent once before any service exists; being sticky, it still reaches every service built
        // in the loop.
        WatchFaceHost.sendBattery(75);
        // Integer division truncates: at 454 the pivot lies at y 358 and the distance is 36; at
        // 360 the blue point is (180, 72) and the red one (180, 288).
        for (int width : new int[] {480, 400, 360, 320, 280, 454}) {
            start(width, "round").onVisibilityChanged(true);
            Bitmap frame = last();
            int centre = width / 2;
            // The minute hand points up from the centre, the second hand down.
            assertColor(BLUE, frame, centre, centre - width * 3 / 10);
            assertColor(RED, frame, centre, centre + width * 3 / 10);
            // At 75 % the battery hand leans 30 degrees right of its pivot, 395 / 500 of the width down.
            assertColor(BROWN, frame, at(centre, width * 395 / 500, 30, width * 40 / 500));
        }
    }

    @Test
    public void insetsPickTheRoundSquareOrChinFrame() {
        setClock("2026-12-16T00:00:00Z");
        start(360, "round").onVisibilityChanged(true);
        // On a round 360 face the corner (30, 30) lies outside the dial and shows the frame
        // colour.
        assertColor(FRAME, last(), 30, 30);
        start(360, "square").onVisibilityChanged(true);
        // A square screen puts paper in that corner and the frame only along the edges.
        assertColor(PAPER, last(), 30, 30);
        assertColor(FRAME, last(), 5, 180);
        // A chin at any width but 320 keeps the round frame.
        start(400, "chin").onVisibilityChanged(true);
        assertColor(FRAME, last(), 30, 30);
        start(320, "round").onVisibilityChanged(true);
        // With CHIN = 30 the bottom 30 rows, from y 290 down, take the frame colour on a 320 face,
        // so y 300 turns frame and y 280 stays paper.
        assertColor(PAPER, last(), 160, 300);
        start(320, "chin").onVisibilityChanged(true);
        assertColor(FRAME, last(), 160, 300);
        assertColor(PAPER, last(), 160, 280);
    }

    @Test
    public void interactiveFaceShowsTheHandsAtTheTime() {
        // 12:30 is hour 0 plus half an hour: 15 degrees; minute 30: 180; second 15: 90.
        setClock("2026-12-16T12:30:15Z");
        start(400, "round").onVisibilityChanged(true);
        Bitmap frame = last();
        // at(200, 200, 15, 80) is (221, 123), 80 pixels out along the hour hand.
        assertColor(DARK, frame, at(200, 200, 15, 80));
        assertColor(BLUE, frame, at(200, 200, 180, 120));
        assertColor(RED, frame, at(200, 200, 90, 120));
        // Nothing points straight up at 12:30:15, so the point above the centre must stay paper.
        assertColor(PAPER, frame, at(200, 200, 0, 120));
    }

    @Test
    public void cachedFaceIsRebuiltAtSecondZeroOrWhenAsked() {
        // Two seconds before the minute: one 1 s run stays in minute 10, a second reaches second
        // 0.
        setClock("2026-12-16T10:10:58Z");
        WatchFaceHost.sendBattery(0);
        CanvasWatchFaceService.Engine engine = start(400, "round");
        engine.onVisibilityChanged(true);
        // Hue follows level * 144 / 100, so 0 % gives hue 0 and 100 % gives 144.
        int empty = Color.HSVToColor(new float[] {0, .9f, .9f});
        assertColor(empty, last(), 160, 247);

        WatchFaceHost.sendBattery(100);
        WatchFaceHost.runFor(Duration.ofSeconds(1));
        // At 10:10:59 the bar keeps its 0 % tint although 100 % was sent: the cached face is not
        // rebuilt mid-minute.
        assertColor(empty, last(), 160, 247);
        assertColor(BLUE, last(), at(200, 200, 60, 120));
        WatchFaceHost.runFor(Duration.ofSeconds(1));
        // At 10:11:00 the face is rebuilt with the new tint, and the minute hand stands at 11 * 6
        // = 66 degrees.
        assertColor(Color.HSVToColor(new float[] {144, .9f, .9f}), last(), 160, 247);
        assertColor(BLUE, last(), at(200, 200, 66, 120));

        WatchFaceHost.sendBattery(0);
        // Showing the face again rebuilds it at once, mid-minute, so the 0 % tint returns without
        // waiting for second 0.
        engine.onVisibilityChanged(true);
        assertColor(empty, last(), 160, 247);
    }

    @Test
    public void ambientFaceHasNoSecondHandAndMovesOnTheTimeTick() {
        setClock("2026-12-16T10:10:30Z");
        CanvasWatchFaceService.Engine engine = start(400, "round");
        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        Bitmap frame = last();
        assertColor(Color.BLACK, frame, 30, 30);
        // 10:10 puts the hour hand at 10 * 30 + 10 / 2 = 305 degrees; the second hand, due at 180
        // for 30 s, must be absent.
        assertColor(AMB_HOUR, frame, at(200, 200, 305, 80));
        assertColor(AMB_MINUTE, frame, at(200, 200, 60, 120));
        assertColor(Color.BLACK, frame, at(200, 200, 180, 120));

        int count = frames.size();
        // A whole minute in ambient posts no frame; only onTimeTick redraws, now at 10:11:30, with
        // the minute hand at 66.
        WatchFaceHost.runFor(Duration.ofSeconds(60));
        assertEquals(count, frames.size());
        engine.onTimeTick();
        assertColor(AMB_MINUTE, last(), at(200, 200, 66, 120));
        assertColor(Color.BLACK, last(), at(200, 200, 60, 120));
    }

    @Test
    public void lowBitAmbientDrawsWithoutAntialiasingOnlyWhileAmbient() {
        setClock("2026-12-16T10:10:30Z");
        List<Boolean> antiAlias = new ArrayList<>();
        Canvas recorder = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                antiAlias.add(paint.isAntiAlias());
                super.drawBitmap(bitmap, matrix, paint);
            }
        };
        // Every lock hands out the recorder, so only the recorded antialias flags are checked and
        // FrameHolder's own posts are ignored.
        SurfaceHolder holder = new WatchFaceHost.FrameHolder(400, frame -> { }) {
            @Override
            public Canvas lockCanvas() {
                return recorder;
            }
        };
        CanvasWatchFaceService.Engine engine = start(400, "round", true, holder);
        engine.onVisibilityChanged(true);
        engine.onAmbientModeChanged(true);
        // One antialiased draw for the interactive frame, then two without antialiasing on
        // entering low-bit ambient.
        assertEquals(Arrays.asList(true, false, false), antiAlias);
        antiAlias.clear();
        engine.onAmbientModeChanged(false);
        assertEquals(Arrays.asList(true), antiAlias);
    }

    @Test
    public void timerTicksOnlyWhileVisibleAndInteractiveAndShowingTakesUpTheZone() {
        setClock("2026-12-16T10:10:30Z");
        CanvasWatchFaceService.Engine engine = start(400, "round");
        engine.onVisibilityChanged(true);
        WatchFaceHost.runFor(Duration.ofMillis(3500));
        // Visibility posts a frame at second 30; the 3.5 s run adds a timer frame still at 30,
        // then one at each of 31, 32 and 33.
        assertEquals(Arrays.asList(30L, 30L, 31L, 32L, 33L), seconds());

        engine.onVisibilityChanged(false);
        WatchFaceHost.runFor(Duration.ofSeconds(3));
        engine.onAmbientModeChanged(true);
        WatchFaceHost.runFor(Duration.ofSeconds(3));
        // Six seconds hidden, then ambient, add a single frame in all, so the timer posts nothing
        // while either holds.
        assertEquals(6, frames.size());
        engine.onAmbientModeChanged(false);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        engine.onVisibilityChanged(true);
        // 19:10 in Tokyo: the hour hand at 215 degrees, not at 305 as at 10:10 UTC.
        assertColor(DARK, last(), at(200, 200, 215, 80));
        assertEquals(8, frames.size());
        WatchFaceHost.runFor(Duration.ofSeconds(1));
        // The clock is at 10:10:39.5, so this second passes second 40 and adds two frames, as the
        // first run added one beyond the per-second ones.
        assertEquals(10, frames.size());
    }

    private void setClock(String time) {
        SystemClock.setCurrentTimeMillis(Instant.parse(time).toEpochMilli());
    }

    private CanvasWatchFaceService.Engine start(int width, String shape) {
        return start(width, shape, false, new WatchFaceHost.FrameHolder(width, frame -> {
            // Stored as an immutable ARGB_8888 copy, stamped with the clock time of its post.
            frames.add(frame.copy(Bitmap.Config.ARGB_8888, false));
            frameTimes.add(ShadowSystem.currentTimeMillis());
        }));
    }

    /** Creates the service at a width x width screen and its engine, as WatchFaceHost does. */
    private CanvasWatchFaceService.Engine start(int width, String shape, boolean lowBit, SurfaceHolder holder) {
        service = WatchFaceHost.createService(width);
        return WatchFaceHost.start(service.get(), holder, shape, lowBit);
    }

    private Bitmap last() {
        return frames.get(frames.size() - 1);
    }

    private List<Long> seconds() {
        List<Long> seconds = new ArrayList<>();
        // Epoch milliseconds to second of the minute, e.g. 10:10:31.000 UTC gives 31, as minutes
        // start at multiples of 60 s from the epoch.
        for (long time : frameTimes) seconds.add(time / 1000 % 60);
        return seconds;
    }

    /** The point at distance from (x, y) in the direction of a hand turned by degrees. */
    private static int[] at(int x, int y, double degrees, int distance) {
        // 0 degrees points up and angles turn clockwise, as screen y grows downward; at(200, 316,
        // -30, 40) gives (180, 281).
        double radians = Math.toRadians(degrees);
        return new int[] {(int) Math.round(x + distance * Math.sin(radians)), (int) Math.round(y - distance * Math.cos(radians))};
    }

    private static void assertColor(int expected, Bitmap frame, int... point) {
        int actual = frame.getPixel(point[0], point[1]);
        // Each channel may differ by 8 and alpha is ignored, so small blending or rounding
        // differences still pass.
        boolean close = Math.abs(Color.red(actual) - Color.red(expected)) <= 8
                && Math.abs(Color.green(actual) - Color.green(expected)) <= 8
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= 8;
        assertTrue(String.format("%dx%d at %s: expected %08x, was %08x", frame.getWidth(), frame.getHeight(),
                Arrays.toString(point), expected, actual), close);
    }
}
