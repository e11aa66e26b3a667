/*
 * Keeps an in-memory map of cached audio items for one current cache file and coordinates the
 * helper services that load, save, download, update and delete through local broadcasts. Callers
 * reach it through the binder from onBind or through start intents, asking it to switch the
 * current file, load or save it, download, cancel or delete items. The inner receivers apply the
 * helpers' result broadcasts to the current map and re-broadcast the service's own events. A
 * static registry of maps by file name outlives any one instance. The names of the file being
 * loaded and saved suppress duplicate requests, and a pending set of URIs with an active download
 * counter governs the foreground notification. When the counter reaches zero, the current map is
 * saved if it changed since the last save, and the foreground state ends.
 */
package com.tornelio.milindgaba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ConstantConditions")
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Registry of maps keyed by cache file name, shared across service instances and created
     * lazily by putCacheMap. startSaver registers a map here before passing only the file name to
     * the saver, so the name is the handle to that exact map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to. It is "" until setCurrentFile runs.
     * startDownload and cancelDownload pass it to the downloader, so later result broadcasts can
     * be matched against it.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the running save finishes. The saver receiver loads and clears it
     * after SAVED, CANCELLED or ERROR, and loadFile clears it when it starts that same name
     * itself.
     */
    private String queuedFileName = "";
    /**
     * Obtained in onCreate. Receiver registration and every broadcast helper go through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The current map. The constructor creates it, switching and merge-and-delete replace it, and
     * onDestroy sets it to null; the public query methods fall back to defaults while it is null.
     */
    AudioCacheMap cacheMap;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or "" when idle. startSaver refuses a second save
     * of the same name until the saver receiver clears this.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose load is in flight, or "" when idle. loadFile skips a request for this
     * name, and the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
     * it.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * External listener that statusChangeListener forwards item status changes to when it is
     * non-null.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Wall-clock milliseconds of the last item status change or load into the current map.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when a SAVED broadcast for the current file arrives. Both times start at 0, so a new
     * instance reports no unsaved changes until something changes.
     */
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs this service has seen start downloading and not yet seen end. The field is null rather
     * than empty when there are none: each removal path resets it to null once the set empties,
     * and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so startForeground and the progress updates post to the same
     * notification with the same settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Download requests currently holding the service in the foreground. End paths decrement it
     * and clamp it at 0; reaching 0 saves pending changes and calls stopForeground.
     */
    private int activeDownloads;

    // Registers the cache map for a file name, or removes it when the map is null.
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so "" is never a registry key.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null map removes the entry instead of storing null, which ConcurrentHashMap
                // would reject with a NullPointerException.
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Saves only when a change is newer than the last save. startSaver ignores an empty
     * currentFileName, so a map that was never given a file name is not saved here.
     */
    private void persistCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records in this service's private preferences that a cache file is gone. mergeAndDelete
     * reads the same key and skips that name from then on. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    String key = "notfound_" + fileName;
                    prefsEditor.putBoolean(key, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Suppresses a duplicate save of the name already being saved. A different name replaces
     * savingFileName, so a later result broadcast for the earlier save no longer matches and the
     * saver receiver ignores it.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // Registers the map first, so the file name put in the intent maps to this exact
                // map in the registry.
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                savingFileName = fileName;
                // With startForegroundService, the platform on Android O and later requires the
                // started service to call startForeground shortly after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When the registry has no map for the name, a fresh map becomes current and a load is
     * started. When the loader's LOADED broadcast later names the current file, the receiver calls
     * this again with merging on, and whatever map is then registered takes over, with the current
     * one merged into it if they differ.
     */
    private void setCurrentFile(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // In this branch the previous cacheMap is replaced without merging, whatever
            // mergeCurrent says.
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusChangeListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // The listeners are reattached because a registered map may have been detached by
            // onDestroy of an earlier instance or created elsewhere.
            map.deleteListener = deleteCallback;
            map.statusListener = statusChangeListener;
            // merge is called on the registered map with the old current map as its argument, so
            // the registered map receives the current entries. Nothing is merged when both
            // references are the same object.
            if (mergeCurrent && cacheMap != null) {
                if (map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // The name is assigned after the map swap. The receivers use this name to decide whether a
        // broadcast concerns the current file.
        currentFileName = fileName;
    }

    /**
     * A change at 1500 ms with a save at 1200 ms gives true; after a SAVED at 1600 ms it gives
     * false until the next change. Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Attached to maps as their delete listener. On success it broadcasts DELETED; on failure it
     * broadcasts an error whose message names the target path.
     */
    private AudioCacheMap.DeleteListener deleteCallback
            = (fromUri, toPath, success) -> {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                }
                else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file,
                            toPath));
                }
    };

    /**
     * The channel id must match the channel created in onCreate for Android O and later. The
     * builder is ongoing and alerts once, so repeated progress updates do not re-alert. Later
     * calls mutate it in place, so a progress bar set during one download stays on it until
     * something resets it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves the map of that file: the current map, or the one registered under the name.
    private void saveFile(String fileName) {
        // For the current name this saves the in-memory cacheMap even if the registry holds a
        // different map under that name. A null name goes through getCacheMap, gets null, and
        // startSaver then does nothing.
        startSaver(fileName, fileName != null && fileName.equals(currentFileName) ? cacheMap
                : getCacheMap(fileName));
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING broadcast re-adding a URI that startDownload
     * already added leaves one entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Field initializers run before this body, so deleteCallback is already set here. The status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteCallback);
    }

    /**
     * Applies downloader broadcasts to the current map when the broadcast's cache file name is the
     * current file or the current map already holds the URI. The end of a tracked download lowers
     * activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String acacheFileName = intent.getStringExtra(
                    "com.example.app.extra.AUDIO_CACHE_FILENAME");
            // This is false when the current file was switched after the download started, or when
            // the downloader sent no cache file name.
            boolean isCurrent = (acacheFileName != null &&
                    acacheFileName.equals(currentFileName));

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A URI the current map already holds is updated even when the download was
                    // started for another cache file.
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // The pending entry is what later lets DOWNLOADED, CANCELLED or ERROR
                        // count this download down.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // Each setter reports through statusChangeListener, which stamps
                        // lastChangeTime and broadcasts the change, so the map becomes unsaved.
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // The downloader echoes the autoplay flag and PendingIntent that
                        // startDownload gave it. A PendingIntent that was cancelled meanwhile is
                        // ignored.
                        if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.example.app.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This must be read before the URI is removed, because isPending is false
                        // afterwards. With pending {a} and a non-current DOWNLOADED for a,
                        // countDown is true, the set becomes null, and the count goes from 1 to 0,
                        // which saves and leaves the foreground.
                        boolean countDown = (isCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (countDown) {
                            --activeDownloads;
                            // Clamping keeps extra end broadcasts from driving the count below 0,
                            // which would hold the service in the foreground too long after the
                            // next start.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistCurrent();
                                // Passing true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // For a file that is not current, the updater records the downloaded key and
                    // path in that stored file. This runs whether or not the current map held the
                    // URI.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (acacheFileName != null && !acacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // Update non-current AudioCache file(s) with the downloaded "from" key and "to" path
                            // values.
                            Intent downloadedIntent = new Intent(
                                    "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including the autoplay flag and
                                // PendingIntent that the updater receiver reads back. The explicit
                                // extras below then set the cache file name, key and path.
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", acacheFileName);
                            downloadedIntent.putExtra("com.example.app.extra.KEY", fromUri);
                            downloadedIntent.putExtra("com.example.app.extra.PATH", toPath);
                            // The updater answers with SAVED, CANCELLED or ERROR carrying the key,
                            // which AudioCacheUpdaterReceiver handles.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    downloadedIntent);
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Both sizes default to 0 when the downloader omits them.
                        long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The display name is the last segment after '/', or after '\' when there
                        // is no '/'. "/files/cache/a1.mp3" gives "a1.mp3", and a name with neither
                        // separator is kept whole.
                        String displayName = "";
                        if (toPath != null) {
                            displayName = toPath;
                            int pos = displayName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = displayName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = displayName.substring(pos + 1);
                            }
                        }

                        // The long sizes are cast to int for the progress bar, so sizes above
                        // Integer.MAX_VALUE bytes are truncated. Indeterminate mode is off.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the id that startForeground used, so the progress replaces the
                        // foreground notification rather than adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        // Only the status changes here. The count is handled below, independently
                        // of whether the current map held the URI.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    }
                    // Same order as the DOWNLOADED branch: isPending is checked before the key is
                    // removed from the set. A download of a file that is no longer current still
                    // ends here, though the current map does not hold it.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                        // A downloader message is re-broadcast in the FILE extra. An absent or
                        // empty one falls back to broadcastError, which sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent()
                                    .setAction("com.example.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.app.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // As in the CANCELLED branch, this ends a download of a file that is no longer
                    // current too.
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the outcome of the save it is waiting for, the one named by savingFileName.
     * On any of the three outcomes it clears that name and starts the queued load, which keeps the
     * load behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Taken when the SAVED broadcast arrives, not when the save started. A save of
                    // a file that is no longer current says nothing of the current map's changes.
                    if (fileName.equals(currentFileName)) {
                        lastSaveTime = System.currentTimeMillis();
                    }
                    // Listeners learn of the save whether or not it was the current file.
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime is left as it was, so the changes still count as unsaved and
                    // the next persistCurrent tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // As with CANCELLED, the changes stay unsaved. A generic error with an empty
                    // FILE extra is broadcast.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loads. A normal load, started by loadFile, fills the current file. A
     * merge-and-delete load, started by mergeAndDelete with the MERGE_AND_DELETE flag, folds
     * another file into the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean changed = false;
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // With current file "A" holding x and a loaded "B" holding y, B's map merges
                    // x, becomes cacheMap and is registered under "A". The B file is deleted,
                    // marked not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                        if (fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = getCacheMap(fileName);
                                if (map != null) {
                                    map.deleteListener = deleteCallback;
                                    map.statusListener = statusChangeListener;
                                    // As in setCurrentFile, the map from the registry receives the
                                    // current entries.
                                    if (map != cacheMap && cacheMap != null) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Registered under the current name, so the next save of the
                                    // current name writes the merged content.
                                    putCacheMap(currentFileName, cacheMap);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File cacheFile = getFileStreamPath(fileName);
                                    String cacheFilePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        // The deletion runs asynchronously and its result is not
                                        // used; markNotFound below already stops later merges of
                                        // this name.
                                        FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                    // No follow-up needed for a merged cache file.
                                                }
                                            });
                                        deleter.execute(cacheFilePath);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName.length() > 0 && cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                    // changed is set only when a registered map for the name was
                                    // found. Without one, nothing is stamped or broadcast.
                                    changed = true;
                                }
                            }
                        }
                        if (changed) {
                            // Stamping the change makes the merged map count as unsaved, so
                            // persistCurrent will save it. This mode does not touch
                            // loadingFileName, because mergeAndDelete starts the loader without
                            // loadFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Merging is on, so entries gathered in memory while the load ran are kept
                        // in the loaded map.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Stamped so the merged result counts as unsaved and is written by the
                        // next persistCurrent.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Only the load in flight is reported; other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // In merge mode a missing file is recorded so that mergeAndDelete does not retry
                // it. In normal mode, the in-flight load is reported as an error.
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Errors from merge-and-delete loads produce no broadcast. Errors from normal
                // loads are reported only for the load in flight.
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Set as the status listener of the current map and of maps switched to. Each change stamps
     * lastChangeTime, which makes hasUnsavedChanges true, sends a STATUS_CHANGE broadcast and
     * calls the external listener.
     */
    private AudioCacheControl.StatusListener statusChangeListener =
            (fileName, status) -> {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatusChange(fileName, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fileName, status);
                }
            };


    /**
     * Handles the updater's results for downloads recorded into non-current cache files. It
     * matches them by the KEY extra and counts down downloads that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String key;

            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.example.app.extra.PATH");
                    // The autoplay extras come from the downloader intent that the downloader
                    // receiver copied into the updater request.
                    if (intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.example.app.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending download counts toward activeDownloads, so finishing it here
                    // may end the foreground state.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The DOWNLOADED broadcast is sent before the count drops, so listeners
                        // hear of it before a possible save and stopForeground.
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // A URI that is not pending is still announced, but the count is left
                        // alone because this service did not count it.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast; it only releases a pending
                // download.
                key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new AudioBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained first, because registering the receivers below needs
        // it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Set up new notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance lets the ongoing download notification appear without sound.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The notification stays off the lock screen and shows no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY instance, is replaced by a private one so that
        // attaching a listener does not touch the shared EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // The status listener is attached here rather than in the constructor, so changes tracked
        // from now on stamp lastChangeTime and broadcast.
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is registered at most once per instance. Adding CATEGORY_DEFAULT to the
        // filter lets intents that carry that category, as the ones built in this class do, still
        // match.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A save name left from before registration is reset, so the first save of any
                // name proceeds.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no result broadcast runs during teardown. A
        // SAVED for the save started below is therefore not observed by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is set to null, because persistCurrent saves cacheMap.
        persistCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                // Listeners are cleared only on registry maps still bound to this instance,
                // because the static registry outlives the service and must not call into it after
                // destruction.
                if (map.statusListener == statusChangeListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check, so a start intent must carry one.
        final String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            // Save contents of existing cache hash to persistant storage
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            // An empty or missing name falls back to the current file.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set and no change since the last save, nothing is written;
            // without the flag, the save is requested anyway.
            boolean onlyIfChanges = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanges) || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadFile ignores an empty name, and a name whose load is already in flight.
            loadFile(fileName);
        }
        else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.tornelio.milindgaba.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.tornelio.milindgaba.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.tornelio.milindgaba.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.tornelio.milindgaba.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.tornelio.milindgaba.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.tornelio.milindgaba.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Allow onRebind to be called on binder reconnect.
    }

    /**
     * A request for the name already loading is dropped. The loader is started with startService,
     * not as a foreground service.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // Starting the queued name directly means the saver receiver will not start it
                // again.
                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Builds a broadcast with CATEGORY_DEFAULT and sends it through LocalBroadcastManager, so only
     * receivers in this process that registered there receive it. The other broadcast helpers
     * below are built the same way.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty FILE extra. Receivers cannot tell which file or URI it
     * concerns.
     */
    final void broadcastError() {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE carries the URI and ERROR_MESSAGE the text, unlike the downloader receiver's
     * error, which puts the message in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.app.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a download request was met by a file already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.ItemStatus status) {
        Intent intent = new Intent()
                .setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name.
        intent.putExtra("com.example.app.extra.STATUS", status.name());
        intent.putExtra("com.example.app.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // CACHE MAP / CONTROL METHODS
    public final void switchCache(String fileName) {
        // The same name returns at once. A named current map is registered and saved, then
        // replaced without merging. An unnamed current map is merged into the target instead. A
        // null name throws here.
        if (fileName.length() > 0) {
            boolean mergeCurrent = false;
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0) {
                    // Registering before the save keeps the map in memory, so a later switch back
                    // finds it in the registry instead of loading from disk.
                    putCacheMap(currentFileName, cacheMap);
                    saveFile(currentFileName);
                }
                else {
                    mergeCurrent = true;
                }
            }
            setCurrentFile(fileName, mergeCurrent);
        }
    }

    public final void mergeAndDelete(String fileName) {
        // Requires a non-null name; an empty one does nothing.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + fileName;
                    // Names never marked default to false, so they are tried.
                    notFound = prefs.getBoolean(key, false);
                }
            }

            // Names marked not found and the current name are skipped. The loader's answer arrives
            // in the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.app.extra.FILENAME", fileName);
                intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // SINGLE-ITEM / STATUS METHODS
    //
    // Based on CacheItem objects
    public final CacheItem getItem(String fromUri) {
        // Without a map, this returns CacheItem.empty() rather than null.
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Without a map, this returns "" rather than null.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * The absolute file of a CacheItem's stored path: the path itself when absolute, otherwise
     * that name in the cache directory; "" for no path.
     */
    public final String getFilePath(String storedPath) {
        if (storedPath == null || storedPath.length() == 0) {
            return "";
        }
        if (new File(storedPath).isAbsolute()) {
            return storedPath;
        }
        // A stored path "a1.mp3" becomes that name inside the directory of the shared EMPTY map,
        // not of the current map, and "/data/x.mp3" is returned unchanged.
        return new File(AudioCacheMap.EMPTY.getCacheDirectory(), storedPath).getPath();
    }

    // This just updates the CacheItem status and doesn't initiate any cache interactions.
    public final void setStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    // This just updates the CacheItem availability status and doesn't initiate any cache
    // interactions.
    public final void setAvailable(String fromUri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, available);
        }
    }

    /**
     * Like the two setters above, this only updates the item and starts nothing.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null && fromUri != null) &&
                pendingDownloads.contains(fromUri));
    }

    // MULTI-ITEM METHODS
    //
    // Some of these spawn other tasks.
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or
     * handed to the downloader. It returns false with no current map, an empty URI, or when the
     * cache is unavailable and the file is not on disk.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayIntent) {
        boolean queued = false;
        if (isPending(fromUri)) {
            queued = true;
        }
        else {
            // Resets the text left from a previous download before entering the foreground.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Counted before the cache checks. A started downloader's DOWNLOADED, CANCELLED or
            // ERROR broadcast takes it away again; when none was started it goes at once below.
            ++activeDownloads;
            // The service enters the foreground before the checks. The block below leaves it again
            // at once when no download was started and none remain.
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                boolean alreadyInCache = false;
                // A cached entry whose file is gone falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String toPath = cacheMap.getPath(fromUri);
                    File destDataFile = new File(toPath);
                    if (destDataFile.exists()) {
                        queued = true;
                        alreadyInCache = true;
                        // The item is marked READY through statusChangeListener, which also stamps
                        // it as a change.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                    }
                }

                // Nothing is downloaded while the cache is reported unavailable.
                if (!alreadyInCache && CacheSettings.isCacheAvailable()) {
                    queued = true;

                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                    File parentDir = new File(cacheMap.getCacheDirectory());
                    // The mkdirs result is not checked; it also returns false when the directory
                    // already exists.
                    parentDir.mkdirs();
                    String path = cacheMap.generatePath(fromUri);
                    // The generated path is stored before the intent is built, and the intent
                    // reads it back with getPath.
                    cacheMap.setPath(fromUri, path);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current file, so results still reach the right
                    // stored file after a switch.
                    intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.example.app.extra.OVERWRITE", false);
                    // text/html is listed as an unacceptable response type for the downloader.
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    startService(intent);
                    // This pending entry is what makes the check below keep the count raised until
                    // the downloader reports an end.
                    addPending(fromUri);
                }
            }
            // A cache hit or a refused request adds no pending entry, so the count taken above is
            // returned at once. From 1, it drops to 0, pending changes are saved and the
            // foreground ends.
            if (!isPending(fromUri)) {
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    persistCurrent();
                    stopForeground(true);
                }
            }
        }
        return queued;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then
     * updates the status and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.ItemStatus status = cacheMap.getStatus(fromUri);
            // A status read from the current map decides whether the request goes out, so a
            // download tracked only for another cache file is not cancelled here.
            if (status == CacheItem.ItemStatus.QUEUED ||
                    status == CacheItem.ItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.app.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the current map has a cached entry for the URI, even if the asynchronous
     * deletion later fails. In that case the error is reported by broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean itemFound = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && CacheSettings.isCacheAvailable()
                && cacheMap.isCached(fromUri)) {
            itemFound = true;
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File targetFile = new File(path);
                if (targetFile.exists()) {
                    // The map of this request, even if the service switches or stops meanwhile.
                    final AudioCacheMap map = cacheMap;
                    FileDeleter deleter =
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    // On success the item is marked unavailable and READY, so it
                                    // can be downloaded again, and DELETED is broadcast.
                                    if (success) {
                                        map.setAvailable(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                    deleter.execute(path);
                }
                else {
                    // When the file is already gone, the entry is cleared at once without deleting
                    // anything and without a DELETED broadcast.
                    cacheMap.setAvailable(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                }
            }
        }
        return itemFound;
    }
}
