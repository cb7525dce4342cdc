/*
 * Robolectric tests of the player's track context menu. setUp starts a local HTTP server that
 * serves a stream status page at /7.html and a four-byte file at /song.wav. It then registers a
 * fake MediaStore provider, starts the player, waits for its playlist and appends three tracks at
 * positions 3, 4 and 5. Each test builds the context menu for a position, picks an item by group
 * id, and checks the resulting dialogs, toasts, started intents, files in public storage,
 * MediaStore inserts and system settings. ManagedDialogs makes showDialog and removeDialog run the
 * framework's own code.
 */
package com.velraren.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The audio player's track context menu: track info, set as ringtone / notification / alarm, share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Group ids of the context menu items; the tests find items by group rather than by item id.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;
    private static final String SET = "com.velraren.android.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.velraren.android.SetRingtoneService.ERROR";
    /**
     * Body served for /song.wav, and the exact content expected in the alarm file copied from it.
     */
    private static final byte[] SONG = {1, 2, 3, 4};

    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ActivityController<Audioplayer_1589992202_35d1d2c10b> controller;
    private Audioplayer_1589992202_35d1d2c10b activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /7.html returns a page of comma-separated values and /song.wav returns SONG. Every
            // other path, including "/" and /missing.wav, gets a 404 with length -1, meaning no
            // body.
            byte[] body = path.equals("/7.html") ? "<html><body>3,1,10,100,2,128,Song, live</body></html>".getBytes("UTF-8")
                : path.equals("/song.wav") ? SONG : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registered under the MediaStore authority so inserts return URIs with ids and deletes
        // find nothing.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Host.bindServices();
        controller = Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class).setup();
        activity = controller.get();
        // Waits until the player's private playlist field, read by reflection, has been set.
        settleUntil(() -> ReflectionHelpers.getField(activity, "playlist") != null);
        // The bundled tracks 0-2, then a remote file, a live stream and a missing file.
        List<AudioItem> items = ReflectionHelpers.<Playlist>getField(activity, "playlist").items;
        items.add(item(base + "/song.wav", "Remote", AudioItem.Type.FILE));
        items.add(item(base + "/", "Station", AudioItem.Type.LIVE_STREAM));
        items.add(item(base + "/missing.wav", "Missing", AudioItem.Type.FILE));
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        // Records action names in order, on the activity's LocalBroadcastManager.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Else its receivers outlive the test in the LocalBroadcastManager.
        controller.pause().stop().destroy();
        Host.service(AudioService.class).onDestroy();
        // Stops the server with no delay for exchanges in progress.
        server.stop(0);
    }

    @Test
    public void trackInfoOfBundledTrack() throws Exception {
        // Every file-descriptor data source maps to the key "asset", so the metadata registered
        // under that key answers for bundled track 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        String[] tags = {"Tagged", "Artist", "Album", "1999"};
        for (int i = 0; i < keys.length; i++)
            addMetadata(DataSource.toDataSource("asset"), keys[i], tags[i]);
        // A progress dialog shows at once and is gone by the time the info dialog shows.
        select(0, TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Tags fill title, artist, album and year. The stream row stays hidden for a file, and the
        // description comes from the bundled track's description.
        assertRows(shownInfo(), "Tagged", "Artist", "Album", "1999", null, "One second of silence");
        assertFalse(progress.isShowing());
    }

    @Test
    public void trackInfoOfRemoteFileFallsBackToItsTitle() throws Exception {
        // The remote file's metadata has no title, so the item's title "Remote" is shown; the
        // artist comes from metadata registered under its URL.
        addMetadata(base + "/song.wav", METADATA_KEY_ARTIST, "Far artist");
        select(3, TRACK_INFO);
        assertRows(shownInfo(), "Remote", "Far artist", null, null, null, null);
    }

    @Test
    public void trackInfoOfLiveStreamWithAndWithoutServer() throws Exception {
        String tr = System.getProperty("line.separator");
        select(4, TRACK_INFO);
        Dialog info = shownInfo();
        // From "3,1,10,100,2,128,Song, live" the expected text uses 3 and 2 for current listeners,
        // 10 as peak, 100 as max and 128 as bitrate, with the online status. The song "Song, live"
        // keeps its comma, so it is everything after the sixth comma, appended to the title after
        // a blank line.
        assertRows(info, "Station" + tr + tr + "Song, live", null, null, null, text(R.string.metadata_status_online)
            + tr + text(R.string.metadata_current_listeners, 3, 2) + tr + text(R.string.metadata_peak_listeners, 10)
            + tr + text(R.string.metadata_max_listeners, 100) + tr + text(R.string.metadata_bitrate, 128), null);
        info.dismiss();
        // With the server stopped the status page cannot be fetched, so only the item's title is
        // shown.
        server.stop(0);
        select(4, TRACK_INFO);
        assertRows(shownInfo(), "Station", null, null, null, null, null);
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        // External storage must be mounted for any sound to be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage access is asked for, then granted.
        select(0, RINGTONE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RINGTONE, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
        select(1, NOTIFICATION);
        select(3, ALARM);
        // Waits for three broadcasts. The three MediaStore inserts are made in the same order:
        // ringtone, notification, alarm.
        settleUntil(() -> broadcasts.size() == 3);
        assertEquals(Arrays.asList(SET, SET, SET), broadcasts);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(3, inserts.size());
        // Track 0 is bundled asset track_1.wav and track 1 is track_2.wav. Track 3 is downloaded
        // from the server, so the alarm file holds SONG.
        assertSet(inserts.get(0), Environment.DIRECTORY_RINGTONES, "track_1.wav", asset("track_1.wav"),
            Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSet(inserts.get(1), Environment.DIRECTORY_NOTIFICATIONS, "track_2.wav", asset("track_2.wav"),
            Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSet(inserts.get(2), Environment.DIRECTORY_ALARMS, "song.wav", SONG,
            Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsAndErrorsSetNoSound() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream cannot be set as a sound, and the toast names which sound was asked for.
        select(4, ALARM);
        assertEquals(text(R.string.unable_to_set_live_stream, text(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        // No telephony: no ringtone item, and a ringtone is refused.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the menu offers no ringtone item. A hand-built item with the RINGTONE
        // group is still refused with the Wi-Fi toast.
        assertNull(find(0, RINGTONE));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(RINGTONE);
        activity.onContextItemSelected(ringtone);
        assertEquals(text(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, the notification request is refused before any file work.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, NOTIFICATION);
        assertEquals(text(R.string.unable_to_set_no_external_storage, text(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        // A file that cannot be fetched gives ERROR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Position 5 points at /missing.wav, which returns 404. That gives one ERROR broadcast and
        // no MediaStore insert.
        select(5, NOTIFICATION);
        settleUntil(() -> !broadcasts.isEmpty());
        assertEquals(Arrays.asList(ERROR), broadcasts);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void sharesListeningToText() {
        // A bundled track is shared by its title alone.
        select(0, SHARE);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text(R.string.listening_to, "Track 1"), send.getStringExtra(Intent.EXTRA_TEXT));
        // A remote track's URL is shared with its title.
        select(3, SHARE);
        // A remote track's text is its title followed by its URL.
        assertEquals(text(R.string.listening_to, "Remote " + base + "/song.wav"),
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void settleUntil(BooleanSupplier done) throws Exception {
        // Polls with 50 ms settles for up to 20 s and returns silently on timeout, leaving the
        // caller's next assert to report the failure.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            Host.settle(50);
    }

    private static AudioItem item(String url, String title, AudioItem.Type type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = url;
        builder.title = title;
        builder.type = type;
        return builder.build();
    }

    private MenuItem find(int position, int group) {
        // A real ContextMenuBuilder is filled through the player's onCreateContextMenu for a list
        // position. The first item with the group is returned, or null if there is none.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void select(int position, int group) {
        MenuItem item = find(position, group);
        assertNotNull(item);
        // The handler must report the item as consumed.
        assertTrue(activity.onContextItemSelected(item));
    }

    private String text(int id, Object... args) {
        return activity.getString(id, args);
    }

    private static Dialog shownInfo() throws Exception {
        // Waits for a showing AlertDialog, so the ProgressDialog that shows first does not satisfy
        // the wait.
        settleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year, stream and description rows; null = the row is hidden. */
    private static void assertRows(Dialog dialog, String... texts) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        // The title row has no heading of its own, so its text view stands in as its heading.
        int[] headings = {R.id.title_text, R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading,
            R.id.description_heading};
        for (int i = 0; i < ids.length; i++) {
            TextView text = dialog.findViewById(ids[i]);
            // A null expectation means both the text and its heading are GONE; otherwise both are
            // VISIBLE and the text must match exactly.
            int visibility = texts[i] == null ? View.GONE : View.VISIBLE;
            assertEquals(visibility, text.getVisibility());
            assertEquals(visibility, dialog.findViewById(headings[i]).getVisibility());
            if (texts[i] != null)
                assertEquals(texts[i], text.getText().toString());
        }
    }

    private byte[] asset(String name) throws Exception {
        // Bundled tracks are read from the playlist_0 asset folder under the same name the player
        // writes to storage.
        return read(activity.getAssets().open("Audioplayer_1589992202_35d1d2c10b/playlist_0/" + name));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private void assertSet(ShadowContentResolver.InsertStatement insert, String folder, String name, byte[] content,
                           String setting, String flag) throws Exception {
        // The copied sound must be in the public folder for its kind, with the expected bytes.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(content, read(new FileInputStream(file)));
        ContentValues values = insert.getContentValues();
        // The insert records the file's absolute path and sets the flag column for the sound's
        // kind.
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(flag));
        // The provider appends the new id to the insert URI, so the system setting holds that URI
        // followed by "/" and the id.
        assertTrue(Settings.System.getString(activity.getContentResolver(), setting).startsWith(insert.getUri() + "/"));
    }

    /**
     * Managed dialogs as the framework runs them: Robolectric's showDialog prepares a dialog only on
     * creation, and its removeDialog does not dismiss.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's real showDialog instead of going back through this shadow.
            return reflector(Framework.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // The real removeDialog, which also dismisses the dialog.
            reflector(Framework.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /** The MediaStore as on the app's target API: an insert gets the next id, a delete finds nothing. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts inserts, so the first insert gets id 1.
         */
        private long lastId;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports no rows deleted.
            return 0;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
