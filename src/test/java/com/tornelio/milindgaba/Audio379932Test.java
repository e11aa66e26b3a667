/*
 * Tests the second player screen, whose playlist is fixed at three rows: Noon Song (bundled),
 * Night Song (web) and Live Radio (stream). It repeats the first screen's checks where behaviour
 * differs and adds failure and stale-menu cases. These cover a stream status request that failed,
 * a playlist missing from the service, and menu entries aimed at a row that is no longer current.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toolbar;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The second player screen, started and used as a user does: what differs from the first. */
@RunWith(RobolectricTestRunner.class)
public class Audio379932Test extends PlayerScreenTest<Audio379932> {
	/**
	 * URL of the Night Song. The cache and the share text are keyed by it.
	 */
	private static final String NIGHT = MediaServer.BASE_URL + "/media/night.mp3";

	@Override
	protected Class<Audio379932> screen() {
		return Audio379932.class;
	}

	@Test
	public void theFixedPlaylistIsShownAtOnceWithoutRefresh() {
		// Only create has run when the rows are counted, so the fixed list must already be in the
		// adapter without any load or refresh.
		controller = Robolectric.buildActivity(screen()).create();
		activity = controller.get();
		assertEquals(3, rows());
		controller.start().postCreate(null).resume().visible();
		assertEquals("Noon Song", rowTitle(0));
		assertEquals("Live Radio", rowTitle(2));
		// A fixed playlist gets no refresh item in the toolbar.
		assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
	}

