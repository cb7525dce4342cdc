package com.velraren.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service which manages caching of files on the device.
 *
 * Use the {@code LOAD_CACHE} action to open a new cache - or a previously
 * opened cache file. The service can hold entries from multiple cache files.
 *
 * Use the {@code SAVE_CACHE} action to save the current cache state to a file
 * on disk - supply the filename.
 *
 * Use the {@code DOWNLOAD} action to add URLs to the current cache - supply
 * the URL.
 *
 * The service will make broadcasts when state has changed.
 *
 * An application should unpack the status value of each changed state and
 * update interface elements appropriately.
 *
 */
public class AudioCacheService extends Service implements CacheControl {

    // A map of multiple AudioCacheMaps
    private static Map<String, AudioCacheMap> cacheMaps;
    // The currently selected cache file name
    String currentFileName = "";
    // A pending cache load file name - sometimes the instruction to load a cache
    // will become queued
    private String pendingLoadFileName = "";

    // Listener for map changes
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String uri, String file, boolean success) {
            if (success) {
                broadcastDeleted(uri, file);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    // The currently selected cache
    AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    // Timestamps of the last change and the last save of the cache
    private long lastSavedTime;
    private long lastChangedTime;

    /**
     * This holds the name of the save in progress, or an empty string when none is running. It
     * stays null until onCreate sets it.
     */
    private String savingFileName;
    private String loadingFileName;

    // Default capacity of a new cache map
    static int defaultCacheSize() { return 1024; }

    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Store count of active downloads so the service stays running until it's finished
    private int activeDownloads;
    // Keep a set of all items which have been queued for download
    private Set<String> pendingDownloads;

    // Notification for downloads
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // A reference to an external status listener
    private CacheControl.StatusListener externalListener;

    /**
     * Each call raises activeDownloads by one and each finishDownload lowers it. The service
     * leaves the foreground only when the two balance out at zero.
     */
    private void showForegroundNotification(Notification notification) {
        // Notify the user we have started downloading so the service stays in the foreground
        // and doesn't get killed if the user leaves the activity.
        ++activeDownloads;
        // Start the service in the foreground
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Receiver for the results of cache update operations. Tracks changes to cache
     * state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velraren.android.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // An item was recorded by the updater
                String uri = intent.getStringExtra("com.velraren.android.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.velraren.android.extra.PATH");
                    // If the downloaded file should now play start playing it
                    if (intent.getBooleanExtra("com.velraren.android.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.velraren.android.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as completed.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Only tracked downloads lower activeDownloads, but the download is broadcast
                    // in both cases.
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        // Pass the information on to the user
                        broadcastDownloaded(uri, path);
                        // Allow the service to be stopped after this if no more
                        // downloads are pending
                        finishDownload();
                    }
                    else {
                        // Pass the information on to the user
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.velraren.android.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The file update was cancelled
                String uri = intent.getStringExtra("com.velraren.android.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        // Allow the service to be stopped after this if no more
                        // downloads are pending
                        finishDownload();
                    }
                }
            }
            else if ("com.velraren.android.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // There was a problem updating the file
                String uri = intent.getStringExtra("com.velraren.android.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        // Allow the service to be stopped after this if no more
                        // downloads are pending
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Starts the updater which records a finished download in the named cache file.
     * @param cacheFileName The cache file the download belongs to
     * @param uri The resource locator
     * @param path The full path to the file
     */
    private void startUpdater(String cacheFileName, String uri, String path, Intent sourceIntent) {
        // Ensure that parameters are valid before doing anything
        if (cacheFileName != null && cacheFileName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
            Intent intent = new Intent("com.velraren.android.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // Copy the extras from the source intent
            if (sourceIntent != null) {
                // The source extras are copied first so that the three extras set below override
                // any of the same keys.
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.velraren.android.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.velraren.android.extra.KEY", uri);
            intent.putExtra("com.velraren.android.extra.PATH", path);
            // A foreground service is required on recent API levels
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Receiver for the results of file save operations. Tracks changes to cache state.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velraren.android.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                // Only the result for the save in progress counts. Results naming any other file
                // are ignored and leave savingFileName set.
                if (saveFileName != null && saveFileName.equals(savingFileName)) {
                    lastSavedTime = System.currentTimeMillis();
                    // Pass the information on to the user
                    Intent i = new Intent();
                    i.setAction("com.velraren.android.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velraren.android.extra.FILENAME", saveFileName);
                    broadcastManager.sendBroadcast(i);
                    // Mark the save process as complete
                    savingFileName = "";
                    // A queued load runs once the save ends, whether the save succeeded, was
                    // cancelled or failed.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName itself only when it actually starts
                        // a load. This clear also covers the case where it declined because that
                        // name was already loading.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.velraren.android.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                if ((saveFileName != null) && (saveFileName.equals(savingFileName))) {
                    // Pass the information on to the user
                    broadcastCancelled(saveFileName);
                    // Mark the save process as complete
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.velraren.android.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                if ((saveFileName != null) && (saveFileName.equals(savingFileName))) {
                    // Pass the information on to the user
                    broadcastError();
                    // Mark the save process as complete
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts the load process for the named file.
     */
    final void loadCache(String fileName) {
        // Ensure parameter is valid
        if (fileName != null && fileName.length() > 0
                // Only allow one load process at a time
                && (!fileName.equals(loadingFileName))
        ) {
            // Start the load process
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velraren.android.extra.FILENAME", fileName);
            loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Starts the save process for the current map.
     *
     * @param fileName reference to the cache file to save
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Starts the save process for the given map under the file name.
     */
    static void saveCache(String fileName, AudioCacheMap map) {
        Context context = AndromoApplication.getAppContext();
        registerMap(fileName, map);
        Intent intent = new Intent(context, AudioCacheSaver.class);
        intent.putExtra("com.velraren.android.extra.FILENAME", fileName);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Starts an asynchronous operation to save the cache contents.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // The saver is given only the file name. The map is put in the static registry under that
        // name first, and a save of a name that is already being saved is dropped.
        if (fileName != null && fileName.length() > 0 && map != null && (!fileName.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.velraren.android.extra.FILENAME", fileName);
            savingFileName = fileName;
            // On API 26 and later, a service started this way must call startForeground within a
            // few seconds or the system stops the app.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Deletes the local file for the named source.
     *
     * @param sourceUri The resource locator key to delete
     * @return {@code true} if the request was accepted, {@code false} otherwise
     */
    public final boolean deleteCached(final String sourceUri) {
        // Once the checks pass it returns true, even when the path is empty and nothing is done.
        if ((currentMap != null)
                && (sourceUri != null
                    && sourceUri.length() > 0
                    && (currentMap.isCached(sourceUri)))) {
            // Get the path for the local file
            final String path = currentMap.getPath(sourceUri);
            if ((path != null) && (path.length() > 0)) {
                // When the file exists, the map is updated only after the background delete
                // succeeds. When the file is already gone, the entry is reset at once and no
                // broadcast is sent.
                if (new File(path).exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // Mark the cached file as removed
                                    currentMap.setCached(sourceUri, false);
                                    // Mark the item as 'not downloaded' so the map displays a download button
                                    currentMap.setStatus(sourceUri, CacheItem.Status.READY);
                                    // Broadcast the fact that item was deleted
                                    broadcastDeleted(sourceUri, path);
                                }
                                else {
                                    // Broadcast the fact that an error occurred deleting item
                                    broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        }
                    );
                    task.execute(path);
                }
                else {
                    // Mark the cached file as removed
                    currentMap.setCached(sourceUri, false);
                    // Mark the item as 'not downloaded' so the map displays a download button
                    currentMap.setStatus(sourceUri, CacheItem.Status.READY);
                }
            }
            return(true);
        }
        return(false);
    }

    final void broadcastDeleted(String uri, String path) {
        // Notify that the file was deleted
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.FROM_URI", uri);
        intent.putExtra("com.velraren.android.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.FROM_URI", uri);
        intent.putExtra("com.velraren.android.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        // Notify that an item was downloaded
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.FROM_URI", uri);
        intent.putExtra("com.velraren.android.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velraren.android.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velraren.android.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receiver for the results of file download operations. Tracks changes to cache
     * state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Check if the intent refers to a file in the current cache being managed
            // by the service
            String cacheFileName = intent.getStringExtra("com.velraren.android.extra.AUDIO_CACHE_FILENAME");
            // Result broadcasts carry the cache file name taken from the download request. A
            // result counts as current only when that name equals currentFileName.
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if ("com.velraren.android.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The service has started downloading a file
                String uri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    // Results for another cache still update the current map when it holds the
                    // same uri.
                    if (isCurrent || currentMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.velraren.android.extra.TO_PATH");
                        // Mark the file as downloading
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        trackPendingDownload(uri);
                        // Broadcast progress status
                        Intent i = new Intent();
                        i.setAction("com.velraren.android.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.velraren.android.extra.FROM_URI", uri);
                        i.putExtra("com.velraren.android.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            // The actions differ, so at most one of this branch and the one above matches a given
            // broadcast.
            if ("com.velraren.android.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.velraren.android.extra.TO_PATH");
                        // Mark the file as downloaded
                        currentMap.setCached(uri, true);
                        // Mark the item as 'downloaded' so the map displays a display button
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        // If the downloaded file should now play start playing it
                        if (intent.getBooleanExtra("com.velraren.android.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velraren.android.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Only finish the download if the item was in the pending item list, or if the result
                        // belongs to the current cache
                        boolean wasPendingDownload = (isCurrent || isPending(uri));
                        removePendingDownload(uri);
                        // Broadcast progress status
                        broadcastDownloaded(uri, path);
                        // Allow the service to be stopped after this if no more
                        // downloads are pending
                        if (wasPendingDownload) {
                            finishDownload();
                        }
                    }
                    // Record the download in its own cache file when it isn't for the current cache
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.velraren.android.extra.TO_PATH");
                        startUpdater(cacheFileName, uri, path, intent);
                    }
                }
            }
            else if ("com.velraren.android.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        long progress = intent.getLongExtra("com.velraren.android.extra.PROGRESS_BYTES", 0);
                        long size = intent.getLongExtra("com.velraren.android.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.velraren.android.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = getFileNameFromPath(path);
                        }
                        // Update the progress bar of the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.velraren.android.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        // Only current-cache or tracked downloads lower activeDownloads. Other
                        // cancellations just mark the status.
                        if (isCurrent || isPending(uri)) {
                            removePendingDownload(uri);
                            // Allow the service to be stopped after this if no more
                            // downloads are pending
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.velraren.android.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.Status.ERROR);
                        // Broadcast the error message if there is one
                        String message = intent.getStringExtra("com.velraren.android.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.velraren.android.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.velraren.android.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.velraren.android.extra.FILE", uri);
                            broadcastManager.sendBroadcast(i);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            removePendingDownload(uri);
                            // Allow the service to be stopped after this if no more
                            // downloads are pending
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for the results of file load operations. Tracks changes to cache state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velraren.android.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                if (loadFileName != null && loadFileName.length() > 0) {

                    // A merge result is handled whatever loadingFileName holds. Listeners are told
                    // only when mergeCache accepted the merge.
                    if (intent.getBooleanExtra("com.velraren.android.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(loadFileName)) {
                            lastChangedTime = System.currentTimeMillis();
                            // Pass the information on to the user
                            broadcastLoaded(loadFileName);
                        }
                    }
                    else {
                        // A plain load result is applied only to the load in progress, and openCache
                        // makes that cache the current one; results for other names are dropped.
                        // loadingFileName still holds this name here, so if openCache has to
                        // create a new map, its own loadCache call is refused rather than loading
                        // the file a second time.
                        if (loadFileName.equals(loadingFileName)) {
                            openCache(loadFileName, true);
                            if (loadFileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            // Pass the information on to the user
                            broadcastLoaded(loadFileName);
                            // Mark the load process as complete
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.velraren.android.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    // Pass the information on to the user
                    broadcastCancelled(loadFileName);
                    // Mark the load process as complete
                    loadingFileName = "";
                }
            }
            else if ("com.velraren.android.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                // In merge mode a missing file is only recorded in the preferences, and no
                // broadcast is sent.
                if (intent.getBooleanExtra("com.velraren.android.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, loadFileName);
                }
                else {
                    if ((loadFileName != null) && (loadFileName.equals(loadingFileName))) {
                        // Pass the information on to the user
                        broadcastError();
                        // Mark the load process as complete
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.velraren.android.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
                // Errors during a merge load are not reported to the user.
                if (!intent.getBooleanExtra("com.velraren.android.extra.MERGE_AND_DELETE", false)) {
                    if ((loadFileName != null) && (loadFileName.equals(loadingFileName))) {
                        // Pass the information on to the user
                        broadcastError();
                        // Mark the load process as complete
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Makes the named cache the current one, merging the entries of the current cache into it.
     *
     * The source cache is deleted from persistent storage.
     *
     * @param fileName The filename which contains the merging data.
     * @return whether merging was initiated successfully.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && (!fileName.equals(currentFileName))) {
            // Retrieve the registered cache
            AudioCacheMap otherCache = findMap(fileName);
            if (otherCache != null) {
                // Attach this service's listeners
                otherCache.deleteListener = mapListener;
                otherCache.statusListener = itemListener;
                // Merge the existing cache contents with the new cache
                if ((otherCache != currentMap) && (currentMap != null)) {
                    otherCache.merge(currentMap);
                }
                // The merged map becomes current but stays registered under currentFileName,
                // not under fileName. If currentFileName is empty, registerMap ignores it and
                // the map is held only by this field.
                currentMap = otherCache;
                // Register the new current cache
                registerMap(currentFileName, currentMap);
                // Delete the file from persistent storage
                File file = getFileStreamPath(fileName);
                // getFileStreamPath resolves the name inside the app's private files directory.
                String deletePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // No action needed
                        }
                    });
                    task.execute(deletePath);
                }
                // Mark the file as not found for the next request, so the file does not need to be opened
                markNotFound(this, fileName);
                // Now remove the map from the maplist if necessary
                registerMap(fileName, null);
                return(true);
            }
        }
        return(false);
    }

    /**
     * Makes the named cache the current one. An unregistered cache is created, registered
     * and loaded from persistent storage.
     *
     * @param fileName The cache file name
     * @param merge Whether the entries of the current cache are merged into a registered cache
     */
    final void openCache(String fileName, boolean merge) {
        AudioCacheMap map = findMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.statusListener = itemListener;
            registerMap(fileName, currentMap);
            // The new map is registered before the load starts, so findMap can find it by this
            // name once the result arrives. The LOADED result is handled later, after
            // currentFileName has been set below, and its check needs that name.
            loadCache(fileName);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            // A map that is already registered keeps its own entries. The current entries are
            // added to it only when merge is requested and it is a different map.
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        currentFileName = fileName;
    }

    /**
     * Closes the named cache when it is the current one. Its map stays registered, so a save
     * that is still starting can find it.
     */
    final void closeCache(String fileName) {
        if (fileName != null && fileName.equals(currentFileName)) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentMap.statusListener = itemListener;
            currentFileName = "";
        }
    }

    // AudioCacheService implementation

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and later. The id "audio_cache" must match the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The notification is hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (currentMap == null || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        currentMap.statusListener = itemListener;
        // Start listening for downloader changes
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velraren.android.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velraren.android.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velraren.android.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.velraren.android.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velraren.android.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Start listening for saver changes
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velraren.android.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velraren.android.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velraren.android.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty string means no save is in progress, and the same holds for
                // loadingFileName below.
                savingFileName = "";
            }
        }
        // Start listening for loader changes
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velraren.android.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velraren.android.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.velraren.android.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velraren.android.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // Start listening for updater changes
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velraren.android.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.velraren.android.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.velraren.android.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are unregistered above, so this instance never receives the result of this
        // save.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        // After destruction currentMap is null, and every accessor below falls back to an empty
        // default.
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.velraren.android.AudioCache.action.START")) {
            // Do nothing, the default state for this service is to be running
        }
        else if (action.equals("com.velraren.android.AudioCache.action.SAVE_CACHE")) {
            // Save the persistent map
            String fileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
            // An empty name falls back to the open cache. If that is empty too, saveCache ignores
            // the request.
            if ((fileName == null) || fileName.length() == 0) {
                // If no filename is set, use the currently open cache
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status has changed since the
            // last load or save.
            if (intent.getBooleanExtra("com.velraren.android.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(fileName);
                }
            }
            else {
                saveCache(fileName);
            }


        }
        else if (action.equals("com.velraren.android.AudioCache.action.LOAD_CACHE")) {
            // Add a map to any maps currently being managed
            String fileName = intent.getStringExtra("com.velraren.android.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0)) {
                // If no filename is set, use the currently open cache
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        }
        else if (action.equals("com.velraren.android.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.velraren.android.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.velraren.android.extra.FROM_URI"),
                    intent.getBooleanExtra("com.velraren.android.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.velraren.android.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.velraren.android.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.velraren.android.AudioCache.action.DELETE")) {
            deleteCached(
                    intent.getStringExtra("com.velraren.android.extra.FROM_URI")
            );
        }
        // The service is not restarted after the system kills it unless new start requests are
        // pending.
        return(START_NOT_STICKY);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means a later bind to this service is delivered to onRebind.
        return(true);
    }

    // AudioCacheService methods

    /**
     * Starts the saving process if the cache has changed since it was loaded or saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Save changes to persistent storage
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * @return Whether the cache has changed in-memory since it was last loaded or saved.
     */
    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so there is nothing to save until an item status changes.
        // lastSavedTime moves only when a SAVED result for the current save arrives.
        return(lastChangedTime > lastSavedTime);
    }
    
    /**
     * Stores a map into the service under a reference name, or removes it when the map is
     * {@code null}.
     * @param fileName The reference name for the map
     * @param map The map to register
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        // The registry is static, so it is shared by every instance and outlives the service.
        // ConcurrentHashMap rejects null keys and values, which is why null names and maps never
        // reach put.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the map where a particular file is being managed. The indicated map may or may not be the active
     * one for the running app. Use this if your app needs to review the state of a cache which isn't currently
     * open.
     */
    public static AudioCacheMap findMap(String fileName) {
        // Returns null for a null or empty name, before anything is registered, or for an unknown
        // name.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return(cacheMaps.get(fileName));
            }
        }
        return(null);
    }

    // Remembers in the preferences that the named cache file is gone
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // The preferences are private to the app and hold one "notfound_" key per cache file
            // name.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts downloading an entry unless it is already cached.
     * @return {@code true} if the download was started or the entry is already cached or pending.
     */
    public final boolean startDownload(String uri) {
        // Never overwrites and never autoplays.
        return download(uri, false, false, null);
    }
    /**
     * Starts downloading an entry unless it is already cached.
     * @return {@code true} if the download was started or the entry is already cached or pending.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // If the file is already in the queue, it is up to the user to decide what to do with it
        if (isPending(uri)) {
            return(true);
        }
        // Notify the user we have started downloading so the service stays in the foreground
        // and doesn't get killed if the user leaves the activity.
        showForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build()
        );
        if (currentMap != null && uri != null && uri.length() > 0) {
            boolean isCached = false;
            // With overwrite set, the cache check is skipped. Without it, an entry counts as
            // cached only when its file still exists on disk.
            if (!overwrite && currentMap.isCached(uri)) {
                File file = new File(currentMap.getPath(uri));
                isCached = file.exists();
            }
            if (isCached) {
                // Update the file status
                currentMap.setStatus(uri, CacheItem.Status.READY);

                // Notify listeners that the file is already in the cache
                String path = currentMap.getPath(uri);
                broadcastAlreadyInCache(uri, path);
                finishDownload();
                return(true);
            }
            else if (NetworkCheck.isAvailable()) {
                // Set the item to queued
                currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                // Set up the directory for the cache if it isn't already done
                File file = new File(currentMap.getCacheDirectory());
                // The return value is ignored because mkdirs returns false when the directory
                // already exists.
                file.mkdirs();
                // Set the destination filename
                String fileName = currentMap.generateFileName(uri);
                // The file name must be stored before getPath is read for TO_PATH below.
                currentMap.setFileName(uri, fileName);
                // Start loading the file
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.velraren.android.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.velraren.android.extra.TO_PATH", currentMap.getPath(uri));
                downloadIntent.putExtra("com.velraren.android.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velraren.android.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver compares this extra on result broadcasts with
                // currentFileName to decide whether a result belongs to the current cache.
                downloadIntent.putExtra("com.velraren.android.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.velraren.android.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.velraren.android.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cache check above is skipped.
                downloadIntent.putExtra("com.velraren.android.extra.OVERWRITE", false);
                // Disallow the standard unacceptable MIME types
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Responses of these types are not accepted as audio.
                downloadIntent.putStringArrayListExtra("com.velraren.android.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);
                // The uri is tracked after the service starts, so a later call for it returns
                // early at the top of this method.
                trackPendingDownload(uri);
                return(true);
            }
        }
        // Nothing to download: balance the notification shown above
        finishDownload();
        return(false);
    }

    // CacheControl listener for status changes to items

    private CacheControl.StatusListener itemListener = new CacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Listen for cache changes and schedule them for saving
            lastChangedTime = System.currentTimeMillis();
            // Also notify listeners that an item has changed
            Intent intent = new Intent();
            intent.setAction("com.velraren.android.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name.
            intent.putExtra("com.velraren.android.extra.STATUS", status.name());
            intent.putExtra("com.velraren.android.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    public final String getCacheDirectory() {
        if (currentMap != null) {
            return (currentMap.getCacheDirectory());
        }
        return("");
    }

    public final boolean isCached(String uri) {
        if (currentMap != null) {
            return (currentMap.isCached(uri));
        }
        return(false);
    }

    public final String getCachePath(String uri) {
        if (currentMap != null) {
            return (currentMap.getPath(uri));
        }
        return("");
    }

    public final String getCacheFileName(String uri) {
        if (currentMap != null) {
            return (currentMap.getFileName(uri));
        }
        return("");
    }

    public final boolean hasItem(String uri) {
        if (currentMap != null) {
            return (currentMap.hasItem(uri));
        }
        return(false);
    }

    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return (currentMap.getItem(uri));
        }
        // Without a current map this returns an empty item instead of null.
        return(CacheItem.empty());
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress);
        }
    }

    public final void setProgress(String uri, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(uri, progress, status);
        }
    }

    public final void setPersistent(String uri, boolean persistent) {
        if (currentMap != null) {
            // Persistence here is the cached flag of the entry.
            currentMap.setCached(uri, persistent);
        }
    }

    public final void setFileAvailable(String uri, boolean available) {
        setPersistent(uri, available);
    }

    // The progress of an item holds its saved playback position
    public final void setSavedPosition(String uri, int position) {
        setProgress(uri, position);
    }

    /**
     * Returns whether the given uri is queued or being downloaded.
     */
    final boolean isPending(String uri) {
        return(pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    private void trackPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                // The set is dropped when it becomes empty. isPending treats null as empty, and
                // trackPendingDownload recreates the set.
                pendingDownloads = null;
            }
        }
    }

    // Allow the service to be stopped after this if no more downloads are pending
    // And stop the service if no downloads are pending
    private void finishDownload() {
        // Every finished, cancelled or failed pending download lowers the count by one. It is
        // clamped back to zero so extra results cannot push it negative. Only when it reaches zero
        // are unsaved changes saved and the foreground state dropped, and passing true to
        // stopForeground also removes the notification.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused, so content text and progress carry over
            // between updates until they are set again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return(notificationBuilder);
    }

    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return ("");
        }
        // Example: "/a/b/song.mp3" gives "song.mp3". A backslash is looked for only when there is
        // no slash, so "C:\\x\\y.mp3" gives "y.mp3". A path with no delimiter is returned whole,
        // and a trailing "/" gives "".
        int delimiterPos = path.lastIndexOf('/');
        if (delimiterPos < 0) {
            delimiterPos = path.lastIndexOf('\\');
        }
        if (delimiterPos >= 0) {
            path = path.substring(delimiterPos + 1);
        }
        return(path);
    }

}
