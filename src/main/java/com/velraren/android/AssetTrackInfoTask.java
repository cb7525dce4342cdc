/*
 * Reads one asset track's metadata in the background. A MediaMetadataRetriever gets the track's
 * descriptor, offset and length, and the inherited readMetadata gives a four-element array.
 * onPostExecute passes that array's elements, in order, to the listener.
 */
package com.velraren.android;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's metadata through its AssetFileDescriptor, which it closes when done.
 * A track that cannot be read gives all values null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used; any others passed in are ignored and left open.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor can point into a
            // larger file, with the track being only one section of it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        }
        catch (RuntimeException e) {
            // A fresh four-element array keeps the indexing in onPostExecute in range, and its
            // elements are all null.
            return new String[4];
        }
        finally {
            // This runs on both the success path and the failure path: the retriever is released
            // first, then the descriptor is closed.
            release(retriever);
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        listener.onTrackInfoReady(info[0], info[1], info[2], info[3]);
    }
}