	@Test
	public void theControlsPlayPauseAndStep() {
		start(null);
		tapRow(0);
		assertTrue(service().isPlaying());
		assertEquals("Noon Song", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service().isPaused());
		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals("Night Song", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Noon Song", service().getCurrentItem().title);
		chooseOption(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void theLiveStreamPlaysOnUntilItIsStopped() {
		start(null);
		tapRow(2);
		// Five minutes of looper time pass with no end of track, because a live stream keeps
		// playing until it is stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(service().isPlaying());
		assertTrue(service().isStreaming());
		assertEquals("Live Radio", text(R.id.track_title));
		click(R.id.pause);
		assertTrue(service().isPaused());
		click(R.id.play);
		assertTrue(service().isPlaying());
		chooseOption(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void shuffleAndRepeatReachTheService() {
		start(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		// From off, one repeat tap gives ONE_TRACK, and the options menu can then jump straight to
		// ALL_TRACKS.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		chooseOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		chooseOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
	}

	@Test
	public void trackInfoShowsTheTagsWithTheTagTitleAndTheStreamStatus() {
		start(null);
		assertTrue(chooseFromMenu(0, "Track info"));
		waitFor(() -> "Daylight".equals(activity.trackInfoAlbum));
		assertEquals("2017", dialogText(R.id.year_text));
		assertEquals("A bundled song.", dialogText(R.id.description_text));
		closeDialog();
		assertTrue(chooseFromMenu(1, "Track info"));
		waitFor(() -> "Stand-in Sessions".equals(activity.trackInfoAlbum));
		// For the web file, the dialog title comes from the tag (Night), not from the playlist
		// (Night Song).
		assertEquals("Night", dialogText(R.id.title_text));
		closeDialog();
		assertTrue(chooseFromMenu(2, "Track info"));
		waitFor(() -> activity.showingTrackInfo);
		assertEquals("Live Radio\n\n" + MediaServer.streamTitle, dialogText(R.id.title_text));
	}

	@Test
	public void aLiveStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
		start(null);
		// Stopping the server makes the status request fail. The server restarts in finally, so
		// later tests have it even if the wait fails.
		MediaServer.stop();
		try {
			assertTrue(chooseFromMenu(2, "Track info"));
			waitFor(() -> activity.showingTrackInfo);
		} finally {
			MediaServer.start();
		}
		// lastBadHtml records the URL whose status failed. The second open skips the request and
		// shows only the stream name, with the status line hidden.
		assertEquals(MediaServer.BASE_URL + "/live", activity.lastBadHtml);
		closeDialog();
		assertTrue(chooseFromMenu(2, "Track info"));
		waitFor(() -> activity.showingTrackInfo);
		assertEquals("Live Radio", dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aBundledSongBecomesTheRingtoneAndARemoteOneIsSharedWithItsUrl() throws Exception {
		start(null);
		// Both permissions are granted up front, so the ringtone is set without the permission
		// round trip the first screen's test walks through.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(chooseFromMenu(0, "Set as ringtone"));
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
		try (InputStream ringtone = app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
				InputStream asset = app.getAssets().open("Audio379932/noon.mp3")) {
			// The ringtone must be exactly as long as the bundled noon.mp3 asset it was copied
			// from.
			assertEquals(asset.readAllBytes().length, ringtone.readAllBytes().length);
		}

		assertTrue(chooseFromMenu(1, "Share"));
		assertEquals("Listening to Night Song " + NIGHT,
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTrackMenuDownloadsCancelsAndDeletes() {
		start(null);
		waitFor(() -> cache() != null);
		assertFalse(chooseFromMenu(2, "Download"));
		assertTrue(chooseFromMenu(1, "Download"));
		waitFor(() -> cache().isCached(NIGHT));
		File file = new File(cache().getPath(NIGHT));
		assertTrue(chooseFromMenu(1, "Delete download"));
		waitFor(() -> !file.exists());

		MediaServer.delayMillis = 2000;
		assertTrue(chooseFromMenu(1, "Download"));
		assertTrue(chooseFromMenu(1, "Cancel download"));
		waitFor(() -> cache().getItem(NIGHT).status == CacheItem.ItemStatus.CANCELLED);
	}

	@Test
	public void downloadAndPlayLoadsThePlaylistTheServiceLacks() throws Exception {
		start(null);
		// The playlist is saved to the screen's file and then removed from the service. Download
		// and play therefore has to load it back before playing.
		new Playlist.PlaylistLoader(service().getPlaylist()).save(app, "Audio379932_playlist.json");
		service().setPlaylist(null);
		assertTrue(chooseFromMenu(1, "Download and play"));
		waitFor(() -> service().isPlaying());
		// The reloaded playlist carries the screen's class name as its id.
		assertEquals(Audio379932.class.getName(), service().getPlaylist().id);
		assertEquals("Night Song", service().getCurrentItem().title);
		assertFalse(service().isStreaming());
	}

	@Test
	public void seekingAndThePauseStopAndRestartEntriesActOnlyOnTheCurrentTrack() {
		start(null);
		waitFor(() -> cache() != null);
		tapRow(1);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		seekBar.setProgress(60000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		ServiceHost.idleFor(100);
		assertEquals("1:00", text(R.id.time_current));

		// Row 0 is not the current track: its menu offers Restart but no Pause.
		assertFalse(chooseFromMenu(0, "Pause"));
		assertTrue(chooseFromMenu(0, "Restart"));
		// An entry picked from a menu opened before the track changed names a row no longer current.
		for (int group : new int[] { 16, 17 }) {
			RoboMenuItem entry = new RoboMenuItem(0);
			entry.setGroupId(group);
			activity.onContextItemSelected(entry);
		}
		// Neither row 0's Restart nor the stale entries may touch the current track, so it still
		// plays at or past one minute.
		ServiceHost.idleFor(100);
		assertTrue(service().isPlaying());
		assertTrue(service().getPosition() >= 60000);

		assertTrue(chooseFromMenu(1, "Pause"));
		assertTrue(service().isPaused());
		// On the current row, Restart seeks back to 0 and Stop stops the service.
		assertTrue(chooseFromMenu(1, "Restart"));
		assertEquals(0, service().getPosition());
		assertTrue(chooseFromMenu(1, "Stop"));
		assertTrue(service().isStopped());
	}
}
