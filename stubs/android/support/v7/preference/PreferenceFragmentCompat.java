// Stand-in for the support library's PreferenceFragmentCompat (android.support.v7.preference):
// onCreatePreferences is the preferences-creation hook.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

	/**
	 * Nothing here calls it, while the library's onCreate does.
	 */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
