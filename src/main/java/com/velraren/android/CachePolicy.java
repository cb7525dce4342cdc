/*
 * Lets downloads start whenever any network is connected, of whatever type.
 */
package com.velraren.android;

/**
 * Decides when queued downloads may start.
 */
public class CachePolicy {

    public static boolean isDownloadAllowed() {
        return NetworkCheck.isAvailable();
    }
}
