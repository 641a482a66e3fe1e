package com.fc.lk.sdk.common.display;

import android.content.Context;
import android.os.SystemClock;

/**
 * Display and tap helpers shared by the ad views.
 */
public class LkUtils {
    private static final long FAST_CLICK_MS = 500;

    private static float density;

    private static long lastClickTime;

    /**
     * Keeps the screen density so that later conversions need not look it up.
     */
    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(Context context, float dp) {
        // Before init, density is looked up on every call. For example, 33 dp at density 1.5 gives
        // 49.5 + 0.5 = 50 px, which rounds to the nearest pixel.
        float scale = density > 0 ? density : context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * True for a tap that comes less than FAST_CLICK_MS after the last one that counted.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A lastClickTime of 0 means no tap has counted yet. A fast tap does not move the window:
        // taps at 0, 400 and 800 ms count, are dropped, and count.
        if (lastClickTime != 0 && now - lastClickTime < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
