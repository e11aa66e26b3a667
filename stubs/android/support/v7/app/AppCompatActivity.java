// Stand-in for the support library's AppCompatActivity (android.support.v7.app), minified names kept as the app calls them.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// This stub makes a new wrapper on each call, while the library caches one.
		return bar != null ? new ActionBar(bar) : null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}
