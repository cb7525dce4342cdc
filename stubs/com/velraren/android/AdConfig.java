package com.velraren.android;

/**
 * Stand-in for the ad network's configuration; only the ad position the app names is kept.
 */
public class AdConfig {

    public enum AdPosition {
        CONTENT
    }
}
