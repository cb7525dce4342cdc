/*
 * Base activity for the app's screens. onCreate lays the detail style over the theme when
 * isDetailActivity() is true, calls the subclass's setContentView() hook, and then makes
 * R.id.toolbar the action bar if the layout has one. getParentClassName() picks the first name in
 * getParentClassNamesArray() that is not this class. That one lookup decides both whether the Up
 * arrow shows and which screen pressing it relaunches. Subclasses build their menu through the
 * three-argument onCreateOptionsMenu so the Preferences item can be added, and selecting that item
 * opens PodcastPreferences.
 */
package com.velraren.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, shows Up to the parent screen named in
 * getParentClassNamesArray() and offers the Preferences menu item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a theme family is in use; the app is built on the material (AppCompat) theme.
     */
    public static class ThemeHelper {
        /**
         * The context argument is not read; the result depends only on the theme string, and a
         * null theme gives false because equals is called on the literal.
         */
        public boolean isThemeEnabled(Context context, String theme) {
            return "material".equals(theme);
        }
    }

    /**
     * Tells whether Up can reach the parent screen; it can under the material theme.
     */
    public static class ParentChecker {
        /**
         * The activity argument is not read; only the literal "material" makes this true, and a
         * null theme gives false.
         */
        public boolean canReachParent(Activity activity, String theme) {
            return "material".equals(theme);
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is applied before the layout is inflated so the inflated views pick up the
        // overrides; passing true lets these attributes replace ones the theme already set.
        if (isDetailActivity())
            getTheme().applyStyle(getDetailOverridesResId(), true);
        setContentView();
        // The toolbar is looked up only after setContentView(), since the layout is not in place
        // before that.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without this toolbar keeps the default window decor, and no Up arrow is
        // offered.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The arrow only shows when a parent name exists, matching the null check in
            // onOptionsItemSelected, so Up never shows without a screen to return to.
            if (isParentReachable() && getParentClassName() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The style laid over the theme of a detail screen; screens without a background image use
     * the unpinned variant.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * -1 in either argument means no colour.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int bodySwatchColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes an options menu; with showPreferences a Preferences item is added.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // CATEGORY_SECONDARY orders the item after the items of the primary category.
        if (showPreferences)
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        // Delegates to the standard one-argument callback, whose result decides whether the menu
        // is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Preferences is checked first, so this id is handled here whatever the parent settings
        // are.
        if (id == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        String parent = getParentClassName();
        // With no parent name, Home falls through to the superclass handling.
        if (id == android.R.id.home && parent != null) {
            Intent intent = new Intent();
            intent.setClassName(this, parent);
            // With CLEAR_TOP, if the parent is already in the task, the activities above it are
            // closed and it comes forward instead of a second copy being stacked; finish() then
            // also removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first screen of getParentClassNamesArray() other than this one, or null.
     */
    private String getParentClassName() {
        // For example, the array {"a.Main", "a.Detail"} gives "a.Main" when called from a.Detail
        // and "a.Detail" when called from a.Main; an empty array, or one holding only this class's
        // name, gives null.
        for (String name : getParentClassNamesArray()) {
            if (!name.equals(getClass().getName()))
                return name;
        }
        return null;
    }
}
