/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no registry that this project
 * reaches serves: the constants and Builder setters that PaperFreeWearService calls, and a style
 * that holds their values.
 */
package android.support.wearable.watchface;

import android.app.Service;

/**
 * Unlike the library's WatchFaceStyle, this class has no getters, so the values it stores cannot
 * be read back.
 */
public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private final int cardPeekMode;
    private final int backgroundVisibility;
    private final int hotwordIndicatorGravity;
    private final int statusBarGravity;
    private final int viewProtectionMode;
    private final boolean showSystemUiTime;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        hotwordIndicatorGravity = builder.hotwordIndicatorGravity;
        statusBarGravity = builder.statusBarGravity;
        viewProtectionMode = builder.viewProtectionMode;
        showSystemUiTime = builder.showSystemUiTime;
    }

    public static class Builder {
        private int cardPeekMode;
        private int backgroundVisibility;
        private int hotwordIndicatorGravity;
        private int statusBarGravity;
        private int viewProtectionMode;
        private boolean showSystemUiTime = true;

        /**
         * The service is ignored, unlike the library's Builder, which takes the face's component
         * from it.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            cardPeekMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            backgroundVisibility = visibility;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            hotwordIndicatorGravity = gravity;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            statusBarGravity = gravity;
            return this;
        }

        public Builder setViewProtectionMode(int mode) {
            viewProtectionMode = mode;
            return this;
        }

        public Builder setShowSystemUiTime(boolean show) {
            showSystemUiTime = show;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
