package com.velraren.android;

import android.content.Context;

/**
 * Starts the application's background services at start-up; push and ads are not rebuilt, so
 * there is nothing to start.
 */
public class AppServices {

    public static void start(Context context) {
    }
}
