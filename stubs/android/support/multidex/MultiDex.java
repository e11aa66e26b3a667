// Stand-in for the support library's MultiDex (android.support.multidex); multidex is native, so install does nothing.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

	/**
	 * The library's install loads secondary dex files on runtimes without native multidex; this
	 * one never does.
	 */
	public static void install(Context context) {
	}
}
