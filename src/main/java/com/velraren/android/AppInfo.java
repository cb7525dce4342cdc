/*
 * Static helpers that give the application's label from the package manager and the accent colour
 * taken from the theme.
 */
package com.velraren.android;

import android.content.Context;

/**
 * The app's name and accent colour.
 */
public class AppInfo {

    /**
     * The application label; accentColor is not applied, the name is plain text.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getAccentColor(Context context) {
        // The colour is resolved against the given context's theme, so contexts with different
        // themes can give different values.
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }
}
