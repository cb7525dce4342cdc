/*
 * Mutable record of one cached uri, which its owner reads and writes directly.
 */
package com.velraren.android;

/**
 * One entry of an {@link AudioCacheMap}: the local file of a uri and its state.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // Whether the file is saved in the cache directory
    public boolean fileSaved;
    // Name of the file inside the cache directory, empty when none was given
    public String fileName = "";
    /**
     * Stays NONE until the cache assigns a state.
     */
    public Status status = Status.NONE;
    // The saved playback position
    public int progress;

    /**
     * Every field has its default: NONE, not saved, an empty name and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
