/*
 * Plays the playlist's tracks on one MediaPlayer. onStartCommand dispatches the actions: play
 * leads to startTrack, which prepares the track asynchronously; onPrepared starts it, and
 * onCompletion moves on through the playlist or stops. onError counts the error, stops and
 * broadcasts a message. setState is the only place that mirrors the state into the playlist,
 * broadcasts STATE_CHANGED and enters or leaves the foreground. A PLAY request that carries a load
 * intent fires it and waits; the static playlist callbacks post to the main thread and match the
 * waiting request by playlist id.
 */
package com.velraren.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist set with setPlaylist on a MediaPlayer: bundled asset tracks, remote files and
 * live streams. Clients bind to it with the START action and drive it with the play, pause, stop,
 * previous and next actions; it reports through local broadcasts and stays in the foreground,
 * with a notification naming the track, while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; Stopped is both the starting
     * state and the state after stop().
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.velraren.android.audio.action.";
    private static final String EXTRA_PREFIX = "com.velraren.android.extra.";
    private static final String BROADCAST_PREFIX = "com.velraren.android.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running service, read and written on the main thread only.
     */
    private static AudioService instance;

    /**
     * Errors since a client last reset it to 0.
     */
    int errorCount;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * true only between onPrepared and the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean resumeEnabled;
    /**
     * Starting in Stopped makes the first play request always start a track rather than resume
     * one.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * A PLAY request waiting for the playlist with this id to be loaded, and the track it plays.
     */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is not null.
     */
    private int pendingTrack;

    /**
     * Called by the playlist manager on its worker thread with the playlist it loaded. A PLAY
     * request waiting for that playlist plays its track from it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        onPlaylistArrived(playlist, true);
    }

    /**
     * Called by the playlist manager on its worker thread with the playlist an expansion replaces.
     * The load a pending PLAY request waits for has then ended without a saved playlist, so the
     * request is dropped rather than left to fire on some later load.
     */
    public static void onPlaylistExpanded(Playlist oldPlaylist) {
        onPlaylistArrived(oldPlaylist, false);
    }

    private static void onPlaylistArrived(final Playlist arrived, final boolean play) {
        // Posting to the main looper moves the work off the manager's worker thread, so instance
        // and the pending fields are only touched on the main thread, the same thread
        // onStartCommand runs on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A destroyed service, a service with no waiting request, or a playlist with
                // another id leaves things as they are; only the awaited id clears the request.
                if (service != null && service.pendingPlaylistId != null &&
                    service.pendingPlaylistId.equals(arrived.id)) {
                    service.pendingPlaylistId = null;
                    if (play) {
                        service.setPlaylist(arrived);
                        // play() clamps and checks the stored track against the loaded playlist,
                        // so an index that is out of range plays nothing.
                        service.play(service.pendingTrack);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set so the static playlist callbacks can reach the running service; onDestroy clears it
        // after the player is released.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The activity binds with the START intent and sometimes with a PLAY intent.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // With no TRACK_INDEX extra, the first track is played.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            // A request carrying a playlist id and a load intent plays once that playlist is
            // loaded (onPlaylistLoaded); any other play request replaces a waiting one.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Both the load intent and the id are needed to wait. Any other PLAY sets this to
            // null, which drops an earlier waiting request.
            pendingPlaylistId = loadIntent != null ? intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID") : null;
            if (pendingPlaylistId != null) {
                pendingTrack = index;
                try {
                    // The load intent asks for the playlist; the answer comes back through
                    // onPlaylistLoaded or onPlaylistExpanded.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // If the intent was cancelled, no load will answer, so the request is dropped
                    // and nothing plays.
                    pendingPlaylistId = null;
                }
            }
            else {
                play(index);
            }
        }
        else if (getPauseAction().equals(action)) {
            // A preparing track is not paused; the request is ignored until the track is Playing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            // When the playlist reports a track to move to, its new current item is started;
            // otherwise the current playback is left as it is.
            if (playlist != null && playlist.previous())
                startTrack();
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                startTrack();
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // its process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played keeps playing; the new playlist is used from the next request on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Stored only: the service never pauses on its own, so there is nothing it would resume.
     */
    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // These defaults cover the time before any playlist has been set.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Remote files and live streams are streamed; bundled assets are not.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getPosition() {
        // player is null, or not yet prepared, whenever prepared is false, so the flag must be
        // checked before any call on the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 until the track is prepared and for live streams.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    /**
     * Continues a paused track when it is the one asked for; a track already playing or preparing
     * goes on; any other track starts from the beginning.
     */
    private void play(int index) {
        // -1 (no current track) plays the first one.
        index = Math.max(index, 0);
        // An index the playlist rejects, such as 5 in a three-track list, changes nothing,
        // including the state.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        // Items are compared by value. For example, while paused on track 2, PLAY 2 resumes it,
        // PLAY 3 starts track 3, and PLAY 2 while Playing or Preparing does nothing.
        if (state != State.Stopped && AudioItem.same(playlist.getCurrentItem(), currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack();
    }

    /**
     * Prepares the playlist's current item asynchronously; onPrepared starts it.
     */
    private void startTrack() {
        // The old player is released first so that only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        // A null or empty title falls back to the url.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
            : currentItem.url;
        // Both broadcasts go out before the player is built, so the UI names the track even if
        // preparing it fails.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED")
            .putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex()));
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
            .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isRemote()) {
                player.setDataSource(currentItem.url);
            }
            else {
                // Bundled tracks are named relative to the playlist's assets folder.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once its data source has been handed to the player.
                fd.close();
            }
            // Preparing is broadcast before prepareAsync, so listeners always see it before
            // onPrepared's Playing.
            setState(State.Preparing);
            player.prepareAsync();
        }
        catch (IOException e) {
            // An open or data source failure takes the same path as a player error: it is counted,
            // playback stops and ERROR is broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set before start, so position and duration queries work as soon as Playing
        // is broadcast.
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; when it reports no
        // further track, the service stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only ever incremented here; clients read it and reset it.
        ++errorCount;
        // Sent after STATE_CHANGED Stopped, which clears the activity's title, so the message stays.
        stop();
        broadcastManager.sendBroadcast(broadcast("ERROR")
            .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_player_error, nowPlayingText)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started state; clients that are still bound keep the service alive
        // until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so the flag never outlives a release.
        prepared = false;
    }

    /**
     * Broadcasts the state and keeps the service in the foreground only while it plays; a paused
     * track leaves its notification up.
     */
    private void setState(State newState) {
        state = newState;
        // Mirrors the state into the playlist so that holders of the playlist can read it without
        // the service.
        if (playlist != null)
            playlist.playerState = newState;
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
            .putExtra(EXTRA_PREFIX + "STATE", newState.name())
            .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
        // Each time the track is Playing, the notification is posted again with the current title.
        // Preparing leaves the foreground unchanged, Paused leaves the foreground but keeps the
        // notification, and Stopped also removes it.
        if (newState == State.Playing)
            startForeground(R.id.audio_player_notification, buildNotification());
        else if (newState != State.Preparing)
            stopForeground(newState == State.Stopped);
    }

    private Notification buildNotification() {
        // "fromNotification" keeps the opened player screen from starting a track of its own.
        Intent intent = new Intent(this, Audioplayer_1589992202_35d1d2c10b.class)
            .putExtra("fromNotification", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setShowWhen(false)
            .build();
    }

    private static Intent broadcast(String name) {
        // Receivers' intent filters must list CATEGORY_DEFAULT, since every category of a
        // broadcast has to be in the filter for it to match.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
