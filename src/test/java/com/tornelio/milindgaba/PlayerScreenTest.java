/*
 * Base class for player-screen tests. Each subclass names its activity; start builds and sets it
 * up with Robolectric, then waits until the list has rows and ServiceHost knows the AudioService.
 * The helpers act as a user would on rows, buttons, option items, row context menus and dialogs.
 * Each action idles the main looper 100 ms so the screen and services can react before the test
 * asserts. Setup starts the local MediaServer, marks external storage as mounted and clears the
 * shared cache map; teardown resets the server delay.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives a player screen as a user does: rows, buttons, menus and dialogs. */
abstract class PlayerScreenTest<A extends AndromoActivity> {
	protected Application app;
	protected ActivityController<A> controller;
	protected A activity;

	protected abstract Class<A> screen();

	@Before
	public void startMediaServer() throws Exception {
		MediaServer.start();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cache's records outlive a test in a static map; each test starts with none.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@After
	public void resetMediaServer() {
		MediaServer.delayMillis = 0;
	}

	protected A start(Intent launch) {
		// setup() takes the activity through creation, start and resume; the list adapter and the
		// service arrive later on the looper, hence the wait.
		controller = Robolectric.buildActivity(screen(), launch).setup();
		activity = controller.get();
		waitFor(() -> rows() > 0 && service() != null);
		return activity;
	}

	protected void waitFor(BooleanSupplier condition) {
		// Fails the test if the condition still does not hold after 10000 ms of looper time.
		assertTrue(ServiceHost.idleUntil(condition, 10000));
	}

	protected AudioService service() {
		return ServiceHost.get(AudioService.class);
	}

	protected AudioCacheService cache() {
		return ServiceHost.get(AudioCacheService.class);
	}

	protected ViewGroup list() {
		// The list is the first child of the view with id recycler, and the helpers below treat it
		// as a ListView.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
	}

	protected int rows() {
		return ((ListView) list()).getAdapter() != null ? ((ListView) list()).getAdapter().getCount() : 0;
	}

	/** The row of a position, scrolled into view. */
	protected View row(int position) {
		ListView list = (ListView) list();
		// Selecting, then measuring and laying out at the list's own size, makes the list build
		// the rows around the position; the child index is the position minus the first visible
		// one, so position 4 with row 2 first visible is child 2.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
	}

	protected void tapRow(int position) {
		row(position).performClick();
		ServiceHost.idleFor(100);
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		ServiceHost.idleFor(100);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks an entry of its context menu; false if the menu lacks it. */
	protected boolean chooseFromMenu(int position, String entry) {
		row(position).performLongClick();
		// The long press is expected to show the context menu as the latest AlertDialog; entries
		// match only by their exact text.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getItemIdAtPosition(i));
				ServiceHost.idleFor(100);
				return true;
			}
		}
		// The menu is closed when no entry matches, so it is not left showing.
		menu.dismiss();
		return false;
	}

	protected void chooseOption(int itemId) {
		// Clicks an options menu item by id through the activity's shadow, without opening the
		// menu.
		shadowOf(activity).clickMenuItem(itemId);
		ServiceHost.idleFor(100);
	}

	/** Closes the dialog shown last with its OK button. */
	protected void closeDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServiceHost.idleFor(100);
	}

	/** The text of a view in the dialog shown last. */
	protected String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}
}
