/*
 * Static helpers that read the current configuration and display metrics; the class cannot be
 * instantiated.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.content.Context;
import android.util.DisplayMetrics;

/** Screen measures that the track grid sizes its columns by. */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** A screen whose smallest width is 600 dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width of the screen in portrait: its shorter side, in pixels. */
    static int getPortraitWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is used whatever the rotation: a 1920 by 1080 landscape display gives
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
