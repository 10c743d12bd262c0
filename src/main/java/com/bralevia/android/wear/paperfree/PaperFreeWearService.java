/*
 * Draws an analog watch face with bitmap hour, minute and second hands and a battery gauge whose
 * hand angle and tint follow the watch's battery percentage. The service registers a battery
 * broadcast receiver that stores the latest level in a shared field, and the engine reads that
 * field whenever it rebuilds the face. The engine's onCreate loads and scales every bitmap and
 * works out hand pivot offsets for the screen width. After that, onApplyWindowInsets picks the
 * outer frame for the screen shape. In interactive mode the static layers are cached in an
 * offscreen bitmap and rebuilt once a minute, while a handler redraws each second so the second
 * hand is painted over the cache. Ambient mode draws a separate, simpler face straight to the
 * screen.
 */
package com.bralevia.android.wear.paperfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PaperFreeWearService extends CanvasWatchFaceService {
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver wearBatteryReceiver;
    /**
     * Latest battery percentage, written by the receiver and read by the engine when it rebuilds
     * the interactive face.
     */
    private int wearBatteryLevel = 0;

    /**
     * One-second period for the interactive timer, so the second hand moves once per tick.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public void onCreate() {
        super.onCreate();
        wearBatteryReceiver = new BroadcastReceiver() {
            // Holds the raw EXTRA_LEVEL value, or -1 when the intent does not carry it; that value
            // is copied to wearBatteryLevel as is.
            int level = -1;

            @Override
            public void onReceive(Context context, Intent intent) {
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // Used as a percentage by getBattDegrees and getBattColor, which expect 0..100. The
                // level stays 0 until the first broadcast.
                wearBatteryLevel = level;
            }
        };

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state soon after it registers, not only on the next change.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        registerReceiver(wearBatteryReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(wearBatteryReceiver);
        super.onDestroy();
    }


    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Owns all bitmaps, the cached face and the update timer for one watch face surface;
     * onApplyWindowInsets and onDraw both rely on the bitmaps and offsets that onCreate sets up,
     * so onCreate must run first.
     */
    private class Engine extends CanvasWatchFaceService.Engine {
        private static final int MSG_UPDATE_TIME = 0;

        private boolean mLowBitAmbient;
        private Calendar mCalendar;
        /**
         * Points at one of the scaled outer frames chosen in onApplyWindowInsets rather than
         * holding its own copy, so the frame it aliases must stay unrecycled.
         */
        private Bitmap mBackgroundBitmap;              //selected Background Image
        private Bitmap mHourScaledBitmapAmb;
        private Bitmap mHourScaledBitmapInt;
        private Bitmap mMinuteScaledBitmapAmb;
        private Bitmap mMinuteScaledBitmapInt;
        private Bitmap mScaledBattLevelWear;
        private Bitmap mScaledBattHandWear;
        private Bitmap mScaledBackgroundBgInts;
        //Cache different Background pictures for square and round devices
        private Bitmap mBackgroundScaledIntrBitmap;    //same wallpaper as interactive but without hour/min hands
        private Bitmap mBackgroundScaledIntrcBitmap;   //same wallpaper as interactive with reduced size but without hour/min hands for moto
        private Bitmap mBackgroundScaledAmbBitmap;     //Keep Amb for both round and square devices
        private Bitmap mBackgroundScaledBitmapClear;   //to clear the canvas
        private Bitmap mBackgroundScaledIntsBitmap;    //same wallpaper as interactive but without hour/min hands
        private Bitmap ScaledSecondBitmap;

        /**
         * Offscreen cache holding the paper background, outer frame, battery gauge and hour and
         * minute hands; canvas draws into it, and onDraw copies it to the screen on every
         * interactive frame.
         */
        private Bitmap mSavedBitmap;
        private Canvas canvas;
        private int width;
        private int height;
        /**
         * Screen center, the point the hour, minute and second hands all rotate around.
         */
        private float centerX;
        private float centerY;

        /**
         * For the battery hand, wbDrw is the pivot point inside the hand image and wbPiv is where
         * that pivot lands on screen; all four are set per width in onCreate.
         */
        private int wbPivX, wbPivY, wbDrwX, wbDrwY;
        /**
         * Point inside each hand image that is placed on the screen center; onDraw moves it to the
         * origin before rotating.
         */
        private int secDrwX, secDrwY;
        private int hrDrwX, hrDrwY;
        private int minDrwX, minDrwY;
        private float hours;

        /**
         * Forces the next onDraw to rebuild the face even when the second is not zero; onDraw
         * clears it once it has drawn.
         */
        private boolean isExplicitDraw = false;

        private static final int wbOffx1 = 8;
        /**
         * Reference offsets for a 500-pixel-wide face; onCreate scales them to the real width.
         */
        private static final int wbOffx = 250, wbOffy = 395, secOffx = 15, secOffy = 250, hrOffx = 16, hrOffy = 250, minOffx = 16, minOffy = 250;
        private static final int wbOffy1 = 80;

        /**
         * Scale from the 500-pixel reference to the screen width, for example 0.8 at width 400;
         * both are computed from width.
         */
        private float imgWRatio, imgHRatio;

        private boolean mIsRound;
        /**
         * Bottom system inset, which is positive on round screens with a flat bottom edge.
         */
        private int mChinSize;
        private boolean hasChin;

        private Paint paint;
        private Paint batteryPaint;

        private Matrix matrix;

        /**
         * Replaced on every interactive rebuild by a MULTIPLY filter colored from the battery
         * level.
         */
        ColorFilter cFilter = new PorterDuffColorFilter(
                Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);

        /* Handler to update the time periodically in interactive mode. */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Redraws first, then reschedules only while visible and interactive, so
                        // the loop stops by itself in ambient mode or when hidden.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Delay to the next whole second, which keeps ticks aligned to the
                            // clock: at a time of 12345 ms the delay is 1000 - 345 = 655 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            // Pick the outer background for round, chinned or square screens and free the others.
            mIsRound = insets.isRound();
            mChinSize = insets.getSystemWindowInsetBottom();

            // The flat-bottom frame is loaded only at width 320, so it is picked, or recycled,
            // only at that width; at other widths the field stays unset.
            if (mIsRound) {
                if (mChinSize > 0 && (width == 320)) {
                    hasChin = true;
                    mBackgroundBitmap = mBackgroundScaledIntrcBitmap;
                    // Frames that are not chosen are recycled to free their pixel memory, so
                    // nothing may draw them afterwards.
                    mBackgroundScaledIntrBitmap.recycle();
                    mBackgroundScaledIntsBitmap.recycle();
                } else {
                    mBackgroundBitmap = mBackgroundScaledIntrBitmap;
                    mBackgroundScaledIntsBitmap.recycle();
                    if (width == 320) mBackgroundScaledIntrcBitmap.recycle();
                }
            } else {
                mBackgroundBitmap = mBackgroundScaledIntsBitmap;
                mBackgroundScaledIntrBitmap.recycle();
                if (width == 320) mBackgroundScaledIntrcBitmap.recycle();
            }
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // 16-bit surface with no alpha channel, which the opaque face does not need.
            holder.setFormat(PixelFormat.RGB_565);

            // The first frame must build the cache, because mSavedBitmap holds nothing useful
            // until then.
            isExplicitDraw = true;

            // The desired minimum size is used as the screen size, and all later scaling is keyed
            // to width.
            width = PaperFreeWearService.Engine.super.getDesiredMinimumWidth();
            height = PaperFreeWearService.Engine.super.getDesiredMinimumHeight();

            centerX = width / 2f;
            centerY = height / 2f;

            // For example, width 360 gives 0.72 and width 500 gives 1.
            imgWRatio = width / 500f;
            imgHRatio = width / 500f;

            // Short peek cards and no system clock, since the face draws its own time; the status
            // bar and hotword indicator are protected and placed at the top.
            setWatchFaceStyle(new WatchFaceStyle.Builder(PaperFreeWearService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(0)
                    .setHotwordIndicatorGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setStatusBarGravity(Gravity.START | Gravity.TOP)
                    .setViewProtectionMode(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .setShowSystemUiTime(false)
                    .build());

            //load required bitmaps
            Resources resources = PaperFreeWearService.this.getResources();
            // Width 320 loads drawables already sized for that screen, without scaling. Other
            // widths scale 500-pixel artwork: full-screen layers to width by height, and hands by
            // the two ratios so they keep their proportions.
            if (width == 320) {
                // Copied as a mutable ARGB_8888 bitmap.
                mBackgroundScaledBitmapClear = ((BitmapDrawable) resources.getDrawable(R.drawable.mt_clear, null)).getBitmap()
                        .copy(Bitmap.Config.ARGB_8888, true);
                mBackgroundScaledIntrBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.pf_round_outer_320, null)).getBitmap();
                mBackgroundScaledIntsBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.pf_square_outer_320, null)).getBitmap();
                mBackgroundScaledIntrcBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.pf_moto_outer_320, null)).getBitmap();
                mBackgroundScaledAmbBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.mt_amb_bg, null)).getBitmap();
                mScaledBackgroundBgInts = ((BitmapDrawable) resources.getDrawable(R.drawable.bc_paper_bg_mt1, null)).getBitmap();
                mScaledBattLevelWear = ((BitmapDrawable) resources.getDrawable(R.drawable.batt_level_bottom_mt, null)).getBitmap();
                mScaledBattHandWear = ((BitmapDrawable) resources.getDrawable(R.drawable.batt_hand_left_mt2, null)).getBitmap();
                mHourScaledBitmapInt = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_hr_hand2_mt, null)).getBitmap();
                mHourScaledBitmapAmb = ((BitmapDrawable) resources.getDrawable(R.drawable.mt_paper_hr_hand2_amb, null)).getBitmap();
                mMinuteScaledBitmapInt = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_min_hand_mt, null)).getBitmap();
                mMinuteScaledBitmapAmb = ((BitmapDrawable) resources.getDrawable(R.drawable.mt_paper_min_hand_amb, null)).getBitmap();
                ScaledSecondBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_sec_hand_mt, null)).getBitmap();
            } else {
                // These local source bitmaps are recycled at the end of this branch, after their
                // scaled versions are made.
                Bitmap mBackgroundBitmapInts = ((BitmapDrawable) resources.getDrawable(R.drawable.outer_square_paperfree2, null)).getBitmap();
                Bitmap mBackgroundBitmapIntr = ((BitmapDrawable) resources.getDrawable(R.drawable.outer_round_paperfree2, null)).getBitmap();
                Bitmap mBackgroundBitmapAmb = ((BitmapDrawable) resources.getDrawable(R.drawable.amb_bg, null)).getBitmap();
                Bitmap mBackgroundBitmapClear = ((BitmapDrawable) resources.getDrawable(R.drawable.clear, null)).getBitmap();
                Bitmap mBackgroundBgInts = ((BitmapDrawable) resources.getDrawable(R.drawable.bc_paper_bg, null)).getBitmap();
                Bitmap mWearLevelBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.batt_level_bottom, null)).getBitmap();
                mScaledBattLevelWear = Bitmap.createScaledBitmap(mWearLevelBitmap, width, height, true);
                mBackgroundScaledIntsBitmap = Bitmap.createScaledBitmap(mBackgroundBitmapInts, width, height, true);
                mBackgroundScaledIntrBitmap = Bitmap.createScaledBitmap(mBackgroundBitmapIntr, width, height, true);
                mBackgroundScaledAmbBitmap = Bitmap.createScaledBitmap(mBackgroundBitmapAmb, width, height, true);
                mScaledBackgroundBgInts = Bitmap.createScaledBitmap(mBackgroundBgInts, width, height, true);

                mBackgroundScaledBitmapClear = Bitmap.createScaledBitmap(mBackgroundBitmapClear, width, height, true);
                Bitmap mWearHandBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.batt_hand_left6, null)).getBitmap();
                // Hands scale by ratio rather than to the screen size: a 30 by 260 image at width
                // 400 becomes 24 by 208.
                mScaledBattHandWear = Bitmap.createScaledBitmap(mWearHandBitmap, Math.round(mWearHandBitmap.getWidth() * imgWRatio),
                        Math.round(mWearHandBitmap.getHeight() * imgHRatio), true);
                Bitmap mHourBitmapInt = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_hr_hand4, null)).getBitmap();
                mHourScaledBitmapInt = Bitmap.createScaledBitmap(mHourBitmapInt, Math.round(mHourBitmapInt.getWidth() * imgWRatio),
                        Math.round(mHourBitmapInt.getHeight() * imgHRatio), true);
                Bitmap mHourBitmapAmb = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_hr_hand4_amb, null)).getBitmap();
                mHourScaledBitmapAmb = Bitmap.createScaledBitmap(mHourBitmapAmb, Math.round(mHourBitmapAmb.getWidth() * imgWRatio),
                        Math.round(mHourBitmapAmb.getHeight() * imgHRatio), true);
                Bitmap mMinuteBitmapInt = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_min_hand3, null)).getBitmap();
                mMinuteScaledBitmapInt = Bitmap.createScaledBitmap(mMinuteBitmapInt, Math.round(mMinuteBitmapInt.getWidth() * imgWRatio),
                        Math.round(mMinuteBitmapInt.getHeight() * imgHRatio), true);
                Bitmap mMinuteBitmapAmb = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_min_hand3_amb, null)).getBitmap();
                mMinuteScaledBitmapAmb = Bitmap.createScaledBitmap(mMinuteBitmapAmb, Math.round(mMinuteBitmapAmb.getWidth() * imgWRatio),
                        Math.round(mMinuteBitmapAmb.getHeight() * imgHRatio), true);
                Bitmap mSecondBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.paper_sec_hand1, null)).getBitmap();
                ScaledSecondBitmap = Bitmap.createScaledBitmap(mSecondBitmap, Math.round(mSecondBitmap.getWidth() * imgWRatio),
                        Math.round(mSecondBitmap.getHeight() * imgHRatio), true);
                mBackgroundBitmapInts.recycle();
                mBackgroundBitmapIntr.recycle();
                mBackgroundBitmapAmb.recycle();
                mBackgroundBgInts.recycle();
                mHourBitmapInt.recycle();
                mMinuteBitmapInt.recycle();
                mHourBitmapAmb.recycle();
                mMinuteBitmapAmb.recycle();
                mSecondBitmap.recycle();
                mWearLevelBitmap.recycle();
                mWearHandBitmap.recycle();
                mBackgroundBitmapClear.recycle();
            }

            // Per-width pivot offsets. The listed widths use tuned factors, and any other width
            // scales the 500-pixel constants by the ratios. At 400 the second hand pivot is (12,
            // 200) and the battery hand sits at (200, 316) on screen.
            if (width == 480) {
                secDrwX = Math.round((12f * 1.2f));
                secDrwY = Math.round((200f * 1.2f));
                hrDrwX = Math.round((12f * 1.28f));
                hrDrwY = Math.round((200f * 1.2f));
                minDrwX = Math.round((12f * 1.28f));
                minDrwY = Math.round((200f * 1.2f));
                wbPivX = Math.round((wbOffx * 0.96f));
                wbPivY = Math.round((wbOffy * 0.96f));
                wbDrwX = Math.round((wbOffx1 * 0.96f));
                wbDrwY = Math.round((wbOffy1 * 0.96f));
            } else if (width == 400) {
                secDrwX = Math.round((12f * 1.0f));
                secDrwY = Math.round((200f * 1.0f));
                hrDrwX = Math.round((12f * 1.07f));
                hrDrwY = Math.round((200f * 1.0f));
                minDrwX = Math.round((12f * 1.07f));
                minDrwY = Math.round((200f * 1.0f));
                wbPivX = Math.round((wbOffx * 0.8f));
                wbPivY = Math.round((wbOffy * 0.8f));
                wbDrwX = Math.round((wbOffx1 * .8f));
                wbDrwY = Math.round((wbOffy1 * .8f));
            } else if (width == 360) {
                secDrwX = Math.round((12f * 0.9f));
                secDrwY = Math.round((200f * .9f));
                hrDrwX = Math.round((12f * 0.96f));
                hrDrwY = Math.round((200f * .9f));
                minDrwX = Math.round((12f * 0.96f));
                minDrwY = Math.round((200f * .9f));
                wbPivX = Math.round((wbOffx * 0.72f));
                wbPivY = Math.round((wbOffy * 0.72f));
                wbDrwX = Math.round((wbOffx1 * .72f));
                wbDrwY = Math.round((wbOffy1 * .72f));
            } else if (width == 320) {//Moto
                // At 320 the factor is 0.64: the second hand pivot is round(9.6) = 10 across and
                // 160 down.
                secDrwX = Math.round((secOffx * 0.64f));
                secDrwY = Math.round((secOffy * 0.64f));
                hrDrwX = Math.round((hrOffx * 0.64f));
                hrDrwY = Math.round((hrOffy * 0.64f));
                minDrwX = Math.round((minOffx * 0.64f));
                minDrwY = Math.round((minOffy * 0.64f));
                wbPivX = Math.round((wbOffx * 0.64f));
                wbPivY = Math.round((wbOffy * 0.64f));
                wbDrwX = Math.round((wbOffx1 * 0.64f));
                wbDrwY = Math.round((wbOffy1 * 0.64f));
            } else if (width == 280) {
                secDrwX = Math.round((secOffx * 0.56f));
                // At width 280 imgHRatio is also 0.56, so 250 becomes 140, the same factor as
                // across.
                secDrwY = Math.round((secOffy * imgHRatio));
                hrDrwX = Math.round((hrOffx * 0.56f));
                hrDrwY = Math.round((hrOffy * imgHRatio));
                minDrwX = Math.round((minOffx * 0.56f));
                minDrwY = Math.round((minOffy * imgHRatio));
                wbPivX = Math.round((wbOffx * 0.56f));
                wbPivY = Math.round((wbOffy * imgHRatio));
                wbDrwX = Math.round((wbOffx1 * 0.56f));
                wbDrwY = Math.round((wbOffy1 * imgHRatio));
            } else {
                // Fallback: a 500-wide screen keeps the constants unchanged, for example a second
                // hand pivot of (15, 250).
                secDrwX = Math.round(secOffx * imgWRatio);
                secDrwY = Math.round(secOffy * imgHRatio);
                hrDrwX = Math.round(hrOffx * imgWRatio);
                hrDrwY = Math.round(hrOffy * imgHRatio);
                minDrwX = Math.round(minOffx * imgWRatio);
                minDrwY = Math.round(minOffy * imgHRatio);
                wbPivX = Math.round(wbOffx * imgWRatio);
                wbPivY = Math.round(wbOffy * imgHRatio);
                wbDrwX = Math.round(wbOffx1 * imgWRatio);
                wbDrwY = Math.round(wbOffy1 * imgHRatio);
            }

            matrix = new Matrix();
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            paint = new Paint();
            batteryPaint = new Paint();
            // The cache canvas draws into mSavedBitmap, which is built from the clear background
            // so it has the screen's size.
            mSavedBitmap = Bitmap.createBitmap(mBackgroundScaledBitmapClear);
            canvas = new Canvas(mSavedBitmap);
            mBackgroundScaledBitmapClear.recycle();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setAntiAlias(true);
            batteryPaint.setFilterBitmap(true);
            batteryPaint.setDither(true);
            batteryPaint.setAntiAlias(true);
            // Requests a collection after the large source bitmaps have been recycled.
            System.gc();
        }

        @Override
        public void onDestroy() {
            // Drops pending ticks so the handler stops rescheduling itself after the engine is
            // destroyed.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // False when the property is absent, which keeps antialiasing on in ambient mode.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Called once a minute, in ambient mode as well, and forces a full rebuild so the
            // hands move.
            isExplicitDraw = true;
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Low-bit ambient screens lose antialiasing in ambient mode and get it back on leaving
            // it.
            if (mLowBitAmbient) {
                paint.setAntiAlias(!inAmbientMode);
            }
            isExplicitDraw = true;
            invalidate();
            // Whether the timer should be running depends on whether we're visible and
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
        }

        @Override
        public void onDraw(Canvas dcanvas, Rect bounds) {
            // Time is read fresh on every frame, so the second hand never relies on a stored tick
            // count.
            mCalendar.setTimeInMillis(System.currentTimeMillis());
            int second = mCalendar.get(Calendar.SECOND);
            // Redraw the cached face only once a minute or when explicitly requested.
            if (second == 0 || isExplicitDraw) {
                // Calendar.HOUR runs from 0 to 11. The 0 becomes 12 here and 12 becomes 0 below,
                // so hours ends in the range 0 to just under 12. At 3:30 it is 3.5, and the hour
                // hand turns 3.5 * 30 = 105 degrees.
                int hour = mCalendar.get(Calendar.HOUR);
                if (hour == 0) hour = 12;
                int minute = mCalendar.get(Calendar.MINUTE);
                hours = hour + (minute / 60.0f);
                if (hour >= 12) {
                    hours = (hour - 12.0f) + (minute / 60.0f);
                }
                // Ambient mode draws straight to the screen canvas with no battery gauge and no
                // second hand. It returns before the cache is copied, so the interactive cache is
                // left as it was.
                if (isInAmbientMode()) {
                    dcanvas.drawBitmap(mBackgroundScaledAmbBitmap, 0, 0, paint);
                    //ambient clock hands
                    matrix.reset();
                    // Moves the hand's pivot to the origin, rotates, then moves it to the center;
                    // post calls apply in this order, and changing the order would rotate about
                    // the wrong point.
                    matrix.postTranslate(-hrDrwX, -hrDrwY);
                    matrix.postRotate(hours * 30.0f);
                    matrix.postTranslate(centerX, centerY);
                    dcanvas.drawBitmap(mHourScaledBitmapAmb, matrix, paint);
                    matrix.reset();
                    matrix.postTranslate(-minDrwX, -minDrwY);
                    // Six degrees per minute, so 15 minutes gives 90.
                    matrix.postRotate(minute * 6);
                    matrix.postTranslate(centerX, centerY);
                    dcanvas.drawBitmap(mMinuteScaledBitmapAmb, matrix, paint);
                    if (isExplicitDraw) isExplicitDraw = false;
                    return;
                } else {
                    // Clears the cache and fills it black, then draws the layers bottom to top:
                    // paper, outer frame, gauge, battery hand, hour hand, minute hand.
                    mSavedBitmap.eraseColor(Color.TRANSPARENT);
                    canvas.drawColor(Color.BLACK);
                    matrix.reset();
                    canvas.drawBitmap(mScaledBackgroundBgInts, 0, 0, paint);
                    canvas.drawBitmap(mBackgroundBitmap, 0, 0, paint);
                    // Tints the gauge image by multiplying its pixels with the battery color. The
                    // filter sits only on batteryPaint, so the other layers stay untinted.
                    cFilter = new PorterDuffColorFilter(getBattColor(wearBatteryLevel), PorterDuff.Mode.MULTIPLY);
                    batteryPaint.setColorFilter(cFilter);
                    canvas.drawBitmap(mScaledBattLevelWear, 0, 0, batteryPaint);
                    batteryPaint.reset();
                    // Reset paint after changing color
                    batteryPaint.setFilterBitmap(true);
                    batteryPaint.setDither(true);
                    batteryPaint.setAntiAlias(true);
                    matrix.reset();
                    // The battery hand turns about its own screen point wbPiv, not the face
                    // center.
                    matrix.postTranslate(-wbDrwX, -wbDrwY);
                    matrix.postRotate(getBattDegrees(wearBatteryLevel));
                    matrix.postTranslate(wbPivX, wbPivY);
                    canvas.drawBitmap(mScaledBattHandWear, matrix, paint);
                    matrix.reset();
                    matrix.postTranslate(-hrDrwX, -hrDrwY);
                    matrix.postRotate(hours * 30.0f);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(mHourScaledBitmapInt, matrix, paint);
                    matrix.reset();
                    matrix.postTranslate(-minDrwX, -minDrwY);
                    matrix.postRotate(minute * 6);
                    matrix.postTranslate(centerX, centerY);
                    canvas.drawBitmap(mMinuteScaledBitmapInt, matrix, paint);
                }
            }
            // Reached on every interactive frame, whether or not the cache was rebuilt, so only
            // the second hand is drawn fresh each second.
            dcanvas.drawBitmap(mSavedBitmap, 0, 0, paint);
            matrix.reset();
            matrix.postTranslate(-secDrwX, -secDrwY);
            // Six degrees per second: 30 seconds points straight down.
            matrix.postRotate(second * 6);
            matrix.postTranslate(centerX, centerY);
            dcanvas.drawBitmap(ScaledSecondBitmap, matrix, paint);
            if (isExplicitDraw) isExplicitDraw = false;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // Refreshes the time zone on becoming visible, so a zone change made while hidden
                // shows at once.
                mCalendar.setTimeZone(TimeZone.getDefault());
                isExplicitDraw = true;
                invalidate();
            }
            // Runs on both show and hide, so the timer starts or stops to match.
            updateTimer();
        }

        private void updateTimer() {
            // Removing first leaves at most one pending tick; the immediate message starts the
            // loop without waiting a second.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The per-second timer is needed only while interactive and on screen; ambient mode
            // relies on onTimeTick.
            return isVisible() && !isInAmbientMode();
        }

        private int getBattDegrees(int bLevel) {
            // Maps 0..100 percent onto -60..60 degrees with integer division: 0 gives -60, 50
            // gives 0, 100 gives 60, and 33 gives 3960 / 100 - 60 = -21.
            return (bLevel * 120 / 100) - 60;
        }

        private int getBattColor(int bLevel) {
            // Holds hue, saturation and value in that order, as HSVToColor expects.
            float[] output = new float[3];
            // The hue runs from 0 at 0% to 144 at 100%, with the integer division done before it
            // is stored as a float. For example, 50% gives a hue of 72. Saturation and value are
            // fixed at 0.9.
            output[0] = bLevel * 144 / 100;
            output[1] = .9f;
            output[2] = .9f;
            return Color.HSVToColor(output);
        }
    }
}
