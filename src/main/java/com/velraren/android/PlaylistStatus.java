/*
 * Outcome states for loading, expanding and saving a playlist, one operation per line. Only saving
 * has no cancelled state.
 */
package com.velraren.android;

/**
 * What the playlist manager last did or is doing. Stored and broadcast by name and read back with
 * valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
