/*
 * Robolectric tests of the application class and the About screen. Each screen test sets tracking
 * itself before building the activity, because the analytics notice's visibility follows the
 * static flag Tracking holds. The screen is built through its full lifecycle before its views are
 * read.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

	/**
	 * Returns a TextView's text as a String so assertEquals can compare it with a literal.
	 */
	private String text(AndromoAboutActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void applicationStartsAndConfiguresTracking() {
		assertSame(AndromoApplication.class, RuntimeEnvironment.getApplication().getClass());
		// assertSame requires getAppContext to return the very instance Robolectric created, not a
		// wrapper around it.
		assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
		// Both values are tried, so configureTracking is shown to turn the flag off as well as on.
		AndromoApplication.configureTracking(true);
		assertTrue(Tracking.isEnabled());
		AndromoApplication.configureTracking(false);
		assertEquals(false, Tracking.isEnabled());
	}

	@Test
	public void aboutScreenShowsItsTextsAndUpFinishesIt() {
		AndromoApplication.configureTracking(true);
		// setup() runs create, start, postCreate, resume and visible, so the views are in place
		// before they are read.
		ActivityController<AndromoAboutActivity> controller =
				Robolectric.buildActivity(AndromoAboutActivity.class).setup();
		AndromoAboutActivity activity = controller.get();

		assertEquals("About Music Player", activity.getActionBar().getTitle().toString());
		assertEquals("Version 1.0", text(activity, R.id.app_version));
		assertEquals("Developed by Sample Developer", text(activity, R.id.app_developer));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_developer).getVisibility());
		assertEquals("Build 5.1.1/457", text(activity, R.id.build_version));
		assertEquals("Copyright © 2018", text(activity, R.id.copyright));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.analytics_notice).getVisibility());
		// The logo stays hidden while the other texts and the notice are shown.
		assertEquals(View.GONE, activity.findViewById(R.id.andromo_logo).getVisibility());

		// A menu item with android.R.id.home plays the role of the action bar's up button.
		// Selecting it must finish the screen.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void analyticsNoticeIsHiddenWhileTrackingIsOff() {
		// With tracking off, the same screen must hide the notice.
		AndromoApplication.configureTracking(false);
		AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.analytics_notice).getVisibility());
	}
}
