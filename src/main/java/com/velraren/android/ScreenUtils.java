/*
 * Static helpers that read the current orientation and display width from the context's resources.
 */
package com.velraren.android;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen orientation and size.
 */
public class ScreenUtils {

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Width of the display in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        // Follows rotation: after turning a phone from portrait to landscape, the value is the
        // former height.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
