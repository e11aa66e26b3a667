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

// Manages playlists: loading, expanding and saving them in the background.
public class Audio379932_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.tornelio.milindgaba.Audio379932.PlaylistManager.";

	// Intent actions performed by the this service
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Handled in onStartCommand on the main thread, so it takes effect while a queued task is
	 * still running.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent extras sent to the service
	public static final String EXTRA_FILENAME = "com.tornelio.milindgaba.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILENAMES_RES_ID = "com.tornelio.milindgaba.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.tornelio.milindgaba.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tornelio.milindgaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.tornelio.milindgaba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.tornelio.milindgaba.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tornelio.milindgaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Intent extras sent from the service
	public static final String EXTRA_STATUS = "com.tornelio.milindgaba.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.tornelio.milindgaba.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions sent from the service
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Shared preferences file for the service
	private static final String PREFS_NAME = "com.tornelio.milindgaba.Audio379932.PlaylistManager";

	// Shared preferences key for the service
	private static final String KEY_STATUS = "STATUS";

	// The current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The local broadcaster for sending broadcasts
	private LocalBroadcastManager broadcaster;

	// The playlist currently loaded into the service
	private static Playlist currentPlaylist;

	// The loader for loading playlists
	private volatile Playlist.PlaylistLoader loader;

	// The expander for expanding playlists
	private volatile Playlist.PlaylistExpander expander;

	// Indicates whether all tasks performed by the service have been cancelled
	private volatile boolean cancelled;

	
	/* Loads the playlist from the given file. A file older than maxAgeMillis
	 * (when positive) is treated as stale and not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it from the main thread
		// while the worker thread loads.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try {
				// Taken before open, so fileAge counts from the start of the load.
				long now = System.currentTimeMillis();
				loader.read(this, filename);

				// A failed read is an ERROR_LOADING. A cancelled one returns without changing
				// status, so the LOADING set by onHandleIntent stays in place.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}

				long fileAge = now - loader.timestamp;
				// A non-positive maxAgeMillis turns the check off. A timestamp in the future,
				// giving a negative age, counts as stale. Example: with a limit of 86,400,000 ms,
				// a file 90,000,000 ms old is stale.
				boolean ageOk = (maxAgeMillis <= 0 || !(fileAge < 0 || fileAge > maxAgeMillis));

				if (ageOk) {
					result = loader.parse(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} 
				
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the load was cancelled or failed, the file was stale or missing, or reading it
		// failed.
		return result;
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The status is read from storage, so these static checks work without a service instance.
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			// A missing key means no status was ever stored, so UNKNOWN is returned.
			if (settings.contains(KEY_STATUS)) {
				String sStatus = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				result = PlaylistStatus.valueOf(sStatus);
			}
		}
		
		return result;
	}

	
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio379932_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check. Without this extra, onHandleIntent would apply its one-day
		// default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist newPlaylist){
		currentPlaylist = newPlaylist;
	}
	
	
	 // Saves the playlist to the given file and broadcasts the result; on failure an error is broadcast.
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			boolean success = false;
			// Replaces the loader field. onDestroy leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (success) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// Skips the error path below, which handles every other outcome.
					return;
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* Records the new status of the service and stores it in the shared preferences.
	 */
	 
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			
			SharedPreferences.Editor edit = settings.edit();
			
			if (edit != null) {
				edit.putString(KEY_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				edit.commit();
			}
		}
	}

	/* Broadcasts an error with the current status and, when given, the filename and playlist id.
	 */
	 
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// Returns the current playlist loaded in this service
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// returns true if status is EXPANDING or false.
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	// returns true if status is either LOADING or EXPANDING, otherwise returns false.
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	// returns true if status is either SAVING or EXPANDING, otherwise returns false.
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	// Use the class name as the IntentService name
	public Audio379932_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio379932_PlaylistManager");
	}

	// Creates a LocalBroadcastManager for service to use for broadcasts 
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled. All broadcasts stay within this app.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Cancels all outstanding tasks being performed by the service if it's destroyed
	 
	@Override
	public void onDestroy() {
		// Don't interrupt the loader if it's saving, let it do the job
		if (status != PlaylistStatus.SAVING) {

			// Cancel the loader if it's loading
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Cancel the expander if it's expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	// Starts the appropriate task based on the action in the specified intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Don't load a playlist file older than a day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				 
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins even when a playlist was returned, so a cancelled load
					// never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
					} 
					
					else if (playlist != null) {

						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers reading getCurrentPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio379932_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio379932_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}

					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why.
						broadcastIntent.putExtra(Audio379932_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio379932_PlaylistManager.EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist. The static field is replaced only after the
				// expansion succeeds.
				final Playlist origPlaylist = currentPlaylist;

				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String origPlaylistId = origPlaylist.id;

				// 0 is not a valid resource id, so each of these extras must be set or
				// getStringArray throws.
				int filenamesResId = intent.getIntExtra(EXTRA_FILENAMES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filenamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResIds);
							
							expander.description = origPlaylist.description;
							expander.creator = origPlaylist.creator;
							expander.annotation = origPlaylist.annotation;
							expander.date = origPlaylist.date;
							
							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after build, so a cancelled expansion never replaces
				// currentPlaylist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
				 
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives the playlist as it was before expanding, not the expanded one.
					AudioService.onPlaylistExpanded(origPlaylist);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audio379932_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (savePlaylist) {
						// Runs after the EXPANDED broadcast and moves status on to SAVING, then
						// SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, origPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/*
	 *  On a cancel action, marks the service as cancelled, cancels any loader or expander
	 *  and stops the service.
	 */		 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent works on the worker thread, which is why
		// the shared fields are volatile.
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
				
				stopSelf();
			}
		}

		// The cancel intent is still queued, but onHandleIntent has no branch for it and ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
