/*
 * Drives the download-cache services end to end under Robolectric. A loopback HttpServer serves
 * fixed bodies, each test starts a service with an Intent, and the receiver collects local
 * broadcasts that await polls for by short name. setUp keeps the AudioCacheService instance, so
 * tests can check its items, and tearDown unregisters, destroys that service and frees any held
 * response. The state shared across helpers is the received list, the release latch and the
 * notification captured when progress is broadcast.
 */
package com.velraren.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService, FileDownloader and the cache services, each driven through its Intent
 * against an HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key, so X + "TO_PATH" is the full key.
     */
    private static final String X = "com.velraren.android.extra.";
    /**
     * Filled with 7 in the static block, so the byte comparison checks real content and not only
     * the length.
     */
    private static final byte[] SONG = new byte[3000];
    // Longer than the downloader reads at a time
    private static final byte[] LONG = new byte[4 << 20];

    static {
        Arrays.fill(SONG, (byte) 7);
    }

    private final List<Intent> received = new ArrayList<>();
    /**
     * The /slow.mp3 handler waits on this for up to 10 s; the cancel test and tearDown count it
     * down, so no server thread waits past a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Taken when PROGRESS arrives, because the download notification is gone by the time
     * DOWNLOADED is seen.
     */
    private Notification progressNotification;
    private Application app;
    private AudioCacheService service;
    private HttpServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (name(intent).equals("FileDownloader.PROGRESS")) {
                progressNotification = notification();
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.bindServices();
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioCacheService.class);
        // Port 0 makes the system pick a free port; url reads it back from the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Handlers run on pooled threads, so /slow.mp3 blocking on the latch does not stall other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG, SONG.length));
        // Same bytes as /song.mp3 under an HTML type; the error test expects this to fail, so the
        // type alone makes the difference.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html", SONG, SONG.length));
        // Sends a part, then the rest only when released
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", LONG, 1000));
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every broadcast a test awaits must be listed here, or await times out.
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR"}) {
            filter.addAction("com.velraren.android." + action);
        }
        // A filter rejects intents carrying categories it lacks, so adding DEFAULT lets broadcasts
        // sent with that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The broadcast manager outlives the test, so the service must let go of it
        service.onDestroy();
        // Frees a handler still waiting on the latch, so stopping the server does not leave a
        // thread blocked for up to 10 s.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFetchesIntoCacheThenAnswersAlreadyInCache() throws Exception {
        String uri = download("/song.mp3");
        String path = await("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH");
        // names keeps each name once, so repeated PROGRESS broadcasts still give three entries in
        // arrival order.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names("FileDownloader."));
        assertEquals(path, await("AudioCache.DOWNLOADING").getStringExtra(X + "TO_PATH"));
        Intent progress = await("FileDownloader.PROGRESS");
        // await returns the first PROGRESS, so for this 3000-byte body the first report already
        // covers the whole file.
        assertEquals(SONG.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        // The file is stored directly inside the cache directory.
        assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(SONG.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // No notification is left after a finished download.
        assertNull(notification());

        // The same uri a second time fetches nothing and answers ALREADY_IN_CACHE with the path of
        // the first download.
        download("/song.mp3");
        assertEquals(path, await("AudioCache.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(notification());
    }

    @Test
    public void downloadOfHtmlOrFromUnreachableServerEndsInError() throws Exception {
        // Binding and then closing a socket gives a loopback port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        // The absolute URL passes through url unchanged.
        for (String path : new String[] {"/page.mp3", "http://127.0.0.1:" + socket.getLocalPort() + "/song.mp3"}) {
            String uri = download(path);
            Intent error = await("AudioCache.ERROR");
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertFalse(error.getStringExtra(X + "ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isCached(uri));
            assertNull(notification());
        }
        // Failed downloads leave no partial files behind.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);

        // Without a network nothing is fetched, and the notification goes away again
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String uri = download("/song.mp3");
        // This case sends no broadcast to wait for, so the test only waits a fixed time.
        Host.settle(300);
        // Without a network no cache item is created at all.
        assertFalse(service.hasItem(uri));
        assertNull(notification());

        // A start without extras is refused with an error
        app.startService(new Intent(app, FileDownloader.class));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                await("FileDownloader.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = download("/slow.mp3");
        String path = await("FileDownloader.DOWNLOADING").getStringExtra(X + "TO_PATH");
        // A PROGRESS shows the first 1000 bytes arrived, so the cancel hits a running download.
        await("FileDownloader.PROGRESS");
        // The uri, timestamp and the service's current cache file name identify which download to
        // cancel.
        app.startService(new Intent("com.velraren.android.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "AUDIO_CACHE_FILENAME", service.currentFileName));
        await("FileDownloader.CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertNull(notification());
        // Lets the server send the rest; the checks that follow show the cancelled download does
        // not resume or finish.
        release.countDown();
        Host.settle(500);
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "CANCELLED"), names("FileDownloader."));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        // The file on disk holds only what came before the cancel.
        assertTrue(new File(path).length() < LONG.length);

        // A cancel without extras cancels whatever runs
        received.clear();
        app.startService(new Intent("com.velraren.android.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        await("FileDownloader.CANCELLED");
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = download("/song.mp3");
        String path = await("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH");
        app.startService(cacheIntent("DELETE").putExtra(X + "FROM_URI", uri));
        Intent deleted = await("AudioCache.DELETED");
        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting keeps the item, resetting it to READY instead of removing it.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void saveCacheWritesFileThatLoadCacheReadsBack() throws Exception {
        // ONLY_IF_CHANGED makes the first save of an unchanged cache write nothing.
        Intent save = cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat").putExtra(X + "ONLY_IF_CHANGED", true);
        app.startService(save);
        Host.settle(300);
        assertFalse(app.getFileStreamPath("saved.dat").exists());

        // The download changes the cache, so the same save request now writes the file and sends
        // SAVED.
        download("/song.mp3");
        await("AudioCache.DOWNLOADED");
        app.startService(save);
        assertEquals("saved.dat", await("AudioCache.SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheMap saved = AudioCacheService.findMap("saved.dat");
        String content = describe(saved);

        // Loading sends both the loader's and the cache's LOADED, switches the current file name
        // and installs a new map with the same content.
        app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", "saved.dat"));
        await("AudioCacheLoader.LOADED");
        assertEquals("saved.dat", await("AudioCache.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals("saved.dat", service.currentFileName);
        AudioCacheMap loaded = AudioCacheService.findMap("saved.dat");
        assertNotSame(saved, loaded);
        assertEquals(content, describe(loaded));

        received.clear();
        app.startService(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", "missing.dat"));
        assertEquals("", await("AudioCache.ERROR").getStringExtra(X + "FILE"));
    }

    @Test
    public void mergeLoadMergesIntoCurrentCacheAndDeletesFile() throws Exception {
        String uri = download("/song.mp3");
        await("AudioCache.DOWNLOADED");
        String other = "http://127.0.0.1/other.mp3";
        // Builds a second map that records another uri as cached under other.mp3, to be merged
        // from merge.dat.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName(other, "other.mp3");
        map.setCached(other, true);
        AudioCacheSaver.write(app, "merge.dat", map);
        // One present and one absent file, both requested with MERGE_AND_DELETE.
        for (String fileName : new String[] {"merge.dat", "absent.dat"}) {
            app.startService(new Intent(app, AudioCacheLoader.class)
                    .putExtra(X + "FILENAME", fileName).putExtra(X + "MERGE_AND_DELETE", true));
        }
        assertEquals("merge.dat", await("AudioCache.LOADED").getStringExtra(X + "FILENAME"));
        await("AudioCacheLoader.FILE_NOT_FOUND");
        Host.settle(300);
        // The current cache keeps its own download and gains the merged uri.
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(other));
        assertFalse(app.getFileStreamPath("merge.dat").exists());
        SharedPreferences preferences = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // Both names end up flagged, the merged one after its file was deleted.
        assertTrue(preferences.getBoolean("notfound_merge.dat", false));
        assertTrue(preferences.getBoolean("notfound_absent.dat", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/song.mp3");
        // Goes straight to FileDownloader with a target folder and another cache file name,
        // bypassing AudioCacheService.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TO_PATH", app.getFilesDir().getPath())
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        String path = await("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The file takes the last path segment of the uri inside the given folder.
        assertEquals(new File(app.getFilesDir(), "song.mp3").getPath(), path);
        CacheItem item = AudioCacheLoader.read(app, "other.dat").getItem(uri);
        assertEquals("song.mp3", item.fileName);
        assertTrue(item.fileSaved);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The item is recorded in other.dat and not in the service's current map.
        assertFalse(service.hasItem(uri));
    }

    private void reply(HttpExchange exchange, String type, byte[] body, int first) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declares the full body length up front, so the client learns the total size even when
        // the body is held back.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, first);
            // Flushing pushes the first part out before the handler waits.
            out.flush();
            if (first < body.length) {
                // On timeout await returns false, and the rest is written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        }
        catch (InterruptedException e) {
            // The handler may only throw IOException, so the interrupt is wrapped in one.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        // Paths starting with "/" become URLs on the test server's port; anything else is used as
        // given.
        return path.startsWith("/") ? "http://127.0.0.1:" + server.getAddress().getPort() + path : path;
    }

    private Intent cacheIntent(String action) {
        return new Intent("com.velraren.android.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Sends DOWNLOAD for the uri (or path on the test server) after clearing the received broadcasts. */
    private String download(String uri) {
        received.clear();
        app.startService(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", url(uri)));
        // Returns the resolved uri, so the caller can look the item up in the service by the same
        // key.
        return url(uri);
    }

    private Intent await(String name) throws Exception {
        // Up to 100 rounds with a 50 ms settle between them; the first matching intent in arrival
        // order wins.
        for (int i = 0; i < 100; i++) {
            for (Intent intent : new ArrayList<>(received)) {
                if (name(intent).equals(name)) {
                    return intent;
                }
            }
            Host.settle(50);
        }
        fail("no " + name + " among " + names(""));
        // fail throws, so this return only satisfies the compiler.
        return null;
    }

    private static String name(Intent intent) {
        // "com.velraren.android.AudioCache.broadcast.DOWNLOADED" becomes "AudioCache.DOWNLOADED".
        return intent.getAction().replace("com.velraren.android.", "").replace(".broadcast", "");
    }

    /** Names of the received broadcasts of the prefix, each once, in order of arrival. */
    private List<String> names(String prefix) {
        // With prefix "FileDownloader." and several PROGRESS broadcasts, the result is
        // [DOWNLOADING, PROGRESS, DOWNLOADED].
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Intent intent : received) {
            if (name(intent).startsWith(prefix)) {
                names.add(name(intent).substring(prefix.length()));
            }
        }
        return new ArrayList<>(names);
    }

    private Notification notification() {
        // Null when no notification with the download id is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private static String describe(AudioCacheMap map) {
        // A TreeMap sorts by uri, so two maps with equal items give equal strings whatever order
        // map.items iterates in.
        TreeMap<String, String> items = new TreeMap<>();
        for (String uri : map.items.keySet()) {
            CacheItem item = map.getItem(uri);
            items.put(uri, item.fileName + " " + item.fileSaved + " " + item.status + " " + item.progress);
        }
        return items.toString();
    }
}
