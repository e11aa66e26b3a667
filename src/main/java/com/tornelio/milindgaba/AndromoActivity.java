/*
 * Sets up every screen: the subclass's layout first, then the toolbar as action bar, with Up when
 * a parent is reachable. From onCreate, two callbacks go onto a main-thread handler. One runs at
 * once and passes the theme's colorPrimary as the toolbar background. The other runs a second
 * later for ads. Because both are posted, they run only after the subclass's onCreate has
 * returned, and onDestroy removes any that are still pending. The About item opens the About
 * screen, and Up starts the first parent with CLEAR_TOP, then finishes this screen.
 */
package com.tornelio.milindgaba;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. Its onCreate sets the subclass's layout and the toolbar, with Up
 * to the parent screen when one is reachable. After the subclass's onCreate it hands over the
 * toolbar's colours and, a little later, the moment to load ads. Its menu adds the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final long AD_LOAD_DELAY_MILLIS = 1000L;

	protected Toolbar toolbar;
	/**
	 * Made on the thread that constructs the activity, the main thread, so both runnables run
	 * there.
	 */
	private final Handler handler = new Handler();

	private final Runnable swatchReady = new Runnable() {
		@Override
		public void run() {
			// Passes -1 as the title colour, meaning the theme gives none here.
			onToolbarSwatchReady(ThemeUtils.getAttrColor(AndromoActivity.this, R.attr.colorPrimary), -1);
		}
	};

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Decides for a navigation style whether the screen's parent can be reached with Up. */
	public static class NavigationHelper {
		/**
		 * Only the "material" style allows Up, and only with at least one parent class name; any
		 * other style gives false even when parents exist.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			return "material".equals(style) && activity.getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			// Null when the layout has no R.id.toolbar view; then no support action bar is set
			// from it.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.a(true);
		}
		handler.post(swatchReady);
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// Without these removals, the ad callback could still fire up to a second after the screen
		// is destroyed.
		handler.removeCallbacks(swatchReady);
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Adds the app's own items to the subclass's menu: About, in the overflow unless asked. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAboutAsAction) {
		// CATEGORY_SECONDARY sorts About after the subclass's primary items.
		MenuItem about = menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
		about.setShowAsAction(showAboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent().setComponent(new ComponentName(this, getParentClassNamesArray()[0]));
			// The first parent name is the target. CLEAR_TOP brings an existing parent forward and
			// closes the screens above it; finish also removes this screen when the parent was not
			// already in the task.
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called a while after onCreate, when ads may load. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's background and title colours, -1 where there is none. */
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens above this one. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
