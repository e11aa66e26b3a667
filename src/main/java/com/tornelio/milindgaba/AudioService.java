/*
 * Runs on the main thread, moving through Stopped, Preparing, Playing and Paused. The static
 * instance lets playlist managers reach it from worker threads, and it posts their callbacks back
 * to the main thread. A PLAY for a playlist it does not hold sends that playlist's load intent;
 * onPlaylistLoaded then plays it. setState drives the foreground notification and the
 * STATE_CHANGED broadcast. A remote track plays from its cached file, found in the map
 * AudioCacheService registered for CACHE_FILE, when that file exists.
 */
package com.tornelio.milindgaba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background. The screens bind it to hand over their playlist and to read
 * its state, and start it with the play, pause, stop, previous and next actions. Every change goes
 * out as a local broadcast. While a track is loaded the service runs in the foreground, with a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from prepareAsync until onPrepared; Stopped also follows an error.
	 */
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.tornelio.milindgaba.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/** The cache file the screens share with AudioCacheService. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * Every startForeground call uses the same id, so each state change replaces the one
	 * notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running service, told by the playlist managers about loaded playlists. */
	private static volatile AudioService instance;

	/** Where the next prepared track starts, in milliseconds. */
	public int startPosition;

	private volatile Playlist playlist;
	private volatile State state = State.Stopped;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	/**
	 * Null whenever no track is loaded; hasCurrentTrack relies on this.
	 */
	private MediaPlayer player;
	private String trackTitle;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/** A playlist asked for by a PLAY intent that is played once its manager has loaded it. */
	private boolean autoPlay;
	/**
	 * Set only when a PLAY has to wait for its playlist to load.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Lets the static playlist callbacks find the running service; onDestroy clears it.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Main-looper handler, so the callbacks from worker threads touch autoPlay and the
		// playlist on the same thread as onStartCommand.
		handler = new Handler(Looper.getMainLooper());
		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		// Creating a channel that already exists with the same id has no effect, so repeating this
		// on every onCreate is harmless.
		notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// -1 means no index was given: play resumes or keeps the current track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Loads only when the intent names a playlist other than the one held and carries its
			// load intent; otherwise it plays from the playlist already held.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here: its manager loads it, and onPlaylistLoaded plays it.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				autoPlay = true;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if (title != null) {
					setTrackTitle(title);
				}
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the pending play; with autoPlay false,
					// onPlaylistLoaded ignores the stale id.
					autoPlay = false;
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When there is no previous track, it restarts the loaded track from 0; seekTo itself
			// acts only while Playing or Paused.
			if (playlist != null && playlist.previous()) {
				prepare();
			} else if (player != null && state != State.Preparing) {
				seekTo(0);
			}
		} else if (ACTION_NEXT.equals(action)) {
			// At the end of the playlist advance returns false and nothing changes.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				prepare();
			}
		}
		// The service is not restarted with a null intent after the process is killed.
		return START_NOT_STICKY;
	}

	/** Called on a manager's worker thread once it has loaded a playlist. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(() -> {
				// Checked when the runnable runs, not when it is posted, so setAutoPlay(false) in
				// between, or a later request for another playlist, prevents this play.
				if (service.autoPlay && loaded.id.equals(service.pendingPlaylistId)) {
					service.autoPlay = false;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			});
		}
	}

	/**
	 * Called on a manager's worker thread with the playlist as it was before expanding. While the
	 * service holds that outdated copy and plays nothing, it lets it go, so the next screen that
	 * binds hands over the expanded one.
	 */
	static void onPlaylistExpanded(final Playlist old) {
		final AudioService service = instance;
		if (service != null) {
			service.handler.post(() -> {
				// An identity comparison: only the exact outdated object is dropped, and never
				// while a track is playing, paused or preparing.
				if (service.playlist == old && service.state == State.Stopped) {
					service.playlist = null;
				}
			});
		}
	}

	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Example: paused at index 3, PLAY with 3 resumes where it paused, while PLAY with 5
		// prepares track 5 from the start.
		if (state == State.Paused && player != null && index == playlist.getCurrentIndex()) {
			player.start();
			setState(State.Playing);
			return;
		}
		// An invalid index such as -1 keeps the current track if it is valid, or else advances to
		// one; when that fails, nothing plays.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (!playlist.isValidIndex(playlist.getCurrentIndex())
				&& !playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			return;
		}
		prepare();
	}

	/** Loads the playlist's current track: the bundled file, the cached copy, or the URL. */
	private void prepare() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		// The old player is released before a new one is made, so at most one MediaPlayer exists.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
				// folder leaves the uri alone.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					// The offset and length pick the asset out of the package file the descriptor
					// belongs to.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				streaming = false;
			} else {
				String cachedPath = getCachedPath(item.uri);
				// Streams from the URL only when no usable cached copy exists.
				streaming = cachedPath == null;
				player.setDataSource(streaming ? item.uri : cachedPath);
			}
		} catch (IOException e) {
			Log.w("AudioService", "Unable to play " + item.uri, e);
			fail(item);
			return;
		}
		// An empty title falls back to the uri, so the notification always names the track.
		setTrackTitle(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		// Set before prepareAsync, so the service is already in the foreground while the track
		// loads; onPrepared moves it to Playing.
		setState(State.Preparing);
		player.prepareAsync();
	}

	private String getCachedPath(String uri) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cacheMap != null && cacheMap.isCached(uri)) {
			String path = cacheMap.getPath(uri);
			// The available flag alone is not trusted: an empty path or a deleted file, for
			// example after the cache directory was cleared, makes the track stream instead.
			if (path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
			// A one-shot position: reset after use, so later tracks start at 0.
			startPosition = 0;
		}
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist decides whether a track follows; when none does, the service stops and
		// leaves the foreground.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			prepare();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(currentItem);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail(AudioItem item) {
		releasePlayer();
		setState(State.Stopped);
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play,
				item != null ? item.title : ""));
		broadcast(intent);
	}

	private void pause() {
		// Ignored while Preparing or Stopped.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setTrackTitle("");
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared together with the player, so getCurrentItem is null whenever nothing is loaded.
		currentItem = null;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored on the playlist, so screens holding the playlist can read the player's
			// state.
			playlist.playerState = newState;
		}
		if (newState == State.Stopped) {
			// Stopped removes the notification and leaves the foreground; any other state reposts
			// the notification with the current title.
			stopForeground(STOP_FOREGROUND_REMOVE);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// Always 0 from this service.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void setTrackTitle(String title) {
		trackTitle = title;
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title);
		broadcast(intent);
	}

	/** Shows the title; a tap opens the playlist's screen, whose class name is the playlist id. */
	private Notification buildNotification() {
		Intent intent = new Intent();
		if (playlist != null) {
			// Without a playlist, the intent has no component.
			intent.setComponent(new ComponentName(this, playlist.id));
		}
		intent.putExtra("fromNotification", true);
		// NEW_TASK is needed to start an activity from outside one; SINGLE_TOP reuses the screen
		// when it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentIntent(PendingIntent.getActivity(this, 0, intent,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(state == State.Playing)
				.build();
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the playlist without starting playback. */
	public void setPlaylist(Playlist playlist) {
		// Leaves the player, the state and the repeat mode as they are.
		this.playlist = playlist;
	}

	/** false cancels a playlist's pending play, so the service starts nothing on its own. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public State getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		// True from prepare until release, including while Preparing.
		return player != null;
	}

	/** The now-playing text, or the "no track" text when there is none. */
	public String getTrackTitle() {
		return trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.no_track);
	}

	/** The position in milliseconds, -1 when nothing is playing or paused. */
	public int getPosition() {
		// The player is read only in Playing or Paused, where it is always set.
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 when it is unknown, as for a live stream. */
	public int getDuration() {
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Plays from the network rather than from a bundled or cached file. */
	public boolean isStreaming() {
		return streaming && player != null;
	}

	public void seekTo(int position) {
		// Ignored while Preparing or Stopped; POSITION_CHANGED goes out only when the seek was
		// made.
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Kept here even without a playlist; getRepeatMode prefers the playlist's own value when
		// one is held.
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL is reported when no playlist is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		// The action constants are private, so screens build their start intents from these
		// getters.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
