/*
 * Robolectric tests that start the playlist manager service by calling onStartCommand directly,
 * with Intents built like the audio player's, and collect every local broadcast it sends into a
 * list. The helpers then poll that list while idling the main looper, which is where
 * LocalBroadcastManager delivers. Each job leaves its result in two places: the current playlist,
 * read and written through the manager's static getCurrentPlaylist and setCurrentPlaylist, and a
 * stored status that readStatus returns. setUp clears the current playlist before each test. The
 * cancel test holds the worker in mid-job, first with a named pipe and then with the
 * AssetManager's monitor. The last test runs the real player activity twice so both its
 * first-start and later-start paths are covered.
 */
package com.velraren.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static com.velraren.android.Audioplayer_1589992202_35d1d2c10b_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's jobs, each started by the Intent the audio player builds for it, and the
 * player's own use of them: first start expands and saves, a later start loads, Refresh re-expands.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * PM prefixes both the actions ("action.") and the broadcasts ("broadcast."), while X prefixes
     * every extra key.
     */
    private static final String PM = "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.";
    private static final String X = "com.velraren.android.PlaylistManager.extra.";
    /**
     * Name of the saved playlist in the app's files directory; a load of this name after a save
     * reads back what was written.
     */
    private static final String FILE = "Audioplayer_1589992202_35d1d2c10b_playlist.json";
    /**
     * One day in milliseconds, used as a max age so loose that a just-saved playlist always counts
     * as fresh.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. run clears the list first, and find returns the first one with
     * a given action.
     */
    private final List<Intent> got = new ArrayList<>();
    private Audioplayer_1589992202_35d1d2c10b_PlaylistManager manager;
    /**
     * Raised before every onStartCommand so each start of the service gets its own id.
     */
    private int startId;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // The receiver listens for all five broadcasts. CATEGORY_DEFAULT is added so broadcasts
        // that carry it still match, because every category of an intent must be in the filter.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PM + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Built through Robolectric so onCreate runs; this one instance receives every start in a
        // test unless it is replaced.
        manager = Robolectric.buildService(Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class).create().get();
        // The current playlist is static on the manager class and so would outlive a test; it is
        // cleared so each test starts with no playlist.
        setCurrentPlaylist(null);
    }

    @Test
    public void saveWritesPlaylistThatLoadsBack() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("list", "Title");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.addTracks(new String[] { "a.wav", "http://127.0.0.1/b", "c.wav" }, new String[] { "A", "B", "C" },
            new String[] { "a", "b", "c" }, new String[] { "FILE", "LIVE_STREAM", "FILE" });
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        setCurrentPlaylist(saved);
        // The SAVED broadcast echoes the file name in its FILENAME extra, and the stored status
        // becomes SAVED.
        assertEquals(FILE, run(action("SAVE", FILE), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));

        // With a one-day max age the just-saved file loads, and the broadcast carries the
        // builder's id "list".
        assertEquals("list", run(load(FILE, DAY), "PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = getCurrentPlaylist();
        // The load builds a new object rather than handing back the saved instance; the checks
        // below compare its items, index, title and modes field by field.
        assertNotSame(saved, loaded);
        assertEquals(saved.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Title", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        // null leaves the FILENAME extra out (see action) and "" sends an empty one; both end in
        // an ERROR broadcast with ERROR_SAVING.
        for (String name : new String[] { null, "" }) {
            assertStatus(run(action("SAVE", name), "ERROR"), PlaylistStatus.ERROR_SAVING);
        }
    }

    @Test
    public void loadTellsFreshStaleMissingAndUnreadable() throws Exception {
        Playlist twoHoursOld = playerPlaylist();
        // The playlist is two hours old. Against DAY it is FRESH, but against a one-hour max age
        // it is STALE because 2 h exceeds 1 h.
        twoHoursOld.timestamp = System.currentTimeMillis() - 2 * 3600000L;
        setCurrentPlaylist(twoHoursOld);
        run(action("SAVE", FILE), "PLAYLIST_SAVED");
        run(load(FILE, DAY), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        assertStatus(run(load(FILE, 3600000L), "PLAYLIST_NOT_LOADED"), PlaylistStatus.STALE);
        assertStatus(run(load("missing.json", DAY), "PLAYLIST_NOT_LOADED"), PlaylistStatus.NOT_FOUND);
        // Mode 0 is MODE_PRIVATE. The truncated JSON makes the load fail with PLAYLIST_NOT_LOADED
        // and ERROR_LOADING, whereas a missing name gives the ERROR broadcast.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertStatus(run(load("broken.json", DAY), "PLAYLIST_NOT_LOADED"), PlaylistStatus.ERROR_LOADING);
        for (String name : new String[] { null, "" }) {
            assertStatus(run(load(name, DAY), "ERROR"), PlaylistStatus.ERROR_LOADING);
        }
    }

    @Test
    public void expandFillsFromBundledArraysThenSaves() throws Exception {
        setCurrentPlaylist(playerPlaylist());
        // An expand with the save flag broadcasts EXPANDED and then SAVED; run waits for the
        // second, so got.get(0) is the first.
        run(expand(FILE), "PLAYLIST_SAVED");
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        // The expanded broadcast carries the id that playerPlaylist set.
        assertEquals("Audioplayer_1589992202_35d1d2c10b/playlist_0", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_titles);
        // The expanded playlist holds exactly one item per entry of the files array, in array
        // order, with titles from the titles array.
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], expanded.getItem(i).url);
            assertEquals(titles[i], expanded.getItem(i).title);
        }
        run(load(FILE, DAY), "PLAYLIST_LOADED");
        assertEquals(expanded.items, getCurrentPlaylist().items);

        // An empty name only expands; a missing one with the save flag expands, then fails saving.
        got.clear();
        // Both starts go in without waiting in between. The ERROR comes from the null-name job,
        // and the count of 3 (EXPANDED, EXPANDED, ERROR) expects the two jobs to be handled in
        // start order.
        manager.onStartCommand(expand(""), 0, ++startId);
        manager.onStartCommand(expand(null), 0, ++startId);
        assertStatus(await("ERROR"), PlaylistStatus.ERROR_SAVING);
        assertEquals(3, got.size());
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", got.get(1).getAction());

        setCurrentPlaylist(null);
        // With the current playlist cleared there is nothing to expand, so the job fails before
        // any save.
        assertStatus(run(expand(FILE), "ERROR"), PlaylistStatus.ERROR_EXPANDING); // no playlist to expand
    }

    @Test
    public void cancelEndsRunningLoadOrExpand() throws Exception {
        // A load held open reading a pipe: the stored status says what runs.
        File pipe = new File(app.getFilesDir(), "pipe.json");
        // mkfifo creates a named pipe, and a reader opening it blocks until a writer opens it,
        // which holds the load in progress. The host must provide mkfifo and it must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        manager.onStartCommand(load(pipe.getName(), DAY), 0, ++startId);
        // A thread stuck opening the pipe waits in native code rather than on a Java monitor, so
        // the worker is expected not to be BLOCKED.
        waitFor(PlaylistStatus.LOADING, false);
        // During a load only isBusyLoading reports true.
        assertTrue(isBusyLoading(app));
        assertFalse(isBusySaving(app) || isExpanding(app));
        // The cancel is sent while the load is held. Opening the pipe for writing then lets the
        // reader go on, and closing after one byte gives it end of file, so the worker reaches the
        // cancel check and reports CANCELLED_LOADING.
        manager.onStartCommand(action("CANCEL", null), 0, ++startId);
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write('{');
        }
        assertStatus(await("ERROR"), PlaylistStatus.CANCELLED_LOADING);
        assertFalse(isBusyLoading(app));
        // An expand that reaches the cancelled manager reports the cancel alone.
        setCurrentPlaylist(playerPlaylist());
        got.clear();
        // This manager still carries the cancel, so the expand reports only CANCELLED_EXPANDING
        // and sends neither EXPANDED nor SAVED.
        manager.onStartCommand(expand(FILE), 0, ++startId);
        manager.onStartCommand(action("SAVE", "other.json"), 0, ++startId);
        await("PLAYLIST_SAVED");
        // The save that follows works normally, giving exactly two broadcasts: the cancelled
        // expand, then SAVED.
        assertEquals(2, got.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), got.get(0).getStringExtra(X + "STATUS"));

        // An expand held inside its reading of the track arrays.
        manager = Robolectric.buildService(Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class).create().get();
        setCurrentPlaylist(playerPlaylist());
        got.clear();
        // While this thread holds the AssetManager's monitor, the worker reading the track arrays
        // stalls in the BLOCKED state, which waitFor(EXPANDING, true) waits for. The cancel is
        // sent before the monitor is released.
        synchronized (app.getAssets()) {
            manager.onStartCommand(expand(FILE), 0, ++startId);
            waitFor(PlaylistStatus.EXPANDING, true);
            // During an expand all three busy checks are true.
            assertTrue(isExpanding(app) && isBusyLoading(app) && isBusySaving(app));
            manager.onStartCommand(action("CANCEL", null), 0, ++startId);
        }
        assertStatus(await("ERROR"), PlaylistStatus.CANCELLED_EXPANDING);
        // Only the ERROR broadcast arrives: no EXPANDED, no SAVED, and the playlist file is never
        // written.
        assertEquals(1, got.size());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void playerExpandsFirstLoadsLaterAndRefreshes() throws Exception {
        Host.bindServices();
        ActivityController<Audioplayer_1589992202_35d1d2c10b> first =
            Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class).setup();
        // On the first start there is no saved file, so the first broadcast is NOT_LOADED. The
        // player then expands and saves, and its list shows the three bundled tracks.
        settleUntil("PLAYLIST_SAVED");
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The first activity is torn down and given time to settle, so its work is finished before
        // the second start.
        first.pause().stop().destroy();
        Host.settle(200);

        got.clear();
        // The second start finds the file the first one saved, so its first broadcast is LOADED.
        Audioplayer_1589992202_35d1d2c10b later = Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class).setup().get();
        settleUntil("PLAYLIST_LOADED");
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
        assertEquals(3, ((RecyclerView) later.findViewById(R.id.recycler)).getAdapter().getItemCount());

        MenuItem refresh = ((Toolbar) later.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        got.clear();
        // Refresh expands the menu item's action view and shows it while the expand runs; the view
        // collapses once EXPANDED has arrived.
        assertTrue(shadowOf(later).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView().isShown());
        settleUntil("PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
    }

    private Intent action(String action, String filename) {
        Intent intent = new Intent(PM + "action." + action, null, app, Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class);
        // A null filename leaves the extra out entirely, which is how the tests send a missing
        // name.
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    /** As the player's loadSavedPlaylist builds it. */
    private Intent load(String filename, long maxAge) {
        return action("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the player's expandPlaylist builds it. */
    private Intent expand(String filename) {
        return action("EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audioplayer_1589992202_35d1d2c10b_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audioplayer_1589992202_35d1d2c10b_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1589992202_35d1d2c10b_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1589992202_35d1d2c10b_track_types);
    }

    /** The empty playlist the player hands over before expanding. */
    private Playlist playerPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audioplayer_1589992202_35d1d2c10b/playlist_0";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        return builder.build();
    }

    private Intent run(Intent intent, String broadcast) throws Exception {
        got.clear();
        // Clears the earlier broadcasts, starts the job under a fresh start id, then waits for the
        // named broadcast.
        manager.onStartCommand(intent, 0, ++startId);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle (about 5 s). On timeout it
        // throws an AssertionError that lists what did arrive; otherwise it returns the first
        // match.
        for (int i = 0; i < 500 && find(broadcast) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (find(broadcast) == null)
            throw new AssertionError("no " + broadcast + " in " + got);
        return find(broadcast);
    }

    private void settleUntil(String broadcast) throws Exception {
        // Up to 50 settles of 100 ms each; the await that follows makes the final check and gives
        // a readable failure.
        for (int i = 0; i < 50 && find(broadcast) == null; i++)
            Host.settle(100);
        await(broadcast);
    }

    /** The first broadcast of that name received, or null. */
    private Intent find(String broadcast) {
        for (Intent intent : got)
            if (intent.getAction().equals(PM + "broadcast." + broadcast))
                return intent;
        return null;
    }

    private void waitFor(PlaylistStatus status, boolean workerBlocked) throws Exception {
        // Polls up to 500 times at 10 ms. Each round checks the stored status and whether any
        // thread whose name contains "PlaylistManager" is BLOCKED. Both must match, so false
        // requires that no such thread is blocked.
        for (int i = 0; i < 500; i++) {
            boolean blocked = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                blocked |= thread.getName().contains("PlaylistManager") && thread.getState() == Thread.State.BLOCKED;
            if (readStatus(app) == status && blocked == workerBlocked)
                return;
            Thread.sleep(10);
        }
        fail("no " + status);
    }

    private void assertStatus(Intent broadcast, PlaylistStatus status) {
        // The broadcast's STATUS extra is the enum name, and it must agree with the status stored
        // for the app.
        assertEquals(status.name(), broadcast.getStringExtra(X + "STATUS"));
        assertEquals(status, readStatus(app));
    }
}
