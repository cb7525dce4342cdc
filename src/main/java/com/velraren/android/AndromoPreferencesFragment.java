package com.velraren.android;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment showing the OneSignal notification preferences.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
        a(R.xml.one_signal_preferences);
    }
}
