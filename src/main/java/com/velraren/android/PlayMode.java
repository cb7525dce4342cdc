/*
 * Default choice for playing tracks, picked on the podcast preferences screen.
 */
package com.velraren.android;

/**
 * How a track is played by default: streamed from its source or downloaded first; stored by name
 * under "DEFAULT_PLAY_MODE" in the default SharedPreferences.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
