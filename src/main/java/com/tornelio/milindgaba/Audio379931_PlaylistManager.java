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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio379931_PlaylistManager extends IntentService {
    /**
     * Extra keys are built from PACKAGE_NAME alone, while action and broadcast names also include
     * APPLICATION_NAME. Senders must use these constants, not assemble the strings themselves.
     */
    public static final String PACKAGE_NAME = "com.tornelio.milindgaba";
    public static final String APPLICATION_NAME = "Audio379931";
    /**
     * An intent action to be handled by this service to load the playlist.
     * Parameters:
     * <ul>
     * <li>PlaylistManager.extra.FILENAME (String) - The filename of the playlist to load.
     * <li>PlaylistManager.extra.MAX_AGE_MILLISECS (long) - If set to a positive value,
     * the age of the playlist will be checked after loading, and it will not be parsed
     * if it is older than this many milliseconds from the current time; the status is
     * then STALE. Defaults to one day when not set.
     * </ul>
     * During the loading process, the PlaylistStatus will be LOADING, followed by FRESH
     * on successful load.
     * Note: an error or stale status will not cause the broadcast of PLAYLIST_LOADED.
     * @see #ACTION_PLAYLIST_LOADED
     * @see #ACTION_PLAYLIST_NOT_LOADED
     * @see #ACTION_EXPAND
     * @see #ACTION_CANCEL
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.action.LOAD";

    /**
     * An intent action to be handled by this service to expand the loaded playlist
     * using information from the string resources of the package.
     * The resource IDs of the file, title, description and track type string arrays
     * should be passed in via
     * PlaylistManager.extra.FILES_RES_ID, PlaylistManager.extra.TITLES_RES_ID,
     * PlaylistManager.extra.DESCRIPTIONS_RES_ID, and
     * PlaylistManager.extra.TRACK_TYPES_RES_ID.
     * The PlaylistStatus will first be set to EXPANDING, followed
     * by EXPANDED on successful completion. Note: an error during expanding will not cause
     * the notification of PLAYLIST_EXPANDED to be broadcast.
     * @see #ACTION_PLAYLIST_EXPANDED
     * @see #ACTION_LOAD
     * @see #ACTION_CANCEL
     */
    public static final String ACTION_EXPAND = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.action.EXPAND";

    /**
     * An intent action to be handled by this service to save the loaded playlist
     * with a given filename.
     * The filename should be passed in via PlaylistManager.extra.FILENAME
     * The PlaylistStatus will first be set to SAVING, followed
     * by SAVED on successful completion.
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_PLAYLIST_SAVED
     */
    public static final String ACTION_SAVE = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.action.SAVE";

    /**
     * Returns the prefix shared by the action and broadcast names. It does not match the EXTRA_
     * keys, which have no APPLICATION_NAME segment.
     */
    static public String getActionPrefix() {
        return (PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.");
    }

    /**
     * An intent action to be handled by this service to cancel a load or expand
     * in progress.
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     */
    public static final String ACTION_CANCEL = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.action.CANCEL";

    /**
     * An intent action broadcast notifying clients that the player's playlist
     * has status errors. The status is passed in via PlaylistManager.extra.STATUS,
     * the filename via PlaylistManager.extra.FILENAME and the playlist id via
     * PlaylistManager.extra.PLAYLIST_ID, when known.
     * @see #ACTION_LOAD
     */
    static public final String ACTION_BROADCAST_ERROR = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.broadcast.ERROR";

    /**
     * An intent action broadcast notifying clients that the playlist
     * has been saved successfully.
     * The filename is passed in via PlaylistManager.extra.FILENAME.
     * @see #ACTION_SAVE
     */
    static public final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * An intent action broadcast notifying clients that the playlist
     * has been loaded successfully.
     * @see #ACTION_LOAD
     */
    static public final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An intent action broadcast notifying clients that the playlist
     * has not been loaded successfully.
     * @see #ACTION_PLAYLIST_LOADED
     */
    static public final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An intent action broadast notifying clients that the loaded playlist
     * has been expanded successfully.
     * @see #ACTION_EXPAND
     */
    static public final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The filename to be loaded or saved, passed in via ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE.
     * Passed out via ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED,
     * ACTION_PLAYLIST_SAVED and ACTION_BROADCAST_ERROR.
     * @see #ACTION_LOAD
     * @see #ACTION_SAVE
     * @see #ACTION_BROADCAST_ERROR
     * @see #ACTION_PLAYLIST_LOADED
     * @see #ACTION_PLAYLIST_NOT_LOADED
     * @see #ACTION_PLAYLIST_SAVED
     * @see #EXTRA_STATUS
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    /**
     * The maximum age of the playlist, passed in via ACTION_LOAD.
     * @see #ACTION_LOAD
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The resource ID of the string array of files, passed in via ACTION_EXPAND
     * @see #ACTION_EXPAND
     */
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

    /**
     * The resource ID of the string array of titles, passed in via ACTION_EXPAND
     * @see #ACTION_EXPAND
     */
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The resource ID of the string array of descriptions, passed in via ACTION_EXPAND
     * @see #ACTION_EXPAND
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the string array of track types, passed in via ACTION_EXPAND
     * @see #ACTION_EXPAND
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates that the Playlist should be saved after it is expanded.
     * The filename should be set in the appropriate field.
     * @see #ACTION_EXPAND
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status of a playlist, passed in
     * PlaylistManager.broadcast.ACTION_PLAYLIST_NOT_LOADED and
     * PlaylistManager.broadcast.ACTION_BROADCAST_ERROR.
     * @see #ACTION_PLAYLIST_NOT_LOADED
     * @see #ACTION_BROADCAST_ERROR
     * @see PlaylistStatus
     */
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * The playlist id, passed in ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_EXPANDED
     * and ACTION_BROADCAST_ERROR
     * @see #ACTION_PLAYLIST_LOADED
     * @see #ACTION_PLAYLIST_EXPANDED
     */
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The field copy is for this instance only. setStatus also persists it so the static getStatus
     * helpers work without a service instance. Volatile because onStartCommand and onDestroy run
     * on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by ACTION_CANCEL and read on the worker thread. Nothing here sets
     * it back to false, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private   LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives a single service instance, which stops when its queue
     * empties. EXPAND and SAVE both work on this value.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile so a cancel from onStartCommand or onDestroy reaches the object the worker thread
     * is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio379931_PlaylistManager() {
        super("Audio379931_PlaylistManager");
    }

    /**
     * Passes 0 as the maximum age, which turns the age check off. Without the extra, a one-day
     * limit would apply.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio379931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist pl) {
        lastPlaylist = pl;
    }

    /**
     * Returns null on cancel, failed read, stale file, missing file or IO error. A cancelled read
     * leaves the status the caller set (LOADING); a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Taken before the read, so time spent reading does not count toward the age. Example:
            // maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives STALE.
            long now = System.currentTimeMillis();
            loader.read(this,filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.isFailed()) {
                return playlist;
            }
            if (maxAge >  0) {
                long age = now - loader.timestamp;
                // A negative age means the timestamp is later than the current time; that is also
                // treated as stale.
                if (age < 0 || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.parse(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so its catch has to come first to report
            // NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast with
     * no playlist id.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel issued after this point targets the write.
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name. The preference file name must match setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows. Receivers calling getStatus then see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + "."+APPLICATION_NAME+".PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * These read the persisted status, so they work from other components whether or not the
     * service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every result is sent through
        // broadcastManager.
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the write can finish. Reads and writes under any
        // other status are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();

    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is checked. An empty or missing name then moves
            // it to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load because loadPlaylist returns null on cancel as well.
            // Cancellation wins, giving CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED. A
            // cancelled expander also counts.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else {
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist changes only on a successful load. A stale, missing or
                        // failed load keeps the previous one.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio379931_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Needs a playlist from an earlier successful load or expand in this process.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            Playlist output = null;
            // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trkTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty name blocks the save here. A null filename with the flag set reaches
            // savePlaylist, which reports ERROR_SAVING.
            boolean needToSave =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null){
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] trkTypes = res.getStringArray(trkTypesResId);
                        // Copies the source playlist's metadata so the built output carries it
                        // over.
                        expander.creator = playlist.creator;
                        expander.location = playlist.location;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        output = expander.addTracks(files, titles, descs, trkTypes).build();
                    }
                }
            }
            // A cancel during the build is reported as CANCELLED_EXPANDING even if an output was
            // produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (output != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (output != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded output becomes lastPlaylist, so a later ACTION_SAVE writes the
                    // expanded list.
                    lastPlaylist = output;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs after PLAYLIST_EXPANDED is broadcast, so the status then moves on to SAVING
                // and SAVED or ERROR_SAVING.
                if (needToSave)
                    savePlaylist(output, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(lastPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches running work at once
     * instead of waiting in the queue. The cancel intent is still queued and is a no-op in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
