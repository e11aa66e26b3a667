package com.tornelio.milindgaba;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides a() with an empty body, so this class adds nothing itself.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {
    }
}
