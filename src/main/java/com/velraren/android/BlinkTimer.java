/*
 * Runs an action every 500 ms on a Handler until stop() removes the pending repost and clears
 * running.
 */
package com.velraren.android;

import android.os.Handler;

/**
 * Runs an action every interval on the creating thread's looper while running; the caller posts
 * runnable to start it and sets running.
 */
public class BlinkTimer {

    boolean running;
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable runnable;

    public BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Reposting after the action makes each period the interval plus the action's run
                // time. Removing this same runnable in stop() ends the chain.
                handler.postDelayed(this, interval);
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
