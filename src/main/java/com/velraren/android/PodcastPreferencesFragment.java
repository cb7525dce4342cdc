/*
 * Settings screen whose preferences all come from one XML resource.
 */
package com.velraren.android;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment choosing the default PlayMode ("DEFAULT_PLAY_MODE" in the default
 * SharedPreferences).
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // addPreferencesFromResource adds that file's whole preference hierarchy to this screen.
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
