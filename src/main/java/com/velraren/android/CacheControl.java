/*
 * Declares the callback a cache uses to report a uri's new status.
 */
package com.velraren.android;

/**
 * A cache whose items report their status changes.
 */
public interface CacheControl {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
