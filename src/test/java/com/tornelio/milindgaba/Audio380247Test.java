/*
 * Exercises the Audio380247 player screen through the PlayerScreenTest helpers. Each test starts
 * the activity with no launch intent and waits for its list and the AudioService. It then taps
 * rows, buttons, option items and row context menus, and checks the result on the screen, in the
 * service, in AudioCacheService or in the files directory. The local MediaServer serves the media
 * and the stream status page. Its static flags delayMillis and statusPageDown are changed by some
 * tests and reset in @After methods, so the next test meets a normal server.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The third player screen, started and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio380247Test extends PlayerScreenTest<Audio380247> {
	/**
	 * Row 0 is this live stream, row 2 is Dusk Song and row 3 is Web Song A, as the menu and share
	 * tests below rely on.
	 */
	private static final String LIVE = MediaServer.BASE_URL + "/live";
	private static final String DUSK = MediaServer.BASE_URL + "/media/dusk.mp3";
	private static final String WEB_SONG_A = MediaServer.BASE_URL + "/media/web_song_a.mp3";

	@Override
	protected Class<Audio380247> screen() {
		return Audio380247.class;
	}

	@After
	public void reviveStatusPage() {
		MediaServer.statusPageDown = false;
	}

	@Test
	public void thePlaylistComesThroughItsManagerIsSavedAndRefreshed() {
		start(null);
		assertEquals(5, rows());
		assertEquals("Live Radio", rowTitle(0));
		assertEquals("Web Song B", rowTitle(4));
		// Saving runs in the background after the list shows, so the test polls the manager's
		// status instead of checking at once; the file is named after the screen plus
		// _playlist.json.
		waitFor(() -> Audio380247_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		assertTrue(new File(app.getFilesDir(), "Audio380247_playlist.json").exists());

		// A 500 ms server delay keeps the refresh in flight, so the status read right after
		// choosing Refresh is still EXPANDING and not already SAVED.
		MediaServer.delayMillis = 500;
		chooseOption(R.id.refresh);
		assertEquals(PlaylistStatus.EXPANDING, Audio380247_PlaylistManager.readStatus(app));
		waitFor(() -> Audio380247_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		assertEquals(5, rows());
	}

	@Test
	public void theControlsPlayPauseStopMoveAndSeek() {
		start(null);
		// Row 1 is Dawn Song; next moves to Dusk Song, which is row 2, and prev comes back, so
		// both step through the rows in list order.
		tapRow(1);
		assertTrue(service().isPlaying());
		assertEquals("Dawn Song", text(R.id.track_title));
		click(R.id.next);
		assertEquals("Dusk Song", service().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Dawn Song", service().getCurrentItem().title);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly with fromUser true, as a drag would; the service
		// position is then 1000 once the looper has run for 100 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
		ServiceHost.idleFor(100);
		assertEquals(1000, service().getPosition());

		click(R.id.pause);
		assertTrue(service().isPaused());
		// After pausing, the play button is visible again; Stop from the options menu brings the
		// elapsed-time label back to 0:00.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		chooseOption(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatReachTheService() {
		start(null);
		tapRow(1);
		click(R.id.indicator_shuffle);
		// The shuffle indicator both sets the mode on the service's playlist and reports it in a
		// toast; one tap on repeat gives ONE_TRACK, and the options menu entry sets ALL_TRACKS
		// directly.
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		chooseOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheTags() {
		start(null);
		// For the live stream the dialog title holds the station name, a blank line and the stream
		// title the server currently sends; the status text starts with the online line and a
		// listener count.
		assertTrue(chooseFromMenu(0, "Track info"));
		waitFor(() -> activity.showingTrackInfo);
		assertEquals("Live Radio\n\n" + MediaServer.streamTitle, dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
		closeDialog();

		assertTrue(chooseFromMenu(1, "Track info"));
		// For a media file the test waits until the album tag has been read into trackInfoAlbum;
		// by then pendingTrackItem is null again.
		waitFor(() -> "First Light".equals(activity.trackInfoAlbum));
		assertEquals("Dawn Song", dialogText(R.id.title_text));
		assertEquals("The Sample Band", dialogText(R.id.artist_text));
		assertEquals(null, activity.pendingTrackItem);
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotLookedUpAgain() {
		start(null);
		MediaServer.statusPageDown = true;
		assertTrue(chooseFromMenu(0, "Track info"));
		waitFor(() -> activity.showingTrackInfo);
		// When the status page fails, the stream URL is kept in lastBadHtml and the dialog still
		// opens, with the station name alone as its title.
		assertEquals(LIVE, activity.lastBadHtml);
		assertEquals("Live Radio", dialogText(R.id.title_text));
		closeDialog();

		// The page answers again, but the screen does not ask: the dialog shows at once, no status.
		MediaServer.statusPageDown = false;
		assertTrue(chooseFromMenu(0, "Track info"));
		ServiceHost.idleFor(100);
		assertTrue(activity.showingTrackInfo);
		// The status view is GONE, not merely empty, when no lookup is made.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void theLiveStreamIsRefusedAsARingtone() {
		start(null);
		// Storage permission is granted first, so the toast that follows comes from the track
		// being a live stream and not from a missing permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(chooseFromMenu(0, "Set as ringtone"));
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharingSendsTheTrackOrThePlayingTitle() {
		start(null);
		// Sharing from a row's menu sends the title followed by the track URL; from the options
		// menu while Dawn Song plays, the text holds the title only.
		assertTrue(chooseFromMenu(2, "Share"));
		assertEquals("Listening to Dusk Song " + DUSK,
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tapRow(1);
		chooseOption(R.id.share);
		assertEquals("Listening to Dawn Song",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTrackMenuDownloadsDeletesRestartsAndPlaysDownloads() {
		start(null);
		waitFor(() -> cache() != null);
		// Row 0, the live stream, offers no Download entry, so chooseFromMenu dismisses the menu
		// and returns false.
		assertFalse(chooseFromMenu(0, "Download"));
		assertTrue(chooseFromMenu(2, "Download"));
		waitFor(() -> cache().isCached(DUSK));
		File file = new File(cache().getPath(DUSK));
		assertTrue(chooseFromMenu(2, "Delete download"));
		waitFor(() -> !file.exists());

		// Download and play must end with the service playing the downloaded copy, for which
		// isStreaming is false; Restart then brings the position back below the 1000 ms seek.
		assertTrue(chooseFromMenu(2, "Download and play"));
		waitFor(() -> service().isPlaying());
		assertEquals("Dusk Song", service().getCurrentItem().title);
		assertFalse(service().isStreaming());
		service().seekTo(1000);
		assertTrue(chooseFromMenu(2, "Restart"));
		assertTrue(service().getPosition() < 1000);
	}

	@Test
	public void aDownloadWhoseFileWentIsForgottenOnTheNextStart() {
		start(null);
		waitFor(() -> cache() != null);
		assertTrue(chooseFromMenu(3, "Download"));
		waitFor(() -> cache().isCached(WEB_SONG_A));
		assertTrue(new File(cache().getPath(WEB_SONG_A)).delete());
		// The file is deleted outside the cache, then the activity is destroyed and started again;
		// the fresh start is expected to drop the record whose file is gone.
		controller.pause().stop().destroy();
		start(null);
		waitFor(() -> cache() != null && !cache().isCached(WEB_SONG_A));
	}
}
