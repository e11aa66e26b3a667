/*
 * Checks Playlist's advance, previous, repeat and shuffle rules on in-memory playlists, the
 * isExpandable test on resource arrays, and an AudioItem's trip through a Parcel.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The play-order rules the player service and screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Title "Song <i>" matches index i in the unshuffled order, which the shuffle test relies on.
	 */
	private Playlist songs(int count) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "Song " + i, "", AudioItem.TrackType.REMOTE));
		}
		return new Playlist("id", "Folder/songs", items);
	}

	@Test
	public void advanceAndPreviousStopAtTheEndsUnlessRepeatingAll() {
		Playlist playlist = songs(3);
		// A new playlist sits before its first track: the first advance lands on 0. Without
		// repeat, previous from 0 fails.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// With ONE_TRACK, a completed track replays (the index stays 2), but a manual advance at
		// the end still fails.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

		// ALL_TRACKS wraps both ways: advance goes from 2 to 0, and previous goes from 0 back to
		// 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceInItsOwnOrder() {
		Playlist playlist = songs(20);
		Playlist copy = songs(20);
		assertTrue(playlist.hasSameShuffle(copy));
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertFalse(playlist.hasSameShuffle(copy));

		Set<Integer> visited = new HashSet<>();
		List<Integer> order = new ArrayList<>();
		// Manual advances follow the shuffled order and stop after its last track. getCurrentIndex
		// still gives the unshuffled index, as the title check below shows.
		while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
			order.add(playlist.getCurrentIndex());
		}
		assertEquals(20, visited.size());
		assertEquals("Song " + order.get(19), playlist.getCurrentItem().title);
		assertTrue(playlist.isCurrentIndex(order.get(19)));
		// An index past the end gives null rather than throwing.
		assertNull(playlist.getItem(20));
	}

	@Test
	public void anExpandablePlaylistHasARemotePlaylistEntry() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio379931_track_types,
				R.array.Audio379931_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio379932_track_types,
				R.array.Audio379932_track_files));
	}

	@Test
	public void aTrackSurvivesAParcel() {
		AudioItem item = new AudioItem("noon.mp3", "Noon Song", "A bundled song.", AudioItem.TrackType.ASSET);
		// album is set after the constructor, so the check below shows the parcel carries it too.
		item.album = "Daylight";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.isSame(item, copy));
		assertEquals("Daylight", copy.album);
		assertTrue(copy.isAsset());
		// An empty item does not match even another empty item.
		assertFalse(AudioItem.empty().matches(AudioItem.empty()));
	}
}
