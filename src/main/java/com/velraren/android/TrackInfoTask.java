/*
 * Shared base of AsyncTasks that report progress as Void. Subclasses reuse readMetadata to pull
 * four fields from a MediaMetadataRetriever and release to free it without handling its checked
 * exception.
 */
package com.velraren.android;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch what the track info dialog shows.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives a track's metadata on the UI thread; a value the track does not hold is null.
     */
    public interface Listener {
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year of the retriever's data source, null where it holds none.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // The array order is title, album, artist, year, matching the Listener's parameters.
        return new String[]{
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        // The IOException is printed and swallowed, so callers can release in a finally block
        // without a throws clause.
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
