/*
 * Drives the three playlist manager services through Robolectric by starting them with action
 * intents built from a screen name, then checks the playlist, saved file and status that follow.
 * setUp registers one receiver that appends every outcome broadcast of all three managers to a
 * shared list. await runs the main looper through ServiceHost until that list holds the wanted
 * action, and last picks the newest match. The tests cover expand and save, save then load, failed
 * loads, and cancels that arrive before or during an expand.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers, started with the intents the player screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by every extra key, both those put on requests and those read from broadcasts:
	 * EXTRA + "FILENAME" on a request, EXTRA + "STATUS" on a reply.
	 */
	private static final String EXTRA = "com.tornelio.milindgaba.PlaylistManager.extra.";

	private Application app;
	/**
	 * Filled on the main looper by the receiver. Tests clear it between steps so await cannot find
	 * an older broadcast of the same action, such as the NOT_FOUND reply before the STALE one.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Expanded tracks get URIs under MediaServer.BASE_URL, so the server must be up before any
		// manager expands.
		MediaServer.start();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Three screens times five outcomes gives fifteen actions on one filter, each of the form
		// "com.tornelio.milindgaba.<screen>.PlaylistManager.broadcast.<outcome>".
		for (String screen : new String[] { "Audio379931", "Audio379932", "Audio380247" }) {
			for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction("com.tornelio.milindgaba." + screen + ".PlaylistManager.broadcast." + action);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Broadcasts sent asynchronously through the local manager reach this receiver only when
		// the main looper runs, which is why await idles it.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// delayMillis is static on the server, so the 1500 ms slowdown set by
		// cancelStopsARunningExpand would otherwise slow every later test.
		MediaServer.delayMillis = 0;
	}

	/**
	 * The explicit component sends the intent to that manager class. file may be null, as for
	 * CANCEL, or empty, and it is put as FILENAME either way.
	 */
	private Intent request(Class<?> manager, String screen, String action, String file) {
		Intent intent = new Intent("com.tornelio.milindgaba." + screen + ".PlaylistManager.action." + action,
				null, app, manager);
		return intent.putExtra(EXTRA + "FILENAME", file);
	}

	/**
	 * Always names the file "<screen>_playlist.json" and asks for a save afterwards, so a finished
	 * expand yields both PLAYLIST_EXPANDED and PLAYLIST_SAVED. The four ints are ids of
	 * string-array resources giving each track's file, title, description and type.
	 */
	private Intent expand(Class<?> manager, String screen, int files, int titles, int descriptions, int types) {
		return request(manager, screen, "EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Builds a playlist with no tracks, named "<screen>/playlist", whose id is the package name
	 * followed by the screen.
	 */
	private Playlist seed(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = screen + "/playlist";
		builder.id = "com.tornelio.milindgaba." + screen;
		return builder.build();
	}

	/**
	 * Fails the test if no matching broadcast arrives within 10 s; otherwise returns the newest
	 * one.
	 */
	private Intent await(String action) {
		assertTrue("no " + action, ServiceHost.idleUntil(() -> last(action) != null, 10000));
		return last(action);
	}

	private Intent last(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			// A suffix match ignores the screen, so any manager's broadcast satisfies it.
			// "PLAYLIST_LOADED" still does not match "PLAYLIST_NOT_LOADED", since the last fifteen
			// characters of that are "LIST_NOT_LOADED".
			if (broadcasts.get(i).getAction().endsWith(action)) {
				return broadcasts.get(i);
			}
		}
		return null;
	}

	@Test
	public void expandTurnsTheRemotePlaylistIntoTracksAndSavesIt() {
		// The expand works on the last playlist, so the result is read back through
		// getLastPlaylist rather than the current one.
		Audio379931_PlaylistManager.setLastPlaylist(seed("Audio379931"));
		app.startService(expand(Audio379931_PlaylistManager.class, "Audio379931", R.array.Audio379931_track_files,
				R.array.Audio379931_track_titles, R.array.Audio379931_track_descriptions,
				R.array.Audio379931_track_types));
		assertEquals("com.tornelio.milindgaba.Audio379931",
				await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Saving comes only after expanding because SAVE_AFTER_EXPANDING is true, and the SAVED
		// status checked below depends on it.
		await("PLAYLIST_SAVED");

		Playlist expanded = Audio379931_PlaylistManager.getLastPlaylist();
		assertEquals(5, expanded.size());
		// Equals the part of the seed's name before the slash: "Audio379931/playlist" gives
		// "Audio379931".
		assertEquals("Audio379931", expanded.folder);
		assertEquals("Web Song A", expanded.getItem(3).title);
		// The last of the five tracks points at a file on the local media server.
		assertEquals(MediaServer.BASE_URL + "/media/web_song_b.mp3", expanded.getUri(4));
		// The file named in FILENAME is written to the app's private files directory.
		assertTrue(new File(app.getFilesDir(), "Audio379931_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio379931_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadReturnsTheSavedPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio379932/playlist";
		builder.id = "com.tornelio.milindgaba.Audio379932";
		Playlist saved = builder.addTracks(app, R.array.Audio379932_track_files, R.array.Audio379932_track_titles,
				R.array.Audio379932_track_descriptions, R.array.Audio379932_track_types).build();
		// SAVE writes the current playlist. Clearing it to null afterwards makes LOAD rebuild the
		// playlist from the file instead of returning the same object.
		Audio379932_PlaylistManager.setCurrentPlaylist(saved);
		app.startService(request(Audio379932_PlaylistManager.class, "Audio379932", "SAVE", "Audio379932_playlist.json"));
		await("PLAYLIST_SAVED");
		Audio379932_PlaylistManager.setCurrentPlaylist(null);

		app.startService(request(Audio379932_PlaylistManager.class, "Audio379932", "LOAD", "Audio379932_playlist.json"));
		await("PLAYLIST_LOADED");
		Playlist loaded = Audio379932_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Audio379932", loaded.folder);
		// Track 2 is LIVE, so the track type survives the round trip through the file.
		assertEquals(AudioItem.TrackType.LIVE, loaded.getItem(2).trackType);
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFilesAndAnEmptyNameIsAnError() throws Exception {
		// A fresh application has no saved file, which is reported as NOT_FOUND on
		// PLAYLIST_NOT_LOADED, not as ERROR.
		app.startService(request(Audio380247_PlaylistManager.class, "Audio380247", "LOAD", "Audio380247_playlist.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		Audio380247_PlaylistManager.setCurrentPlaylist(seed("Audio380247"));
		app.startService(request(Audio380247_PlaylistManager.class, "Audio380247", "SAVE", "Audio380247_playlist.json"));
		await("PLAYLIST_SAVED");
		broadcasts.clear();
		// Waiting 5 ms makes the just-saved file older than the MAX_AGE_MILLISECS of 1 below, so
		// the load reports STALE.
		Thread.sleep(5);
		app.startService(request(Audio380247_PlaylistManager.class, "Audio380247", "LOAD", "Audio380247_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// An empty file name is reported on the ERROR action, while an unreadable file below gives
		// the same ERROR_LOADING status on PLAYLIST_NOT_LOADED.
		app.startService(request(Audio380247_PlaylistManager.class, "Audio380247", "LOAD", ""));
		assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));

		Class<?>[] managers = { Audio379931_PlaylistManager.class, Audio379932_PlaylistManager.class,
				Audio380247_PlaylistManager.class };
		for (Class<?> manager : managers) {
			// For example, "Audio379932_PlaylistManager" gives "Audio379932".
			String screen = manager.getSimpleName().replace("_PlaylistManager", "");
			// Mode 0 is private mode and replaces the file, including the one saved for
			// Audio380247 above.
			try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
				out.write("not a playlist".getBytes("UTF-8"));
			}
			// Cleared on each pass so await cannot return the previous manager's
			// PLAYLIST_NOT_LOADED.
			broadcasts.clear();
			app.startService(request(manager, screen, "LOAD", screen + "_playlist.json"));
			assertEquals(screen, "ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		}
		// getStatus still reports the outcome of Audio379932's failed load after the other
		// managers have run.
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio379932_PlaylistManager.getStatus(app));
	}

	@Test
	public void aCancelAheadOfAQueuedExpandIsReportedOnceAsCancelled() {
		// The worker takes up an expand that was queued before the cancel came in.
		Audio379931_PlaylistManager.setLastPlaylist(seed("Audio379931"));
		// Each service is built and driven by hand rather than through startService. ServiceHost
		// therefore delivers nothing, and the CANCEL start and the expand run on the same instance
		// in this order.
		Audio379931_PlaylistManager first = Robolectric.buildService(Audio379931_PlaylistManager.class).create().get();
		first.onStartCommand(request(Audio379931_PlaylistManager.class, "Audio379931", "CANCEL", null), 0, 1);
		first.onHandleIntent(expand(Audio379931_PlaylistManager.class, "Audio379931", R.array.Audio379931_track_files,
				R.array.Audio379931_track_titles, R.array.Audio379931_track_descriptions,
				R.array.Audio379931_track_types));
		Audio379932_PlaylistManager.setCurrentPlaylist(seed("Audio379932"));
		Audio379932_PlaylistManager second = Robolectric.buildService(Audio379932_PlaylistManager.class).create().get();
		second.onStartCommand(request(Audio379932_PlaylistManager.class, "Audio379932", "CANCEL", null), 0, 1);
		second.onHandleIntent(expand(Audio379932_PlaylistManager.class, "Audio379932", R.array.Audio379932_track_files,
				R.array.Audio379932_track_titles, R.array.Audio379932_track_descriptions,
				R.array.Audio379932_track_types));
		Audio380247_PlaylistManager.setCurrentPlaylist(seed("Audio380247"));
		Audio380247_PlaylistManager third = Robolectric.buildService(Audio380247_PlaylistManager.class).create().get();
		third.onStartCommand(request(Audio380247_PlaylistManager.class, "Audio380247", "CANCEL", null), 0, 1);
		third.onHandleIntent(expand(Audio380247_PlaylistManager.class, "Audio380247", R.array.Audio380247_track_files,
				R.array.Audio380247_track_titles, R.array.Audio380247_track_descriptions,
				R.array.Audio380247_track_types));
		// Idling delivers the posted broadcasts. Exactly three means each manager sent one reply
		// and no PLAYLIST_EXPANDED or PLAYLIST_SAVED.
		ServiceHost.idleFor(100);

		assertEquals(3, broadcasts.size());
		for (Intent broadcast : broadcasts) {
			assertEquals("CANCELLED_EXPANDING", broadcast.getStringExtra(EXTRA + "STATUS"));
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio379932_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelStopsARunningExpand() {
		// Each server response is slowed by 1500 ms, so the expand is still waiting when the
		// cancel arrives; tearDown resets it.
		MediaServer.delayMillis = 1500;
		Audio380247_PlaylistManager.setCurrentPlaylist(seed("Audio380247"));
		app.startService(expand(Audio380247_PlaylistManager.class, "Audio380247", R.array.Audio380247_track_files,
				R.array.Audio380247_track_titles, R.array.Audio380247_track_descriptions,
				R.array.Audio380247_track_types));
		assertTrue(ServiceHost.idleUntil(() -> Audio380247_PlaylistManager.isExpanding(app), 5000));
		ServiceHost.idleFor(300); // the expander is now waiting for the slow server
		// This start is delivered by ServiceHost on the main looper while the expand is still
		// running.
		app.startService(request(Audio380247_PlaylistManager.class, "Audio380247", "CANCEL", null));

		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(last("PLAYLIST_EXPANDED"));
		// A cancelled expand leaves the playlist without tracks and writes no file, even though
		// the request asked for a save.
		assertEquals(0, Audio380247_PlaylistManager.getCurrentPlaylist().size());
		assertFalse(new File(app.getFilesDir(), "Audio380247_playlist.json").exists());
	}
}
