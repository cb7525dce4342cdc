/*
 * Each test starts the gallery at a given photo through the "index_position" extra and runs the
 * looper for a second. It then acts through toolbar menu ids, long-press context menus, fake pager
 * drags and permission answers. Results are read from what the shadowed activity started, the rows
 * the screen inserted into LegacyMediaStore, DeviceWallpaper.image and toasts. Expected bytes come
 * from the same assets the gallery shows, so a sent, copied or set image must match byte for byte.
 * Pages are reached through the pager adapter's fragment references, so only pages the pager
 * currently holds can be checked.
 */
package com.velraren.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo gallery screen: opening on a photo, paging, captions, share, set as wallpaper and Up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoGalleryTest.DeviceWallpaper.class)
public class PhotoGalleryTest {
    /**
     * Asset folder of the gallery; photo() appends a file name from the resource array.
     */
    private static final String ROOT = "Photogallery_1590025038_0f27db4385/gallery_1/";
    /**
     * The only permission requested, so both the request and the answer carry it alone.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The device's WallpaperManager (Robolectric's own shadow needs a class of API 36): keeps the image set. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Static, so it outlives a test; the direct-wallpaper test clears it first.
         */
        static byte[] image;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            // Read in full so a test can compare the bytes set with the asset.
            image = read(data);
            // 1 is returned as the id of the wallpaper set.
            return 1;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own provider with an
     * empty rows list.
     */
    private final LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);

    /**
     * The device's part: MediaStore as an app of targetSdk 28 sees it, where a row names its file
     * in _data (Robolectric's own media provider follows the later scoped-storage rules).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * A row's id is its position plus one.
         */
        final List<String> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // No row ever matches a lookup, whatever the selection.
            return new MatrixCursor(columns); // the media scanner has not indexed the file yet
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values.getAsString(MediaStore.Images.Media.DATA));
            // Ids start at 1. The first insert returns id 1 and leaves rows.size() at 1, which
            // assertAttachesCopy relies on.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    }

    private ActivityController<Photogallery_1590025038_0f27db4385_Content> controller;

    /**
     * Reassigned after the configuration change, when the controller holds a new activity.
     */
    private Photogallery_1590025038_0f27db4385_Content a;

    private void start(int index) {
        Intent intent = new Intent(app, Photogallery_1590025038_0f27db4385_Content.class).putExtra("index_position", index);
        controller = Robolectric.buildActivity(Photogallery_1590025038_0f27db4385_Content.class, intent).setup();
        // Lets the pager create and lay out its pages before the test looks at them.
        idle();
        a = controller.get();
    }

    private static void idle() {
        // Advances one second of virtual time per call, running everything posted and due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String[] array(int id) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
    }

    /** The view of the page at a position, if the pager holds one. */
    private View page(int position) {
        // The reference may have been cleared, giving null instead of a view.
        PhotoViewerFragment fragment = (PhotoViewerFragment) a.pagerAdapter.fragmentReferences.get(position).get();
        return fragment == null ? null : fragment.getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Picks an item of the screen's options menu, as a tap on it does. */
    private void menu(int id) {
        // performIdentifierAction is true only if an item with this id ran; false fails the test.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        idle();
    }

    /** Long-presses the current page and picks the context menu item with this title. */
    private void contextMenu(int titleId) {
        // The long press must be handled, or the test fails before any dialog is looked for.
        assertTrue(page(a.viewPager.getCurrentItem()).performLongClick());
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every item whose text equals the resolved title is clicked, compared as strings.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (String.valueOf(dialog.getListView().getItemAtPosition(i)).equals(a.getString(titleId)))
                shadowOf(dialog).clickOnItem(i);
        // Runs the work the chosen item posts.
        idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        // Closes the stream it was handed, so callers give up the stream.
        in.close();
        return out.toByteArray();
    }

    private byte[] photo(int index) throws IOException {
        // Reads the asset itself, giving the expected bytes of the photo at that index.
        return read(app.getAssets().open(ROOT + array(R.array.Photogallery_1590025038_0f27db4385_photo_files)[index]));
    }

    /** The system's permission screen that the screen opened, asking for storage. */
    private Intent storageRequest() {
        // Consumes the next started Intent, so each call checks one request.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Exactly the storage permission, alone.
        assertArrayEquals(new String[] {STORAGE}, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        return request;
    }

    /** The user's answer on that screen, as the system hands it back. */
    private void answer(Intent request, int result) {
        // Granting before the result keeps later permission checks in line with the answer; a
        // denial leaves it ungranted.
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(app).grantPermissions(STORAGE);
        // The answer comes back as an activity result carrying the names and one result per name,
        // the way the system returns it.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        idle();
    }

    /** The Intent inside the chooser the screen started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The real Intent rides inside the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void opensOnTheGivenPhotoAndSwipesThroughAll() {
        String[] titles = array(R.array.Photogallery_1590025038_0f27db4385_photo_titles);
        String[] captions = array(R.array.Photogallery_1590025038_0f27db4385_photo_captions);
        // Starts on page 1. The +1 drag reaches page 0, then each -1 drag moves one page on.
        start(1);
        assertShown(1);
        assertEquals(titles[1], text(page(1), R.id.photo_title));
        assertEquals(captions[1], text(page(1), R.id.photo_caption));
        assertTrue(page(1).findViewById(R.id.photo_caption).isShown());
        swipe(1);
        assertShown(0);
        for (int i = 1; i < titles.length; i++) {
            swipe(-1);
            assertShown(i);
            assertEquals(titles[i], text(page(i), R.id.photo_title));
        }
        // A drag past the last page leaves the last page current.
        swipe(-1);
        assertShown(titles.length - 1);
    }

    /** The pager's current item is this page and the page is the one in view. */
    private void assertShown(int position) {
        assertEquals(position, a.viewPager.getCurrentItem());
        // scrollX equals the page's left edge only once the scroll has ended, so this checks the
        // page really came into view.
        assertEquals(a.viewPager.getScrollX(), page(position).getLeft());
    }

    @Test
    public void captionsHideAndShowOnEveryPageAndSurviveAConfigurationChange() {
        start(0);
        // Captions start shown, and this item hides them.
        menu(R.id.captions);
        // Pages 0 and 1 are the ones the pager holds around page 0.
        assertCaptions(View.GONE, 0, 1);
        assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.captions).isChecked());
        Configuration landscape = new Configuration(a.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, and visible() brings the new window up.
        controller.configurationChange(landscape).visible();
        idle();
        // A new instance proves the hidden state came through the recreation.
        assertNotSame(a, controller.get());
        a = controller.get();
        assertCaptions(View.GONE, 0, 1);
        swipe(-1);
        swipe(-1);
        // Pages created after the change also start hidden.
        assertCaptions(View.GONE, 1, 2);
        menu(R.id.captions);
        // Turning captions back on reaches the pages now held.
        assertCaptions(View.VISIBLE, 1, 2);
        swipe(1);
        swipe(1);
        // Pages 0 and 1, hidden earlier, now show their captions too.
        assertCaptions(View.VISIBLE, 0, 1);
    }

    private void assertCaptions(int visibility, int... positions) {
        // The message names the page that fails.
        for (int position : positions)
            assertEquals("page " + position, visibility, page(position).findViewById(R.id.photo_caption_layout).getVisibility());
    }

    @Test
    public void shareFromMenuAndContextMenuSendsTheProvidersCopyOfThePhoto() throws IOException {
        start(1);
        menu(R.id.share);
        // The menu share on page 1 sends photo 1.
        assertSends(1);
        swipe(-1);
        // After one drag on, the context-menu share on page 2 sends photo 2.
        contextMenu(R.string.photo_context_menu_share);
        assertSends(2);

        // When the copy cannot be written, nothing is sent
        File files = a.getFilesDir();
        // A directory can be deleted only when empty. A plain file left at its path then makes
        // writing any copy there fail.
        for (File copy : files.listFiles())
            assertTrue(copy.delete());
        assertTrue(files.delete() && files.createNewFile());
        menu(R.id.share);
        // No chooser and no other activity is started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private void assertSends(int index) throws IOException {
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app needs read access to the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(ContentResolver.SCHEME_CONTENT, uri.getScheme());
        // The URI must be served by the app's FileProviderWrapper, through which the test reads it
        // back.
        assertTrue(ShadowContentResolver.getProvider(uri) instanceof FileProviderWrapper);
        // Reading through that provider must give the asset's bytes.
        assertArrayEquals(photo(index), read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void setAsWallpaperAsksForStorageCopiesToPicturesAndOpensTheChooser() throws IOException {
        start(0);
        menu(R.id.set_as_wallpaper);
        // Without storage granted, the first tap asks for it and does nothing else.
        Intent request = storageRequest();
        // No chooser yet, since the request was the only Intent started.
        assertNull(shadowOf(a).getNextStartedActivity());
        answer(request, PackageManager.PERMISSION_GRANTED);
        // After the grant, the copy of photo 0 is attached as wallpaper.png.
        assertAttachesCopy(0, "wallpaper.png");
        swipe(-1);
        // Permission is held now, so the context menu goes straight to the copy.
        contextMenu(R.string.photo_context_menu_wallpaper);
        // The second copy is expected as wallpaper1.png, so the first one is kept.
        assertAttachesCopy(1, "wallpaper1.png");
    }

    private void assertAttachesCopy(int index, String name) throws IOException {
        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The data URI carries the id of the row just inserted, which equals rows.size().
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.rows.size()), attach.getData());
        // The last row names the file the screen just wrote.
        File copy = new File(media.rows.get(media.rows.size() - 1));
        assertEquals(name, copy.getName());
        // The copy sits one folder below the public Pictures directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), copy.getParentFile().getParentFile());
        assertArrayEquals(photo(index), read(new FileInputStream(copy)));
    }

    @Test
    public void deniedStorageSetsNothingAndAfterADenialTheRequestFollowsTheExplanation() {
        start(0);
        menu(R.id.set_as_wallpaper);
        // A denial starts nothing after the answer.
        answer(storageRequest(), PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Robolectric's PackageManager shadow now reports that an explanation should be shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        contextMenu(R.string.photo_context_menu_wallpaper);
        // With the explanation due, the context menu starts no request at first.
        assertNull(shadowOf(a).getNextStartedActivity());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the explanation dialog is what leads to the permission request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        storageRequest();
    }

    @Test
    public void withoutAChooserTheWallpaperIsSetDirectlyWithOneToast() throws IOException {
        // Granted beforehand so no permission request comes first.
        shadowOf(app).grantPermissions(STORAGE);
        // With activity checking on, starting an Intent that no activity resolves throws, so no
        // chooser can open.
        shadowOf(app).checkActivities(true);
        // Cleared so the bytes checked are the ones set in this test.
        DeviceWallpaper.image = null;
        start(2);
        // A change broadcast before anything is set shows no toast.
        wallpaperChanged();
        assertEquals(0, ShadowToast.shownToastCount());
        menu(R.id.set_as_wallpaper);
        // The direct path hands photo 2's bytes to WallpaperManager.setStream.
        assertArrayEquals(photo(2), DeviceWallpaper.image);
        wallpaperChanged();
        // The broadcast that follows this set brings the success toast.
        assertEquals(a.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        wallpaperChanged();
        // A later broadcast adds no toast, so the count stays at one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The device's broadcast after any change of the wallpaper. */
    private void wallpaperChanged() {
        // A normal broadcast to registered receivers, which idle() then delivers.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
    }

    @Test
    public void upReturnsToTheAudioPlayer() {
        start(0);
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // The Up button is an ImageButton child of the toolbar, and every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        Intent up = shadowOf(a).getNextStartedActivity();
        // Up targets the audio player by class name.
        assertEquals(Audioplayer_1589992202_35d1d2c10b.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings an existing player instance to the top and clears the activities above
        // it, so no new instance stacks on them.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The gallery finishes itself after starting the player.
        assertTrue(a.isFinishing());
    }

    /** Drags the pager by more than half its width (+1 = towards the previous page). */
    private void swipe(int direction) {
        a.viewPager.beginFakeDrag();
        // A 1000 px wide pager is dragged 600 px; positive offsets drag towards the previous page.
        a.viewPager.fakeDragBy(direction * a.viewPager.getWidth() * 0.6f);
        a.viewPager.endFakeDrag();
        // The display's part: frames that let the pager's scroll animation run to its end.
        for (int frame = 0; frame < 60; frame++) {
            // 60 frames of 16 ms give 960 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Steps the pager's scroller each frame, moving scrollX as a display's frame callbacks
            // would.
            a.viewPager.computeScroll();
        }
    }
}
