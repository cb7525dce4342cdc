package com.velraren.android;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so every user action on this screen is routed through methods of this
 * class.
 */
public class Audioplayer_1589992202_35d1d2c10b extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.OnCreateContextMenuListener {

    /**
     * Name of the cache map that cacheConnection switches the cache service to when it connects;
     * because the constant is non-empty, the length check there always passes.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Bundled cache file that cacheConnection asks AudioCacheLoader to merge and then delete,
     * unless the shared-preferences flag "notfound_" plus this name already records it as missing.
     */
    private static final String ACTIVITY_CACHE_FILENAME = "Audioplayer_1589992202_35d1d2c10b_cache.dat";
    /**
     * One stored playlist file shared by the LOAD, EXPAND and SAVE requests and by the load intent
     * built for download-and-play, so all of them read and write the same playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1589992202_35d1d2c10b_playlist.json";
    /**
     * Used as the playlist id both for the playlist built from resources in onCreate and for the
     * seed playlist handed to the manager in expandPlaylist, which keeps the two kinds of playlist
     * under one id.
     */
    private static final String PLAYLIST_FOLDER = "Audioplayer_1589992202_35d1d2c10b/playlist_0";
    /**
     * Passed as the MAX_AGE_MILLISECS extra of a LOAD request; 86400000 ms is 24 hours. onCreate
     * passes 0 instead when the track info dialog was showing or being fetched at recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * The five actions below must match what the playlist manager service broadcasts; onStart
     * registers PlaylistManagerReceiver for exactly these, and its onReceive branches on them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.broadcast.ERROR";

    /**
     * Context menu group ids: onCreateContextMenu puts the action in the group and the track
     * position in the item id, and onContextItemSelected reads both back. Menu groups and dialog
     * ids are separate number spaces, so DIALOG_TRACK_INFO sharing the value 2 with
     * GROUP_NOTIFICATION causes no clash.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_FROM_CACHE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_CACHED = 19;
    /**
     * These three codes do double duty: they are stored in pendingType, used as the runtime
     * permission request code, and mapped back to RingtoneManager types in requestSetSound and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it
     * stays apart from the 1 to 3 permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is enabled.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * -1 means not yet read; onCreate fills it from AppInfo, and the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Together with pendingPosition this holds the requested sound type (a REQUEST_* code) and
     * track position across the permission dialogs and the settings screen round trip; -1 means
     * nothing pending, and every path that finishes or abandons a request resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private int toolbarColor;
    private CacheCheckTask cacheCheckTask;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created lazily by showToast and then reused, with only its text replaced on each call.
     */
    private Toast toast = null;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Starting tint for the controls until applyColors replaces both values; secondaryColor is
     * used for the shuffle and repeat indicators in their inactive state.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Guards against double binding: onStart binds only when neither flag is set, playTrack binds
     * when not bound, and onStop unbinds when either is set, which also covers a bind still in
     * progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState records it, onPrepareDialog
     * scrolls back to it, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so after recreation onCreate treats the fetch as still pending.
     */
    AudioItem gettingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream whose info lookup came back empty; isNewHtml compares against it
     * so that the same stream is not queried again. It survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view was missing;
     * updateSeekBar and the broadcast handlers compare it with the no_track string.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Decides where the playlist comes from: true means the manager service loads, expands and
     * saves it; false means onCreate builds it from resource arrays and nothing is ever saved.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart; // auto play the first track when the playlist is loaded?
    private int autoPlayTrack = -1; // if set, auto play this track when the playlist is loaded
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every tick of blinkAction to alternate the current-time text between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private boolean retained;
    private int lastRotation = -1;
    private Playlist playlist;
    private CacheControl cacheControl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose expanded action view shows progress while the playlist expands;
     * null before the menu exists or when onCreateOptionsMenu removes the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * work in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Once bound, this connection takes the service out of the binder, refreshes the controls,
     * reconciles the activity's playlist with the one the service holds and then runs any
     * auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing the seek bar first lets the controls show whatever the service was
            // already playing before any playlist is handed over.
            updateSeekBar();

