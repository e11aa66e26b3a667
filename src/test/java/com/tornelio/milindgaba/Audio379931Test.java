/*
 * Drives the first player screen end to end under Robolectric against a local MediaServer, using
 * the helpers PlayerScreenTest provides. Each test starts the screen fresh and checks both the
 * service's state and the views. A failure therefore shows whether the screen or the service went
 * wrong. Row 0 is a bundled song, row 1 a web file and row 2 a live stream, as the menus and
 * dialogs below show. MediaServer.delayMillis slows responses so that in-between states, such as
 * an expanding refresh or a running download, can be observed.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first player screen, started and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio379931Test extends PlayerScreenTest<Audio379931> {
	/**
	 * URL of the Evening Song. Both the share text and the download cache are keyed by it.
	 */
	private static final String EVENING = MediaServer.BASE_URL + "/media/evening.mp3";

	@Override
	protected Class<Audio379931> screen() {
		return Audio379931.class;
	}

	@Test
	public void thePlaylistComesThroughItsManagerAndRefreshExpandsItAgain() {
		start(null);
		assertEquals(5, rows());
		assertEquals("Morning Song", rowTitle(0));
		assertEquals("Web Song B", rowTitle(4));
		// The manager saves the playlist asynchronously, so the test polls until the status is
		// SAVED before checking the file.
		waitFor(() -> Audio379931_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		assertTrue(new File(app.getFilesDir(), "Audio379931_playlist.json").exists());

		// A 500 ms server delay keeps the refresh running long enough to see the refresh item
		// expanded and the status at EXPANDING.
		MediaServer.delayMillis = 500;
		chooseOption(R.id.refresh);
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.EXPANDING, Audio379931_PlaylistManager.getStatus(app));
		waitFor(() -> Audio379931_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		// When saving ends, the refresh item collapses and the refreshed list still has five rows.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(5, rows());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		start(null);
		tapRow(1);
		assertTrue(service().isPlaying());
		assertEquals("Evening Song", text(R.id.track_title));
		// 3:00 is the track's 180 seconds shown in m:ss form.
		assertEquals("3:00", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.title)).getTypeface().getStyle());
		// Advancing the main looper 5.5 s lets the periodic progress update run. 5.5 s of playback
		// shows as 0:05 because whole seconds are kept.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("0:05", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		chooseOption(R.id.stop);
		assertTrue(service().isStopped());
		// Stopping clears the track, so the title falls back to its empty label and the clock
		// resets.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void theAutoPlayTrackOfTheLaunchIntentPlaysOnAnIdleService() {
		// The AutoPlayTrack extra names row 1 by index. With the service idle, the screen starts
		// that track without a tap, which takes a moment, hence waitFor.
		start(new Intent(app, Audio379931.class).putExtra("AutoPlayTrack", 1));
		waitFor(() -> service().isPlaying());
		assertEquals("Evening Song", service().getCurrentItem().title);
	}

	@Test
	public void previousAndNextMoveThroughThePlaylist() {
		start(null);
		tapRow(0);
		// next and prev change the service's current item, and the title view follows with no
		// wait.
		click(R.id.next);
		assertEquals("Evening Song", service().getCurrentItem().title);
		assertEquals("Evening Song", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Song", service().getCurrentItem().title);
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		start(null);
		tapRow(1);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		seekBar.setProgress(60000);
		// The listener is called by hand with fromUser true, as a drag would call it. The service
		// is then idled 100 ms before its position is read.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		ServiceHost.idleFor(100);
		assertEquals(60000, service().getPosition());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesAreSetAndKeptForTheNextScreen() {
		start(null);
		tapRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		// The repeat indicator cycles through modes: the first tap gives ONE_TRACK, as the second
		// screen's test shows, and the second tap gives ALL_TRACKS.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		chooseOption(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		chooseOption(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
		chooseOption(R.id.shuffle_mode_on);

		// Destroying the screen and starting it again checks that the last modes chosen, shuffle
		// on and repeat one track, are kept by the service rather than by the activity.
		controller.pause().stop().destroy();
		start(null);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheTagsOfWebAndBundledFiles() {
		start(null);
		assertTrue(chooseFromMenu(2, "Track info"));
		// For the live stream, the test waits on showingTrackInfo because the dialog needs the
		// server's status. The title joins the stream's name with its current title.
		waitFor(() -> activity.showingTrackInfo);
		assertEquals("Live Radio\n\n" + MediaServer.streamTitle, dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
		closeDialog();

		assertTrue(chooseFromMenu(1, "Track info"));
		// File tags arrive in the background, so the test waits until the album reaches
		// trackInfoAlbum. The stream status line is hidden for files.
		waitFor(() -> "Stand-in Sessions".equals(activity.trackInfoAlbum));
		assertEquals("The Sample Band", dialogText(R.id.artist_text));
		assertEquals("2018", dialogText(R.id.year_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
		closeDialog();

		assertTrue(chooseFromMenu(0, "Track info"));
		waitFor(() -> "Daylight".equals(activity.trackInfoAlbum));
		assertEquals("2016", dialogText(R.id.year_text));
		// The description cannot come from the tag, because TrackInfo has no such field; it is the
		// playlist entry's text.
		assertEquals("A bundled song.", dialogText(R.id.description_text));
	}

	@Test
	public void rotationKeepsTheOpenTrackInfo() {
		start(null);
		assertTrue(chooseFromMenu(0, "Track info"));
		waitFor(() -> "Daylight".equals(activity.trackInfoAlbum));
		// recreate rebuilds the activity the way a rotation does. The activity field must be read
		// again, and the service idled, before the reopened dialog is checked.
		controller.recreate();
		activity = controller.get();
		ServiceHost.idleFor(200);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Daylight", dialogText(R.id.album_text));
	}

	@Test
	public void soundsAreSetAfterThePermissionRoundTripsAndNeverFromALiveStream() throws Exception {
		start(null);
		// Write-settings access starts refused, so the screen shows its explanation first.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		assertTrue(chooseFromMenu(0, "Set as ringtone"));
		// No write-settings access yet: the screen explains, then opens the system settings page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ServiceHost.idleFor(100);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		// Access is allowed before the result comes back, as if the user had switched it on in
		// settings.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// Then the storage permission is asked for.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The permission is granted in the shadow and its result delivered by hand, since no
		// system dialog answers here.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { 0 });
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
		try (InputStream ringtone = app.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
			// The stored ringtone is read back in full and its length compared with the expected
			// file size.
			assertEquals(8433, ringtone.readAllBytes().length);
		}

		assertTrue(chooseFromMenu(1, "Set as alarm sound"));
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

		assertTrue(chooseFromMenu(2, "Set as notification sound"));
		// A live stream has no file to copy, so this choice ends in a toast.
		assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sets this app's WRITE_SETTINGS app-op, for its own uid and package, in the shadow
	 * AppOpsManager.
	 */
	private void setWriteSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void sharingSendsTheTrackOrThePlayingTitle() {
		start(null);
		assertTrue(chooseFromMenu(0, "Share"));
		// Sharing a bundled row that is not playing sends only the title. Sharing the playing web
		// track also appends its URL.
		assertEquals("Listening to Morning Song",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		tapRow(1);
		chooseOption(R.id.share);
		assertEquals("Listening to Evening Song " + EVENING,
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTrackMenuDownloadsCancelsDeletesAndPlaysDownloads() {
		start(null);
		waitFor(() -> cache() != null);
		// The bundled row offers no Download entry, so chooseFromMenu returns false.
		assertFalse(chooseFromMenu(0, "Download"));
		assertTrue(chooseFromMenu(1, "Download"));
		waitFor(() -> cache().isCached(EVENING));
		// The cache stores the download at a local path looked up by the track's URL, and Delete
		// download removes that file.
		File file = new File(cache().getPath(EVENING));
		assertTrue(file.exists());
		assertTrue(chooseFromMenu(1, "Delete download"));
		waitFor(() -> !file.exists());

		// A 2-second delay keeps the download running long enough to cancel it. The delay goes
		// back to 0 so the next download finishes quickly.
		MediaServer.delayMillis = 2000;
		assertTrue(chooseFromMenu(1, "Download"));
		assertTrue(chooseFromMenu(1, "Cancel download"));
		waitFor(() -> cache().getItem(EVENING).status == CacheItem.ItemStatus.CANCELLED);
		MediaServer.delayMillis = 0;

		assertTrue(chooseFromMenu(1, "Download and play"));
		waitFor(() -> service().isPlaying());
		assertEquals("Evening Song", service().getCurrentItem().title);
		// isStreaming being false shows that playback comes from the downloaded file, not from the
		// URL.
		assertFalse(service().isStreaming());
	}

	@Test
	public void theAboutItemOpensAbout() {
		start(null);
		assertEquals("About", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_about).getTitle());
		chooseOption(R.id.menu_about);
		assertEquals(AndromoAboutActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
