// Stand-in for the support library's MenuItemCompat (android.support.v4.view, minified to g), minified names kept as the app calls them.
// The refresh item has a ProgressBar action layout with showAsAction collapseActionView|always.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

	// Stops the refresh progress: collapseActionView.
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}

	// Starts the refresh progress: expandActionView.
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}
}
