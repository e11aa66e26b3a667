/*
 * Models a playlist as a fixed list of AudioItems plus a current index and a shuffle permutation.
 * Three nested helpers produce playlists: PlaylistBuilder works at once from resource arrays,
 * PlaylistExpander fetches remote M3U entries, and PlaylistLoader reads a playlist from a JSON
 * file or writes one to it. Navigation walks a play order that is either the identity or the
 * stored permutation, and it moves currentIndex. Expander and loader keep volatile state so
 * another thread can cancel them and watch them. Their calls go in a fixed order: addTracks then
 * build, or read then parse.
 */
package com.tornelio.milindgaba;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen, its current track and its play order. The screen and the
 * AudioService share one instance, so the mutators are synchronized.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/** Identity: the class name of the screen the playlist belongs to. */
	public String id = "";
	public String name = "";
	/** The asset folder of bundled tracks. */
	public String folder = "";
	public String creator = "";
	public String annotation = "";
	public String description = "";
	public String location = "";
	public String image = "";
	public String date = "";
	public String category = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** A permutation of the list indexes, used as the play order while shuffling. */
	private int[] order = new int[0];
	/**
	 * -1 until a track is chosen; getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	Playlist(String id, String name, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		// A name such as "Audio379931/playlist_..." keeps its tracks in the assets' Audio379931.
		int slash = name.indexOf('/');
		// Requires slash > 0, so a name with no slash, or one that starts with '/', gets no
		// folder.
		folder = slash > 0 ? name.substring(0, slash) : "";
		items.addAll(tracks);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** Expandable playlists hold an entry that is a remote playlist, fetched when expanding. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Returns true as soon as any type string maps to PLAYLIST.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public static void logState() {
		Log.d("Playlist", "syncing playlists");
	}

	/** The same logical playlist, whatever the instance. */
	public boolean hasSameId(Playlist other) {
		// Compares ids only, so two instances loaded separately for one screen match.
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks at the same indexes. */
	public boolean isEqualTo(Object other) {
		if (!(other instanceof Playlist) || !hasSameId((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		// Holds this playlist's lock for the whole comparison, while the other playlist is read
		// through its synchronized getters, one call at a time.
		synchronized (this) {
			if (playlist.size() != items.size()) {
				return false;
			}
			for (int i = 0; i < items.size(); i++) {
				if (!AudioItem.isSame(items.get(i), playlist.getItem(i))) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean hasSameShuffle(Playlist other) {
		// In SEQUENTIAL mode playOrder is the identity, so two sequential playlists of one size
		// always match, and a shuffled one matches a sequential one only when its permutation is
		// the identity.
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized AudioItem getItem(int index) {
		// Returns null for an out-of-range index instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public synchronized void setCurrentIndex(int index) {
		// An invalid index is ignored, and the current track stays as it was.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Uses AudioItem.matches and returns the first hit, so with duplicate tracks the
			// earlier index wins.
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Exact string equality on uri; the first match wins, and -1 means none.
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/** A new random play order; the tracks keep their list indexes. */
	public synchronized void shuffle() {
		// A Fisher–Yates shuffle: each step swaps slot i with a random slot j from 0 to i, so
		// every order is equally likely. currentIndex is left alone, so the playing track keeps
		// its place in the list and only its position in the play order moves.
		Random random = new Random();
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
	}

	/**
	 * Moves to the next track of the play order. A finished track repeats with ONE_TRACK; past the
	 * last track the order wraps with ALL_TRACKS. Returns false, staying put, when there is no
	 * next track.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		// An empty list has no next track in any mode.
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only on completion. A manual skip still moves on, and with no current
		// track the call falls through and starts the order.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int[] playOrder = playOrder();
		// With no current track, position gives -1, so next is 0 and playback starts at the head
		// of the order. Example: order {2,0,1} with current track 0 gives position 1, so the next
		// track is 1.
		int next = position(playOrder) + 1;
		if (next >= playOrder.length) {
			// OFF and ONE_TRACK both stop at the end, and currentIndex stays on the last track.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = playOrder[next];
		return true;
	}

	/** Moves back one track of the play order; before the first it wraps only with ALL_TRACKS. */
	public synchronized boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] playOrder = playOrder();
		// With no current track this is -2, which wraps to the last track only with ALL_TRACKS;
		// otherwise the call returns false.
		int previous = position(playOrder) - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			previous = playOrder.length - 1;
		}
		currentIndex = playOrder[previous];
		return true;
	}

	private synchronized int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A clone is returned so a caller holds its own copy even after a later shuffle()
			// rewrites order.
			return order.clone();
		}
		// The sequential order is rebuilt on every call rather than stored, so order keeps its
		// shuffle permutation across a switch to SEQUENTIAL and back.
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Not synchronized itself. Its only callers are advance and previous, which hold the lock
	 * while it reads currentIndex.
	 */
	private int position(int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<>();
		// Only files sets the number of tracks; titles, descriptions or types arrays that are
		// shorter are padded with empty strings.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
					i < descriptions.length ? descriptions[i] : "",
					AudioItem.TrackType.fromString(i < types.length ? types[i] : "")));
		}
		return tracks;
	}

	/**
	 * Builds a playlist at once from a screen's resource arrays. Without tracks it builds the empty
	 * seed that a playlist manager expands.
	 */
	public static class PlaylistBuilder {
		public String name = "";
		public String id = "";
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			tracks.addAll(readTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
			return this;
		}

		public Playlist build() {
			// Playlist copies the tracks with addAll, so later addTracks calls do not change a
			// playlist already built. The shuffle runs after the constructor has set the identity
			// order, so each build draws a new random order.
			Playlist playlist = new Playlist(id, name, tracks);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Turns a screen's resource entries into tracks on a manager's worker thread. An entry that is
	 * a remote playlist (M3U) is fetched and becomes its tracks.
	 */
	public static class PlaylistExpander {
		private enum ExpandState {
			PENDING, RUNNING, DONE
		}

		public String creator = "";
		public String annotation = "";
		public String description = "";
		public String location = "";
		public String image = "";
		public String date = "";
		public String category = "";
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * volatile so a thread polling isPending or isRunning sees the worker's updates.
		 */
		private volatile ExpandState state = ExpandState.PENDING;
		private volatile boolean cancelled;
		/**
		 * A single failed entry makes build return null, yet the entries after it are still
		 * fetched.
		 */
		private boolean failed;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Set on entry and never reset here, so state goes PENDING, then RUNNING, then DONE
			// when build runs.
			state = ExpandState.RUNNING;
			for (AudioItem entry : readTracks(files, titles, descriptions, types)) {
				// A cancel stops before the next entry; the tracks already added stay, and build
				// still returns a playlist of them.
				if (cancelled) {
					break;
				}
				if (entry.trackType != AudioItem.TrackType.PLAYLIST) {
					tracks.add(entry);
					continue;
				}
				try {
					// A remote playlist entry is replaced by its fetched tracks at its own place
					// among the other entries.
					tracks.addAll(fetchPlaylist(entry));
				} catch (IOException e) {
					Log.w("Playlist", "Unable to expand " + entry.uri, e);
					failed = true;
				}
			}
			return this;
		}

		/** The expanded playlist, or null when an entry could not be expanded. */
		public Playlist build() {
			// DONE is set even when the result is null.
			state = ExpandState.DONE;
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(id, name, tracks);
			playlist.creator = creator;
			playlist.annotation = annotation;
			playlist.description = description;
			playlist.location = location;
			playlist.image = image;
			playlist.date = date;
			playlist.category = category;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return state == ExpandState.PENDING;
		}

		public boolean isRunning() {
			return state == ExpandState.RUNNING;
		}

		/** The tracks of an M3U playlist: each URL line, titled by the #EXTINF line before it. */
		private List<AudioItem> fetchPlaylist(AudioItem entry) throws IOException {
			List<AudioItem> entries = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				// The cancel flag is checked on every line, so a cancelled fetch returns the
				// tracks read so far.
				for (String line; (line = reader.readLine()) != null && !cancelled; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Takes the text after the first comma: "#EXTINF:123,Artist - Song" gives
						// "Artist - Song". With no comma, indexOf gives -1, so the whole line, tag
						// included, becomes the title.
						title = line.substring(line.indexOf(',') + 1);
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// A URL line with no #EXTINF before it is titled with its own URL, and
						// each title is used for one URL only.
						entries.add(new AudioItem(line, title != null ? title : line, entry.description,
								AudioItem.TrackType.REMOTE));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
			return entries;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files directory. Reading is split so that a
	 * manager can check the save time before the playlist is built.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, READING, PARSING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * volatile so another thread can set CANCELLED and stop read or parse between buffers or
		 * tracks.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void read(Context context, String fileName) throws IOException {
			state = LoadState.READING;
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				// state is checked before each write, so a CANCELLED set from another thread ends
				// reading early.
				for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
					content.write(buffer, 0, n);
				}
			}
			// After a cancelled read json stays as it was, which is null on a fresh loader, so
			// parse needs a completed read first.
			if (state == LoadState.CANCELLED) {
				return;
			}
			try {
				json = new JSONObject(content.toString("UTF-8"));
				// Goes back to PENDING after a good read, so a manager sees the loader idle and
				// can compare timestamp before calling parse.
				timestamp = json.getLong("timestamp");
				state = LoadState.PENDING;
			} catch (JSONException e) {
				Log.w("Playlist", "Unreadable playlist " + fileName, e);
				// A malformed file is reported only through FAILED; no exception leaves read for
				// bad JSON.
				state = LoadState.FAILED;
			}
		}

		public Playlist parse(Context context) throws IOException {
			state = LoadState.PARSING;
			try {
				// Every field is read with a get method that throws on a missing key, so a file
				// that lacks any one field fails as a whole.
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length() && state != LoadState.CANCELLED; i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
							track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.getString("artist");
					item.album = track.getString("album");
					item.year = track.getString("year");
					items.add(item);
				}
				// A cancel in the middle of the loop still builds and returns a playlist of the
				// tracks read so far, and state stays CANCELLED so the caller can tell.
				Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), items);
				loaded.folder = json.getString("folder");
				loaded.creator = json.getString("creator");
				loaded.annotation = json.getString("annotation");
				loaded.description = json.getString("description");
				loaded.location = json.getString("location");
				loaded.image = json.getString("image");
				loaded.date = json.getString("date");
				loaded.category = json.getString("category");
				if (state != LoadState.CANCELLED) {
					state = LoadState.DONE;
				}
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist", e);
			}
		}

		/** Writes to a temporary file first, so a failed save leaves the old file whole. */
		public void save(Context context, String fileName) throws IOException {
			state = LoadState.WRITING;
			try {
				JSONArray tracks = new JSONArray();
				// The keys written here are exactly the ones parse reads, so a key added on one
				// side must be added on the other.
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.getItem(i);
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				// The save time goes into the file and into this loader's timestamp field alike.
				timestamp = System.currentTimeMillis();
				JSONObject out = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder)
						.put("creator", playlist.creator).put("annotation", playlist.annotation)
						.put("description", playlist.description).put("location", playlist.location)
						.put("image", playlist.image).put("date", playlist.date)
						.put("category", playlist.category).put("tracks", tracks);
				File file = context.getFileStreamPath(fileName);
				File temp = new File(file.getPath() + ".tmp");
				try (FileOutputStream stream = new FileOutputStream(temp)) {
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				// An IOException from writing or renaming leaves state at WRITING; only
				// JSONException sets FAILED.
				if (!temp.renameTo(file)) {
					throw new IOException("Unable to write " + file);
				}
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write playlist", e);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			// Only the three working states count; PENDING, DONE, FAILED and CANCELLED all read as
			// not running.
			return state == LoadState.READING || state == LoadState.PARSING || state == LoadState.WRITING;
		}
	}
}
