package com.tornelio.milindgaba;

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
import android.media.RingtoneManager;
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

public class Audio379931 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
    private static boolean core;
    /**
     * Shared by every instance and created in the static initializer; isParentReachable asks it
     * whether the up navigation has a parent to return to.
     */
    private static AndromoActivity.NavigationHelper parentHelper;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy, so it stays set after
     * onStop unbinds. It is null until the first connection arrives, which is why most handlers
     * check it before use.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrack don't bind a second time while a connection
     * is still on its way.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private PlayerType streamType;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list shown in the RecyclerView. When the service already holds a list with the same id,
     * onServiceConnected replaces this with the service's own object, so both then share one
     * instance and its current index.
     */
    private Playlist playlist;

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs off the UI thread and walks the owner's playlist, correcting each cache record. Records
     * lose availability when the cache is unusable or their file is gone, DOWNLOADED records
     * regain it when the file exists, QUEUED records are requeued, and the service's current track
     * gets a PLAYING, STREAMING or PAUSED status. The result says whether any record changed, so
     * onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; startCacheSync assigns it right after constructing the task.
         */
        Audio379931 owner;

        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if(owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once, so every item in this run is judged against the
                // same values.
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                // With the player bound, playback state is folded in as well; the else branch
                // below only checks files.
                if(owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no track
                    // here, so no row counts as current and stale PLAYING or STREAMING records get
                    // STOPPED.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked for each item, so a newer startCacheSync call, which
                    // cancels this task, stops the loop within one item.
                    for(int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = owner.playlist.getItem(j);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        // Items with no cache record skip the file checks but can still receive a
                        // playback status further down.
                        if(owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // An available record is marked unavailable when the cache location is
                            // not usable or its file no longer exists.
                            if(cacheItem.available) {
                                if(!cacheAvailable || !owner.isCachedFileAvailable(cacheItem.filePath)) {
                                    owner.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                if(cacheAvailable && owner.isCachedFileAvailable(cacheItem.filePath))
                                    owner.audioCacheService.setAvailable(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                changed = true;
                            }
                            // The status comes from the record fetched at the top of this item.
                            CacheItem.ItemStatus oldStatus = cacheItem.status;
                            // A QUEUED record is queued again only when downloads are allowed and
                            // the track is streamable and not a live stream.
                            if(downloadAllowed && oldStatus == CacheItem.ItemStatus.QUEUED) {
                                if(item.isStreamable() && !item.trackType.isLiveStream())
                                    owner.audioCacheService.queueDownload(item.uri);
                            } else
                            if((oldStatus == CacheItem.ItemStatus.PLAYING || oldStatus == CacheItem.ItemStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current track, in this same playlist, gets a live
                        // playback status below.
                        if(!samePlaylist || !isCurrent)
                            continue;
                        // Playing is checked before paused; a current track that is neither keeps
                        // whatever status the steps above left.
                        if(owner.audioService.isPlaying()) {
                            // STREAMING when the service reports streaming, PLAYING otherwise, for
                            // example when it plays a local or cached file.
                            if(owner.audioService.isStreaming())
                                owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
                            else
                                owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
                            changed = true;
                            continue;
                        }
                        if(owner.audioService.isPaused()) {
                            owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
                            changed = true;
                        }
                    }

                } else {
                    int count = owner.playlist.size();
                    for(int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem item = owner.playlist.getItem(j);
                        if(item == null)
                            continue;
                        String uri = item.uri;
                        if(owner.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if(cacheItem.available) {
                                // Still available with its file present, so nothing changes for
                                // this item.
                                if(cacheAvailable && owner.isCachedFileAvailable(cacheItem.filePath))
                                    continue;
                                owner.audioCacheService.setAvailable(uri, false);
                            } else {
                                // Only DOWNLOADED records that lost availability are looked at
                                // again here.
                                if(cacheItem.status != CacheItem.ItemStatus.DOWNLOADED)
                                    continue;
                                if(cacheAvailable && owner.isCachedFileAvailable(cacheItem.filePath))
                                    owner.audioCacheService.setAvailable(uri, true);
                                else
                                    owner.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                            }
                            changed = true;
                        }
                    }

                }
            }
            // Boxed as a Boolean by autoboxing; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only when a record changed and this task was not cancelled by a newer sync.
            // notifyDataSetChanged rebinds every row, so each row's cache and play state is read
            // again.
            if(!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private int toolbarColor;
    /**
     * Starts at -1; onCreate replaces it with the value of ResourceHelper.getAppNameResId, and the
     * share fallbacks pass it to ResourceHelper.getString to get the text to share.
     */
    int accentColor;
    /**
     * Remember a ringtone request across permission dialogs and the settings screen: the type (1
     * ringtone, 2 notification, 3 alarm, the same numbers as the context menu groups) and the
     * track index. -1 in either means nothing is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast;
    /**
     * The constructor sets all five to true. Each gates a context menu entry, and shareMenuEnabled
     * decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info lookup in progress, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by the callbacks that open dialog 2.
     */
    TrackInfoTask loadTask;
    // URL of the live stream whose metadata was last looked up
    volatile String lastMetadataHtml;
    /**
     * Set when cacheConnection connects and cleared in onStop. Several context menu actions fall
     * back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * These views are looked up lazily by the setter helpers. trackTitleView and seekBar are
     * cleared in onStop, and trackTitleView also in playTrack, so the next use finds them again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Start as a mostly opaque white and are replaced by applyToolbarColors with theme or swatch
     * colors. primaryTint marks active controls and modes, secondaryTint inactive ones.
     */
    private int primaryTint;
    private int secondaryTint;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Blink phase for blinkTicker; each tick applies it and then flips it.
     */
    private boolean titleVisible;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread where they may touch views and dialogs.
     */
    private final Handler handler;
    private RepeatingTask blinkTicker;
    private int displayRotation;
    /**
     * The last text given to setTrackTitleText. It is saved in state and compared with the
     * no-track string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * True when the resource arrays need the playlist manager to build the list. It chooses
     * between loading and building in onCreate, and enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh animation can be requested before the options menu exists. progressWhenReady
     * keeps the request until onCreateOptionsMenu finds this item, and needRefreshAction decides
     * whether the item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Track index from the launch intent, -1 for none. Whichever of onServiceConnected or
     * refreshRecyclerAdapter first runs with both a playlist and a service consumes it and sets it
     * back to -1.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    private boolean retainingForConfigChange;
    /**
     * At most one sync runs for the activity; startCacheSync cancels the previous task before
     * starting a new one.
     */
    private CacheSyncTask cacheTask;

    /**
     * Sets defaults and builds the two service connections and the two repeating runnables. No
     * view is touched here, because the layout is not set until onCreate.
     */
    public Audio379931()
    {
        // -1 marks accentColor as not yet resolved; onCreate tests for it.
        accentColor = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        primaryTint = 0xdfffffff;
        secondaryTint = 0xdfffffff;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect, gives this screen's playlist to a service that has none, or adopts the
        // service's copy when it has the same id, and then runs any pending auto-play.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Unwraps the service from the binder's reference. The code below still checks it
                // for null before use.
                audioService = (AudioService) ((AudioBinder)ibinder).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed first, so they show the service's state before the
                // playlists are reconciled.
                refreshPlayerUi();
                // A service found paused on this playlist, for example after rotation, resumes the
                // blinking time display.
                if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    startBlinking();
                if(playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes this playlist without
                    // starting playback.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else
                    if(playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // A track from the launch intent takes precedence over autoPlayPending, which
                    // starts track 0; either request is consumed once here.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Mode indicators are redrawn last, after the service's list may have been
                // adopted.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is reset; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        }
;
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // Same binder type as the player connection; the cache service is taken from its
                // reference.
                audioCacheService = (AudioCacheService) ((AudioBinder)ibinder).serviceRef.get();
                cacheServiceBound = true;
                // The shared cache file is selected first; then mergeAndDelete is given this
                // screen's per-activity cache file name, and only after both does a sync start, so
                // it reads the resulting records.
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio379931_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheServiceBound = false;
                playbackStatus = null;
            }
        }
;
        // blinks the current time while playback is paused
        blinkTicker = new RepeatingTask(new Runnable() {

            @Override
			public final void run() {
                if(currentTimeView != null) {
                    int visibility;
                    // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                    // space, so the control row does not jump on every blink.
                    if(titleVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    // The phase flips after it is applied, so with titleVisible starting false the
                    // first tick hides the time and the second shows it again.
                    titleVisible = !titleVisible;
                }
            }
        }
);
        // Polls the service's position once a second while it plays, rescheduling itself on the
        // seek bar. Once playback stops it simply does not post again; refreshPlayerUi posts the
        // first run.
        progressUpdater = new Runnable() {

            @Override
			public final void run() {
                if(audioService != null && seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1, which
                    // ProgressBar clamps to its minimum, and the label shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer releases
     * need the special-access check.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    private boolean hasPhoneRadio()
    {
        // A missing telephony manager counts as having a radio. Only an explicit phone type of
        // PHONE_TYPE_NONE, no radio, disables the ringtone option.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the group and track index before leaving for the system settings screen, because
     * onActivityResult needs them to resume. The positive button opens the screen; any other
     * button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Both dialog buttons reach the same listener, which tells them apart by the which
        // argument.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
			public final void onClick(DialogInterface dialoginterface, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system page where the user grants this package the right to modify
                    // system settings. The result comes back to onActivityResult with request code
                    // 50.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.tornelio.milindgaba"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                	pendingRequestType = -1;
                	pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
			public final void onCancel(DialogInterface dialoginterface)
            {
            	pendingRequestType = -1;
            	pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.tornelio.milindgaba.Audio379931.PlaylistManager.action.LOAD", null, this, Audio379931_PlaylistManager.class);
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379931_playlist.json");
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a template playlist through its static setLastPlaylist slot, with the
     * current modes, and asks it to expand the four track arrays and save the result.
     * PLAYLIST_EXPANDED later reads the finished list from the same slot. The refresh animation
     * runs until that broadcast or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.tornelio.milindgaba.Audio379931.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio379931_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Audio379931/playlist_844858_681005_379931";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        // The id is the class name, as it is in onCreate, so a built list and a loaded or expanded
        // one of this screen carry the same id for hasSameId.
        playlistbuilder.id = getClass().getName();
        Audio379931_PlaylistManager.setLastPlaylist(playlistbuilder.build());
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio379931_track_files);
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio379931_track_titles);
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio379931_track_descriptions);
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio379931_track_types);
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379931_playlist.json");
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();

    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, and callers pass
     * only the three types used by the context menu.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then restarts
     * the cache sync, restores the saved scroll position and performs a pending auto-play when the
     * service is bound.
     */
    private void refreshRecyclerAdapter()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio379931));
        }else {
        	TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if(sp != null) {
            // listIndex is written by savePlaylistPosition; it is 0 when nothing was saved.
            int listIndex = sp.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both the list and the player. Otherwise the requests are left for
        // onServiceConnected.
        if(playlist != null && audioService != null) {
        	boolean samePlaylist = false;
            if(autoPlayTrack >= 0) {
                samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this means: stopped, or paused on a different
                // playlist. A service already playing something else is not interrupted.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when the guard above skipped playback, so the request is not
                // retried on a later refresh.
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return without touching any flag.
                if(!autoPlayPending)
                    return;
                samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
        
    }

    /**
     * Reconciles the playlist's cache records in the background, replacing a run still going.
     */
    private void startCacheSync()
    {
        if(cacheTask != null)
            cacheTask.cancel(true);
        // An AsyncTask instance can be executed only once, so every sync needs a new task.
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * SHUFFLE tints the button with primaryTint and keeps its current drawable. SEQUENTIAL sets
     * the shuffle icon and tints it with secondaryTint. Any other value does the same as
     * SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color;
            switch(shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryTint;
                break;

            case SHUFFLE:
                color = primaryTint;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, persists it and shows the
     * message. The service's list is reshuffled only when hasSameShuffle says its order differs
     * from this list's, or when this screen has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedpreferences = getPreferences2();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                // Stored by enum name; getShuffleMode parses it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Sets the mode on the service and on this screen's list, redraws the indicator, persists the
     * mode by name and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPreferences2();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * A named preferences file that any activity can open by this name. getPreferences, used for
     * the list position, is private to this activity class.
     */
    private SharedPreferences getPreferences2()
    {
        return getSharedPreferences("com.tornelio.milindgaba.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state and current index in this activity's own preferences. Called from
     * onPause and before a refresh.
     */
    private void savePlaylistPosition()
    {
        if(layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", i);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored preference comes first, with OFF as its default. Enum.valueOf never returns null
     * and throws for a name that is not a constant, so the playlist and service fallbacks run only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPreferences2();
        Playlist.RepeatMode repeatMode = null;
        if(sharedpreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPreferences2();
        Playlist.ShuffleMode shuffleMode = null;
        if(sharedpreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Rebuilds the control bar from the service. When this screen's list is not the one playing,
     * the bar is disabled and reset to zero with the no-track title. Otherwise the range, times
     * and title come from the current track and a new seek listener is installed. The seek bar is
     * looked up again on each call because onStop clears it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if(audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title set by a broadcast, such as now-playing text or an error, is kept.
                    // The service's title is used only when no title view has been found yet, no
                    // text is stored, or the placeholder is showing.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getTrackTitle());
                    String timeText;
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the bar and label show zero.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // -1 here means no known duration; the total label then shows 0:00.
                    if(duration != -1)
                        timeText = TimeFormat.format(duration);
                    else
                        timeText = "0:00";
                    setTotalTimeText(timeText);
                    // Starts the once-a-second poll; progressUpdater keeps itself going while
                    // playback lasts.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
					public final void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
                        // Only user drags count. The service seeks only when it plays this list;
                        // otherwise just the time label follows the thumb.
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                }
);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the ticker and leaves the time visible, whatever phase the blink was in. Both the
     * ticker and the time view must exist.
     */
    private void stopBlinking()
    {
        if(blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinkTicker != null)
            blinkTicker.start();
    }

    /**
     * Zeroes the seek bar and the current-time label, finding the bar first if onStop cleared it.
     */
    private void resetProgressDisplay()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Finds the view on first use and skips silently when the layout has none.
     */
    private void setCurrentTimeText(String time)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String s2)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(s2);
    }

    private void setTrackTitleText(String title)
    {
        // statusText is updated even when no title view exists, so the saved state still holds the
        // text.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * True when the service's playlist has this screen's id. Control logic uses it to tell whether
     * the service is busy with this list or another one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Resolves the cache-relative path through the cache service and checks that the file exists.
     * It returns false without a service or for a null or empty path. The background sync task
     * calls it.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Storage permission step for ringtone requests. When granted, it starts the job for types 1
     * to 3 and clears the pending request. Otherwise it asks, with an explanation dialog first
     * when the system suggests one, and onRequestPermissionsResult finishes the job under
     * requestType as the request code.
     */
    private void applyRingtoneWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Any value other than PERMISSION_GRANTED means the permission still
        // has to be requested.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
					public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        	// pendingRequestType still equals requestType from the method's start,
                        	// so the result comes back under the same code.
                        	ActivityCompat.requestPermissions(Audio379931.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestType);
                            break;

                        default:
                        	pendingRequestType = -1;
                        	pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
					public final void onCancel(DialogInterface dialoginterface)
                    {
                    	pendingRequestType = -1;
                    	pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestType);
            return;
        }
        // Callers pass 1, 2 or 3, matching the menu groups for ringtone, notification and alarm.
        switch(requestType) {
        default:
            break;

        case 1:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for the ringtone type, that the device has a phone
     * radio. The first failed check shows a toast; otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if(item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                if(item.trackType.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else
                if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Builds "title (album, artist, year)" with missing parts and their commas left out, appends
     * the URI for remote items and wraps the result in the listening_to string. For example, title
     * T, artist A, year Y and no album give "T (A, Y)". Without a title only the URI is used.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            description = item.title;
            if(hasAlbum || hasArtist || hasYear) {
                // The parenthesis opens only when at least one of album, artist or year is
                // present, so a bare title has no empty "()".
                description = (new StringBuilder(description)).append(" (").toString();
                if(hasAlbum) {
                    description = (new StringBuilder(description)).append(album).toString();
                    if(hasArtist)
                        description = (new StringBuilder(description)).append(", ").append(artist).toString();
                    if(hasYear)
                        description = (new StringBuilder(description)).append(", ").append(year).toString();
                } else
                if(hasArtist) {
                    description = (new StringBuilder(description)).append(artist).toString();
                    if(hasYear)
                        description = (new StringBuilder(description)).append(", ").append(year).toString();
                } else
                if(hasYear)
                    description = (new StringBuilder(description)).append(year).toString();
                description = (new StringBuilder(description)).append(")").toString();
            }
            // Remote items add their URI after a space, for example "T (A, Y) " followed by the
            // URI.
            if(item.hasRemoteUri()) {
                if(description.length() > 0)
                    description = (new StringBuilder(description)).append(" ").toString();
                description = (new StringBuilder(description)).append(item.uri).toString();
            }
        } else
        if(item != null && item.uri != null && item.uri.length() > 0)
            description = item.uri;
        description = getString(R.string.listening_to, new Object[] {
            description
        });
        return description;
    }

    /**
     * Fills the track info fields for a live stream. The title is the track title, followed by a
     * blank line and the stream's current title when one is reported. The stream text is a
     * multi-line block with online status, listener counts, peak, maximum and bitrate. Without a
     * usable result, only title and description are set. Artist, album and year are always cleared
     * here.
     */
    private void fillShoutcastInfo(AudioItem item, MediaResult info) {
        String s;
        if(info != null && info != MediaResult.empty()) {
            // The platform line separator joins the lines; two in a row give the blank line
            // between the two titles.
            String property = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + property + property + info.getStreamTitle() : item.title;
            s = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, and posts the dialog work to the handler so it runs on the
     * main thread. Progress dialog 3 is removed before the info dialog 2 is filled and shown.
     */
    private void showTrackInfo(final AudioItem item, final MediaResult info) {
        loadTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Before giving a freshly loaded list to the service, carries over which track is playing and
     * the player state. Callers assign playlist first, so the equality test below also compares
     * with the new list. When the service's list has a different id from the new one, the service
     * is left as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.logState();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.hasSameId(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index doesn't point at its current item, for example after
                    // the list was reordered, the item is looked up in the new list, first as an
                    // item and then by URI. If neither finds it, the new list's own index is kept.
                    if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the service has a list, even when the index
                // was left alone.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible, the other GONE. Pause shows only if playback
     * is running and the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * cancelling goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener,
            DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();

    }

    /**
     * True for a non-null URL that differs from lastMetadataHtml. onPrepareDialog uses it to skip
     * the network lookup for a URL that failed before and show the dialog without stream data.
     */
    private boolean hasNewMetadata(String url) {
        return url != null && !url.equals(lastMetadataHtml);
    }

    /**
     * OFF shows the plain repeat icon with secondaryTint, ONE_TRACK the repeat-one icon with
     * primaryTint and ALL_TRACKS the plain icon with primaryTint. Any other value falls back to
     * the OFF look and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryTint;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryTint;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryTint;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then only has its
     * text replaced.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0) {
            if(null == toast)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    // shows the refresh progress now, or once the refresh menu item exists
    private void startRefreshAnimation()
    {
        boolean pending;
        if(refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        // Cleared once the animation shows, so onCreateOptionsMenu won't start it a second time.
        progressWhenReady = pending;
    }

    /**
     * Also clears a pending request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        progressWhenReady = false;
    }

    /**
     * Puts the playlist in the manager's static slot, as expandPlaylist does, and asks for a save
     * to the JSON file. The PLAYLIST_SAVED broadcast changes nothing on this screen.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("com.tornelio.milindgaba.Audio379931.PlaylistManager.action.SAVE", null, this, Audio379931_PlaylistManager.class);
        intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379931_playlist.json");
        Audio379931_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects index in this list, gives the list to the service and sends a play intent for that
     * index. Without an adapter item or a service nothing is sent, though the playlist's current
     * index has already changed.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if(item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", index);
            startService(intent);
            // Makes the next title update look the view up again.
            trackTitleView = null;
            // Binding with the play intent (BIND_AUTO_CREATE) covers a click made before the
            // service connection completed.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * -1 means no swatch color. The primary tint then comes from the toolbar theme's text color,
     * or keeps its value when the theme has no toolbar attribute. The secondary tint is derived
     * from the theme's secondary text color given the primary. Play, pause, previous, next, title
     * and time texts get the primary tint; shuffle and repeat get the secondary, which the
     * indicator methods later set per mode.
     */
    private void applyToolbarColors(int primaryColor) {
        if(primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else
        {
            primaryTint = primaryColor;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryTint);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(primaryTint);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(primaryTint);
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null)
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null)
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
            shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
            repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(primaryTint);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION for a row that is no longer bound,
        // is ignored.
        if(position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio379931_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the settings page opened by requestWriteSettingsPermission. If access is now
        // granted and a request is pending, it continues to the storage permission step; otherwise
        // the request is dropped. The base class still receives every result.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackIndex != -1)
                    applyRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
            } else {
            	pendingRequestType = -1;
            	pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control-bar clicks. Play, pause and stop go to the service as intents. Previous and
     * next move the service when it plays this list, and otherwise only move this list's current
     * index.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null) {
            return;
        }
        
        int id = view.getId();
        if(id==R.id.play)
        {
            if(audioService == null)
            {
            	return;
            }
            // Play first gives this screen's list to the service, so pressing play takes over from
            // another playlist. It starts at the current index, or 0 without a list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();

        } else
        if(id==R.id.pause)
        {
            if(audioService == null)
            {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else
        if(id==R.id.stop)
        {
            if(audioService == null)
            {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else
        if(id==R.id.prev)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                // Without playback on this list, only the playlist's current index moves, and the
                // rows are rebound to show it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id==R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if(adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(id==R.id.indicator_shuffle)
        {
            // Toggles between the two modes based on the stored mode and confirms the new one with
            // a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id==R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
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
            default:
                break;
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id picks the action and the item id
     * carries the track index, which onContextItemSelected reads back. Group 6 is track info, 1 to
     * 3 the ringtone kinds, 4 share, and 11 to 19 cache and playback actions.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if(playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; the header then shows its title.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, as startSetRingtone checks again.
        if(ringtoneEnabled && hasPhoneRadio())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        // Cache and playback entries, each only where its handler in onContextItemSelected acts.
        if(item != null)
        {
            boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
            // Without a cache service the status is NONE, so the download entries can still
            // appear.
            CacheItem.ItemStatus status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.ItemStatus.NONE;
            boolean downloading = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
            // True when this row is the service's current track in this same list.
            boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);
            // Download entries appear for streamable, non-live tracks that are neither cached nor
            // queued or downloading.
            if(item.isStreamable() && !item.trackType.isLiveStream() && !cached && !downloading)
            {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            }
            if(downloading)
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            // Play is always offered; play-cached only when a cached copy exists.
            menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            if(cached)
                menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_cached);
            // Pause and stop only for the row that is playing, matching the checks in groups 16
            // and 17.
            if(current)
            {
                menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
            }
            // Restart needs the player and either this row playing or a cache service to reset
            // saved progress.
            if(audioService != null && (current || audioCacheService != null))
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            if(cached)
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Dispatches on the group id. The ringtone groups go through the write-settings and then the
     * storage permission step. Share builds a text intent. Cache groups use the bound cache
     * service or fall back to intents to AudioCacheService. Group 6 opens the progress dialog that
     * starts the info lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        // Items from this menu carry a track index as their item id, so -1 belongs to another menu
        // and goes to the base class.
        if(itemId == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId != 6) {
            Intent intent = null;
            int changed = 0;
            // The menuGroups label lets inner cases leave both switches and reach the final return
            // true; a plain break leaves only the inner switch.
            menuGroups: switch(groupId) {
            case 1:
                if(ringtoneEnabled) {
                    // With write-settings access already granted, go straight to the storage step;
                    // otherwise ask for that access first.
                    if(canWriteSettings()) {
                        applyRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        applyRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        applyRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:
                if(shareEnabled) {
                    int messageId;
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null) {
                            String s = describeTrack(selected);
                            // An empty description falls back to listening_to with the text
                            // ResourceHelper.getString gives for accentColor.
                            String s1 = s.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getString(this, accentColor)) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s1);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                Intent cacheIntent;
                Intent serviceIntent;
                switch(groupId) {
                case 11:
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null && selected.isStreamable() && !selected.trackType.isLiveStream()) {
                            // Different request codes keep the play and load PendingIntents apart,
                            // since the system hands back the same PendingIntent for equal intents
                            // with equal request codes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            // The play intent names this track's index, the playlist id, the
                            // manager's action prefix, the title and a PendingIntent for loading
                            // the playlist. Wrapped as a PendingIntent, it goes with the download
                            // request as its autoplay intent.
                            Intent playIntent = new Intent("com.tornelio.milindgaba.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                                playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_MANAGER_PREFIX", Audio379931_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                                playIntent.putExtra("com.tornelio.milindgaba.extra.TITLE", title);
                            Intent loadIntent = Audio379931_PlaylistManager.createLoadIntent(this, "Audio379931_playlist.json");
                            playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent gets an error toast. Otherwise the bound cache
                            // service starts the download directly, or, without it, an intent
                            // starts AudioCacheService with AUTOPLAY set.
                            if(service != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.startDownload(selected.uri, false, true, service);
                                    // This break leaves only the inner switch, so the analytics
                                    // calls and return true follow.
                                    break;
                                }
                                Intent downloadIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break menuGroups;

                case 12:
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null && selected.isStreamable() && !selected.trackType.isLiveStream()) {
                            if(audioCacheService != null) {
                                // Only queued here, with no autoplay; the intent fallback sends
                                // AUTOPLAY false for the same effect.
                                audioCacheService.queueDownload(selected.uri);
                                return true;
                            }
                            cacheIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", selected.uri);
                            cacheIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                            return true;
                        }
                    }
                    break menuGroups;

                case 14:
                // Play and play-cached both call playTrack with the row's index.
                case 15:
                    playTrack(itemId);
                    break;

                case 16:
                    // Pause and stop act only on the row the service is playing from this list;
                    // any other row falls through and the method returns true.
                    if(audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break menuGroups;

                case 17:
                    if(audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                    break menuGroups;

                // Restart rewinds the playing row and zeroes its saved progress. For another row
                // it only zeroes the cache progress. changed marks that the rows need rebinding.
                case 18:
                    if(audioService != null && playlist != null) {
                        if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = 1;
                        } else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = 1;
                        }
                        if(changed != 0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break menuGroups;

                case 19:
                    if(playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                                return true;
                            }
                            cacheIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", selected.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                default:
                    return super.onContextItemSelected(menuitem);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else if(playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if(selected != null) {
                selected.trackType.isLiveStream();
                pendingItem = selected;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Inflates the control bar, wires click listeners and the list, and restores track info state.
     * It then starts a manager load for an expandable list, waits when a load or expansion is
     * already running, or builds the list from resources directly.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio379931_activity_title);
        ViewStub viewControls = (ViewStub)findViewById(R.id.music_controls);
        if(viewControls != null) {
            viewControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated view keeps the id from its own layout.
            viewControls.setInflatedId(View.NO_ID);
            // The controls layout replaces the stub in the view tree; if nothing is inflated the
            // stub is hidden.
            View inflatedControls = viewControls.inflate();
            if(inflatedControls == null)
                viewControls.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton viewPrev = (ImageButton)findViewById(R.id.prev);
        if(viewPrev != null)
            viewPrev.setOnClickListener(this);
        ImageButton viewNext = (ImageButton)findViewById(R.id.next);
        if(viewNext != null)
            viewNext.setOnClickListener(this);
        ImageButton viewShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(viewShuffle != null)
            viewShuffle.setOnClickListener(this);
        ImageButton viewRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(viewRepeat != null)
            viewRepeat.setOnClickListener(this);
        RecyclerView viewRVAudio = (RecyclerView)findViewById(R.id.recycler);
        recyclerView = viewRVAudio;
        // recyclerView is used without null checks in several methods, so the layout must provide
        // this id.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1)
            accentColor = ResourceHelper.getAppNameResId(this);
        boolean showingPreviousTrack = false;
        if(bundle != null) {
            // A restored open info dialog, or a restored lookup still in progress, sets
            // showingPreviousTrack; the load below then gets max age 0.
            showingPreviousTrack = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingPreviousTrack;
            // Read back under the same key onSaveInstanceState writes it with.
            lastMetadataHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                showingPreviousTrack = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Puts the last title back before the service connects and refreshPlayerUi runs.
            if(statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        long maxage = 0L;
        if(null != intent) {
            // Picked up by refreshRecyclerAdapter or onServiceConnected once both the list and the
            // service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager load or expansion is already running, for example after a rotation, so no new
        // one starts; its broadcast will deliver the list. Expandability is computed only on a
        // fresh start; after recreation it comes from the saved state.
        if(Audio379931_PlaylistManager.isLoadingOrExpanding(this)) {
            if(bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio379931_track_types, R.array.Audio379931_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio379931_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio379931_track_types, R.array.Audio379931_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // While an info dialog is being restored the max age is 0; otherwise the fixed
                // larger max age is passed.
                if(showingTrackInfo || showingPreviousTrack)
                    maxage = 0L;
                else
                    maxage = 0x5265c00L;
                startPlaylistLoad(maxage);
            } else {
                // Static list: built directly from the four resource arrays with the stored modes,
                // and shown at once.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Audio379931/playlist_844858_681005_379931";
                playlistbuilder = playlistbuilder.addTracks(this, R.array.Audio379931_track_files, R.array.Audio379931_track_titles, R.array.Audio379931_track_descriptions, R.array.Audio379931_track_types);
                playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistbuilder.shuffleMode = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.id = getClass().getName();
                playlist = playlistbuilder.build();
                refreshRecyclerAdapter();
            }
        }
        // The music stream, so the volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Theme-based tints apply until a toolbar swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields, and dialog 3 is an indeterminate
     * progress dialog while a lookup runs. Under the managed-dialog system each is created once
     * until removed, and onPrepareDialog fills or starts it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
				public final void onClick(DialogInterface dialoginterface, int which)
                {
                    // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                    // restored after recreation.
                    showingTrackInfo = false;
                }
            }
).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
				public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }
).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
				public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog aborts the lookup and removes dialog 3, so
                    // the next request builds a fresh one.
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps or removes the share and refresh items, and starts a refresh animation that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // Always shown as an action, so share stays on the toolbar.
        if(shareMenuEnabled) {
        	MenuItem menu_share = menu.findItem(R.id.share);
        	if(menu_share != null) {
                menu_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menu_share != null) {
                    menu_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu_share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else {
            menu.removeItem(R.id.share);
        }
        // Only a list that needs the manager has a refresh action; otherwise the item is removed
        // and its reference cleared.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady)
                startRefreshAnimation();
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup, drops the service reference and stops the blink ticker.
     * Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if(blinkTicker != null)
            blinkTicker.stop();
        super.onDestroy();
    }

    /**
     * Share text comes from the service's current title, plus its URI for remote items, when a
     * track is loaded. Otherwise describeTrack describes the playlist's current item. An empty
     * result falls back to listening_to with the accentColor text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled = false;
        switch(menuitem.getItemId()) {
        default:
            break;

        // Refresh saves the scroll position and then asks the manager to expand the playlist
        // again.
        case R.id.refresh:
            savePlaylistPosition();
        	expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.share:
            String description = "";
            if(audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getTrackTitle();
                String listeningTo = "";
                if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    listeningTo = getString(R.string.listening_to, new Object[] {
                        trackTitle
                    });
                description = listeningTo;
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasRemoteUri()) {
                    if(listeningTo.length() > 0)
                        listeningTo = (new StringBuilder(listeningTo)).append(" ").toString();
                    description = (new StringBuilder(listeningTo)).append(currentItem.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                description = describeTrack(playlist.getCurrentItem());
            String shareText = description;
            if(description.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    ResourceHelper.getString(this, accentColor)
                });
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
            break;

        // The shuffle items leave handled false, so the base class sees them as well.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items act only with a playlist; without one the base class gets the item.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and player state are saved on every pause, so a later onCreate can
        // scroll back.
        savePlaylistPosition();
        retainingForConfigChange = false;
    }

    /**
     * For dialog 2, fills each section from the trackInfo fields and hides the heading, line and
     * text of empty ones. For dialog 3, starts the lookup for pendingItem: MediaSource for live
     * streams unless the URL matches lastMetadataHtml, the packaged asset's file descriptor for
     * asset items, and StreamTrackInfoTask for other URIs. Without a pending item it posts an
     * error toast.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    // An empty or missing title shows the no-title string instead.
                    String s6 = trackInfoTitle;
                    if(s6 != null && s6.length() > 0)
                        s6 = trackInfoTitle;
                    else
                        s6 = getString(R.string.track_has_no_title);
                    title.setText(s6);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream text and description follow one pattern: all three
                // views show when the text is non-empty and are GONE otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(view != null)
                        view.setVisibility(View.VISIBLE);
                    if(view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if(textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null)
                        view.setVisibility(View.GONE);
                    if(view1 != null)
                        view1.setVisibility(View.GONE);
                    if(textview != null)
                        textview.setVisibility(View.GONE);
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview1 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if(view3 != null)
                        view3.setVisibility(View.VISIBLE);
                    if(textview1 != null) {
                        textview1.setText(trackInfoAlbum);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view2 != null)
                        view2.setVisibility(View.GONE);
                    if(view3 != null)
                        view3.setVisibility(View.GONE);
                    if(textview1 != null)
                        textview1.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview2 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(textview2 != null) {
                        textview2.setText(trackInfoYear);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view4 != null)
                        view4.setVisibility(View.GONE);
                    if(view5 != null)
                        view5.setVisibility(View.GONE);
                    if(textview2 != null)
                        textview2.setVisibility(View.GONE);
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(view6 != null)
                        view6.setVisibility(View.VISIBLE);
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(textview3 != null) {
                        textview3.setText(trackInfoShoutcast);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view6 != null)
                        view6.setVisibility(View.GONE);
                    if(view7 != null)
                        view7.setVisibility(View.GONE);
                    if(textview3 != null) {
                        textview3.setVisibility(View.GONE);
                    }
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView textview4 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(view9 != null) {
                        view9.setVisibility(View.VISIBLE);
                    }
                    if(textview4 != null) {
                        textview4.setText(trackInfoDescription);
                        textview4.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text has its
                        // height and the saved offset can be reached.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                            scroll.post(new Runnable() {
                                @Override
								public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if(view8 != null)
                        view8.setVisibility(View.GONE);
                    if(view9 != null)
                        view9.setVisibility(View.GONE);
                    if(textview4 != null)
                        textview4.setVisibility(View.GONE);
                }
            }
        } else
        if(i == 3) {
            final AudioItem ad = pendingItem;
            if(ad != null) {
                if(ad.trackType.isLiveStream()) {
                    // A URL recorded in lastMetadataHtml skips the network lookup; showTrackInfo
                    // then opens the dialog without stream data.
                    if(hasNewMetadata(ad.uri)) {
                        pendingItem = ad;
                        MediaSource metadataTask = new MediaSource(new TrackSourceListener(this, ad));
                        loadTask = metadataTask;
                        metadataTask.execute(new String[] {
                            ad.uri
                        });
                    } else
                    {
                        showTrackInfo(ad, MediaResult.empty());
                    }
                } else
                {
                        pendingItem = ad;
                        TrackInfoCallback listener = new TrackInfoReceiver(this, ad);
                        if(ad.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            loadTask = assetTask;
                            try
                            {
                                String s = ad.uri;
                                String s2 = playlist.folder;
                                // Assets sit under the playlist folder when one is set; folder a
                                // and uri b.mp3 open "a/b.mp3".
                                String s1 = s2 != null && !"".equals(s2) ? s2 + "/" + s : s;
                                assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(s1)
                                });
                            }
                            catch(IOException ioexception)
                            {
                                ioexception.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if(handler != null)
                                    handler.post(new ShowTrackInfoTask(this, ad));
                            }
                        } else
                        {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            loadTask = streamTask;
                            streamTask.execute(new String[] {
                                ad.uri
                            });
                        }
                }
            } else
            if(handler != null)
                handler.post(new TrackInfoErrorTask(this));
        }
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if(submenu != null) {
                MenuItem shuffleItem = null;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItem = submenu.findItem(R.id.shuffle_mode_off);
                else
                    shuffleItem = submenu.findItem(R.id.shuffle_mode_on);
                if(shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu submenu1 = repeatMenu.getSubMenu();
            if(submenu1 != null) {
                MenuItem repeatItem = null;
        	    // OFF is the default, so any mode not listed in the switch checks the off item.
        	    int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
    	        case ONE_TRACK:
    	        	itemId = R.id.repeat_mode_single;
    	        	break;
    	        case ALL_TRACKS:
    	        	itemId = R.id.repeat_mode_all;
    	        	break;
    	        default:
    	        	break;
                }
        	    repeatItem = submenu1.findItem(itemId);
                if(repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from applyRingtoneWithPermission. A grant
     * continues with the remembered track index. The pending request is cleared afterwards in
     * every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For manager-built lists, re-expands when the manager's last status is EXPANDED and reloads
     * with the fixed max age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio379931_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog contents, its scroll offset, the pending lookup item, the title text
     * and the refresh flags, so onCreate can restore the dialog and menu state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastMetadataHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                // The live scroll offset is read only while the dialog shows; otherwise no offset
                // is written and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each guarded against doing so
     * twice, then refreshes the controls from whatever state is known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.tornelio.milindgaba.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it isn't running, so binding alone is
            // enough to get a connection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.tornelio.milindgaba.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.tornelio.milindgaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.tornelio.milindgaba.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.tornelio.milindgaba.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.tornelio.milindgaba.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.tornelio.milindgaba.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        refreshPlayerUi();
    }

    /**
     * Saves a manager-built list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops view references that
     * the next start finds again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio379931_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToDisk();

        if(cacheTask != null)
        {
        	cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again. A bind whose connection has not
        // arrived yet is undone too.
        if(serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Cleared here, unlike audioService, so cache actions use intents while the activity
            // is stopped.
            audioCacheService = null;
        }
        if(audioServiceReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, and the control bar keeps its background. A title color of -1
     * likewise makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTitleColor)
    {
        if(swatchBgColor != -1) {
            toolbarColor = swatchBgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(swatchTitleColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.tornelio.milindgaba.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.tornelio.milindgaba.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
     * playlist; broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
		public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist())
            {
                if("com.tornelio.milindgaba.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.tornelio.milindgaba.extra.STATE");
                    intent.getIntExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a state name that is not an AudioService.State constant.
                    switch(AudioService.State.valueOf(state)) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if(audioService != null)
                            setTrackTitleText(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress and blanks the title unless it shows the
                    // no-track text.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    // Paused keeps the position on screen and blinks the current time.
                    case Paused:
                    	updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // Every state change rebinds the rows so their play status follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if("com.tornelio.milindgaba.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        // Moves the bar and label to the broadcast position, 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.tornelio.milindgaba.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else
                if("com.tornelio.milindgaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.tornelio.milindgaba.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track placeholder. While stopped, real text is
                    // blanked, as in the Stopped case, unless the placeholder is already shown.
                    if(text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    } else
                    if(audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                    setTrackTitleText(text);
                } else
                if(!"com.tornelio.milindgaba.broadcast.TRACK_CHANGED".equals(action) && "com.tornelio.milindgaba.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.tornelio.milindgaba.extra.ERROR_MESSAGE");
                    if(message != null)
                        setTrackTitleText(message);
                }
            }
        }

    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED replace the list with
     * the one in the manager's static slot, reapply the stored modes, sync the service and redraw;
     * LOADED also saves again and refreshes the controls. NOT_LOADED falls back to expansion, and
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true only when the service is bound and has
                // either no list or one with the old list's id.
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio379931_PlaylistManager.getLastPlaylist();
                if(loaded != null) {
                    // The stored modes are applied to the loaded list, so preferences win over the
                    // modes saved in the file.
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    updateModeIndicators();
                    // Saved again at once after loading.
                    savePlaylistToDisk();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
                return;
            }
            if("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if("com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio379931_PlaylistManager.getLastPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshRecyclerAdapter();
                    updateModeIndicators();
                    if(updateService) {
                    	audioService.setPlaylist(playlist);
                    	audioService.startPosition = 0;
                    }
                }
                // Stops the refresh animation even when the slot held no playlist.
                stopRefreshAnimation();
                return;
            }
            if(!"com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.tornelio.milindgaba.Audio379931.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING acts, and valueOf
                // throws on an unknown name.
                String statusName = intent.getStringExtra("com.tornelio.milindgaba.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                    	stopRefreshAnimation();
                        break;

                    default:
                        return;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    private Runnable progressUpdater;

    private AudioCachePlayback playbackStatus;

    /**
     * Scroll offset of the info dialog, saved and applied again after recreation.
     */
    int trackInfoScrollY;

    /**
     * Content of dialog 2, written by the lookup callbacks and read by onPrepareDialog;
     * package-private so the static helper classes can set them.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is saved in state, and when present onCreate treats
     * the info dialog as showing.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    /**
     * Both are set in onCreate; methods that use recyclerView without a null check rely on that
     * having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Forwards a media result for one track to its owning Audio379931 through showTrackInfo.
     */
    static final class TrackSourceListener
      implements MediaSource.MediaSourceListener
    {
      final Audio379931 owner;
      final AudioItem track;

      TrackSourceListener(Audio379931 activity, AudioItem item)
      {
        owner = activity;
        track = item;
      }

      @Override
      public final void onMediaResult(MediaResult result)
      {
        owner.showTrackInfo(track, result);
      }

      @Override
      public final void onFailure(String url, int code)
      {
        // Only failure codes -3 and -1 store the stream's URL in lastMetadataHtml. Other codes are ignored.
        if ((code == -3) || (code == -1)) {
          owner.lastMetadataHtml = url;
        }
      }
    }

    /**
     * Applies file metadata for a non-live track. It dismisses the progress dialog, fills the info
     * fields (empty strings when no info came back) and opens dialog 2 with the scroll at the top.
     */
    static final class TrackInfoReceiver
      implements TrackInfoCallback
    {
      final Audio379931 owner;
      final AudioItem track;

      TrackInfoReceiver(Audio379931 activity, AudioItem item)
      {
        owner = activity;
        track = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.trackInfoTitle = track.title;
        if (trackInfo != null)
        {
          owner.trackInfoArtist = trackInfo.artist;
          owner.trackInfoAlbum = trackInfo.album;
          owner.trackInfoYear = trackInfo.year;
        }
        else
        {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Here pendingItem is cleared after the fields are set, unlike in ShowTrackInfoTask.
        owner.pendingItem = null;
        owner.showDialog(2);
      }
    }

    /**
     * Posted when the asset can't be opened; it opens dialog 2 with only the title and
     * description.
     */
    static final class ShowTrackInfoTask
      implements Runnable
    {
      final Audio379931 owner;
      final AudioItem track;

      ShowTrackInfoTask(Audio379931 activity, AudioItem item)
      {
        owner = activity;
        track = item;
      }

      @Override
      public final void run()
      {
        owner.removeDialog(3);
        owner.loadTask = null;
        // pendingItem is cleared before the fields are set here, unlike in TrackInfoReceiver.
        owner.pendingItem = null;
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
      }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item.
     */
    static final class TrackInfoErrorTask
      implements Runnable
    {
      final Audio379931 owner;

      TrackInfoErrorTask(Audio379931 activity)
      {
        owner = activity;
      }

      @Override
      public final void run()
      {
        owner.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }

    /**
     * Runs once when the class loads, so parentHelper is shared by every instance.
     */
    static 
    {
        core = true;
        parentHelper = new AndromoActivity.NavigationHelper();
    }
}
