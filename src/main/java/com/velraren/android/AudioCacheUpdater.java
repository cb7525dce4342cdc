/*
 * Runs in the foreground while it handles each request on its worker thread. It uses the map
 * registered under AUDIO_CACHE_FILENAME; if there is none, it reads that file when it exists, and
 * otherwise starts an empty map. The item for KEY is then marked as saved and downloaded, the
 * whole map is written back with AudioCacheSaver.write, and SAVED or ERROR is broadcast with all
 * of the request's extras.
 */
package com.velraren.android;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one: the registered map of
 * that file, or else the file's own content, gets the item as downloaded and is saved to the
 * file. Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        // The superclass call queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velraren.android.extra.AUDIO_CACHE_FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                // getFileStreamPath looks in the same private files directory that openFileInput
                // and openFileOutput use.
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Set directly, so no listener of the map hears of it
            CacheItem item = map.item(intent.getStringExtra("com.velraren.android.extra.KEY"));
            // Only the last path component is kept, because AudioCacheMap.getPath joins names with
            // the cache directory; for example, ".../audio_cache/abc.mp3" becomes "abc.mp3".
            item.fileName = new File(intent.getStringExtra("com.velraren.android.extra.PATH")).getName();
            item.fileSaved = true;
            item.status = CacheItem.Status.DOWNLOADED;
            // When the map came from AudioCacheService, the live registered map is the one
            // written, including its other items.
            AudioCacheSaver.write(this, fileName, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT with the other extras
        Intent i = new Intent("com.velraren.android.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request onto the broadcast.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
