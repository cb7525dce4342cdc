/*
 * Reads a remote track's metadata on a worker thread with MediaMetadataRetriever and hands four
 * values to the listener on the main thread.
 */
package com.velraren.android;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's metadata from its URL. A track that cannot be read gives all values null.
 */
public class OnlineTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Listener listener;

    public OnlineTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. setDataSource throws IllegalArgumentException or
            // another RuntimeException for a URL it cannot open.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // Four nulls keep the four-element read in onPostExecute from going out of bounds.
            return new String[4];
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.onTrackInfoReady(info[0], info[1], info[2], info[3]);
    }
}
