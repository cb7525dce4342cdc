/*
 * IntentService that persists a map registered with AudioCacheService. onStartCommand puts the
 * service in the foreground before the intent is queued. onHandleIntent finds the map by the
 * FILENAME extra, writes it with write(), and broadcasts SAVED or ERROR with the file name.
 * notification() also serves AudioCacheUpdater, and the file layout that write() produces is the
 * one AudioCacheLoader.read decodes.
 */
package com.velraren.android;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves the map registered with {@link AudioCacheService} under a file name to that file and
 * broadcasts the result. Runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        // The superclass call queues the intent for onHandleIntent on the worker thread and
        // returns its start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification that the cache services show while they work in the foreground. */
    static Notification notification(Context context) {
        // The builder is tied to the "audio_cache" channel id, and the title comes from a string
        // resource.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
        // ERROR is the default, so it covers both a missing map and a failed write.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        // When no map is registered under the name, nothing is written and any existing file stays
        // as it was.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.velraren.android.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.velraren.android.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Writes the map to a cache file of the app's private files directory in the form
     * {@link AudioCacheLoader#read} reads.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // A copy, as the service may change the map meanwhile
        Map<String, CacheItem> items = new HashMap<>(map.items);
        // MODE_PRIVATE replaces any existing content, so the file always holds the whole map
        // rather than appended records.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // The count comes from the copy, so it matches the number of entries written below.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // writeUTF limits each string to 65535 encoded bytes; a longer one throws
                // UTFDataFormatException, an IOException, which onHandleIntent reports as ERROR.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.fileSaved);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        finally {
            // Closing flushes the buffer, so the file is complete only after this line.
            out.close();
        }
    }
}
