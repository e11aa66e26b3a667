package com.tornelio.milindgaba;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Overrides onCreatePreferences with an empty body, so this class adds nothing itself.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