            // A service already paused on this playlist gets the same blinking time display that a
            // Paused broadcast would start.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist simply takes this one; error count and resume are
                // reset so it starts from a clean state.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so that current index and shuffle order in the list match
                    // what is playing. A service holding a different playlist is left untouched.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Auto-play runs here for the case where the playlist was ready before the service
                // connected; updateAdapter skips auto-play without a service, so the flags are
                // still set. Clearing them stops a second start from another path.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // With the service connected the icons can fall back to the service's modes if no
            // preference is available.
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is switched to this activity's cache file and asked to merge
     * the bundled cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            // switch the service over to this activity's cache file, saving the one it had open
            if (CACHE_FILENAME.length() > 0) {
                // Cases: a map is open under another name; with no name it is reopened under
                // CACHE_FILENAME with the true flag, otherwise the old file is saved and closed
                // first. A map already open under CACHE_FILENAME is left alone, and no map at all
                // means CACHE_FILENAME is opened with the false flag.
                if (cacheService.currentMap != null) {
                    if (!CACHE_FILENAME.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.openCache(CACHE_FILENAME, true);
                        }
                        else {
                            // The previous file is written out from currentMap before it is
                            // closed, while that map is still the one the service holds.
                            AudioCacheService.saveCache(cacheService.currentFileName, cacheService.currentMap);
                            cacheService.closeCache(cacheService.currentFileName);
                            cacheService.openCache(CACHE_FILENAME, false);
                        }
                    }
                }
                else {
                    cacheService.openCache(CACHE_FILENAME, false);
                }
            }
            // merge the bundled cache file unless it is already known to be missing
            if (ACTIVITY_CACHE_FILENAME.length() > 0) {
                boolean notFound = false;
                // The flag lives in the cache service's "AudioCacheService" preferences under
                // "notfound_" plus the file name; its default of false means a merge is attempted.
                SharedPreferences sharedPreferences = cacheService.getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(ACTIVITY_CACHE_FILENAME)),
                        false);
                }
                // No merge is requested when the bundled name is the file already open; the loader
                // is told to merge it into the cache and then delete it.
                if (!notFound && !ACTIVITY_CACHE_FILENAME.equals(cacheService.currentFileName)) {
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    intent.putExtra("com.velraren.android.extra.FILENAME", ACTIVITY_CACHE_FILENAME);
                    intent.putExtra("com.velraren.android.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Both cache-related references are dropped together so nothing keeps using a
            // disconnected service.
            cacheServiceBound = false;
            cacheControl = null;
        }
    };
    /**
     * Each tick toggles the current-time view between visible and invisible, giving the blinking
     * paused display; startBlink schedules it and resetBlink stops it and forces the view visible
     * again. Nothing happens while the view has not been looked up.
     */
    private BlinkTimer blinkAction = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player about once a second: it writes the position to the seek bar and time text,
     * then reposts itself only while the service reports playing, so pausing or stopping ends the
     * loop until updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none to give; the time text then falls back
            // to "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeUtils.formatTime(position));
            }
            else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", album "A", artist "B", empty year
     * gives "Song (A, B)"; only artist "B" and year "Y" gives "Song (B, Y)"; no metadata gives
     * "Song". Without a title the URL alone is used, and a null item gives empty text. The result
     * always passes through the listening_to format, even when that text is empty.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist)
                            trackInfo += ", " + artist;
                        if (hasYear)
                            trackInfo += ", " + year;
                    }
                    else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear)
                            trackInfo += ", " + year;
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                }
                else {
                    trackInfo = title;
                }
                if (item.shouldShareUrl()) {
                    if (trackInfo.length() > 0)
                        trackInfo += " ";
                    trackInfo += item.url;
                }
            }
            else {
                // no title
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackInfo = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * First step of setting a sound once write-settings access is known: it records the request,
     * then either asks for storage permission, finishing in onRequestPermissionsResult, or, with
     * permission already granted, maps the REQUEST_* code to a RingtoneManager type and calls
     * setSound at once.
     */
    private void requestSetSound(final int type, final int pos) {
        pendingType = type;
        pendingPosition = pos;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // show explanation if user previously refused
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals the type passed in, so the request code still
                                // identifies the sound type in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audioplayer_1589992202_35d1d2c10b.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button abandon the request.
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else {
                // no explanation needed, just request permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // permission is already granted
            int setType;
            // An unknown type matches no case, so nothing is set, but the pending values are still
            // cleared below.
            switch (type) {
                case REQUEST_RINGTONE:
                    setType = RingtoneManager.TYPE_RINGTONE;
                    setSound(pos, setType);
                    break;

                case REQUEST_NOTIFICATION:
                    setType = RingtoneManager.TYPE_NOTIFICATION;
                    setSound(pos, setType);
                    break;

                case REQUEST_ALARM:
                    setType = RingtoneManager.TYPE_ALARM;
                    setSound(pos, setType);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver adopts a loaded playlist or falls back to expanding one.
     */
    private void loadSavedPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.action.LOAD",
            null, this, Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Finishes a stream info lookup: the task fields are cleared at once, and the dialog work is
     * posted to the main-thread handler because the listener that calls this may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream that gave no info is not queried again
                    if ((info == null || info == StreamInfo.empty()) && isNewHtml(item.url))
                        lastBadHtml = item.url;
                }
            });
        }
    }

    // transfer data to variables that will be used in onPrepareDialog
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String lineSeparator = System.getProperty("line.separator");
        if (info != null && info != StreamInfo.empty()) {
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            trackInfoShoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable and uses the secondary color; SHUFFLE keeps the
     * current drawable and takes the primary color, so the indicator lights up.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int newColor = -1;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    break;

                case SHUFFLE:
                    newColor = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, stores it
     * under "PLAYLIST_MODE" and shows the toast text if any; the options menu passes null text, so
     * no toast appears there.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE rebuilds the order; switching to SEQUENTIAL leaves any old shuffle
            // order in place.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean copied = false;
                    // The service playlist reuses the local shuffle order when the sizes agree or
                    // it has no items, so both lists advance in the same order. Example: local
                    // order of 10 and 10 service items means copied; 12 service items means the
                    // service shuffles on its own.
                    if (playlist != null && playlist.shuffleOrder != null) {
                        if (audioPlaylist.items == null || audioPlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == audioPlaylist.items.size()) {
                            audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            copied = true;
                        }
                    }
                    if (!copied)
                        audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the preference is stored before getShuffleMode
                // is next asked.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int newColor = -1;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryColor;
                    repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, whichever exist, then updates
     * the icon, stores the mode under "REPEAT_MODE" and shows the toast text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Pause is shown only while the service is playing this screen's playlist, so playback started
     * from another playlist shows the play button here. The buttons are looked up lazily in case
     * they were missing earlier.
     */
    private void updatePlayPause(boolean playing) {
        // show pause when playing, play when not
        playing = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is not connected or the name is empty; otherwise it checks
     * that the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL counts as not new, so onPrepareDialog shows empty info for it without starting a
     * lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant write-settings access through the system settings page for this
     * package; the answer returns in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes
     * the request from pendingType and pendingPosition, so those must stay set until then.
     */
    private void requestWriteSettings(final int type, final int pos) {
        pendingType = type;
        pendingPosition = pos;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velraren.android"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // hands the loaded playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds no playlist yet, the loaded one is handed over directly without
        // any matching.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                Playlist oldPlaylist = playlist;
                // Compares the activity's previous playlist with the service's one, first by
                // reference and then field by field; the instanceof check also rules out a null
                // previous playlist.
                boolean arePlaylistsEqual =
                    oldPlaylist == currentPlaylist ||
                        (oldPlaylist instanceof Playlist &&
                            ObjectUtils.areEqual(currentPlaylist.ownerClass, oldPlaylist.ownerClass) &&
                            ObjectUtils.areEqual(currentPlaylist.id, oldPlaylist.id) &&
                            ObjectUtils.areEqual(currentPlaylist.sourceType, oldPlaylist.sourceType) &&
                            ObjectUtils.areEqual(currentPlaylist.folder, oldPlaylist.folder) &&
                            ObjectUtils.areEqual(currentPlaylist.shuffleMode, oldPlaylist.shuffleMode) &&
                            ObjectUtils.areEqual(currentPlaylist.timestamp, oldPlaylist.timestamp) &&
                            ObjectUtils.areEqual(currentPlaylist.repeatMode, oldPlaylist.repeatMode) &&
                            ObjectUtils.areEqual(currentPlaylist.source, oldPlaylist.source) &&
                            ObjectUtils.areEqual(currentPlaylist.items, oldPlaylist.items) &&
                            ObjectUtils.areEqual(currentPlaylist.shuffleOrder, oldPlaylist.shuffleOrder));

                if (!arePlaylistsEqual) {
                    // The service is playing some other playlist, so it is left alone and keeps
                    // what it has.
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is kept and reused in the loaded playlist if it
                    // still points at the item being played; otherwise a new position is searched.
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 ||
                        !AudioItem.same(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        position = -1;
                        if (currentItem != null) {
                            if (loadedPlaylist.items != null) {
                                int trackCount = loadedPlaylist.items.size();
                                for (int i = 0; i < trackCount; ++i) {
                                    if (currentItem.equals(loadedPlaylist.items.get(i))) {
                                        position = i;
                                        break;
                                    }
                                }
                            }
                            // Second try matches on URL, ignoring case. Example: a track whose
                            // title changed in the loaded list no longer equals the playing item,
                            // but its URL still matches, giving its index.
                            if (position == -1) {
                                String trackUrl = currentItem.url;
                                if (loadedPlaylist.items != null && trackUrl != null) {
                                    int trackCount = loadedPlaylist.items.size();
                                    for (int i = 0; i < trackCount; ++i) {
                                        if (trackUrl.equalsIgnoreCase(loadedPlaylist.items.get(i).url)) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A position of -1 or one past the end is not applied, leaving the loaded
                    // playlist's own index.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audioplayer_1589992202_35d1d2c10b.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A pickedColor of -1 means no swatch color, so the toolbar theme's text color is used;
     * without a toolbar theme primaryColor keeps its previous value. The secondary color is
     * derived from the theme for that primary, or equals the primary without a theme. Play, pause,
     * previous, next, title and both times use the primary color, and the shuffle and repeat
     * indicators use the secondary one.
     */
    private void applyColors(int pickedColor) {
        if (pickedColor == -1) {
            // no color picked, use the toolbar theme's foreground color
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        }
        else {
            primaryColor = pickedColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme),
                primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index, a non-live item
     * and, for ringtones, telephony, showing a long toast at the first check that fails. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type. Both callers pass only
     * the three RingtoneManager types, so getSoundName never throws here.
     */
    private void setSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLive()) {
                        // live URLs cannot be set
                        Toast.makeText(Audioplayer_1589992202_35d1d2c10b.this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audioplayer_1589992202_35d1d2c10b.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Audioplayer_1589992202_35d1d2c10b.this, SetRingtoneService.class);
                        intent.putExtra("com.velraren.android.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velraren.android.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.velraren.android.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Audioplayer_1589992202_35d1d2c10b.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audioplayer_1589992202_35d1d2c10b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audioplayer_1589992202_35d1d2c10b.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then cached for later calls.
     */
    private void setTimeTotal(String timeTotal) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeTotal);
    }

    /**
     * Starts a track: the local playlist's index is moved, the item is fetched through the adapter
     * (no adapter or a bad position means nothing happens), the playlist goes to the service and a
     * play request with TRACK_INDEX is sent. Without a bound connection it also binds with the
     * same intent; otherwise it refreshes the seek bar.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velraren.android.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    /**
     * Builds the event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is set even when the view is missing, so the text survives recreation and later
     * comparisons still work.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A seed playlist with
     * id, current modes and owner class is published first, and SAVE_AFTER_EXPANDING lets the
     * manager store the result itself. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, which
     * hides the progress shown below.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_FOLDER;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audioplayer_1589992202_35d1d2c10b_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velraren.android.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audioplayer_1589992202_35d1d2c10b_track_files);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audioplayer_1589992202_35d1d2c10b_track_titles);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audioplayer_1589992202_35d1d2c10b_track_descriptions);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audioplayer_1589992202_35d1d2c10b_track_types);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter or points the existing one at the current playlist, restores the saved
     * scroll position and then runs any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;
        // get the adapter, or create it if necessary
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScroll();
        // Auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on a different
                // playlist, so returning to this screen does not interrupt playback. The requested
                // track is cleared whether it played or not.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayOnStart) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                        playTrack(0);
                }
                else
                    return; // leave autoplay off
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A fixed preferences file holding the shuffle and repeat modes; it is separate from the
     * getPreferences file that saveScroll uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velraren.android.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to the playlist, the service, then OFF only when the preference read returns
     * null, which readRepeatPref does only without a preferences object, since a missing key
     * defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode pref = readRepeatPref();
        // if no pref, see what the player is set to
        if (pref == null) {
            if (playlist != null)
                pref = playlist.repeatMode;
            else if (audioService != null)
                pref = audioService.getRepeatMode();
            else
                pref = Playlist.RepeatMode.OFF;
        }
        return pref;
    }

    /**
     * Same order of sources as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode pref = readShufflePref();
        // if no pref, see what the player is set to
        if (pref == null) {
            if (playlist != null)
                pref = playlist.shuffleMode;
            else if (audioService != null)
                pref = audioService.getShuffleMode();
            else
                pref = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return pref;
    }

    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to the top of the list,
     * and scrolls to it.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current track.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The test that decides whether broadcasts, controls and the seek bar should follow the
     * service: true only when the service holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The running flag keeps repeated Paused events from posting the blink runnable more than
     * once.
     */
    private void startBlink() {
        if (blinkAction != null) {
            BlinkTimer timer = blinkAction;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only card is treated as unmounted here, whereas
     * CacheCheckTask accepts read-only storage.
     */
    private static boolean isStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Shows progress if the menu already exists; otherwise onCreateOptionsMenu starts it once the
     * refresh item is found.
     */
    private void showRefreshItem() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Clearing the flag too stops a later menu rebuild from restarting the progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. While this
     * playlist plays, the bar is enabled and, once the player is prepared, filled with duration,
     * position and times, with polling started if playing. Otherwise the bar, times, title and
     * blink are all reset.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it still reads no_track, so an error message set earlier stays
                    // visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeUtils.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    max = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (max != -1) {
                        String timeTotal = TimeUtils.formatTime(max);
                        setTimeTotal(timeTotal);
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the time text
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setTimeCurrent(TimeUtils.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The list is redrawn so its rows rebind against the now-idle player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager for saving to PLAYLIST_FILENAME; it is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.action.SAVE",
            null, this, Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class);
        intent.putExtra("com.velraren.android.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1589992202_35d1d2c10b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The time text is forced visible so a stop during an invisible blink phase does not leave it
     * hidden.
     */
    private void resetBlink() {
        if (blinkAction != null && timeCurrentView != null) {
            blinkAction.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            String event = Audioplayer_1589992202_35d1d2c10b.getEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Only a valid position gets a menu; each entry's item id is the position and its group is
        // the action, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // a ringtone can only be set on devices with telephony hardware
            if (showRingtoneOption && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1589992202_35d1d2c10b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only when the "material" theme is enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: with access granted the pending request continues
     * through requestSetSound, which then checks storage permission; without it the request is
     * dropped. The base class always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS: {
                // continue requested operation if we got permission
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestSetSound(pendingType, pendingPosition);
                    }
                }
                else {
                    // we don't have the permission
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service each time, even if another one
                // was playing, and starts at the current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velraren.android.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velraren.android.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = Audioplayer_1589992202_35d1d2c10b.getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // pause
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While this playlist plays, the service moves to the previous track; otherwise
                // only the local cursor moves and the list is redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    // go to previous track
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service skips while this playlist plays, otherwise
                // only the local cursor advances, counted as a manual move.
                if (isPlayingPlaylist()) {
                    // go to next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-state toggle with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu, so -1 goes straight to the
     * base class. The three sound actions run a chain: without write-settings access
     * requestWriteSettings opens the settings screen, onActivityResult calls requestSetSound,
     * which may ask for storage permission, and onRequestPermissionsResult finally calls setSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            int group = item.getGroupId();
            switch (group) {
                case GROUP_RINGTONE:
                    if (showRingtoneOption) {
                        // check permission
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_RINGTONE, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (showNotificationOption) {
                        // check permission
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (showAlarmOption) {
                        // check permission
                        if (canWriteSettings()) {
                            requestSetSound(REQUEST_ALARM, position);
                        }
                        else {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = describeItem(selectedItem);
                                // Empty share text falls back to the listening_to format with the
                                // app name.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectItem = playlist.getItem(position);
                        if (selectItem != null) {
                            // Only stores the item and shows the progress dialog; onPrepareDialog
                            // for that dialog starts the actual lookup.
                            gettingTrackInfo = selectItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_PLAY_FROM_CACHE: {
                    playTrack(position);
                    String event = Audioplayer_1589992202_35d1d2c10b.getEventName();
                    String label = getActivityTitleForAnalytics();
                }
                break;

                case GROUP_PAUSE:
                    // Pause and stop act only when this playlist is playing and the chosen row is
                    // its current track.
                    if (audioService != null && isPlayingPlaylist() && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && isPlayingPlaylist() && playlist.isCurrent(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the player seeks to 0 and the saved position is
                        // reset; for any other track only the saved position is reset, so its next
                        // play starts from the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSavedPosition(playlist.getTrackUrl(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getTrackUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    // cache the track and play it once it is available
                    if (playlist != null) {
                        AudioItem selectItem = playlist.getItem(position);
                        // Only remote, non-live items can be downloaded.
                        if (selectItem != null && selectItem.isRemote() && !selectItem.type.isLive()) {
                            // A separate request code for each PendingIntent keeps the play and
                            // load intents from matching an existing PendingIntent and replacing
                            // its extras.
                            int reqCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectItem.title;
                            Intent playIntent = new Intent("com.velraren.android.audio.action.PLAY", null, this,
                                AudioService.class);
                            playIntent.putExtra("com.velraren.android.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.velraren.android.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.velraren.android.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.velraren.android.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1589992202_35d1d2c10b_PlaylistManager.getNamePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.velraren.android.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1589992202_35d1d2c10b_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                            // The play intent carries its own pending intent for reloading the
                            // saved playlist, so playback can find the playlist after the download
                            // finishes.
                            playIntent.putExtra("com.velraren.android.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                reqCode,
                                playIntent,
                                0);
                            if (playPendingIntent != null) {
                                // The bound cache service is called directly; without it the same
                                // download with autoplay is requested through a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectItem.url, false, true, playPendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.velraren.android.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velraren.android.extra.FROM_URI", selectItem.url);
                                    intent.putExtra("com.velraren.android.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velraren.android.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                String event = Audioplayer_1589992202_35d1d2c10b.getEventName();
                                String label = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectItem = playlist.getItem(position);
                        if (selectItem != null && selectItem.isRemote() && !selectItem.type.isLive()) {
                            Intent intent = null;
                            // Without a bound cache service the download goes through a DOWNLOAD
                            // intent with autoplay off.
                            if (audioCacheService == null) {
                                intent = new Intent("com.velraren.android.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velraren.android.extra.FROM_URI", selectItem.url);
                                intent.putExtra("com.velraren.android.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.startDownload(selectItem.url);
                            }
                        }
                    }
                    break;

                case GROUP_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem selectItem = playlist.getItem(position);
                        if (selectItem != null) {
                            Intent intent = null;
                            if (audioCacheService == null) {
                                intent = new Intent("com.velraren.android.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velraren.android.extra.FROM_URI", selectItem.url);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCached(selectItem.url);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectItem = playlist.getItem(position);
                        if (selectItem != null) {
                            AudioCacheService cacheService = this.audioCacheService;
                            String audioUrl = selectItem.url;
                            // A cancel is sent only for a URL whose cache status is QUEUED or
                            // DOWNLOADING, together with the current time and the open cache file
                            // name.
                            if (cacheService.currentMap != null && audioUrl != null && audioUrl.length() > 0) {
                                CacheItem.Status status = cacheService.currentMap.getStatus(audioUrl);
                                if (status == CacheItem.Status.QUEUED ||
                                    status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.velraren.android.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.velraren.android.extra.FROM_URI", audioUrl);
                                    intent.putExtra("com.velraren.android.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                    intent.putExtra("com.velraren.android.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control stub, wires the buttons and list, restores state, decides on auto-play
     * and obtains a playlist. If the manager is already loading, its broadcast will deliver the
     * playlist; expandable playlists are loaded from the saved file; others are built here from
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1589992202_35d1d2c10b_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        layoutManager = new LinearLayoutManager(this); // kept so the scroll position can be saved and restored
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);
        boolean trackInfo = false;
        if (savedInstanceState != null) {
            trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending counts as showing track info when choosing the load age below.
            if (gettingTrackInfo != null)
                trackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A launch intent can name a track to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // We check the saved instance state so autoplay is not triggered on configuration change
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is busy loading, its result arrives by broadcast, so only the flags
        // and the progress display are restored here.
        if (!Audioplayer_1589992202_35d1d2c10b_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead of the usual age when track info was showing or being
                // fetched.
                loadSavedPlaylist(!showingTrackInfo && !trackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_FOLDER;
                builder.state = Playlist.Builder.State.STARTED;
                Resources resources = getResources();
                final String[] trackFiles = resources.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_files);
                final String[] trackTitles = resources.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_titles);
                final String[] trackDescriptions = resources.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_descriptions);
                final String[] trackTypes = resources.getStringArray(R.array.Audioplayer_1589992202_35d1d2c10b_track_types);
                builder.items = null;
                boolean cancelled = false;
                // The four arrays must have equal length. Example: 3 files, 3 titles, 3
                // descriptions but 2 types leaves items null, and the playlist is built with no
                // items.
                if (trackFiles != null && trackTitles != null && trackDescriptions != null &&
                    trackTypes != null && trackFiles.length == trackTitles.length &&
                    trackFiles.length == trackDescriptions.length &&
                    trackFiles.length == trackTypes.length) {
                    builder.items = new ArrayList<>(trackFiles.length);
                    for (int i = 0; i < trackFiles.length; ++i) {
                        if (builder.state == Playlist.Builder.State.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String trackFile = trackFiles[i];
                        String trackType = trackTypes[i];
                        AudioItem.Type playerType =
                            AudioItem.Type.valueOf(trackType);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.url = trackFile;
                        itemBuilder.title = trackTitles[i];
                        itemBuilder.description = trackDescriptions[i];
                        itemBuilder.type = playerType;
                        AudioItem item = itemBuilder.build();
                        builder.items.add(item);
                    }
                }
                // Timestamp and COMPLETE are set only when the loop was not cut short.
                if (!cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.COMPLETE;
                }
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            if (Audioplayer_1589992202_35d1d2c10b_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // change the volume control stream to music so the hardware volume buttons do what you expect
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();
        // Theme-based colors are used until onToolbarSwatchReady supplies swatch colors.
        applyColors(-1);
    }

    /**
     * Managed dialogs: each is created once per id and then reused, and onPrepareDialog fills it
     * on every showDialog; removeDialog drops it so the next show creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and drops the
                        // dialog; with no task running nothing else happens.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed, and the refresh item is kept only for
     * expandable playlists; a progress request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its listener does not try to show dialogs after the
        // activity is destroyed.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so the base class also sees them; the repeat items
     * count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh: {
                handled = true;
                // Saving the scroll first lets updateAdapter restore the same position after the
                // expanded playlist arrives.
                saveScroll();
                expandPlaylist();
                String event = Audioplayer_1589992202_35d1d2c10b.getEventName();
                String label = getActivityTitleForAnalytics();
            }
            break;

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case R.id.share: {
                handled = true;
                String text = "";
                // Prefers the service's now-playing text when the player is prepared, skipping the
                // no_track text; otherwise the playlist's current item is described the same way
                // as the context menu share.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,
                            title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                        AppInfo.getAppName(this, this.accentColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
            }
            break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved whenever the screen leaves the foreground, for
        // restoreScroll to use later.
        saveScroll();
        retained = false;
    }

    /**
     * For the info dialog each section is shown only when its text is non-empty, hiding heading,
     * divider and text otherwise. For the progress dialog the lookup is started here: live streams
     * use the stream info task, bundled assets the asset task, and other items the online task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the text has been laid out; before
                    // layout there is no height to scroll into.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem aItem = gettingTrackInfo;
            if (aItem != null) {
                if (aItem.type.isLive()) {
                    // A URL that last returned nothing is not queried again; empty info is shown
                    // straight away.
                    if (isNewHtml(aItem.url)) {
                        gettingTrackInfo = aItem;
                        ShoutcastInfoTask.Listener streamInfoListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStreamInfoReady(StreamInfo info) {
                                showTrackInfo(aItem, info);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(streamInfoListener);
                        currentTask = task;
                        task.execute(aItem.url);
                        return;
                    }
                    showTrackInfo(aItem, StreamInfo.empty());
                    return;
                }
                gettingTrackInfo = aItem;
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(String title, String album, String artist, String year) {
                        currentTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        // An empty or null title from the tag lookup falls back to the item's own
                        // title.
                        trackInfoTitle = title != null && title.length() > 0 ? title : aItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = aItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (aItem.isAsset()) {
                    // read metadata from the bundled asset
                    AssetTrackInfoTask task = new AssetTrackInfoTask(metadataListener);
                    currentTask = task;
                    try {
                        String path = aItem.url;
                        String folder = playlist.folder;
                        // Asset paths are prefixed with the playlist folder when one is set, for
                        // example folder "music" and url "a.mp3" gives "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(path); // path is relative to the /assets folder in this package
                        task.execute(afd);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                    }
                    return;
                }
                OnlineTrackInfoTask task = new OnlineTrackInfoTask(metadataListener);
                currentTask = task;
                task.execute(aItem.url);
                return;
            }
            // No item to look up, so the progress dialog is removed on the next main-loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem setShuffle = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (setShuffle != null) {
                    setShuffle.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem setRepeat = subMenu.findItem(checkId);
                if (setRepeat != null) {
                    setRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three sound codes sets the sound for pendingPosition; a denial does
     * nothing more. Either way the pending request is cleared at the end, including codes passed
     * on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status repeats the expansion and a
        // SAVED status reloads the file.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus expandStatus = Audioplayer_1589992202_35d1d2c10b_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED) {
                loadSavedPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are the ones onCreate reads back; the dialog's scroll offset is taken live
     * from its scroll view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.loadPlayMode(this);
        // Binds with a START request; the connection callback later reconciles playlists and runs
        // any pending auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velraren.android.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velraren.android.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // listen for broadcasts from service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velraren.android.broadcast.STATE_CHANGED");
            filter.addAction("com.velraren.android.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velraren.android.broadcast.POSITION_CHANGED");
            filter.addAction("com.velraren.android.broadcast.TRACK_CHANGED");
            filter.addAction("com.velraren.android.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                    filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velraren.android.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velraren.android.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls in line with the player on every start, even before the service
        // connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audioplayer_1589992202_35d1d2c10b_PlaylistManager.isBusySaving(this))
                savePlaylistFile();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Mirrors onStart: unbinding and unregistering here keeps callbacks from reaching a
        // stopped activity. A bind still in flight is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Progress is hidden so a stop in the middle of an expansion does not leave it showing.
        hideRefreshItem();
    }

    /**
     * -1 means no toolbar swatch, so the control background is left as it was; the body swatch
     * color, possibly -1, is passed on to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int bodySwatchColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(bodySwatchColor);
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on
     * storage and, when the service is available, with the player. It returns true when any entry
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheCheckTask extends AsyncTask {

        Audioplayer_1589992202_35d1d2c10b activity;

        // brings the cache state of every playlist item in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] items) {
            Playlist currentPlaylist = activity.playlist;
            boolean redraw = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as present here, since cached files only need to be
                // read.
                boolean extPresent = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowDownloading = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this playlist the playing item is AudioItem.empty(), so no row matches
                    // the playing track.
                    AudioItem playingItem = playlistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaPath = item.url;
                            boolean isPlayingItem = false;
                            if (playingItem != null && item.url != null && playingItem.url != null) {
                                // the items match if the URLs match without the query string
                                isPlayingItem = AudioItem.stripQuery(item.url)
                                    .equalsIgnoreCase(AudioItem.stripQuery(playingItem.url));
                            }
                            if (activity.audioCacheService.hasItem(mediaPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaPath);
                                // A saved file that is gone, or unreadable because storage is
                                // absent, is marked unavailable. Example: an item with fileSaved
                                // set but a deleted file is marked unavailable and the list is
                                // redrawn.
                                if (cacheItem.fileSaved) {
                                    if (!(extPresent && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFileAvailable(mediaPath, false);
                                        redraw = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (extPresent && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFileAvailable(mediaPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(mediaPath, CacheItem.Status.NONE);
                                    }
                                    redraw = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only when the cache policy allows
                                // it, and never for local or live items.
                                if (allowDownloading && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive())
                                        activity.audioCacheService.startDownload(item.url);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!playlistLoaded || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(mediaPath, CacheItem.Status.STOPPED);
                                    redraw = true;
                                }
                            }
                            // mirror the player's state on the current track
                            if (playlistLoaded && isPlayingItem) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING
                                        : CacheItem.Status.PLAYING;
                                }
                                else {
                                    // A player that is neither playing nor paused leaves the row's
                                    // status as it is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(mediaPath, status);
                                redraw = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only file availability is checked; player-related statuses
                    // are left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaPath = item.url;
                            if (activity.audioCacheService.hasItem(mediaPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaPath);
                                if (cacheItem.fileSaved) {
                                    if (extPresent && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileAvailable(mediaPath, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (extPresent && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFileAvailable(mediaPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(mediaPath, CacheItem.Status.NONE);
                                    }
                                }
                                redraw = true;
                            }
                        }
                    }
                }
            }
            return redraw;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object wantsRedraw) {
            Boolean redraw = (Boolean)wantsRedraw;
            if (!isCancelled() && redraw && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Follows the player's broadcasts, ignoring every one of them while the service plays some
     * other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // ignore it
                return;
            }
            if ("com.velraren.android.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velraren.android.extra.STATE");
                intent.getIntExtra("com.velraren.android.extra.PLAYER_TYPE", 0);
                AudioService.State state =
                    AudioService.State.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button shows, progress and time are reset to
                    // zero, and the service's text becomes the title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        resetBlink();
                        // A stop clears the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);
                        resetBlink();
                        break;

                    // Paused shows the play button and starts the blinking time display.
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velraren.android.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velraren.android.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeUtils.formatTime(position));
                }
            }
            else if ("com.velraren.android.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // display station info and title
                String info = intent.getStringExtra("com.velraren.android.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                }
                else if (audioService != null) { // stopped and there was a text
                    // Example: a Stopped player sending "Station X" while the title shows "Song"
                    // leaves the title blank rather than showing stale text.
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            info = "";
                    }
                }
                setTrackTitle(info);
            }
            else if ("com.velraren.android.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velraren.android.extra.ERROR_MESSAGE");
                // Errors replace the title; a null message leaves it unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velraren.android.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velraren.android.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED adopt the new playlist, NOT_LOADED falls
     * back to expanding, ERROR hides progress after a failed expansion, and SAVED is not acted on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(intentAction)) {
                // Whether the service was empty or on the old playlist is taken before the field
                // is replaced, because afterwards the comparison would be against the new
                // playlist.
                final boolean existingAudioPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589992202_35d1d2c10b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // Saving here writes the loaded playlist, with its new modes, back to
                    // PLAYLIST_FILENAME.
                    savePlaylistFile();

                    // A service that was empty or playing the old version of this playlist is
                    // switched to the new instance.
                    if (existingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(intentAction)) {
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(intentAction)) {
                final boolean existingAudioPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1589992202_35d1d2c10b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // No save here, since the expand request already asked the manager to save
                    // after expanding.
                    if (existingAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshItem();
            }
            else if (!BROADCAST_PLAYLIST_SAVED.equals(intentAction) && BROADCAST_ERROR.equals(intentAction)) {
                String status = intent.getStringExtra("com.velraren.android.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that matches no PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING leads to any action.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(status);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
