package com.velraren.android;

import android.content.Context;

/**
 * Stand-in for starting the app's background services at start-up, the push and ad services;
 * they are not rebuilt, so this starts nothing.
 */
public class AppServices {

    public static void start(Context context) {
    }
}
