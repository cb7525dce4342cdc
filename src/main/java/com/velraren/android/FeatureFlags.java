/*
 * Build-time feature switches, each returning a fixed value for this build.
 */
package com.velraren.android;

/**
 * Build-time switches of optional features.
 */
public class FeatureFlags {

    /**
     * False: "Set as wallpaper" is offered in this build.
     */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
