/*
 * Each test opens the player activity through start(), which waits until the list holds its three
 * rows. The test then acts on views or menu items and polls with waitFor until the service and the
 * screen agree, and playing() checks both sides at once. The AudioService instance read here is
 * the one Host binds for the activity, so its getters show what the screen is told. Host keeps
 * services in a static map, so bind() resets it before every test, and end() tears down whichever
 * activity the controller field last held.
 */
package com.velraren.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio player screen started from the launcher with the bundled tracks, its controls driving
 * the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Reassigned whenever a test rebuilds the activity, so end() always stops the newest instance.
     */
    private ActivityController<Audioplayer_1589992202_35d1d2c10b> controller;
    private Audioplayer_1589992202_35d1d2c10b activity;
    /**
     * Kept so the configuration test can rebuild the activity with the same Intent it was first
     * started with.
     */
    private Intent intent;
    private AudioService service;

    @Before
    public void bind() {
        // Must come before Host.service. bindServices clears the static map and creates the bound
        // instance, so the lookup below returns that same instance and not one left from an
        // earlier test.
        Host.bindServices();
        service = Host.service(AudioService.class);
    }

    /** Ends the screen and the service, so neither reaches into the next test through the shared broadcasts. */
    @After
    public void end() {
        // Relies on every test having called start(). The chain follows the framework's teardown
        // order.
        controller.pause().stop().destroy();
        service.onDestroy();
    }

    /** Starts the screen as the launcher does; fromNotification suppresses autoplay. */
    private void start(boolean fromNotification) throws Exception {
        intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(RuntimeEnvironment.getApplication(), Audioplayer_1589992202_35d1d2c10b.class.getName());
        // Without this extra the activity plays the first track by itself, which
        // controlsDriveTheService and shareSendsListeningToText wait for.
        if (fromNotification)
            intent.putExtra("fromNotification", true);
        // setup() runs create, start and resume and makes the window visible, so views are laid
        // out before the lookups below.
        controller = Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class, intent).setup();
        activity = controller.get();
        // Three is the number of bundled tracks. The rows may appear only after queued work runs,
        // so no test touches the list before this holds.
        waitFor(() -> recycler().getChildCount() == 3);
    }

    /** Plays the host's part in 50 ms steps until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Each Host.settle(1) makes exactly one pass, because its 20 ms sleep outlasts the 1 ms
        // deadline. One pass delivers pending service Intents and advances the looper 50 ms, so
        // 200 passes allow about 10 s of looper time. A condition that already holds costs no
        // pass.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Host.settle(1);
        // Fails the test if the condition still does not hold after the last pass.
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Checks only the view's own visibility, unlike isShown, so a hidden parent does not make this
     * false.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the service plays the track and the screen names it. */
    private boolean playing(String title) {
        // isPlaying is tested first, so the current item is read only once playback is on.
        // Requiring the on-screen title as well makes waitFor also cover the broadcast reaching
        // the activity.
        return service.isPlaying() && title.equals(service.getCurrentItem().title) && title.equals(text(R.id.track_title));
    }

    /** Opens the toolbar's overflow menu, which prepares it, and gives the menu. */
    private Menu optionsMenu() throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Hiding first forces the next show to prepare the menu again, so checked states reflect
        // the current modes and not those of an earlier opening.
        toolbar.hideOverflowMenu();
        // Lets the hide finish before the menu is shown again.
        Host.settle(1);
        toolbar.showOverflowMenu();
        Host.settle(1);
        assertTrue(toolbar.isOverflowMenuShowing());
        return toolbar.getMenu();
    }

    @Test
    public void listShowsEveryBundledTrack() throws Exception {
        start(false);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getChildCount(); i++)
            titles.add(((TextView) recycler().getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        // Row order must match the bundled order.
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles);
    }

    @Test
    public void beforePlayingShowsNoTrack() throws Exception {
        start(true);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // The seek bar stays disabled while nothing is loaded.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertTrue(service.isStopped());
    }

    @Test
    public void tappingTrackPlaysItAndScreenFollows() throws Exception {
        start(true);
        // Row 1 is the second bundled track.
        recycler().getChildAt(1).performClick();
        waitFor(() -> playing("Track 2"));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Host gives every undescribed source a 2000 ms length, which the screen formats as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        // The current time reaches 0:01 as waitFor's passes advance the looper 50 ms each.
        waitFor(() -> "0:01".equals(text(R.id.time_current)));
    }

    @Test
    public void controlsDriveTheService() throws Exception {
        start(false);
        waitFor(() -> playing("Track 1"));
        // Each step waits for the new state before the next click, so no click lands on a screen
        // still showing the old state.
        click(R.id.pause);
        waitFor(() -> service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        waitFor(() -> playing("Track 1") && shown(R.id.pause));
        click(R.id.next);
        waitFor(() -> playing("Track 2"));
        click(R.id.prev);
        waitFor(() -> playing("Track 1"));
    }

    @Test
    public void shuffleTogglesAndSurvivesRestart() throws Exception {
        start(true);
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter off = shuffle.getColorFilter();
        // The toast must appear within the click itself, since nothing runs the looper before it
        // is read.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        // The test compares only whether the filter object changes with the mode, not its colour.
        assertNotEquals(off, on);
        // Tears down the first activity but keeps the service, which Host's map still holds. The
        // settle lets the screen's teardown work finish.
        controller.pause().stop().destroy();
        Host.settle(1);
        start(true);
        // The new activity must take its indicator from the service's mode, since nothing else
        // carried it across.
        assertEquals(on, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void repeatCyclesOffOneAllOff() throws Exception {
        start(true);
        // toasts and modes pair by index: click 1 gives ONE_TRACK, click 2 gives ALL_TRACKS, and
        // click 3 returns to OFF.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void optionsMenuTicksAndSetsModes() throws Exception {
        start(true);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // performIdentifierAction runs the item's handler as a tap would, without the popup. Flags
        // 0 keeps the default closing behaviour.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Reopened so the menu is prepared again from the service's new modes.
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS the repeat indicator steps on to OFF, and the menu must follow a change
        // made outside it.
        click(R.id.indicator_repeat);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        start(false);
        waitFor(() -> playing("Track 1"));
        optionsMenu().performIdentifierAction(R.id.share, 0);
        // The share Intent is started directly, with the now-playing title after a fixed prefix.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Track 1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses a row and gives the context menu's header and entries. */
    private List<String> contextMenu(int row) {
        recycler().getChildAt(row).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        List<String> entries = new ArrayList<>();
        // The header title is entry 0, so the menu items start at index 1 of the returned list.
        entries.add(shadowOf(dialog).getTitle().toString());
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            entries.add(adapter.getItem(i).toString());
        return entries;
    }

    @Test
    public void longPressOpensTrackContextMenu() throws Exception {
        start(true);
        // Row 1 gives Track 2 as the header, followed by its five actions.
        assertEquals(Arrays.asList("Track 2", "Track info", "Set as ringtone", "Set as notification sound",
            "Set as alarm sound", "Share"), contextMenu(1));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio the ringtone entry is expected to drop out, leaving four actions for
        // Track 3.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track 3", "Track info", "Set as notification sound", "Set as alarm sound",
            "Share"), contextMenu(2));
    }

    @Test
    public void configurationChangeKeepsSavedState() throws Exception {
        start(false);
        waitFor(() -> playing("Track 1"));
        // Stopping first means the saved state holds a stopped player, so the later check can
        // catch a restart that plays by itself.
        optionsMenu().performIdentifierAction(R.id.stop, 0);
        waitFor(() -> service.isStopped());
        contextMenu(1);
        // Item 0 of the context menu's list is Track info, which opens the dialog for Track 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> showsTrackInfo());
        // Dismissed before saving; the restored activity shows it again below.
        ShadowDialog.getLatestDialog().dismiss();
        Bundle state = new Bundle();
        // State is saved between stop and destroy, the order the framework uses for a
        // configuration change.
        controller.pause().stop().saveInstanceState(state).destroy();
        // The rebuilt activity gets the launcher Intent without fromNotification, so only its
        // saved state can keep it from autoplaying.
        controller = Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class, intent).setup(state);
        activity = controller.get();
        // Robolectric keeps no managed dialogs: re-show the track info dialog (id 2) as the framework restores it.
        activity.showDialog(2);
        waitFor(() -> recycler().getChildCount() == 3);
        // A 200 ms settle makes up to about ten passes, each moving the looper 50 ms.
        Host.settle(200); // time for a wrong autoplay to start
        assertTrue(showsTrackInfo());
        assertTrue(service.isStopped());
    }

    /** Whether the open track info dialog shows the second track's title and description. */
    private static boolean showsTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = (TextView) dialog.findViewById(R.id.title_text);
        TextView description = (TextView) dialog.findViewById(R.id.description_text);
        // title is checked for null because, while waitFor polls, the latest dialog can still be
        // the context menu, which has no such view. The description must be shown, not just filled
        // in.
        return dialog.isShowing() && title != null && "Track 2".equals(title.getText().toString())
            && description.isShown() && "One and a half seconds of silence".equals(description.getText().toString());
    }
}
