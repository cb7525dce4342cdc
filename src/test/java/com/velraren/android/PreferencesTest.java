/*
 * Robolectric tests of the preferences screen, reached through the player's menu or built
 * directly. The helpers walk the window's view tree: they collect the text of visible TextViews,
 * click the preference row that shows a given title, and idle the main looper first so posted work
 * has run. Results are checked both through PodcastPreferences.loadPlayMode and by opening a
 * second screen, which reads the same stored preferences as the first.
 */
package com.velraren.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Preferences screen (PodcastPreferences) as the audio player opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static PodcastPreferences open() {
        // setup takes the activity through create, start and resume, so its preference list is
        // built.
        return Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    }

    /** Texts of the shown TextViews under view. */
    private static List<String> texts(View view, List<String> out) {
        // Only visible TextViews count, collected depth-first in view-tree order.
        if (view.isShown() && view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Clicks the preference row showing title, as a finger would. */
    private static void clickRow(View view, String title) {
        // Inside a RecyclerView, every direct child row whose texts include the title is clicked.
        // Rows that are not attached as children, such as rows scrolled off screen, cannot be
        // found.
        if (view instanceof RecyclerView)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = ((ViewGroup) view).getChildAt(i);
                if (texts(row, new ArrayList<String>()).contains(title))
                    row.performClick();
            }
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                clickRow(((ViewGroup) view).getChildAt(i), title);
    }

    /** The window of activity once the main looper has run what is pending. */
    private static View decor(Activity activity) {
        // Running pending main-looper work first lets layouts and posted click handlers finish
        // before the tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView();
    }

    @Test
    public void audioPlayerMenuOpensTheScreenWithTitleAndUpArrow() throws Exception {
        Host.bindServices();
        Audioplayer_1589992202_35d1d2c10b player = Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class).setup().get();
        // Gives the player time to settle before its toolbar menu is used.
        Host.settle(500);
        Toolbar bar = player.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.preferences, 0));
        // Robolectric records the started activity instead of launching it, so the screen is built
        // from that recorded intent.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // A navigation icon present on the toolbar is the up arrow the test name refers to.
        assertNotNull(toolbar.getNavigationIcon());
    }

    @Test
    public void bothPreferenceGroupsShow() {
        List<String> shown = texts(decor(open()), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Default play mode"));
        assertTrue(shown.toString(), shown.contains("Notifications"));
    }

    @Test
    public void chosenPlayModeIsWhatLoadPlayModeReturns() {
        // With nothing chosen yet, the stored play mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.loadPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences screen = open();
        clickRow(decor(screen), "Default play mode");
        // Idles again so the choice dialog that the row click posts is showing.
        decor(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();
        // Clicking position 1 gives DOWNLOAD, so the dialog lists DOWNLOAD second.
        list.performItemClick(list.getChildAt(1), 1, 1);
        decor(screen);
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.loadPlayMode(screen));
    }

    @Test
    public void switchKeepsItsValueAcrossARestart() {
        PodcastPreferences screen = open();
        clickRow(decor(screen), "Notifications");
        // The switch's summary text changes right away on the same screen.
        assertTrue(texts(decor(screen), new ArrayList<String>()).contains("Notifications are off"));
        // A second, freshly built screen still shows the off summary, so the value was stored
        // rather than held in the view.
        List<String> shown = texts(decor(open()), new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains("Notifications are off"));
    }

    @Test
    public void upClosesTheScreen() {
        PodcastPreferences screen = open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The up button is the toolbar's ImageButton child, and clicking it finishes the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue(screen.isFinishing());
    }
}
