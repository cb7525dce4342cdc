/*
 * Fixed answers that tell callers which way of setting the wallpaper to take, plus a launcher for
 * the system picker.
 */
package com.velraren.android;

import android.app.Activity;
import android.content.Intent;

/**
 * Which ways of setting the wallpaper this platform offers.
 */
public class WallpaperCompat {

    /**
     * True: every supported release has an ACTION_ATTACH_DATA chooser.
     */
    public static boolean supportsChooser() {
        return true;
    }

    /**
     * False: without a chooser the gallery sets the wallpaper itself with WallpaperManager.
     */
    public static boolean hasAlternateSetter() {
        return false;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void openAlternateSetter(Activity activity) {
        // Starts ACTION_SET_WALLPAPER from the given activity, so the picker opens in that
        // activity's task.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
