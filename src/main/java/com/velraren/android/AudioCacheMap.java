/*
 * A concurrent map holding one CacheItem per uri. Setters go through item(), which creates the
 * entry when it is missing. Getters go through getItem(), which gives CacheItem.empty() for an
 * unknown uri without adding anything. Only setStatus notifies statusListener; AudioCacheLoader
 * and AudioCacheSaver read and fill the items directly. Stored file names are bare names, and they
 * are resolved against the audio_cache folder in the app's files directory.
 */
package com.velraren.android;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by uri. The files live in one cache directory.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String uri, String file, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Read by the saver on its worker thread while the service changes the map
    final Map<String, CacheItem> items;
    public MapListener deleteListener;
    public CacheControl.StatusListener statusListener;

    public AudioCacheMap(int capacity, MapListener deleteListener) {
        // The capacity is only an initial size hint; the map grows as items are added.
        items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    // Returns the item of the uri, adding an empty one when there is none
    final CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returning CacheItem.empty() spares callers a null check and keeps lookups from adding
        // entries.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String uri) {
        return getItem(uri).fileSaved;
    }

    public void setCached(String uri, boolean cached) {
        // Unlike reads, this adds an item for an unknown uri.
        item(uri).fileSaved = cached;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        // Only status changes reach the listener; changes to the file name, progress or saved flag
        // do not.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgress(String uri, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a status listener that reads the item already
        // sees the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * @return the full path of the uri's file, or an empty string when it has no file name
     */
    public String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getPath() : "";
    }

    public String getCacheDirectory() {
        // The path is rebuilt on each call from the application context, so it needs that context
        // to be available.
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * @return a new file name for the uri, keeping its extension, so no earlier file is reused
     */
    public String generateFileName(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Adds the items of the other map, replacing those with the same uri.
     */
    public void merge(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects, and a
        // change through either one shows in the other.
        items.putAll(other.items);
    }
}
