/*
 * IntentService that handles each load request on its worker thread, one at a time. It decodes the
 * file named by the FILENAME extra with read() and registers the result with AudioCacheService
 * under that name. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR, appended to the action
 * prefix, together with the file name and the MERGE_AND_DELETE flag so the receiver can act on the
 * result. AudioCacheUpdater also uses read() to decode files that have no registered map.
 */
package com.velraren.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file written by {@link AudioCacheSaver}, registers its map with
 * {@link AudioCacheService} under the file name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerMap is only reached when read() returns, so a failed load leaves whatever
            // map was registered before.
            AudioCacheService.registerMap(fileName, read(this, fileName));
        }
        catch (FileNotFoundException e) {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass of IOException; a missing file is an expected outcome and is not logged.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.velraren.android.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velraren.android.extra.FILENAME", fileName);
        // The flag is passed through unchanged from the request, and it is false when the request
        // did not set it.
        i.putExtra("com.velraren.android.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velraren.android.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Reads a cache file of the app's private files directory: the item count, then per item
     * its uri, file name, saved flag, status name and progress.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // openFileInput resolves the name inside the app's private files directory, which is where
        // AudioCacheSaver.write puts the file.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // The map gets no delete listener; the caller can set one after registering it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // The count comes first; a count of zero or below gives an empty map. item() adds an
            // entry per uri, and a uri that appears twice keeps a single item whose later values
            // win.
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.fileSaved = in.readBoolean();
                // The status is stored by constant name, so the file must hold names that exist in
                // CacheItem.Status.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
            return map;
        }
        finally {
            // Closing the DataInputStream also closes the file stream beneath it, on both the
            // normal path and the exception path.
            in.close();
        }
    }
}
