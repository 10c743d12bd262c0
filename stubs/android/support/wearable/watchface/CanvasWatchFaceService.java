/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no registry that this
 * project reaches serves. It holds only the members that PaperFreeWearService calls. On a watch
 * the system is the host that calls the engine's callbacks; here a Robolectric run does.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder holder;
        private boolean visible;
        private boolean ambient;
        private WatchFaceStyle style;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        // The framework's own answers read a wallpaper connection that no host attaches here.
        @Override
        public int getDesiredMinimumWidth() {
            return getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getDesiredMinimumHeight() {
            return getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        /** Draws one frame now: locks the holder's canvas, hands it to onDraw and posts it. */
        public void invalidate() {
            // Draws and posts synchronously, unlike the Wearable Support Library, whose invalidate
            // only schedules a draw for a later display frame.
            Canvas canvas = holder.lockCanvas();
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            this.style = style;
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
