/*
 * Installs on AndromoApplication a visibility listener that passes each foreground change to
 * AndromoApplication.updateAppState; each call to initialize replaces the listener set before it.
 */
package com.velraren.android;

/**
 * Application start-up: routes the application's foreground changes to ForegroundTracker.
 */
public class AppInitializer {

    public static void initialize() {
        AndromoApplication.visibilityListener = new AndromoApplication.VisibilityListener() {
            @Override
            public void onForegroundChanged(boolean isForeground) {
                AndromoApplication.updateAppState(isForeground);
            }
        };
    }
}
