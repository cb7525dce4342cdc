/*
 * Tests the service without its screen. play() sets a playlist and sends a PLAY Intent, request()
 * sends control actions, and both call Host.settle to deliver the Intent and run the looper.
 * idle() only advances the looper, so shadowed players prepare, finish or fail on schedule. A
 * receiver registered in setUp turns each local broadcast into a string in events, and take()
 * drains them, so each assertion sees only what happened since the previous take. The single
 * posted notification, read through the shadow NotificationManager, is checked for the current
 * title.
 */
package com.velraren.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven as the player screen drives it: playlist set directly, requests by Intent,
 * results read from its local broadcasts and its foreground notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The receiver and the Intents build every extra key from this prefix, so it must match the
     * keys the service uses.
     */
    private static final String EXTRA = "com.velraren.android.extra.";
    /**
     * Used as the id of every playlist built here.
     */
    private static final String FOLDER = "Audioplayer_1589992202_35d1d2c10b/playlist_0";

    /**
     * Filled in broadcast order with a state name, "text:" plus the now-playing text, or "error:"
     * plus the message.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;
    /**
     * Created only by the remote-track test; tearDown skips it when null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Gives each test a fresh service, since bindServices clears Host's static map.
        Host.bindServices();
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.velraren.android.broadcast.STATE_CHANGED");
        filter.addAction("com.velraren.android.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.velraren.android.broadcast.ERROR");
        // A filter may list categories an Intent lacks, so this only widens matching to broadcasts
        // that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // The state extra wins over the text, so a broadcast with both is recorded as its
                // state. One with neither is taken as an error, whose message may be null.
                events.add(state != null ? state : text != null ? "text:" + text
                    : "error:" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
    }

    @Test
    public void playsBundledAndRemoteTracks() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // The declared length of 3 must equal the three zero bytes written.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since that port was chosen only when the server was
        // created.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The device reads a 3 s length from the file and takes a second to buffer it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 1000));
        Playlist playlist = playlist(new String[] {"track_1.wav", url}, "Bundled", "Remote");

        play(playlist, 0);
        // Host's default MediaInfo has no preparation delay, so the bundled track reaches
        // Preparing and Playing within play's settle.
        assertEquals(Arrays.asList("text:Bundled", "Preparing", "Playing"), take());
        assertEquals("Bundled", service.getNowPlayingText());
        // 2000 is Host's default length for sources no test describes.
        assertEquals(2000, service.getDuration());
        assertEquals("Bundled", notificationTitle());

        play(playlist, 1);
        assertEquals(Arrays.asList("text:Remote", "Preparing"), take());
        // The duration is -1 while the remote source is still preparing.
        assertEquals(-1, service.getDuration());
        // One second covers the registered preparation delay.
        idle(1000);
        assertEquals(Collections.singletonList("Playing"), take());
        assertEquals("Remote", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals("Remote", notificationTitle());
    }

    @Test
    public void controlsChangeStateAndTrackByRepeatMode() throws Exception {
        Playlist playlist = bundled();
        play(playlist, 0);
        // Drops the first start's events so the next check sees only the resume.
        take();
        request(service.getPauseAction());
        assertEquals(AudioService.State.Paused, service.getState());
        play(playlist, 0);
        // Resumed, not prepared again.
        assertEquals(Arrays.asList("Paused", "Playing"), take());

        request(service.getNextAction());
        assertTrack(1, "Track 2");
        request(service.getPreviousAction());
        assertTrack(0, "Track 1");
        // Clears the events of the two track changes, so the empty-list check sees only the step
        // back that does nothing.
        take();
        // Repeat off: nothing before the first track.
        request(service.getPreviousAction());
        assertEquals(Collections.emptyList(), take());
        assertTrack(0, "Track 1");
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        request(service.getPreviousAction());
        // With three tracks, stepping back from index 0 wraps to index 2, and stepping on from 2
        // wraps to 0.
        assertTrack(2, "Track 3");
        request(service.getNextAction());
        assertTrack(0, "Track 1");

        request(service.getStopAction());
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop also leaves the foreground state and removes its notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void completionAdvancesRepeatsOrStopsByRepeatMode() throws Exception {
        Playlist playlist = bundled();
        play(playlist, 1);
        // 2000 ms is the full default length, so track 2 completes and the next one starts.
        idle(2000);
        assertTrack(2, "Track 3");
        // take() clears the events of that advance.
        take();
        // Repeat off: the last track's end stops.
        idle(2000);
        // Only the state change is broadcast; no text follows the stop.
        assertEquals(Collections.singletonList("Stopped"), take());
        assertTrue(notifications().isEmpty());

        // With ONE_TRACK, completion restarts the same track, which is why the same three events
        // repeat.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(playlist, 0);
        // Clears play's own events so the list below holds only the restart.
        take();
        idle(2000);
        assertEquals(Arrays.asList("text:Track 1", "Preparing", "Playing"), take());
        assertTrack(0, "Track 1");

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 2);
        // From the last index, ALL_TRACKS wraps completion to index 0.
        idle(2000);
        assertTrack(0, "Track 1");
    }

    @Test
    public void failingSourcesEndInErrorWithoutAdvancing() throws Exception {
        int port;
        // The socket is closed when the try block ends, leaving a loopback port on which nothing
        // listens.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + port + "/gone.mp3";
        // The shadow player throws this exception as soon as the source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreachable), new IOException("Connection refused"));
        play(playlist(new String[] {unreachable}, "Gone"), 0);
        // The error comes after the Stopped state, and no Preparing is broadcast.
        assertEquals(Arrays.asList("text:Gone", "Stopped", "error:Unable to play Gone"), take());
        // play() reset the count to 0, so one failed source counts once.
        assertEquals(1, service.errorCount);
        assertTrue(notifications().isEmpty());

        // A source that fails while playing stops there; the next track is not started.
        String dropping = "http://127.0.0.1:" + port + "/drop.mp3";
        // Two seconds long with no preparation delay. The error below fires at 500 ms, halfway
        // through the idle(1000) that follows.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dropping), info);
        play(playlist(new String[] {dropping, "track_1.wav"}, "Drop", "Next"), 0);
        // Discards the start events so the list below holds only the failure.
        take();
        idle(1000);
        // Stopped comes before the error and no text:Next follows, so the second track never
        // starts.
        assertEquals(Arrays.asList("Stopped", "error:Unable to play Drop"), take());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void playRequestWithLoadIntentPlaysTheLoadedPlaylist() throws Exception {
        // The playlist is saved under this file name, which the load Intent below reads back.
        String file = "Audioplayer_1589992202_35d1d2c10b_playlist.json";
        Playlist saved = bundled();
        new Playlist.Serializer(saved).save(app, file);
        // As the player screen builds it for the cache service to fire after a download.
        Intent play = new Intent("com.velraren.android.audio.action.PLAY", null, app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 2)
            .putExtra(EXTRA + "PLAYER_TYPE", 0)
            .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
            .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audioplayer_1589992202_35d1d2c10b_PlaylistManager.getNamePrefix())
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(),
                Audioplayer_1589992202_35d1d2c10b_PlaylistManager.createLoadIntent(app, file), 0));
        // Empty at first, so the playlist found afterwards can only have come from the load
        // Intent.
        assertNull(service.getPlaylist());
        // Robolectric records this start, and Host.settle below hands it to the service.
        PendingIntent.getService(app, RequestCodes.next(), play, 0).send();
        // Each settle(20) usually makes one pass, so this allows up to 200 passes and stops as
        // soon as the service plays.
        for (int i = 0; i < 200 && !service.isPlaying(); i++)
            Host.settle(20); // the load runs on the manager's worker thread
        // The matching id shows the service took the loaded playlist.
        assertEquals(saved.id, service.getPlaylist().id);
        // Index 2 from the Intent selects Track 3.
        assertEquals(Arrays.asList("text:Track 3", "Preparing", "Playing"), take());
        assertTrack(2, "Track 3");
    }

    private Playlist bundled() {
        Resources res = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = FOLDER;
        // The four resource arrays run in parallel: file, title, description and type of each
        // bundled track.
        return builder.addTracks(res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_files),
            res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_titles),
            res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_descriptions),
            res.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_types)).build();
    }

    private Playlist playlist(String[] files, String... titles) {
        String[] types = new String[files.length];
        // One type per file, each "FILE".
        Arrays.fill(types, "FILE");
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = FOLDER;
        // The titles serve as descriptions too.
        return builder.addTracks(files, titles, titles, types).build();
    }

    /** As the player screen's play button and list do. */
    private void play(Playlist playlist, int index) throws Exception {
        service.setPlaylist(playlist);
        // Reset on every play so each scenario counts only its own errors.
        service.errorCount = 0;
        service.setResumeEnabled(false);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", index));
        // A 100 ms settle makes up to about five passes, each moving the looper 50 ms, so media
        // time runs on during it.
        Host.settle(100);
    }

    private void request(String action) throws Exception {
        app.startService(new Intent(action, null, app, AudioService.class));
        Host.settle(100);
    }

    private static void idle(long millis) {
        // Unlike Host.settle, this delivers no recorded service Intents. It only runs looper work
        // due within the span, such as preparation, completion or a scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> take() {
        // Copied before clearing so the returned list does not change with later broadcasts.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private void assertTrack(int index, String text) {
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(text, service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
        // The foreground notification must name the same track.
        assertEquals(text, notificationTitle());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private String notificationTitle() {
        // Exactly one notification must exist before its title is read.
        assertEquals(1, notifications().size());
        return String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
