/*
 * Tests AudioService as the player screens use it. setUp binds it with the START action and
 * records, in order, the state extra of every STATE_CHANGED local broadcast. Tests hand the
 * service a playlist, then send play, pause, next, previous and stop as start intents that carry a
 * track index. Each send idles the looper 50 ms, so the state list and the getters can be checked.
 * The end of a track is reached by moving the main looper four minutes ahead. The last test has
 * the service reload a saved playlist through a PendingIntent before it plays.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService, bound and started as the player screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The notification's content intent is expected to name this id as its component class.
	 */
	private static final String ID = "com.tornelio.milindgaba.Audio379932";

	private Application app;
	private AudioService service;
	/**
	 * State extras in arrival order, such as Preparing, Playing and Stopped.
	 */
	private final List<String> states = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		MediaServer.start();
		app = RuntimeEnvironment.getApplication();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra("com.tornelio.milindgaba.extra.STATE"));
			}
		}, stateFilter());
		app.bindService(new Intent("com.tornelio.milindgaba.audio.action.START", null, app, AudioService.class),
				new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service = (AudioService) ((AudioBinder) binder).serviceRef.get();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		assertTrue(ServiceHost.idleUntil(() -> service != null, 5000));
	}

	private static IntentFilter stateFilter() {
		IntentFilter filter = new IntentFilter("com.tornelio.milindgaba.broadcast.STATE_CHANGED");
		// An intent's categories must all be listed in the filter, so broadcasts carrying the
		// default category match only because it is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private Playlist screenPlaylist() {
		// Builds the playlist of the Audio379932 screen from its resource arrays; index 0 is Noon
		// Song and index 1 is Night Song.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio379932/playlist_844858_681005_379932";
		builder.id = ID;
		return builder.addTracks(app, R.array.Audio379932_track_files, R.array.Audio379932_track_titles,
				R.array.Audio379932_track_descriptions, R.array.Audio379932_track_types).build();
	}

	/**
	 * The tests pass -1 with every action except play.
	 */
	private void send(String action, int index) {
		app.startService(new Intent(action, null, app, AudioService.class)
				.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", index));
		ServiceHost.idleFor(50);
	}

	@Test
	public void playPlaysTheTrackAtTheIndex() throws Exception {
		service.setPlaylist(screenPlaylist());
		send(service.getPlayAction(), 1);

		// Track 1 is streamed and reports Preparing before Playing.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Night Song", service.getTrackTitle());
		assertTrue(service.isStreaming());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ID, opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseResumeNextPreviousAndStopAct() {
		service.setPlaylist(screenPlaylist());
		send(service.getPlayAction(), 0);
		// Track 0 is not streamed; after pausing it, play must resume it directly.
		assertFalse(service.isStreaming());
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		states.clear();
		send(service.getPlayAction(), 0);
		// Resuming a paused track goes straight to Playing, with no Preparing state.
		assertEquals(Arrays.asList("Playing"), states);

		send(service.getNextAction(), -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service.getPrevAction(), -1);
		assertEquals("Noon Song", service.getCurrentItem().title);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// Stop clears the current track, and the title falls back to No track.
		assertFalse(service.hasCurrentTrack());
		assertEquals("No track", service.getTrackTitle());
	}

	/**
	 * Plays the second of two remote songs under the given repeat mode, clears the recorded
	 * states, then moves the main looper four minutes ahead so the end of the track is reached;
	 * the returned playlist shows where playback went.
	 */
	private Playlist twoSongs(Playlist.RepeatMode repeatMode) {
		Playlist playlist = new Playlist(ID, "Audio379932/songs", Arrays.asList(
				new AudioItem(MediaServer.BASE_URL + "/media/first.mp3", "First", "", AudioItem.TrackType.REMOTE),
				new AudioItem(MediaServer.BASE_URL + "/media/second.mp3", "Second", "", AudioItem.TrackType.REMOTE)));
		service.setPlaylist(playlist);
		service.setRepeatMode(repeatMode);
		send(service.getPlayAction(), 1);
		states.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		return playlist;
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		// With OFF the end of the last track stops playback; ONE_TRACK plays index 1 again;
		// ALL_TRACKS wraps from the last track to index 0.
		twoSongs(Playlist.RepeatMode.OFF);
		assertEquals(Arrays.asList("Stopped"), states);

		Playlist one = twoSongs(Playlist.RepeatMode.ONE_TRACK);
		assertEquals("Playing", states.get(states.size() - 1));
		assertEquals(1, one.getCurrentIndex());

		Playlist all = twoSongs(Playlist.RepeatMode.ALL_TRACKS);
		assertEquals("Playing", states.get(states.size() - 1));
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void playOfAPlaylistTheServiceDoesNotHoldReloadsItAndPlays() {
		Audio379932_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		// Saves the screen's playlist as Audio379932_playlist.json through the manager service and
		// waits until its status is SAVED.
		app.startService(new Intent("com.tornelio.milindgaba.Audio379932.PlaylistManager.action.SAVE", null, app,
				Audio379932_PlaylistManager.class)
				.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379932_playlist.json"));
		assertTrue(ServiceHost.idleUntil(() -> Audio379932_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 5000));

		PendingIntent load = PendingIntent.getService(app, 1,
				Audio379932_PlaylistManager.createLoadIntent(app, "Audio379932_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
		// The play intent carries the playlist id, a title and the load PendingIntent; the service
		// is expected to run the intent, take the reloaded playlist and play track 1, Night Song.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", 1)
				.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_ID", ID)
				.putExtra("com.tornelio.milindgaba.extra.TITLE", "Night Song")
				.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_LOAD_INTENT", load));

		assertTrue(ServiceHost.idleUntil(() -> service.isPlaying(), 5000));
		assertEquals(ID, service.getPlaylist().id);
		assertEquals("Night Song", service.getCurrentItem().title);
	}
}
