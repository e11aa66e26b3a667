/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and a playlist manager service loads, expands and saves the
 * list. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it, so every use of audioService or cacheService must tolerate null. Service state
 * comes back through the connection callbacks and AudioServiceReceiver, which refresh the seek
 * bar, time labels, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences and are mirrored into both playlists.
 */
package com.tornelio.milindgaba;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's track click and
 * context-menu listener, so taps on rows and buttons all land in this class.
 */
public class Audio380247 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart stop a second registration of the same receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * At most one sync runs at a time, because startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The list shown in the activity; it can differ from the service's list, and
	 * isPlayingCurrentPlaylist compares their ids to decide which controls act on the service.
	 */
	private Playlist playlist;
	private TextView titleView;
	/**
	 * Starting tint for buttons and labels; applyColorTheme replaces it once the theme or toolbar
	 * swatch is known.
	 */
	private int accentColor = 0xdfffffff;
	private boolean alarmMenuEnabled = true;
	private AudioService audioService;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
	 * once, by the service connection or by refreshPlaylistAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Whether the refresh action stays in the options menu; true only for expandable playlists,
	 * and restored from saved state.
	 */
	private boolean needRefreshAction;
	private boolean notificationMenuEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity;
	 * track-info results and errors are posted here before touching dialogs.
	 */
	private final Handler handler = new Handler();
	private boolean shareMenuEnabled = true;
	/**
	 * Set true when the activity hands back a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Connection to the audio service; on connect it aligns the activity and service playlists and
	 * then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service object is read back from the binder's reference; the null checks below
			// cover the case where that reference yields nothing.
			audioService = (AudioService) ((AudioBinder) binder).serviceRef.get();
			serviceBound = true;
			// The playback UI is refreshed before the playlist handover so the seek bar and labels
			// reflect whatever the service is already doing.
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}
			// When the service already holds a non-empty list with the same id, the activity
			// adopts the service's instance so both share one object and one current index;
			// otherwise the service is given the activity's list.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.hasSameId(serviceList)) {
						playlist = serviceList;
						// Each handover of a playlist to the service resets startPosition to 0 and
						// clears the resume flag.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit track wins over the plain pending flag; for example an AutoPlayTrack
				// extra of 3 plays index 3 here and then resets the field to -1 so it does not
				// fire again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			setupTrackControls();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * String resource id of the app name, used as the station name when share text would otherwise
	 * be empty.
	 */
	int stationId = -1;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The pending code and track together carry a ringtone request across the rationale dialog,
	 * the permission prompt and the write-settings screen; -1 in either means nothing pending, and
	 * every outcome path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	private int toolbarColor;
	boolean showingTrackInfo;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private static boolean cacheEnabled = true;
	/**
	 * Remembers that a refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it later and the flag survives configuration changes through
	 * saved state.
	 */
	private boolean progressStartPending;
	/**
	 * Connection to the cache service; on connect it switches to the shared cache file, merges and
	 * removes this screen's own cache file, then starts a sync so the rows show current cache
	 * states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((AudioBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio380247_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The pending loader is dropped with the connection, since it belongs to the lost
			// service.
			pendingLoader = null;
		}
	};
	private AudioCacheControl pendingLoader;
	private int iconTint = 0xdfffffff;
	/**
	 * Polls the service position once a second; it reposts itself only while isPlaying is true, so
	 * pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				SeekBar seekBar = Audio380247.this.seekBar;
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none, so the label shows 0:00 instead
					// of a formatted time.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	/**
	 * Only user drags are acted on; the service seeks only when it plays this activity's list, but
	 * the current-time label follows the thumb in either case.
	 */
	private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser && audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormat.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// no-op
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// no-op
		}
	};
	// toggles the current time label while playback is paused
	private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {
		@Override
		public void run()
		{
			// Each tick flips the label; blinkVisible starts false, so the first tick hides the
			// label and the next shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * Display rotation captured in onCreate, -1 until a display is found.
	 */
	private int displayRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Reads the saved repeat mode with OFF as default; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name. The playlist, the service and OFF are tried in
	 * turn only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(KEY.REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
		if (mode != null) return mode;
		if (playlist != null) {
			return playlist.repeatMode;
		}
		if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Pushes the mode to the service and the activity playlist, updates the indicator, then
	 * persists it with commit, which writes synchronously; the toast appears only for a non-empty
	 * message, and the menu path passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY.REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the same valueOf rule
	 * for a bad stored string.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(KEY.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode != null) return mode;
		if (playlist != null) return playlist.shuffleMode;
		if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Shuffles the activity list when switching to SHUFFLE, then applies the mode to the service's
	 * list and reshuffles it only when hasSameShuffle says it differs from the activity's,
	 * avoiding a second shuffle of a list the two already share.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameShuffle(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY.PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses the secondary tint; SHUFFLE keeps the current
	 * drawable and only recolors it with the accent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint, while ONE_TRACK
	 * swaps in the repeat-one icon; the later accent filter is the one that stays in effect for
	 * ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			switch (mode) {
				default:
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as a row whose adapter position is unknown, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu only for a valid index; every entry uses the action as group id and the
	 * row position as item id, which onContextItemSelected splits apart again.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Cache and playback entries, each only where its handler in onContextItemSelected acts.
			if (item != null) {
				// Without a bound cache service nothing counts as cached or downloading, so a
				// streamable track still offers download entries, whose handlers then start the
				// cache service by intent.
				boolean cached = cacheService != null && cacheService.isCached(item.uri);
				CacheItem.ItemStatus status = cacheService != null ? cacheService.getItem(item.uri).status : CacheItem.ItemStatus.NONE;
				boolean downloading = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
				boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
				// Download entries need a streamable, non-live track that is neither cached nor
				// queued or downloading, so the same row never offers download and cancel
				// together.
				if (item.isStreamable() && !item.trackType.isLiveStream() && !cached && !downloading) {
					menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading) {
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
				}
				menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
				if (cached) {
					menu.add(CONTEXT_MENU_PLAY_CACHED, position, 0, R.string.audio_context_menu_play_cached);
				}
				if (current) {
					menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
				}
				// Restart is offered for the current track, or for any track while the cache
				// service can reset its stored progress.
				if (audioService != null && (current || cacheService != null)) {
					menu.add(CONTEXT_MENU_RESTART, position, 0, R.string.audio_context_menu_restart);
				}
				if (cached) {
					menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position and the group id is the action, both set in
		// onCreateTrackContextMenu. Id -1 is handed to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Info only records the track and opens the progress dialog; the actual fetch starts in
		// onPrepareDialog when that dialog is prepared.
		if (groupId == CONTEXT_MENU_INFO) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					track.trackType.isLiveStream();
					pendingTrackItem = track;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			// With write-settings access the flow goes straight to the storage permission step;
			// without it the system settings screen comes first and onActivityResult resumes the
			// request.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					} else {
						requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					} else {
						requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					} else {
						requestWriteSettingsThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
				}
				break;
			// Shares the row's formatted text, falling back to the station name; missing playlist
			// or item produces a toast instead of a share.
			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildTrackText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ResourceHelper.getString(this, this.stationId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio380247.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio380247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null && contextItem.isStreamable() && !contextItem.trackType.isLiveStream()) {
						// A fresh request code from IdGenerator keeps each PendingIntent distinct,
						// since getService with flag 0 returns an existing PendingIntent for the
						// same code and an equal intent and keeps its old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String audioTitle = contextItem.title;
						// started by the cache service once the track has been downloaded
						Intent trackIntent = new Intent("com.tornelio.milindgaba.audio.action.PLAY", null,
								Audio380247.this, AudioService.class);
						trackIntent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", position);
						trackIntent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							trackIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						trackIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_MANAGER_PREFIX",
								Audio380247_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							trackIntent.putExtra("com.tornelio.milindgaba.extra.TITLE", audioTitle);
						}
						// The playlist load intent travels inside the play intent, so the audio
						// service can reload the playlist file before playing the downloaded
						// track.
						Intent loadIntent = Audio380247_PlaylistManager.createLoadIntent(Audio380247.this,
								"Audio380247_playlist.json");
						trackIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio380247.this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(Audio380247.this, requestCode,
								trackIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service takes the download directly; otherwise the
							// DOWNLOAD action is sent by intent with the autoplay flag and pending
							// play intent as extras.
							if (cacheService != null) {
								cacheService.startDownload(contextItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", contextItem.uri);
								downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventAction();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio380247.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download queues the track with no autoplay, by the bound service or by a
			// DOWNLOAD intent with AUTOPLAY false.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null && contextItem.isStreamable() && !contextItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(contextItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", contextItem.uri);
							downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancel needs a bound cache service and has no intent fallback.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem contextItem = playlist.getItem(position);
					if (contextItem != null) {
						cacheService.cancelDownload(contextItem.uri);
					}
				}
				break;
			// Both play entries take the same path, since playTrackAt lets the service choose
			// between the cached file and the stream.
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_CACHED:
				playTrackAt(position);
				getEventAction();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service plays this list and the row is its
				// current track, so another row's menu cannot stop unrelated playback.
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio380247.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio380247.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// The current track seeks to 0 and its stored progress is reset; any other track only
			// has its stored progress reset. The adapter refresh shows the cleared progress.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or by a DELETE intent when
			// unbound.
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent deleteIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Checks in order that external storage is mounted, that the index holds an item, that it is
	 * not a live stream and, for a ringtone, that the device is a phone; each failure shows its
	 * own toast. For example an out-of-range position leaves item null and shows the
	 * could-not-get-item toast.
	 */
	private void startSetRingtone(int position, int type)
	{
		boolean ok = false;
		AudioItem item = null;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			ok = true;
		}

		if (ok) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					ok = true;
					if (item.trackType.isLiveStream()) {
						ok = false;
						String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && type == RINGTONE_TYPE_RINGTONE) {
						ok = false;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					ok = false;
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				ok = false;
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			ok = false;
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}

		// Only a request that passed every check reaches SetRingtoneService, carrying the item,
		// the playlist folder and the ringtone type.
		if (ok) {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to label strings and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeLabel(int type)
	{
		int labelId;
		if (type != RINGTONE_TYPE_ALARM) {
			switch (type) {
				case RINGTONE_TYPE_RINGTONE:
					labelId = R.string.ringtone;
					break;
				case RINGTONE_TYPE_NOTIFICATION:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}

	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	static class KEY
	{
		/// <summary>
		/// Preference key for playlist's ShuffleMode
		/// </summary>
		public static final String PLAYLIST_MODE = "PLAYLIST_MODE";

		/// <summary>
		/// Preference key for saved repeat mode
		/// </summary>
		public static final String REPEAT_MODE = "REPEAT_MODE";
	}

	/**
	 * Preference file for shuffle and repeat modes, kept apart from the activity-private
	 * preferences used for list scroll and player state.
	 */
	static final String PREFERENCES_NAME = "com.tornelio.milindgaba.AudioActivity";
	/**
	 * Activity request code for the write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ringtone types are 1, 2 and 4, while the matching request codes are 1, 2 and 3;
	 * requestStorageThenSet and onRequestPermissionsResult translate between the two sets.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	/**
	 * These request codes are also the values stored in pendingPermissionCode.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private String statusText;
	/**
	 * One toast is reused, so a new message replaces the text of the previous one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to fill
	 * rows and read the scroll position.
	 */
	private View trackInfoView;

	/**
	 * The group id selects the action. The item id of each entry carries the track position, as
	 * set in onCreateTrackContextMenu.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Records the pending request first so the asynchronous paths can resume it. With the storage
	 * permission already granted it sets the sound at once and clears the pending pair; otherwise
	 * it prompts, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStorageThenSet(final int requestCode, int position)
	{
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored pendingPermissionCode is used here because
										// the dialog's listener runs later than this method's
										// call.
										ActivityCompat.requestPermissions(Audio380247.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionCode = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					startSetRingtone(position, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					startSetRingtone(position, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					startSetRingtone(position, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Opens the system write-settings screen for this package; that screen returns no grant
	 * result, so onActivityResult checks canWriteSettings again afterwards.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, int position)
	{
		pendingPermissionCode = requestCode;
		pendingPermissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.tornelio.milindgaba"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device
	 * without one.
	 */
	private boolean isCellularPhone()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * After the settings screen, a granted permission with a complete pending pair continues to
	 * the storage permission step; a refusal clears the pair. The superclass still sees every
	 * result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 &&
							pendingPermissionTrack != -1) {
						requestStorageThenSet(pendingPermissionCode, pendingPermissionTrack);
					}
				} else {
					pendingPermissionCode = -1;
					pendingPermissionTrack = -1;
				}
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A granted result sets the sound for the stored track; a denial or an empty result array does
	 * nothing, and the pending pair is cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Joins title with whichever of artist, album and year exist, then appends a remote uri; for
	 * example title Song, artist A and year 1999 give Song (A, 1999). Without a title the uri
	 * alone is used, and the result is wrapped in the listening_to string.
	 */
	private String buildTrackText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}
				text = item.hasRemoteUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				text = url != null && url.length() > 0 ? item.uri : "";
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Track-info state shared by the fetch callbacks, onPrepareDialog and saved instance state; it
	 * survives rotation so the detail dialog can be rebuilt.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Url of the last stream whose info lookup failed; it is written from the media source
	 * callback, and isNewHtml compares against it to skip another lookup of the same url.
	 */
	volatile String lastBadHtml;

	private boolean shareShowAsAction = true;
	private MenuItem refreshMenuItem;

	private void showTrackInfo(AudioItem item, MediaResult result)
	{
		String statusInfo;
		// MediaResult.empty() is compared by reference, so only that instance counts as no
		// metadata. A non-zero streamStatus reads as online.
		if (result != null && result != MediaResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A stream title is placed after a blank line under the track title; artist, album and
			// year are blanked below because this path only has stream status figures.
			trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + newline + newline + result.getStreamTitle() : item.title;
			statusInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			statusInfo = "";
		}
		trackInfoShoutcast = statusInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog switch to the handler
	 * instead of doing it inside the callback.
	 */
	private void onTrackInfoReady(final AudioItem item, final MediaResult mediaResult)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DLG_GETTING_TRACK_INFO);
					showTrackInfo(item, mediaResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and later title checks
	 * see the latest text; the view is looked up lazily because onStop and playTrackAt null it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

	/**
	 * Resets the seek bar and label to the start, looking up the seek bar if it was dropped in
	 * onStop.
	 */
	private void resetProgress()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlink()
	{
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stopping also makes the label visible again, so a blink cut off mid-cycle cannot leave the
	 * time hidden.
	 */
	private void stopBlink()
	{
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Pause shows only when playback is on and the service plays this list; in every other case
	 * play shows instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null url or for the url that failed last, which makes onPrepareDialog show a
	 * stream's info without querying it again.
	 */
	private boolean isNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Resolves the name through the cache service and checks the file on disk; false without a
	 * bound service or for a null or empty name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the analytics event name, which comes out as audio_event.
	 */
	private static String getEventAction()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A white accent is replaced by the toolbar theme's text color when a toolbar theme exists;
	 * since Color.WHITE equals -1, the call applyColorTheme(-1) in onCreate takes this branch.
	 * iconTint then becomes the theme's secondary text color derived from the accent.
	 */
	private void applyColorTheme(int accentColor)
	{
		// determine base text color
		if (accentColor == android.graphics.Color.WHITE) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(Audio380247.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = accentColor;
		}
		this.iconTint = this.accentColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(Audio380247.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
		}
		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView tv;
		tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(
					this.accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(
					iconTint,
					PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(
					iconTint,
					PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.accentColor);
		}
	}

	/**
	 * Null or empty messages are skipped; the toast is created once and reused.
	 */
	void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before API level 23 there is no runtime write-settings grant, so the check passes outright.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Detail dialog clears showingTrackInfo on OK or cancel; the progress dialog's cancel aborts
	 * the running fetch and drops the pending item and the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DLG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case DLG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				return dlg;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Managed dialogs are prepared on every show, so this is where the detail rows are filled and
	 * where the info fetch starts for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case DLG_TRACK_INFO: {
				if (showingTrackInfo && this.trackInfoView != null) {
					TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider line and text are shown only when its value
					// is non-empty and hidden together otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descLine = this.trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
						if (descLine != null) descLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, restoring
							// trackInfoScrollY from saved state; the info callbacks set it to 0
							// for fresh results.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeading != null) descHeading.setVisibility(View.GONE);
						if (descLine != null) descLine.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DLG_GETTING_TRACK_INFO: {
				final AudioItem trackItem = this.pendingTrackItem;
				if (trackItem == null) {
					// With nothing to fetch, the dialog is removed and the failure told from a posted
					// runnable, outside this prepare call.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
					return;
				}
				// A live stream whose url failed before skips the network lookup and shows its
				// info straight away with the empty media result.
				if (trackItem.trackType.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						MediaSource mediaSource = new MediaSource(new TrackSourceListener(this, trackItem));
						trackInfoTask = mediaSource;
						mediaSource.execute(new String[]{trackItem.uri});
						return;
					}
					onTrackInfoReady(trackItem, MediaResult.empty());
					return;
				}
				this.pendingTrackItem = trackItem;
				TrackInfoCallback metadataListener = new TrackInfoReceiver(this, trackItem);
				// Asset paths get the playlist folder prefixed; folder music and uri a.mp3 give
				// music/a.mp3, while an empty folder leaves a.mp3. If the asset cannot be opened,
				// the dialog shows only title and description.
				if (trackItem.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String fileName = trackItem.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoTask(this, trackItem));
						}
						return;
					}
				}
				// All other tracks are read from their uri by StreamTrackInfoTask. Its listener
				// also clears the task and pending item before showing the dialog.
				StreamTrackInfoTask streamTask = new StreamTrackInfoTask(metadataListener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{trackItem.uri});
				break;
			}
		}
	}

	/**
	 * Creates or updates the adapter, starts a cache sync, restores the saved scroll row, then
	 * consumes auto-play. A pending track plays only if the service is stopped, or paused on a
	 * different list, so a list already paused here is not restarted.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380247));
		} else {
			TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int listIndex = state.getInt("listIndex", 0);
			if (this.layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameQueue = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending flag the method returns early and autoPlayPending stays false.
				if (!autoPlayPending) {
					return;
				}
				boolean isSameQueue = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Reconciles the playlist's cache records in the background, replacing a run still going.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask(this);
		cacheSyncTask.execute();
	}

	/**
	 * Asks the playlist manager to load the saved file, passing how old a saved copy may be; the
	 * outcome arrives in PlaylistManagerReceiver as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent playlistIntent = new Intent("com.tornelio.milindgaba.Audio380247.PlaylistManager.action.LOAD", null, this, Audio380247_PlaylistManager.class);
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio380247_playlist.json");
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Makes the audio service use the newly loaded playlist, keeping the
	 * track that is currently playing selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.logState();
				// When the service's list differs from the activity's and also has another id, the
				// service is left with its own list untouched.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.hasSameId(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the playing
					// item; otherwise the playing item is found in the new list by item, then by
					// uri. For example a track at index 2 of the old list found at 5 in the new
					// one makes 5 current.
					int playlistTrack = serviceList.getCurrentIndex();
					if (playlistTrack == -1 || !AudioItem.isSame(serviceList.getItem(playlistTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playlistTrack = newPlaylist.indexOf(currentItem);
							if (playlistTrack == -1) {
								playlistTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playlistTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(playlistTrack)) {
						newPlaylist.setCurrentIndex(playlistTrack);
					}
				}
				// The new list takes over the service's player state before the service is
				// switched to it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean doShowTrackInfo = false;

		super.onCreate(savedInstanceState);

		this.localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio380247_activity_title);
		// The controls bar is inflated from a stub; if nothing is inflated, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The track list is assumed present in the layout, since it is used without a null check
		// here and in several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = ResourceHelper.getAppNameResId(this);
		}

		// Restores the track-info state so a dialog that was showing or still fetching is rebuilt;
		// a saved pending item counts as showing.
		if (savedInstanceState != null) {
			doShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = doShowTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) doShowTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Unless the manager is already loading or expanding, an expandable playlist is loaded
		// through it and arrives by broadcast. Any other playlist is built here from the resource
		// arrays.
		if (!Audio380247_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio380247_track_types, R.array.Audio380247_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload right away while track info is showing, otherwise accept a playlist up to a day old
				loadPlaylist(!showingTrackInfo && !doShowTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// static playlist, load now
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The name and id match those in startPlaylistExpand. The id is the class name, so
				// hasSameId keeps matching the service's playlist across activity instances.
				builder.name = "Audio380247/playlist_844858_681005_380247";
				// The returned builder is the one configured and built; its id is the class name,
				// matching startPlaylistExpand.
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio380247_track_files, R.array.Audio380247_track_titles, R.array.Audio380247_track_descriptions, R.array.Audio380247_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// and the refresh spinner is started if it is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio380247_track_types, R.array.Audio380247_track_files);
			}
			if (Audio380247_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // routes hardware volume buttons to set the stream we want to adjust

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Color.WHITE equals -1, so this call picks the toolbar text color whenever a toolbar
		// theme is set.
		applyColorTheme(-1);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent navigation is decided by the shared static navigation helper.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A background of -1 leaves the controls bar unchanged; the text color is always handed to
	 * applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio380247_activity_title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Applies playlist manager results; loaded and expanded lists replace the activity list but
	 * keep the repeat and shuffle modes from preferences.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service's list with the
				// old activity list; a service with no list counts as the same queue and is handed
				// the new one.
				boolean isSameQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatBackup = getRepeatMode();
				Playlist.ShuffleMode shuffleBackup = getShuffleMode();
				Playlist loadedPlaylist = Audio380247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatBackup;
					playlist.shuffleMode = shuffleBackup;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					setupTrackControls();
					// Only a loaded list is saved back and can restart the paused blink; the
					// expanded branch relies on the manager's save-after-expanding flag.
					savePlaylist();
					if (isSameQueue) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
			} else if ("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the list from resources.
				startPlaylistExpand();
			} else if ("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatBackup = getRepeatMode();
				Playlist.ShuffleMode shuffleBackup = getShuffleMode();
				Playlist loadedPlaylist = Audio380247_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatBackup;
					playlist.shuffleMode = shuffleBackup;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					setupTrackControls();
					if (isSameQueue) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// no-op
			} else if ("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.tornelio.milindgaba.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant; only an expanding error stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							// no-op
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each track's cache record with the files on disk and the service's playback state
	 * on a background thread, reading the activity's fields directly; it returns whether any
	 * record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio380247 activity;

		CacheSyncTask(Audio380247 activity) {
			this.activity = activity;
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSameQueue = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used as currentItem
					// so the match test runs against it.
					AudioItem currentItem = isSameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String key = item.uri;
						boolean isCurrentPlaying = item.matches(currentItem);
						if (activity.cacheService.hasItem(key)) { // there is a cached track
							CacheItem cacheItem = activity.cacheService.getItem(key);
							// A record marked available whose file is gone becomes unavailable; a
							// downloaded record not yet marked available becomes available if its
							// file exists, or drops to NONE if not.
							if (cacheItem.available) {
								if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
									// this track is no longer available
									activity.cacheService.setAvailable(key, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
									activity.cacheService.setAvailable(key, true);
								} else {
									activity.cacheService.setStatus(key, CacheItem.ItemStatus.NONE);
								}
								changed = true;
							}
							CacheItem.ItemStatus cachedStatus = cacheItem.status;
							// Queued downloads are queued again when downloads are allowed and the
							// track is streamable and not live.
							if (downloadAllowed && cachedStatus == CacheItem.ItemStatus.QUEUED) {
								if (item.isStreamable() && !item.trackType.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((cachedStatus == CacheItem.ItemStatus.PLAYING || cachedStatus == CacheItem.ItemStatus.STREAMING)
									&& (!isSameQueue || !isCurrentPlaying)) {
								// not the current playing track, so make sure it's not marked as playing
								activity.cacheService.setStatus(key, CacheItem.ItemStatus.STOPPED);
								changed = true;
							}
						}
						// The track the service is playing gets STREAMING or PLAYING by how it
						// plays, or PAUSED when paused.
						if (isSameQueue && isCurrentPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(key, CacheItem.ItemStatus.STREAMING);
								} else {
									activity.cacheService.setStatus(key, CacheItem.ItemStatus.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(key, CacheItem.ItemStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// no service: only reconcile the cached state with the files on disk
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String key = item.uri;
						if (activity.cacheService.hasItem(key)) {
							CacheItem cacheItem = activity.cacheService.getItem(key);
							if (cacheItem.available) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
									continue;
								}
								activity.cacheService.setAvailable(key, false);
							} else {
								if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
									activity.cacheService.setAvailable(key, true);
								} else {
									activity.cacheService.setStatus(key, CacheItem.ItemStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The adapter refresh is skipped for a cancelled run or when nothing changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; neither branch changes activity state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.tornelio.milindgaba.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the UI, but only while the service plays this activity's
	 * list; broadcasts for any other list are dropped first.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.tornelio.milindgaba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.tornelio.milindgaba.extra.STATE");
				intent.getIntExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the state extra is not a constant
				// name.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// Preparing already shows the pause button and resets progress to 0:00
						// before playback starts.
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked on stop unless it already holds the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Every state change refreshes the rows so per-track status follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.tornelio.milindgaba.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.tornelio.milindgaba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.tornelio.milindgaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.tornelio.milindgaba.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while stopped, a real title is blanked
				// unless the current status is already the no-track text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.tornelio.milindgaba.broadcast.TRACK_CHANGED".equals(action)) {
				// no-op
			} else if ("com.tornelio.milindgaba.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.tornelio.milindgaba.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// List scroll and player state are saved on every pause.
		saveListState();
		this.retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists reload on restart. EXPANDED status expands again from
		// resources. SAVED loads the file, accepting a copy up to a day old.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio380247_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// The blink is stopped so it stops toggling the label once the activity is gone.
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// save the track being fetched so we can restore it to the dialog
		if (pendingTrackItem != null) {
			// The item still being fetched is saved so onCreate can reopen the progress dialog and
			// fetch again.
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The saved-state keys must match those read in onCreate exactly, including LastBad7Html.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, only while the detail dialog is
		// showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Checks the submenu items matching the current modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the on item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleSelectedItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(shuffleSelectedItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatSelectedItem;
				switch (repeatMode) {
					default:
					case OFF:
						repeatSelectedItem = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatSelectedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatSelectedItem = R.id.repeat_mode_all;
						break;
				}
				menuItem = submenu.findItem(repeatSelectedItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the refresh action only when needRefreshAction is set; a spinner requested before the
	 * item existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		int id;
		if (shareShowAsAction) {
			id = R.id.share;
			MenuItem menuItem = menu.findItem(id);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * With no menu item yet, the request is remembered in progressStartPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressStartPending = false;
	}

	/**
	 * Handles stop, share, refresh and the mode items; shuffle items leave handled false, so the
	 * superclass still sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;

		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio380247.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Shares the service's title unless it is the no-track text, plus a remote uri;
				// without a current service track the list's current item is used, then the
				// station name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasRemoteUri()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceHelper.getString(this, stationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				startPlaylistExpand();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Expandable lists are saved on stop unless the manager is saving or expanding.
		if (this.playlistExpandable && !Audio380247_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind whose connection has not arrived yet is undone too.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onStart()
	{
		// Reads the player type, binds both services unless already bound or a bind is in flight,
		// registers the receivers, then refreshes the playback UI.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceStarted == false) {
			// serviceStarted is set before binding, so a second onStart before the connection
			// arrives does not bind again.
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.tornelio.milindgaba.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.tornelio.milindgaba.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.tornelio.milindgaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.tornelio.milindgaba.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.tornelio.milindgaba.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.tornelio.milindgaba.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcaster.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.tornelio.milindgaba.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcaster.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.tornelio.milindgaba.Audio380247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcaster.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Redraws both mode indicators from the saved modes.
	 */
	private void setupTrackControls()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Enables the seek bar only when the service plays this list; then it sets the maximum to the
	 * duration, fills both time labels, keeps a real title and starts the progress loop while
	 * playing. Otherwise every control is reset to 0:00 and the no-track title.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPos = audioService.getPosition();
					String seekText = "0:00";
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						seekText = TimeFormat.format(seekPos);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(seekText);
					int len = audioService.getDuration();
					seekText = (len != -1)
							? TimeFormat.format(len)
							: "0:00";
					setTotalTimeText(seekText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(progressListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Places the playlist in the manager's current slot and then starts the SAVE action with the
	 * playlist file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.tornelio.milindgaba.Audio380247.PlaylistManager.action.SAVE", null, this, Audio380247_PlaylistManager.class);
		saveIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio380247_playlist.json");
		Audio380247_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, along with the list's player state
	 * and current track, in activity-private preferences; refreshPlaylistAdapter reads the row
	 * back.
	 */
	private void saveListState() {
		if (layoutManager == null) return;
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisible == RecyclerView.NO_POSITION) {
			firstVisible = 0;
		}
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	/**
	 * True only when both the service and the list exist and share an id; most controls use this
	 * to decide whether they act on the service.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	private void startPlaylistExpand()
	{
		// The manager is started with the application context rather than the activity.
		Intent playlistIntent = new Intent("com.tornelio.milindgaba.Audio380247.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio380247_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio380247/playlist_844858_681005_380247";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// The manager fills this empty list from the resource arrays passed below and saves it
		// afterwards. Its name and id match the static build in onCreate.
		Audio380247_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio380247_track_files);
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio380247_track_titles);
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio380247_track_descriptions);
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio380247_track_types);
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio380247_playlist.json");
		playlistIntent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		// The refresh spinner runs until an expanded broadcast or an expanding error stops it.
		startRefreshProgress();
	}

	/**
	 * Sets the current index first, then hands the list to the service and sends PLAY with the
	 * index; without a service or an adapter item only the index changes. When not bound, the same
	 * intent is used to bind.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio380247.this, audioService.getClass());
			startIntent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", position);
			startService(startIntent);
			// The title view is dropped so the next title update looks it up again.
			titleView = null;
			if (serviceBound == false) {
				serviceStarted = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio380247.this, audioService.getClass());
						// Play resumes the list's current index, or 0 without a list.
						startIntent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						startIntent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
						startService(startIntent);
						getEventAction();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio380247.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio380247.this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// Prev and next go to the service when it plays this list; otherwise they only
					// move the list's own cursor and redraw the rows.
					if (isPlayingCurrentPlaylist()) {
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio380247.this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio380247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio380247.this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio380247.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming each new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the media source has a result.
	 */
	static final class TrackSourceListener implements MediaSource.MediaSourceListener {
		/**
		 * The listener holds the activity and the track being looked up, so the result reaches the
		 * right dialog.
		 */
		final Audio380247 owner;
		final AudioItem item;

		TrackSourceListener(final Audio380247 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMediaResult(final MediaResult result) {
			owner.onTrackInfoReady(item, result);
		}

		@Override
		public final void onFailure(final String url,
				final int code) {
			// Only failure codes -3 and -1 keep the stream's url, so it is not looked up again
			if (code != -3 && code != -1) {
				// Other codes leave lastBadHtml as it was, so an earlier url is not cleared.
				return;
			}
			owner.lastBadHtml = url;
		}
	}

	/**
	 * Called when the track info is loaded.
	 */
	static final class TrackInfoReceiver implements TrackInfoCallback {
		final Audio380247 owner;
		final AudioItem item;

		TrackInfoReceiver(final Audio380247 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// The progress dialog is removed first, then the track fields are set for the detail
			// dialog.
			owner.removeDialog(DLG_GETTING_TRACK_INFO);
			owner.trackInfoTask = null;
			owner.trackInfoTitle = item.title;

			// A null info still shows DLG_TRACK_INFO, with blank artist, album and year rather than nulls.
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}

			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;

			owner.trackInfoScrollY = 0;
			// Set before showDialog(DLG_TRACK_INFO), so the flag is already true when the dialog appears.
			owner.showingTrackInfo = true;
			owner.pendingTrackItem = null;
			owner.showDialog(DLG_TRACK_INFO);
		}
	}

	/**
	 * Shows DLG_TRACK_INFO with only the item's title and description. All other track fields are blanked.
	 */
	static final class ShowTrackInfoTask implements Runnable {
		final Audio380247 owner;
		final AudioItem item;

		ShowTrackInfoTask(final Audio380247 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(DLG_GETTING_TRACK_INFO);
			owner.trackInfoTask = null;
			// Here pendingTrackItem is cleared before showingTrackInfo is set, unlike in onTrackInfo.
			owner.pendingTrackItem = null;
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(DLG_TRACK_INFO);
		}
	}

	/**
	 * Closes DLG_GETTING_TRACK_INFO and reports the failure by toast. Track fields stay unchanged.
	 */
	static final class TrackInfoErrorTask implements Runnable {
		final Audio380247 owner;

		TrackInfoErrorTask(final Audio380247 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(DLG_GETTING_TRACK_INFO);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
