// Stand-in for the support library's PreferenceFragmentCompat (android.support.v7.preference),
// minified names kept as the app calls them: a() is the preferences-creation hook.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

	public abstract void a();
}
