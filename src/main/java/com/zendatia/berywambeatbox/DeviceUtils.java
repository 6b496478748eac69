/*
 * Gives the layouts two screen facts read from the Context's resources: whether the device counts
 * as a tablet, and the screen's shorter side in pixels.
 */
package com.zendatia.berywambeatbox;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What the layouts need to know of the device's screen.
 */
final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A screen at least 600dp on its smallest side.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels as it is held upright: its shorter side.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 screen gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
