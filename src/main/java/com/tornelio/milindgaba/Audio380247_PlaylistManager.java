package com.tornelio.milindgaba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maintains the current playlist.
 */
public class Audio380247_PlaylistManager extends IntentService {
	// Private members to keep track of whether a load or expand is in progress.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance, which IntentService destroys once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Receivers filter on broadcast actions that begin with this prefix. The prefix is exposed
	 * through getActionPrefix.
	 */
	static final String ACTION_PREFIX = "com.tornelio.milindgaba.Audio380247.PlaylistManager.";

	private static final String PREFS_NAME = "com.tornelio.milindgaba.Audio380247.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.tornelio.milindgaba.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String NEW_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NEW_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String NEW_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String NEW_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio380247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";


	public Audio380247_PlaylistManager() {
		super("Audio380247_PlaylistManager");
	}

	/*
	 * Loads the playlist from the given file name.
	 * 
	 * Returns null if the playlist could not be loaded or is older than
	 * maxAgeMilliSecs (when that is positive). A loaded playlist is also handed
	 * to the AudioService.
	 * 
	 * Can be big time consuming, so invoke on a separate thread.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Stored in the field so that onStartCommand and onDestroy, which run on the main thread,
		// can cancel a load while it is in progress on the worker thread.
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before reading, so the age is measured from when the load started,
			// not from when it finished.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isFailed()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			// Only a positive limit is checked. createLoadIntent passes 0, so it loads a file of
			// any age. The one-day default applies only when the extra is absent.
			if (maxAgeMilliSecs > 0L) {
				long age = now - loader.timestamp;
				// A saved time in the future gives a negative age, and that is treated as stale
				// too.
				if (age < 0L || age > maxAgeMilliSecs) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.parse(this);
			updateStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

    /**
     * Status is persisted so that other components can query it without a reference to this
     * service. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = aContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	static boolean isExpanding(ContextWrapper aContext) {
		return readStatus(aContext) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// status is volatile because it is written on the worker thread and read here on the main
		// thread.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// The state is set directly. The loader is expected to check it while reading or
			// parsing and stop.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String outfile) {
		if (playlist == null || outfile == null || "".equals(outfile)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outfile, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		
		// Saving reuses the loader field. onDestroy checks for SAVING so that it leaves a save
		// running and does not cancel it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, outfile);
			updateStatus(PlaylistStatus.SAVED);

			// Broadcast that the playlist was saved successfully.
            Intent localIntent = new Intent();
            localIntent.setAction(NEW_PLAYLIST_SAVED);

            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, outfile);
			broadcastManager.sendBroadcast(localIntent);

		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outfile, null);
		}
	}

	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		// Try updating the status in the SharedPreferences file
		SharedPreferences sharedPref = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor sharedPrefEditor =
					sharedPref.edit();
			if (sharedPrefEditor != null) {
				sharedPrefEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus from other components sees the new
				// value as soon as this returns.
				sharedPrefEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		 Intent localIntent = new Intent();

		// The Intent contains the custom broadcast action for a status update.
		localIntent.setAction(ERROR);

		// Puts the status into the Intent
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the most recent updateStatus value, so callers set the error status before
		// calling this.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(localIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		/*
		 * When loading a saved playlist, it is loaded into the current playlist.
		 * 
		 * The playlist in the AudioService is updated too.
		 */
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// cancelled is set only by onStartCommand on the main thread. Any cancel, whether of
			// the service, the loader or the expander, turns the result into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) {
				// Got a valid playlist; broadcast playlist data.
				
				if (newPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(NEW_PLAYLIST_LOADED);

					localIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Update current playlist to be the same as loaded playlist
					currentPlaylist = newPlaylist;
					
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				// Old playlist remains the same; broadcast that nothing was loaded
				 Intent localIntent = new Intent();
				 localIntent.setAction(NEW_PLAYLIST_NOT_LOADED);
				// Puts the status into the Intent
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);

				// Broadcasts the Intent to receivers in this app.
				broadcastManager.sendBroadcast(localIntent);
			}
			return;
		}
		
		
		/*
		 * When expanding the current playlist, the current playlist is replaced
		 * by a new expanded playlist.
		 * 
		 * The AudioService is notified too.
		 */
		if (ACTION_EXPAND.equals(action)) {
			// Get old playlist
			updateStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static playlist. Everything below works on this copy, even if
			// setCurrentPlaylist is called meanwhile.
			final Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String oldPlaylistId = oldPlaylist.id;

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
			// A null saveFile also passes this test. savePlaylist then rejects it and reports
			// ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(saveFile))
					? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					: false;
			
			Playlist newPlaylist = null;
			if (cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null) 
				{
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (expander != null) 
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Reads the volatile field once, so every step below works on the same
						// expander.
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.description = oldPlaylist.description;
						currentExpander.category = oldPlaylist.category;
						currentExpander.creator = oldPlaylist.creator;
						currentExpander.image = oldPlaylist.image;
						newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives while building discards any playlist that was built.
			// currentPlaylist keeps the old one.
			if (expander != null && expander.isCancelled()) 
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			if (newPlaylist != null) 
			{
				updateStatus(PlaylistStatus.EXPANDED);

				// Hand the original playlist to the audio service
				AudioService.onPlaylistExpanded(oldPlaylist);
	
				if (newPlaylist != null) 
				{
					// Broadcast playlist data.
					Intent localIntent = new Intent();
					localIntent.setAction(NEW_PLAYLIST_EXPANDED);

					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Update current playlist to the newly expanded playlist
					currentPlaylist = newPlaylist;
					
					localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, saveFile);
				}
			} 
			else 
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, oldPlaylistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
			// missing.
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
			return;
		}
		// Cancelling is handled in onStartCommand.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	/*
	 * Invoked each time the service is started.
	 * 
	 * This method is invoked on the main (UI) thread. Hence, if the intent
	 * instructs us to cancel loading or expanding, handle it here rather than
	 * waiting for the helper thread, as loading may already be in progress.
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still queued by super.onStartCommand below. When it reaches
				// onHandleIntent, it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
