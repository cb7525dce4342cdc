/*
 * Holds one process-wide flag, volatile so that a write on one thread is seen at once by reads on
 * other threads.
 */
package com.velraren.android;

import android.content.Context;

/**
 * Records whether the app is in the foreground, as reported by AndromoApplication.updateAppState.
 */
public class ForegroundTracker {

    public static volatile boolean inForeground;

    public static void onForeground() {
        inForeground = true;
    }

    public static void onBackground(Context context) {
        inForeground = false;
    }
}
