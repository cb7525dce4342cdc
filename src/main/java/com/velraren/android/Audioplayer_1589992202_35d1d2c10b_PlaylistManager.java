/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action. Each outcome goes out as a local broadcast carrying a status name and, where
 * known, a filename or playlist id. Every step goes through setStatus, which keeps the status in a
 * volatile field and also commits it to shared preferences, so the static isBusy and isExpanding
 * checks can read it from any component. A loaded or expanded playlist is held in a static field
 * that the save action and the next expansion read, so an expansion needs an earlier load or
 * setCurrentPlaylist call. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the running serializer or builder and stops the service.
 */
package com.velraren.android;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audioplayer_1589992202_35d1d2c10b_PlaylistManager  extends IntentService {
    static final String THIS_CLASS_NAME = "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager";
    static final String ACTION_PREFIX = "com.velraren.android.Audioplayer_1589992202_35d1d2c10b.PlaylistManager.action.";
    static final String ACTION_LOAD_PLAYLIST =ACTION_PREFIX+"LOAD";
    static final String ACTION_SAVE_PLAYLIST =ACTION_PREFIX+"SAVE";
    static final String ACTION_EXPAND_PLAYLIST =ACTION_PREFIX+"EXPAND";
    public static final String ACTION_CANCEL =ACTION_PREFIX+"CANCEL";
    public static final String BROADCAST_PREFIX =THIS_CLASS_NAME + ".broadcast.";
    public static final String BROADCAST_LOADED =
        BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_EXPANDED =
            BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED =
            BROADCAST_PREFIX+"PLAYLIST_SAVED";
    static final String BROADCAST_NOT_LOADED =
            BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    /**
     * Written on the worker thread and read by onDestroy on the main thread, so it is volatile;
     * setStatus also mirrors each value to preferences.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    static final String EXTRA_PREFIX = "com.velraren.android.PlaylistManager.extra.";
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_PLAYLIST =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    static final long DEFAULT_MAX_AGE = 86400000L; //one day
    /**
     * Shared by every instance of the service and set through setCurrentPlaylist after a
     * successful load or expansion; the save and expand actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand when a cancel intent arrives; the load path checks it after loading
     * and the expand path checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, which run on the
     * main thread, can mark the work cancelled while the worker thread is running it.
     */
    private volatile Playlist.Serializer loader;
    private volatile Playlist.Builder expander;

    /**
     * Builds an explicit intent for this service; a max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent=new Intent(ACTION_LOAD_PLAYLIST,null,context,
                Audioplayer_1589992202_35d1d2c10b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE,0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws. Cancelled
     * loads leave the status unchanged; a FAILED one is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,long maxAge){
        Playlist newPlaylist=null;

        this.loader=new Playlist.Serializer();
            if (this.loader!=null) {
            try {
                // The reference time is taken before loading, so the time spent reading the file
                // does not count toward its age.
                long now=System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() &&
                        this.loader.state != Playlist.Serializer.State.FAILED) {
                    long age = now - this.loader.timestamp;
                    // With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
                    // before now is marked STALE, and so is one stamped in the future, since its
                    // age is then negative; a max age of 0 or less skips both tests.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE); //too old, expired
                    } else {
                        newPlaylist=new Playlist(this.loader,this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the status last committed by setStatus from the preferences file named after the
     * service, returning UNKNOWN when none has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs= cw.getSharedPreferences(
                THIS_CLASS_NAME,0);
        if (prefs!=null && prefs.contains("STATUS")){
            String lastStatus=prefs.getString("STATUS",status.name());
            status=PlaylistStatus.valueOf(lastStatus);
        }
        return status;
    }
    public static String getNamePrefix(){
        return THIS_CLASS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist=playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write; like an IOException, it ends in
     * ERROR_SAVING and an error broadcast, which drops the filename extra when it is null.
     */
    private void savePlaylist(Playlist playlist,String filename){
        if (playlist!=null && filename!=null && !"".equals(filename)){ //pre-check params
            this.setStatus(PlaylistStatus.SAVING);

            // Replacing loader here means a cancel request or onDestroy during the save acts on
            // this serializer, although onDestroy leaves it alone while the status is SAVING.
            this.loader=new Playlist.Serializer(playlist);
            if (this.loader!=null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(filename);
                    return;
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }
    /**
     * commit() blocks until the value is written, and every caller of this method runs on the
     * worker thread of onHandleIntent.
     */
    private void setStatus(PlaylistStatus newStatus){
        this.status=newStatus;
        this.putStatus("STATUS",newStatus);
    }
    private void sendSavedBroadcast(String filename) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    private void putStatus(String key,
                               PlaylistStatus value) {
        SharedPreferences prefs=this.getSharedPreferences(
                THIS_CLASS_NAME,0);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every result, errors included, is reported
        // through this manager.
        this.broadcastManager=LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy(){
        // While saving, loader is the serializer writing the file, so it is not marked cancelled;
        // a pending or running builder is cancelled either way.
        if (this.status!=PlaylistStatus.SAVING) {
            if (this.loader != null &&
                    (this.loader.state == Playlist.Serializer.State.PENDING ||
                            this.loader.state == Playlist.Serializer.State.RUNNING)) {
                this.loader.state = Playlist.Serializer.State.CANCELLED;
            }
        }
        if (this.expander != null &&
                (this.expander.state == Playlist.Builder.State.PENDING ||
                        this.expander.state == Playlist.Builder.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    public Audioplayer_1589992202_35d1d2c10b_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1589992202_35d1d2c10b_PlaylistManager");
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so isBusyLoading reports true
                // until a final status replaces it.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra uses one day; createLoadIntent always sends 0,
                // which disables the age test.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else { //take the loading operation
                    Playlist newPlaylist=this.loadPlaylist(filename,maxAge);
                    // Cancellation takes priority over any result: a playlist that was already
                    // loaded and handed to the audio service is not made current, and the status
                    // becomes CANCELLED_LOADING.
                    if (this.cancelled ||
                            (this.loader!=null && this.loader.isCancelled()) ||
                            (this.expander!=null && this.expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (newPlaylist == null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, this.status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(response);
                    } else {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so a
                        // receiver calling getCurrentPlaylist sees it.
                        Audioplayer_1589992202_35d1d2c10b_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcastManager.sendBroadcast(response);
                        return;
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist made current by an earlier load or expansion;
                // without one it ends in ERROR_EXPANDING with neither a filename nor an id in the
                // broadcast.
                Playlist oldPlaylist=currentPlaylist;
                if (oldPlaylist!=null) {
                    String oldPlaylistId=oldPlaylist.id;
                    //get ids as ints:
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    Resources res = null;
                    Playlist newPlaylist = null;

                    final String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a missing
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save=!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST, false);
                    // Only a cancel that arrived before this point stops the work here; a later
                    // one is seen through the builder's own cancelled state below.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                        return;
                    } else {
                        res = this.getResources();
                        if (res != null) {
                            // The builder starts from the old playlist's id and title, and album,
                            // description, artist and cover image are copied next, so only the
                            // added tracks come from the resource arrays.
                            this.expander = new Playlist.Builder(oldPlaylist.id,oldPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.Builder builder = this.expander;
                                builder.album = oldPlaylist.album;
                                builder.description = oldPlaylist.description;
                                builder.artist = oldPlaylist.artist;
                                builder.coverImage = oldPlaylist.coverImage;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    //a cancelled expansion still reports its outcome below
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is given the old playlist, not the new one, and it
                            // is told before the new playlist is made current.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            Intent response = new Intent();
                            response.setAction(BROADCAST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1589992202_35d1d2c10b_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(response);
                            // The expanded broadcast is sent before saving, so receivers get the
                            // new playlist even if the save then fails; the status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (save){
                                this.savePlaylist(newPlaylist, filename);
                            }
                            return;
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendErrorBroadcast(null, oldPlaylistId);
                            return;
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Stored before savePlaylist checks its parameters, so SAVING is recorded even
                // when that check fails and the status turns to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                // The current playlist is null if nothing has been loaded or expanded, and
                // savePlaylist then reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Every error goes out under one action; receivers tell the cause from the status extra, and
     * the filename and id extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename,String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, this.status.name());
        if (filename!=null)
            response.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(response);
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status, so any component can call them without binding to
     * the service; EXPANDING counts as busy for all three.
     */
    static boolean isExpanding(ContextWrapper cw){
        PlaylistStatus status=readStatus(cw);
        return (status==PlaylistStatus.EXPANDING);
        //expanding also locks saving
    }
    static boolean isBusyLoading(ContextWrapper cw){
        PlaylistStatus status=readStatus(cw);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
        //expanding also locks loading
    }
    static boolean isBusySaving(ContextWrapper cw){
        PlaylistStatus status=readStatus(cw);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
        //loading does not lock saving unless expanding
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, whereas
        // onHandleIntent would only see the cancel after the current request finished, so
        // cancellation is applied here.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader!=null) this.loader.state = Playlist.Serializer.State.CANCELLED;
            if (this.expander!=null) this.expander.cancel();
            this.stopSelf();
        }
        // The intent is still handed to the superclass, which queues it for onHandleIntent, where
        // the cancel action has no work.
        return super.onStartCommand(intent, flags, startId);
    }
}
