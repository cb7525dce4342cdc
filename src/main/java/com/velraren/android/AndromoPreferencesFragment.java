/*
 * Builds the preference screen from one XML resource when the support library asks this fragment
 * for its preferences.
 */
package com.velraren.android;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment showing the OneSignal notification preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.one_signal_preferences);
    }
}
