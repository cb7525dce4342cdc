/*
 * Downloads a URL to a local file on the IntentService worker thread. Each stage is announced as a
 * local broadcast (downloading, progress, downloaded, cancelled, error) that carries the request
 * intent's extras. Cancel requests are matched in onStartCommand on the main thread against the
 * URI and timestamp of the running task. They set volatile cancelled flags on the service and on
 * the current progress handler, and the handler reports them back through onProgress's return
 * value.
 */
package com.velraren.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads remote files.
 */
public class FileDownloader extends IntentService {

    /**
     * Replaced for each download; the cancel paths flip its flag so the running transfer sees the
     * cancel.
     */
    DownloadProgressHandler progressListener;
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, which is why they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Only ever set to true in this class; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, so every broadcast method relies on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it reaches the queue only so the service stops in turn
        if ("com.velraren.android.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
        // A timestamp of 0 means none was given, and it disables the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.velraren.android.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.velraren.android.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.velraren.android.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velraren.android.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the caller says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.velraren.android.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            // Download
            File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled download reports CANCELLED even when a
            // file object came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            // A null result here means downloadFile already broadcast an error for an IOException.
            if (outputFile != null) {
                broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
            }
        } else {
            // fromUri may be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips cancel matching and goes straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null
                    && action.equals("com.velraren.android.FileDownloader.action.CANCEL")) {
                String endUri = intent.getStringExtra("com.velraren.android.extra.FROM_URI");
                long endTimestamp = intent.getLongExtra("com.velraren.android.extra.TIMESTAMP", 0);
                boolean stopDownload = true;

                // Stop when no URI is given, or when the URI matches the current download
                // and the cancel request is not older than the timestamp that started this task.
                if (endTimestamp != 0 && timestamp != 0) {
                    stopDownload = endTimestamp >= timestamp;
                }

                // A null URI cancels whatever is running; an empty URI never matches, and the URI
                // must equal the current task's.
                if (endUri == null
                        || (endUri.length() > 0
                        && endUri.equals(fromUri)
                        && stopDownload)) {
                    // Both flags are set because HttpClientUtil sees cancellation only through the
                    // handler, while onHandleIntent checks the service field.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so its next progress callback reports the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Downloads the file
     *
     * @param fromUri              Uri to download file from
     * @param toPath               Where to download the file to
     * @param acceptHeader         HTTP_ACCEPT header value
     * @param unacceptableMimeTypes The blacklist of unacceptable MIME types
     * @param overwrite            Whether to overwrite the existing file if any
     * @param intent               Reference intent
     * @return the downloaded (or already existing) file, or null if the download failed
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);

            if (outputFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName != null) {
                    outputFile = new File(outputFile, fileName);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // When overwrite is false and the file exists, it is returned without any network use
            // or DOWNLOADING broadcast.
            if (overwrite || !outputFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Keeps Wi-Fi awake for the transfer. Without reference counting, the single
                // release in finally undoes the acquire however many times it was called.
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);

                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            ex.printStackTrace();
                        }
                    }

                    String toPathLocal = outputFile.getAbsolutePath();
                    broadcastDownloading(fromUri, toPathLocal, intent);

                    // Download the file from server
                    progressListener = new DownloadProgressHandler(fromUri, new Intent(intent));
                    HttpClientUtil.getFile(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    return outputFile;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), intent);
                } finally {
                    // Runs on every exit, including the successful return, so the lock is never
                    // left held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return outputFile;
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include any extras from the base intent
        if (baseIntent != null) {
            // Base extras go in first, so the FROM_URI and TO_PATH values put below override any
            // keys of the same name.
            intent.putExtras(baseIntent.getExtras());
        }

        intent.putExtra("com.velraren.android.extra.FROM_URI", fromUri);
        intent.putExtra("com.velraren.android.extra.TO_PATH", toPath);

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the bytes received so far and the total set by setTotalBytes.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include any extras from the base intent
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }

        intent.putExtra("com.velraren.android.extra.FROM_URI", fromUri);
        intent.putExtra("com.velraren.android.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.velraren.android.extra.TOTAL_BYTES", totalBytes);

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include any extras from the base intent
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }

        intent.putExtra("com.velraren.android.extra.FROM_URI", fromUri);
        intent.putExtra("com.velraren.android.extra.TO_PATH", toPath);

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Besides the copied request extras, it adds only FROM_URI, which may be null if no download
     * has started.
     */
    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include any extras from the base intent
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }

        intent.putExtra("com.velraren.android.extra.FROM_URI", fromUri);

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velraren.android.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include any extras from the base intent
        if (baseIntent != null) {
            intent.putExtras(baseIntent);
        }

        intent.putExtra("com.velraren.android.extra.FROM_URI", fromUri);
        // The message may be null, since it comes from an exception's getMessage.
        intent.putExtra("com.velraren.android.extra.ERROR_MESSAGE", errorMessage);

        // Broadcast
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Download progress callback handler
     */
    final class DownloadProgressHandler implements HttpClientUtil.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        /**
         * Written from the service's cancel paths on other threads and read in onProgress on the
         * worker thread.
         */
        volatile boolean cancelled;

        DownloadProgressHandler(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until the downloader calls this, which affects the buffer size and the
            // progress totals.
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Buffer size is 5% of the total size, but at least 2 MB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Broadcast progress
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }
    }

}
