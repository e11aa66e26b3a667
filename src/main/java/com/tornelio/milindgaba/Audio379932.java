/*
 * Drives a screen that lists one playlist of tracks and controls their playback through a bound
 * audio service, with a second bound service that keeps records of downloaded copies. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * a playlist manager service that answers with local broadcasts. Each new playlist is merged into
 * the audio service and pushed into the list adapter. State comes back through local broadcasts
 * and through a background task that checks cache records against files on disk, and both update
 * the seek bar, title line, play/pause buttons and list rows. Row context menus lead to sound
 * assignment behind a settings-then-storage permission chain, and also to sharing, downloads,
 * cache actions, playback commands and a track-info lookup shown in two managed dialogs. Services
 * are bound and receivers registered in onStart and released in onStop, so most work here assumes
 * that window.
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
import android.content.res.Resources;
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

/**
 * Activity behind the audio list screen. It is also the click, track-click and track-menu listener
 * handed to its own TrackAdapter, so row taps and row context menus come back here. The fields
 * below mix views looked up lazily, flags that survive recreation through the saved-state bundle,
 * and references to the two services, which are usable only while bound.
 */
@SuppressWarnings({"PointlessArithmeticExpression", "ConstantConditions", "UnnecessaryLocalVariable", "WeakerAccess"})
public class Audio379932 extends AndromoActivity
    implements View.OnClickListener,
               TrackAdapter.TrackClickListener,
               TrackAdapter.TrackMenuListener {

  private static boolean defaultEnabled = true;

  // Shared by every instance of this screen; asked whether the parent screen can be reached under
  // the "material" style.
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  // Background colour from the toolbar swatch, also painted behind the music controls.
  private int accentColor;
  // Last text put in the track title line by setTrackTitle. It is saved and restored with the
  // instance, and it is compared against the no_track string to decide whether a title may be
  // replaced or cleared.
  private String statusText;

  // Set from the binder in the audio service connection and nulled in onDestroy. Most playback
  // paths test it for null first, because it stays null until the bind completes.
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  // True from the cache service connecting until a disconnect or until onStop unbinds it.
  private boolean cacheServiceBound;
  // Cache service reference, nulled by onStop when unbinding. While it is null, the context menu
  // falls back to starting the service with an intent or skips the action, and the cache sync does
  // nothing.
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  // At most one reconciliation run is kept; startCacheSync cancels the previous one before
  // starting another.
  private CacheSyncTask cacheSyncTask;
  // Root of the inflated track info layout, created with dialog 2 and filled in onPrepareDialog.
  private View trackInfoView;
  // Scroll offset of the track info text; it is captured while the dialog shows and applied after
  // layout.
  int trackInfoScrollY;
  // Contents of the track info dialog. They are written before dialog 2 is shown and saved in the
  // instance state, so the dialog can be rebuilt with the same text after recreation.
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  // Track whose info is being fetched. It is non-null from the info menu entry until the lookup
  // finishes or is cancelled, and it is saved so onCreate knows that a lookup was in progress.
  AudioItem pendingTrackInfoItem;
  // The running info lookup, cancelled from the progress dialog's cancel listener and in
  // onDestroy.
  TrackInfoTask pendingTask;
  // Stream address that isNotKnownBad treats as already failed, so its live lookup is skipped.
  // Declared volatile so a write made on another thread is visible here.
  volatile String lastBadHtml;
  // True when the track list comes from the playlist manager instead of being built in onCreate;
  // onRestart and onStop talk to the manager only then.
  private boolean playlistIsExpandable;
  // autoPlayPending asks for track 0 to start once both a playlist and the service are ready.
  // isConfigurationChanging is set while the activity is retained for a configuration change and
  // cleared in onPause.
  private boolean autoPlayPending, isConfigurationChanging;
  protected RecyclerView recyclerView; protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  // startProgressWhenReady defers the refresh spinner until the options menu exists, and
  // needRefreshAction keeps the refresh item in that menu. Both are saved across recreation.
  private boolean startProgressWhenReady, needRefreshAction;

  // True while dialog 2 is up. It selects a zero max age for the saved playlist in onCreate and
  // gates the scroll capture in onSaveInstanceState.
  boolean showingTrackInfo;
  // The list's playlist. It may be replaced by the service's instance with the same id or by one
  // from the playlist manager, and many paths accept it being null.
  private Playlist playlist;
  private AudioCacheControl cacheControl;

  // Playback controls
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

    int appNameResId = -1;

    // Kept as fields because the answer to a permission or settings request arrives in a later
    // callback, not in the method that asked.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
  // Refreshed from PodcastPreferences on every onStart.
  private PlayerType playerType = PlayerType.STREAM;

  // Single toast reused by showToast, so repeated mode changes update the text of one toast.
  private Toast toast = null;

  // Tint for active controls. applyToolbarColors overwrites it and derives inactiveIconColor from
  // it.
  private int activeIconColor = -536870913;
  private int inactiveIconColor = -536870913;

  // serviceBound is true from onServiceConnected until onStop or a disconnect.
  // serviceStartRequested marks a bind already issued, so onStart and playTrackAt do not bind
  // twice while the connection is still pending.
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;

    // Switches for the context-menu entries and the share action; each menu entry is added, and
    // its handler acts, only while its switch is on.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Visibility the blinker applies on its next run; it flips on every run.
    private boolean blinkVisible = false;

    // Created when the activity is constructed, so posted runnables run on the thread that built
    // the activity, where the dialog changes below must happen.
    private final Handler handler = new Handler();

    // Rotation of the default display captured in onCreate; -1 until then.
    private int displayRotation = -1;
    // Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of refreshAdapter
    // and the service connection first has both a playlist and a service consumes it.
    private int autoPlayTrack = -1;

    // Request code for the system write-settings screen, kept apart from the permission codes 1 to
    // 3 so onActivityResult can recognise its result.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  // Runs when the audio service binds. It reconciles the two playlists before any autoplay, so
  // that the track index played refers to the playlist the service will actually use.
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      audioService = (AudioService) ((AudioBinder) service).serviceRef.get();
      serviceBound = true;

      // The controls are refreshed first, so they reflect whatever the service was already doing.
      refreshPlaybackUi();

      if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist albumPlaylist = audioService.getPlaylist();

        if ((albumPlaylist == null) || (albumPlaylist.size() == 0)) {
          // audioService hasn't been given a playlist yet so do it now
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false); // suppress autoplay
        } else {
          // Same id means the service already holds this list, possibly with a current index and
          // player state set elsewhere. The activity therefore adopts the service's instance and
          // points the adapter at it rather than overwriting it. With a different id the service
          // keeps its own playlist.
          if (playlist.hasSameId(albumPlaylist)) {
            playlist = albumPlaylist;

            audioService.startPosition = 0;
            audioService.setAutoPlay(false); // suppress autoplay

            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(albumPlaylist);
            }
          }
        }

        // A track requested by intent wins over the plain autoplay flag. Both are consumed here,
        // so refreshAdapter will not start them a second time.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // in case adapter loaded before service connected
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Mode icons are refreshed last, from the saved preferences.
      refreshModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries a reference to the cache service; the calls that follow assume it
      // resolved to a live service.
      audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceRef.get();
      cacheServiceBound = true;

      // Calls switchCache with the shared file name and mergeAndDelete with this screen's file
      // name, then starts a reconciliation so the rows show current download state.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio379932_cache.dat");
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;

      cacheControl = null;
    }
  };

  // toggles the current time display while playback is paused
  private RepeatingTask blinker = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      // Does nothing until setCurrentTimeText has looked up the time view.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Polls the service position once a second while it plays. Each run reposts itself only while
  // isPlaying is true, so a pause or stop ends the loop until refreshPlaybackUi posts it again.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      // Stops working after onStop has nulled seekBar, and without a bound service.
      if (seekBar != null) {
        int position = audioService.getPosition();

        // The service reports -1 when it has no position; the bar is then given -1 and the label
        // shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

    // Builds the share sentence for one item. With a title, whichever of album, artist and year
    // are non-empty follow it in parentheses, comma separated, and a remote uri is appended after
    // a space. For example, title Morning Set, no album, artist Ann, year 1999 and remote uri u
    // give "Morning Set (Ann, 1999) u". With no title the uri alone is used, a null item gives an
    // empty name, and the result is always passed through the listening_to format string.
    private String getListeningToText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String radioStationName = item.title;
            if ((radioStationName != null) && (radioStationName.length() > 0)) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                boolean isAlbumAvail = (albumName != null) && (albumName.length() > 0);
                boolean isArtistAvail = (artistName != null) && (artistName.length() > 0);
                boolean isYearAvail = (year != null) && (year.length() > 0);
                if (isAlbumAvail || isArtistAvail || isYearAvail) {
                    String details = radioStationName + " (";
                    if (isAlbumAvail) {
                        details += albumName;
                        if (isArtistAvail) details += ", " + artistName;
                        if (isYearAvail) details += ", " + year;
                    } else {
                        if (isArtistAvail) {
                            details += artistName;
                            if (isYearAvail) details += ", " + year;
                        } else {
                            if (isYearAvail) details += year;
                        }
                    }
                    radioStationName = details + ")";
                }

                if (item.hasRemoteUri()) {
                    trackName = (radioStationName.length() > 0 ? radioStationName + " " : radioStationName) + item.uri;
                } else {
                    trackName = radioStationName;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Negative indexes are ignored. Any other index goes straight to playTrackAt, which sets the
    // playlist's current index even when no adapter row exists there.
    @Override
    public void onTrackClick(int track) {
        if (track >= 0) {
            playTrackAt(track);

            getAnalyticsCategory();
            getActivityTitleForAnalytics();
        }
    }

    // ----------------- BEGIN CHANGE FOR CONTEXT MENUS -----------------

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the long-press menu for one row. Each entry's group id names the action and its
        // item id carries the track index; onContextItemSelected decodes both. The groups are 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play, 12 download,
        // 13 cancel, 14 play, 15 play cached, 16 pause, 17 stop, 18 restart and 19 delete. An
        // invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                // A null item still gets the sound and share entries under a generic header, but
                // it gets no info or cache entries.
                menu.setHeaderTitle(item.title);

                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // The ringtone entry appears only where hasTelephony holds.
                if (hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

            // Cache and playback entries, each only where its handler in onContextItemSelected acts.
            if (item != null) {
                // Cache state comes from the bound cache service. Without that service, the track
                // counts as neither cached nor downloading.
                boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                CacheItem.ItemStatus status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.ItemStatus.NONE;
                boolean downloading = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(itemIndex);
                // Download entries need a streamable, non-live track that is not cached and not
                // already queued or downloading, so the same file is not offered twice.
                if (item.isStreamable() && !item.trackType.isLiveStream() && !cached && !downloading) {
                    menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, itemIndex, 0, R.string.audio_context_menu_play);
                if (cached) {
                    menu.add(15, itemIndex, 0, R.string.audio_context_menu_play_cached);
                }
                // Pause and stop are offered only for the service's current track in this
                // playlist.
                if (current) {
                    menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered when the audio service is bound and either this is the
                // current track, which gets rewound, or the cache service is there to reset the
                // saved position of another track.
                if (audioService != null && (current || audioCacheService != null)) {
                    menu.add(18, itemIndex, 0, R.string.audio_context_menu_restart);
                }
                if (cached) {
                    menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * @param requestCode  1 = ringtone, 2 = notification sound, 3 = alarm sound
     */
    private void checkPermissionAndSetAs(final int requestCode, final int itemToSet) {
        // pendingRequestCode holds the request code (1, 2 or 3) and
        // pendingTrackIndex holds the track index. onRequestPermissionsResult and
        // onActivityResult read them back in that sense, so both must be set before any dialog or
        // permission request starts. A value of -1 in either means no request is pending.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemToSet;

        // With storage permission already granted, the request code picks the RingtoneManager type
        // and the assignment runs at once, so the pending pair is cleared right after.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setItemAsSound(itemToSet, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(itemToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(itemToSet, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // indicate we haven't a pending request now
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // ActivityCompat.requestPermissions() will (eventually) call onRequestPermissionsResult()
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  // The request code is read back from the field,
                                                  // which still holds the value set on entry.
                                                  ActivityCompat.requestPermissions(Audio379932.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode
                                                                                   );
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  // Any answer other than OK drops the pending
                                                  // request.
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          // user clicked back key
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode
                                                 );
            }
        }
    }

    // Hands one track to SetRingtoneService as extras: the item, the playlist folder and the sound
    // type. SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR broadcasts.
    // Before starting the service, it refuses with a toast when external storage is not mounted,
    // there is no playlist or no item at the index, the track is a live stream, or a ringtone is
    // asked for on a device without telephony.
    private void setItemAsSound(int itemIndex, int soundType) {
        // Storage is checked first, so without it even an invalid index reports the storage
        // message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                       Toast.LENGTH_LONG).show();
    }

    // Maps a RingtoneManager type to its display name for the toasts. Any other type throws
    // IllegalArgumentException, so callers pass only the three types used above.
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    // OK and Cancel share one listener, which tells them apart by its which argument; the back key
    // goes to the cancel listener instead.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Returns true unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
    // is treated as having telephony, so the ringtone entry stays.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    // ----------------- END CHANGE FOR CONTEXT MENUS -----------------

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the controls, restores saved state, then decides where the playlist comes from. The
    // services are not bound yet, so every path here must tolerate audioService being null and
    // leaves autoplay to the connection callback.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio379932_activity_title);

    // The controls live in a ViewStub that is inflated once. NO_ID leaves the inflated root with
    // the id from its layout file instead of replacing it.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        // failure to inflate
        viewStub.setVisibility(View.GONE);
      }
    }

    // Set up main panel
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    // Each control is wired only if the layout has it; onClick dispatches on the view id.
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) imageButton.setOnClickListener(this);

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) imageButton.setOnClickListener(this);

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) imageButton.setOnClickListener(this);

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) imageButton.setOnClickListener(this);

    // Set up the track list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // A fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks appNameResId as unset. It holds the resource id returned by getAppNameResId, which
    // the share actions use as their fallback text.
    if (appNameResId == -1) {
      appNameResId = ResourceHelper.getAppNameResId(this);
    }

    // Set when a track info lookup was under way before recreation. Like an open info dialog, it
    // turns off reuse of the saved playlist below.
    boolean needUpdateFragment = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key string must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      needUpdateFragment = (pendingTrackInfoItem != null);

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // restore status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Index of a track to start as soon as playback is possible; -1 when the extra is absent.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Only an explicit AutoPlayTrack can start playback from this screen's creation; the plain
    // flag always begins false.
    autoPlayPending = false;

    // an expandable playlist is loaded (or expanded) by the playlist manager; otherwise it is built here
    if (!Audio379932_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is decided from the track type and file arrays.
      playlistIsExpandable =
          Playlist.isExpandable(this, R.array.Audio379932_track_types, R.array.Audio379932_track_files);

      if (playlistIsExpandable) {
        needRefreshAction = true;

        // only accept an unexpired saved playlist if user was not viewing track info
        long duration;
        if (showingTrackInfo || needUpdateFragment) {
          duration = 0;
        } else {
          duration = 86400000L; // 1 day
        }

        // A PLAYLIST_NOT_LOADED reply makes the receiver call expandPlaylist, so a saved file that
        // is not accepted leads to a full expansion.
        loadPlaylist(duration);
      } else {
          // Non-expandable lists are built synchronously from four parallel resource arrays, with
          // the saved shuffle and repeat modes. The class name becomes the playlist id that
          // hasSameId and isPlayingThisPlaylist compare later.
          Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
          playlistBuilder.name = "Audio379932/playlist_844858_681005_379932";
          Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                  R.array.Audio379932_track_files,
                  R.array.Audio379932_track_titles,
                  R.array.Audio379932_track_descriptions,
                  R.array.Audio379932_track_types);
          resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
          resourceBuilder.shuffleMode = getSavedShuffleMode();
          resourceBuilder.repeatMode = getSavedRepeatMode();
          resourceBuilder.id = this.getClass().getName();
          playlist = resourceBuilder.build();

          refreshAdapter();
      }
    } else {
      // While the manager is busy, a fresh start still records expandability so the refresh item
      // appears. After recreation the saved flags are kept instead, and the manager's broadcast
      // will supply the playlist.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio379932_track_types, R.array.Audio379932_track_files);
        needRefreshAction = playlistIsExpandable;
      }

      // highlight that refresh is in progress
      if (Audio379932_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks for colours from the toolbar theme until a swatch arrives through
    // onToolbarSwatchReady.
    applyToolbarColors(-1);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchBgColor, final int swatchTitleColor) {
    // A background of -1 means no swatch colour. The controls keep their background, but the icon
    // colours are still reapplied with the title colour.
    if (swatchBgColor != -1) {
        accentColor = swatchBgColor;

      LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(accentColor);
      }
    }

    applyToolbarColors(swatchTitleColor);
  }

  // Sets activeIconColor from the swatch title colour, or from the toolbar theme's text colour
  // when given -1; with neither, the previous value stays. inactiveIconColor starts equal to it
  // and, when the theme exists, becomes the secondary text colour computed from the theme and the
  // active colour. Play, pause, previous, next and the three texts get the active tint. The
  // shuffle and repeat indicators get the inactive tint, which updateShuffleIcon and
  // updateRepeatIcon raise to active for enabled modes.
  private void applyToolbarColors(int swatchTitleColor) {
    // -1 means no swatch color: derive the icon color from the toolbar theme
    if (swatchTitleColor == -1) {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        swatchTitleColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
        activeIconColor = swatchTitleColor;
      }
    } else {
      activeIconColor = swatchTitleColor;
    }
    inactiveIconColor = activeIconColor;

    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
        inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeIconColor);
    }

    // Set active color for play/pause and toggles
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
        imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
        imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    // set track title color to the active color
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
        textView.setTextColor(activeIconColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
        textView.setTextColor(activeIconColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
        imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
        imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    // set inactive icon colors
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
        imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
        imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
        textView.setTextColor(activeIconColor);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Every key written here is read back in onCreate under the same name; renaming either side
    // loses that value after recreation.
    super.onSaveInstanceState(outState);

    // Saved only while a lookup is pending, so its presence alone tells onCreate that a lookup was
    // interrupted.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the key
    // is left out and onCreate reads 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // save refresh status
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

    // save status text
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and current track whenever the screen leaves the foreground, so
    // refreshAdapter can scroll back later.
    savePlaybackState();
    isConfigurationChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When the screen returns from the background, an expandable list is refreshed through the
    // manager. An expanded list is expanded again, and a saved one is reloaded if it is under a
    // day old; other statuses do nothing.
    if (playlistIsExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio379932_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The framework calls this only when the activity is being recreated for a configuration
    // change.
    isConfigurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The lookup task holds a callback built with this activity, so it is cancelled before the
    // activity goes.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingTrackInfoItem = null;

    audioService = null;
    // The blinker runs on its own schedule, so it is stopped here as well.
    blinker.stop();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles the return from the system write-settings screen. If writing is now allowed and a
    // sound assignment is pending, the same pair goes back through checkPermissionAndSetAs, which
    // continues with the storage permission step; otherwise the pending pair is dropped. Other
    // request codes go straight to the base class.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkPermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

    // ----------------- BEGIN CHANGE FOR ACTIONBAR MENU -----------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set for each item consumed here; when it stays false, the base activity handles the
        // item.
        boolean handledSort = false;

        switch (item.getItemId()) {
            // This entry answers with the no_current_track toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledSort = true;
                break;
            }

            case R.id.refresh: {
                // re-expand playlist
                savePlaybackState();
                expandPlaylist();
                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                handledSort = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledSort = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledSort = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledSort = true;
                }
                break;
            }

            case R.id.share: {
                // if the app is playing, share the currently-playing track
                // if it isn't, share the currently-selected track
                String trackText = "";
                // With a current track in the service, the share text is listening_to with its
                // title, unless that title is empty or the no_track text, followed by the remote
                // uri of the current item. For example, title Song with uri u gives the
                // listening_to text for Song, then " u".
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasRemoteUri()) {
                            if (trackText.length() > 0) trackText += " ";
                            trackText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getListeningToText(playlist.getCurrentItem());
                }

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, ResourceHelper.getString(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                handledSort = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // The stop action name comes from the service, and the intent is addressed to
                    // the service's own class.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }

                handledSort = true;
                break;
            }
        }

        if (!handledSort) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entries matching the saved shuffle and repeat
        // modes are checked, so the checks follow changes made through the on-screen indicators.
        // Any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {

            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // get the currently selected shuffle id
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int currentShuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentShuffleId = R.id.shuffle_mode_off;
                } else {
                    currentShuffleId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(currentShuffleId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // get the currently-selected submenu item
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int currentPlaylistOrderId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        currentPlaylistOrderId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        currentPlaylistOrderId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        currentPlaylistOrderId = R.id.repeat_mode_off;
                    }
                }

                MenuItem menuItem = subMenu.findItem(currentPlaylistOrderId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Applies a repeat mode everywhere it lives: the service, the screen's playlist, the indicator
    // icon and the REPEAT_MODE preference, which getSavedRepeatMode reads back as the source for
    // menus and icons. reason is non-empty only for taps on the indicator, and only those get a
    // toast.
    private void setRepeatMode(Playlist.RepeatMode repeatType, String reason) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatType);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatType;
        }

        updateRepeatIcon(repeatType);

        // save new setting to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatType.name());
                // commit writes to disk before it returns.
                edit.commit();
            }
        }

        // only if action taken by user
        if ((reason != null) && (reason.length() > 0)) {
            showToast(reason);
        }
    }

    // Null or empty text shows nothing. One Toast is created on first use, and only its text is
    // replaced afterwards.
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Follows the same steps as setRepeatMode for shuffle, stored under PLAYLIST_MODE. Turning
    // shuffle on reshuffles the screen's playlist and, unless it already shares that order, the
    // service's playlist. Turning it off only sets the mode on both.
    private void setShuffleMode(Playlist.ShuffleMode shuffleType, String reason) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleType;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleType;
            if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when the service playlist shares the play order of this one, which was
                // shuffled just above.
                if ((playlist == null) || !audioServicePlaylist.hasSameShuffle(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleType);

        // save new setting to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleType.name());
                edit.commit();
            }
        }

        // only if action taken by user
        if ((reason != null) && (reason.length() > 0)) {
            showToast(reason);
        }
    }
    // ----------------- END CHANGE FOR ACTIONBAR MENU -----------------

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults
                                          ) {
        // requestCode is the one chosen in checkPermissionAndSetAs (1, 2 or 3), and
        // pendingTrackIndex carries the track index saved there. The mapping is the same, with 3
        // becoming sound type 4.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes outside 1 to 3 belong to the base class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // indicate we have no further pending actions to take
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Before API 23 this returns true without asking; from API 23 on, Settings.System.canWrite
    // decides.
    private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true;
      }

      return Settings.System.canWrite(this);
    }

    private void requestWriteSettingsAndSetAs(final int requestCode, final int itemToSet) {
        // The pending state has the same layout as in checkPermissionAndSetAs: request code in
        // pendingRequestCode, track index in pendingTrackIndex. onActivityResult consumes it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemToSet;

        // explain why the app needs to modify system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(final DialogInterface dialog, final int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Opens the system screen where the user allows this
                                          // package to modify system settings; its result arrives
                                          // in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.tornelio.milindgaba"));

                                          startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  // user clicked back key
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          }
        );
    }

    // ----------------- BEGIN CHANGE FOR CONTEXT MENUS -----------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track index set in onCreateTrackContextMenu, and the group id is the
      // action. Sound entries whose switch is off, and every handled action, return true. Only an
      // unknown group, or -1 as index, goes to the base class.
      int trackId = item.getItemId();
      if (trackId != -1) {
          switch (item.getGroupId()) {
              case 1:
                  // Setting a sound needs two grants in order, system write settings first and
                  // storage second. A missing settings grant detours through
                  // requestWriteSettingsAndSetAs and resumes from onActivityResult.
                  if (ringtoneMenuEnabled) {
                      if (canWriteSettings()) {
                          checkPermissionAndSetAs(1, trackId);
                      } else {
                          requestWriteSettingsAndSetAs(1, trackId);
                      }
                      break;
                  }

                  return true;

              case 2:
                  if (notificationMenuEnabled) {
                      if (canWriteSettings()) {
                          checkPermissionAndSetAs(2, trackId);
                      } else {
                          requestWriteSettingsAndSetAs(2, trackId);
                      }
                      break;
                  }

                  return true;

              case 3:
                  if (alarmMenuEnabled) {
                      if (canWriteSettings()) {
                          checkPermissionAndSetAs(3, trackId);
                      } else {
                          requestWriteSettingsAndSetAs(3, trackId);
                      }
                      break;
                  }

                  return true;

              case 4:
                  if (shareMenuEnabled) {
                      Intent intent = null;

                      if (playlist != null) {
                          AudioItem audioItem = playlist.getItem(trackId);
                          if (audioItem != null) {
                              String trackText = getListeningToText(audioItem);
                              if (trackText.length() == 0) {
                                  // An empty text falls back to the string for appNameResId, which
                                  // onCreate set from getAppNameResId.
                                  trackText = getString(R.string.listening_to, ResourceHelper.getString(this, appNameResId));
                              }

                              intent = new Intent(Intent.ACTION_SEND);
                              intent.setType("text/plain");
                              intent.putExtra(Intent.EXTRA_TEXT, trackText);
                          } else {
                              Toast.makeText(this,
                                             R.string.error_could_not_get_selected_item,
                                             Toast.LENGTH_LONG
                                            ).show();
                          }
                      } else {
                          Toast.makeText(this,
                                         R.string.error_no_playlist,
                                         Toast.LENGTH_LONG
                                        ).show();
                      }

                      if (intent != null) {
                          startActivity(intent);
                          return true;
                      }

                      break;
                  }

                  return true;

              // Builds a PendingIntent that plays this track through the audio service and hands
              // it to the cache service with the download as its autoplay intent. The play intent
              // carries the track index, player type 0, the playlist id, the manager's action
              // prefix, the title when it has one, and a second PendingIntent for loading the
              // saved playlist file.
              case 11: {
                  // download the track, then play it
                  int trackIndex = trackId;
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(trackId);
                      if (audioItem != null && audioItem.isStreamable() && !audioItem.trackType.isLiveStream()) {
                          // the request code must be unique so pending intents for different tracks stay distinct
                          int requestCode = IdGenerator.next();

                          Playlist activePlaylist = playlist;

                          String trackTitle = audioItem.title;
                          Intent playIntent = new Intent("com.tornelio.milindgaba.audio.action.PLAY",
                                                         null,
                                                         this,
                                                         AudioService.class
                                                        );

                          playIntent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", trackIndex);
                          playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
                          if (activePlaylist != null) {
                              playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_ID", activePlaylist.id);
                          }
                          playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio379932_PlaylistManager.getActionPrefix()
                                                 );

                          if ((trackTitle != null) && !trackTitle.isEmpty()) {
                              playIntent.putExtra("com.tornelio.milindgaba.extra.TITLE", trackTitle);
                          }

                          // the service uses this to load the playlist before playing
                          Intent loadPlaylistIntent = Audio379932_PlaylistManager.createLoadIntent(this, "Audio379932_playlist.json");
                          PendingIntent loadPlaylistPendingIntent =
                              PendingIntent.getService(this,
                                                       IdGenerator.next(),
                                                       loadPlaylistIntent,
                                                       0
                                                      );
                          playIntent.putExtra("com.tornelio.milindgaba.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                          PendingIntent pendingIntent =
                              PendingIntent.getService(this,
                                                       requestCode,
                                                       playIntent,
                                                       0
                                                      );

                          if (pendingIntent != null) {
                              // With the cache service bound, the call goes to it directly.
                              // Otherwise the same request is sent as a DOWNLOAD intent to
                              // AudioCacheService, carrying the uri, autoplay on and the play
                              // intent.
                              if (audioCacheService != null) {
                                  audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                              } else {
                                  Intent downloadIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD",
                                                                     null,
                                                                     getApplicationContext(),
                                                                     AudioCacheService.class
                                                                    );

                                  downloadIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", audioItem.uri);
                                  downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", true);
                                  downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY_INTENT", pendingIntent);

                                  startService(downloadIntent);
                              }
                              getAnalyticsCategory();
                              getActivityTitleForAnalytics();
                          } else {
                              // A null PendingIntent is reported as a failure to start the audio
                              // service.
                              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                   .show();
                              return true;
                          }
                      }
                  }
                  break;
              }

              case 12: {
                  // Queues the download without playback; the intent path sets AUTOPLAY false to
                  // ask for the same.
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(trackId);
                      if (audioItem != null && audioItem.isStreamable() && !audioItem.trackType.isLiveStream()) {
                          if (audioCacheService != null) {
                              audioCacheService.queueDownload(audioItem.uri);
                          } else {
                              Intent downloadIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DOWNLOAD",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class
                                                                );

                              downloadIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.tornelio.milindgaba.extra.AUTOPLAY", false);

                              startService(downloadIntent);
                          }
                      }
                  }
                  break;
              }

              case 13: {
                  // Cancelling needs the bound cache service; without it the entry does nothing.
                  if ((playlist != null) && (audioCacheService != null)) {
                      AudioItem audioItem = playlist.getItem(trackId);
                      if (audioItem != null) {
                          audioCacheService.cancelDownload(audioItem.uri);
                      }
                  }
                  break;
              }

              case 14: // play
              case 15: // stream
                  playTrackAt(trackId);
                  getAnalyticsCategory();
                  getActivityTitleForAnalytics();
                  break;

              case 16: // pause
                  // Pause and stop act only when the service holds this playlist and the track is
                  // its current one. Autoplay is switched off first.
                  if ((audioService != null) && (playlist != null)) {
                      boolean isThisPlaylist =
                          playlist.hasSameId(audioService.getPlaylist());

                      if (isThisPlaylist && playlist.isCurrentIndex(trackId)) {
                          audioService.startPosition = 0;
                          audioService.setAutoPlay(false);

                          Intent intent = new Intent(audioService.getPauseAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass()
                                                    );

                          startService(intent);
                      }
                  }
                  break;

              case 17: // stop
                  if ((audioService != null) && (playlist != null)) {
                      boolean isThisPlaylist =
                          playlist.hasSameId(audioService.getPlaylist());

                      if (isThisPlaylist && playlist.isCurrentIndex(trackId)) {
                          audioService.startPosition = 0;
                          audioService.setAutoPlay(false);

                          Intent intent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass()
                                                    );

                          startService(intent);
                      }
                  }
                  break;

              // Restarting the current track rewinds playback with seekTo(0) and resets its saved
              // progress. For any other track only the saved progress in the cache is reset. In
              // both cases the rows are redrawn so they show the reset.
              case 18: // rewind
                  if ((audioService != null) && (playlist != null)) {
                      boolean isThisPlaylist =
                          playlist.hasSameId(audioService.getPlaylist());

                      boolean needRefreshAdapter = false;

                      if (isThisPlaylist && playlist.isCurrentIndex(trackId)) {
                          audioService.startPosition = 0;
                          audioService.setAutoPlay(false);
                          audioService.seekTo(0);

                          if (audioCacheService != null) {
                              audioCacheService.setProgress(playlist.getUri(trackId), 0);
                          }

                          needRefreshAdapter = true;
                      } else {
                          if (audioCacheService != null) {
                              audioCacheService.setProgress(playlist.getUri(trackId), 0);
                              needRefreshAdapter = true;
                          }
                      }

                      if (needRefreshAdapter) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();
                          if (adapter != null) {
                              adapter.notifyDataSetChanged();
                          }
                      }
                  }
                  break;

              case 19: // delete
                  // Deletion goes directly to the bound cache service, or as a DELETE intent when
                  // the service is not bound.
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(trackId);
                      if (audioItem != null) {
                          if (audioCacheService != null) {
                              audioCacheService.deleteCachedFile(audioItem.uri);
                          } else {
                              Intent deleteIntent = new Intent("com.tornelio.milindgaba.AudioCache.action.DELETE",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class
                                                              );

                              deleteIntent.putExtra("com.tornelio.milindgaba.extra.FROM_URI", audioItem.uri);
                              startService(deleteIntent);
                          }
                      }
                  }
                  break;

              case 6:
                  // show track info for the selected track
                  if (playlist != null) {
                      AudioItem audioItem = playlist.getItem(trackId);
                      if (audioItem != null) {
                          audioItem.trackType.isLiveStream();

                          pendingTrackInfoItem = audioItem;
                          showDialog(3);
                      }
                  }
                  break;

              default:
                  return super.onContextItemSelected(item);
          }

          // Every handled group ends here as consumed.
          return true;
      }

      return super.onContextItemSelected(item);
    }
    // ----------------- END CHANGE FOR CONTEXT MENUS -----------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: 2 shows track info from the trackInfo fields, and 3 is the
        // indeterminate progress shown during a lookup. The activity recreates managed dialogs
        // after a configuration change, which is why their contents live in fields saved with the
        // instance state.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops reading
                        // the scroll offset and onCreate again accepts a saved playlist.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a lookup is running. removeDialog discards the
                        // dialog, so the next showDialog(3) builds a fresh one through
                        // onCreateDialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs before every showing, so dialog 2 is refilled from the fields each time,
        // including after recreation.
        if (id == 2) {
            // Each optional section is a heading, a rule line and a text. It is shown only when
            // its field is non-empty, and hidden with GONE otherwise so no blank block remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description path restores the saved offset; without a
                        // description nothing is scrolled.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the lookup for
            // pendingTrackInfoItem. Every path ends by removing dialog 3, and shows dialog 2, or
            // a toast when there was no item.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams are asked for stream status through MediaSource unless their
                // address matches lastBadHtml. In that case the info dialog opens at once with the
                // empty result.
                if (item.trackType.isLiveStream()) {
                    if (isNotKnownBad(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MediaSource shoutcastTask = new MediaSource(new TrackMediaListener(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, MediaResult.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoReadyCallback(this, item);

                // Tracks packaged as assets are read through an AssetFileDescriptor. The path is
                // the playlist folder plus the uri: folder audio and uri a.mp3 give audio/a.mp3,
                // and a null or empty folder leaves the uri as it is.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folderPath = playlist.folder;
                        String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            // fall back to the basic track info
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }

                // Every other track is looked up by its uri in StreamTrackInfoTask, which reports
                // through the TrackInfoReadyCallback built with this activity and the item.
                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(tagListener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item the progress dialog is removed and a toast tells so.
            if (handler != null) {
                handler.post(new UnableToGetTrackInfoTask(this));
            }
        }
    }

    // Fills the dialog fields for a live stream. With a real result, the title gains the stream
    // title below two line breaks, and the stream text lists status, current and unique listeners,
    // peak, maximum and bitrate, one per line. The status reads online for any non-zero
    // streamStatus. With null or the MediaResult.empty() instance, only the item title is kept.
    // Artist, album and year are always blanked, and the description comes from the item.
    private void fillShoutcastTrackInfo(AudioItem item, MediaResult info) {
        String shoutcastText;
        // The comparison is by reference against the shared empty instance.
        if (info != null && info != MediaResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The swap is posted to the handler, so it runs on the thread that created the activity, in
    // this order: drop the progress dialog, fill the fields, reset scrolling, then show dialog 2.
    void showShoutcastInfo(final AudioItem item, final MediaResult info) {
        // The finished lookup is cleared first, then the dialog change is posted.
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotKnownBad(item.uri);
                }
            });
        }
    }

    // True for any non-null url except the one recorded in lastBadHtml; a null url counts as bad,
    // so its lookup is skipped.
    private boolean isNotKnownBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Resolves the record's path through the cache service and tests the file on disk. It is
    // called from CacheSyncTask's background thread, so this file I/O stays off the UI thread.
    private boolean isCacheFileReady(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands a new playlist to the audio service while keeping the service's current track. If the
    // service holds no playlist, it just receives the new one. If it holds a different one,
    // nothing changes. If it holds one with the same id, the playing position is carried over, the
    // player state is copied, and the service switches to the new list with start position 0.
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Both callers assign playlist before calling, so this compares the service's
                // playlist with the new one; an equal playlist skips the index recovery.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A playlist with another id stays in the service, and newPlaylist is not
                    // given to it.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the one playing.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri. For example, if the service plays x.mp3 with index -1 and x.mp3
                    // sits at position 2 of the new list, the new list's current index becomes 2.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state before the service switches to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Checks the cache service's records for every track of the playlist against files on disk and
    // against the audio service's current state, off the UI thread. activity must be set before
    // execute. The result says whether any record changed, and onPostExecute then redraws the
    // rows. A cancel stops the loop between tracks.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio379932 activity;

        @Override
        protected Boolean doInBackground(Void... items) {
            boolean needNotifyAdapter = false;
            // Nothing is done until both a playlist and a bound cache service exist; the result is
            // then false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheAvailable = CacheSettings.isCacheAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                // With the audio service bound, the pass also corrects play states. Without it,
                // only availability is checked, in the second loop.
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    boolean matchesActive;

                    // For a different playlist the active item is AudioItem.empty(), and matchesActive
                    // is computed against that for every row.
                    AudioItem activeItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            matchesActive = item.matches(activeItem);

                            // Tracks without a cache record are skipped.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    // fileReady is true only when the cache is available and the
                                    // cached file exists. Otherwise an entry marked available is
                                    // withdrawn.
                                    boolean fileReady = cacheAvailable && activity.isCacheFileReady(cacheItem.filePath);
                                    if (!fileReady) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        needNotifyAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean fileReady = cacheAvailable && activity.isCacheFileReady(cacheItem.filePath);
                                    if (fileReady) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    needNotifyAdapter = true;
                                }

                                CacheItem.ItemStatus status = cacheItem.status;
                                boolean isActiveTrack = isSamePlaylist && matchesActive;
                                // Queued downloads are re-queued only when downloads are allowed
                                // (the device is online). Non-streamable and live-stream items are
                                // never re-queued.
                                if (downloadAllowed && (status == CacheItem.ItemStatus.QUEUED)) {
                                    if (item.isStreamable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.ItemStatus.PLAYING) || (status == CacheItem.ItemStatus.STREAMING)) {
                                    if (!isActiveTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
                                        needNotifyAdapter = true;
                                    }
                                }
                            }

                            if (isSamePlaylist && matchesActive) {
                                // refresh the transient state of the active item
                                CacheItem.ItemStatus playState;
                                // Playing takes precedence and streaming refines it. A service
                                // that is neither playing nor paused leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    playState = CacheItem.ItemStatus.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.ItemStatus.STREAMING;
                                    }

                                    activity.audioCacheService.setStatus(uri, playState);
                                    needNotifyAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.ItemStatus.PAUSED;

                                    activity.audioCacheService.setStatus(uri, playState);
                                    needNotifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same availability pass as above, used when the audio service is not
                    // bound; play states are not touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean fileReady = cacheAvailable && activity.isCacheFileReady(cacheItem.filePath);
                                    if (!fileReady) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        needNotifyAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    boolean fileReady = cacheAvailable && activity.isCacheFileReady(cacheItem.filePath);
                                    if (fileReady) {
                                        activity.audioCacheService.setAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.ItemStatus.NONE);
                                    }
                                    needNotifyAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            return needNotifyAdapter;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
          // Runs on the UI thread, so the adapter can be notified here. Cache writes made by a
          // cancelled run stay in place; only the redraw is skipped.
          boolean needNotifyAdapter = result;
          if (!isCancelled() && needNotifyAdapter) {
              if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              }
          }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds both services and registers the three local receivers for the time the screen is
        // visible, and onStop undoes each step. The audio service is bound with a START action and
        // player type 0, and serviceStartRequested prevents a second bind while the first
        // connection is still pending.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;
                Intent intent = new Intent("com.tornelio.milindgaba.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // The cache service is bound on every start while unbound; its connection callback
            // switches cache files and starts a sync.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, and onStop unregisters and clears them, so each
        // visible period has exactly one registration of each.
        if (audioServiceReceiver == null) {
            IntentFilter rawFilter = new IntentFilter("com.tornelio.milindgaba.broadcast.STATE_CHANGED");
            rawFilter.addAction("com.tornelio.milindgaba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            rawFilter.addAction("com.tornelio.milindgaba.broadcast.POSITION_CHANGED");
            rawFilter.addAction("com.tornelio.milindgaba.broadcast.TRACK_CHANGED");
            rawFilter.addAction("com.tornelio.milindgaba.broadcast.ERROR");
            rawFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, rawFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tornelio.milindgaba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter rawFilter = new IntentFilter("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            rawFilter.addAction("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            rawFilter.addAction("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            rawFilter.addAction("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            rawFilter.addAction("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.ERROR");
            rawFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, rawFilter);
            }
        }

        // Draws the controls from whatever service is already bound; before the connection
        // arrives, this shows the idle state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save an expandable playlist unless the playlist manager is already busy with it
        if (playlistIsExpandable && !Audio379932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A reconciliation still running is cancelled because the cache service is about to be
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind whose connection has not arrived yet is undone too.
        if (serviceBound || serviceStartRequested) {
            // serviceStartRequested also covers a bind issued by playTrackAt.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that the next setTrackTitle and resetProgress look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a refresh still running does not restart the
        // spinner when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public void onClick(View v) {
        // Play hands the screen's playlist to the service and starts it at the playlist's current
        // index, or at 0 without a playlist. Previous and next act on the service only while it
        // holds this playlist; otherwise they just move the list's current index and redraw the
        // rows. Shuffle toggles and repeat cycles through the saved modes, each with a toast.
        if (v != null) {
            int resourceId = v.getId();
            if (resourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass()
                                              );

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (resourceId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass()
                                              );
                    startService(intent);
                }
            } else if (resourceId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }
            } else if (resourceId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                                               null,
                                               this,
                                               audioService.getClass()
                                              );
                    startService(intent);
                } else if (playlist != null) {
                    // Moves the screen's current index without playing anything.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                                               null,
                                               this,
                                               audioService.getClass()
                                              );
                    startService(intent);
                } else if (playlist != null) {
                    // advance the track index without playing the track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
      return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio379932_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Receives the audio service's local broadcasts. Everything is ignored while the service holds
    // another playlist, so another screen's playback does not change these controls.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // ignore broadcasts about a playlist other than ours
            if (!isPlayingThisPlaylist()) {
              return;
            }

            if ("com.tornelio.milindgaba.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.tornelio.milindgaba.extra.STATE");
                intent.getIntExtra("com.tornelio.milindgaba.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.State constant, because
                // Enum.valueOf throws for a missing or unknown name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // A new track is loading: its title and the pause button are shown, blinking
                    // stops, and the bar and time label go back to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // set button to show "pause"
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();

                        // set "play" button
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // only clear track title if it is not already "No track"
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // refreshPlaybackUi also restarts the once-a-second progress updates.
                        refreshPlaybackUi();

                        // set button to show "pause" icon
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        // set button to show "play" icon
                        updatePlayPauseButtons(false);

                        // The elapsed time blinks until another state arrives.
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tornelio.milindgaba.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // update the track position in the seek bar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tornelio.milindgaba.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.tornelio.milindgaba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes no_track. A real title that arrives while the service is
                // stopped is blanked unless the line already shows no_track, which matches the
                // Stopped handling above.
                String newTitle = intent.getStringExtra("com.tornelio.milindgaba.extra.NOW_PLAYING_TEXT");

                // if the new title is non-blank, show it; if blank show "No track"
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
                      if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                      }
                    }
                }

                setTrackTitle(newTitle);
            } else if ("com.tornelio.milindgaba.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to do
            } else if ("com.tornelio.milindgaba.broadcast.ERROR".equals(intentAction)) {
                // Errors replace the title line; a broadcast without a message changes nothing.
                String errText = intent.getStringExtra("com.tornelio.milindgaba.extra.ERROR_MESSAGE");
                if (errText != null) {
                    setTrackTitle(errText);
                }
            }
        }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // Receives the playlist manager's results. Loaded and expanded playlists both replace the
  // screen's playlist, with the saved modes applied, and are merged into the service; only a
  // loaded one is saved again and redraws the transport. A failed load falls back to expansion,
  // and only an expansion error stops the spinner.
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      if ("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
        // Evaluated before playlist is replaced below, because hasSameId must compare against the
        // old one.
        final boolean isOnAudioServicePlaylist =
            (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));

        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

        // The manager hands the playlist over through its static holder, not through the
        // broadcast.
        Playlist loadedPlaylist = Audio379932_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          mergePlaylist(playlist);

          refreshAdapter();
          refreshModeIcons();

          // Saved at once through savePlaylist, which puts this playlist back in the same static
          // holder before starting the SAVE action.
          savePlaylist();

          // The service adopts the new list only if it had none or held the old one.
          if (isOnAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlaybackUi();

          if ((audioService != null)
              && isPlayingThisPlaylist()
              && (audioService.getState() == AudioService.State.Paused)) {
            startBlinking();
          }
        }
      } else if ("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
        expandPlaylist();
      } else if ("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
        final boolean isOnAudioServicePlaylist =
            (audioService != null)
                && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));

        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

        Playlist newPlaylist1 = Audio379932_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist1 != null) {
          playlist = newPlaylist1;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          mergePlaylist(playlist);

          refreshAdapter();
          refreshModeIcons();

          if (isOnAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
        // nothing to do
      } else if ("com.tornelio.milindgaba.Audio379932.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
        String statusString = intent.getStringExtra("com.tornelio.milindgaba.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // PlaylistStatus.valueOf throws for an unknown name, so the STATUS extra must be one of
          // its constants.
          PlaylistStatus status1 = PlaylistStatus.valueOf(statusString);
          switch (status1) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();

      if ("com.tornelio.milindgaba.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
        // ringtone was set
      } else if ("com.tornelio.milindgaba.SetRingtoneService.ERROR".equals(intentAction)) {
        // ringtone could not be set
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Share shows as an always-visible toolbar icon when enabled, and is removed otherwise. The
    // refresh item exists only while needRefreshAction is set; the kept reference lets
    // startRefreshAnimation expand it, and a spinner requested before the menu existed starts
    // here.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareActionButton = menu.findItem(R.id.share);
      if (shareActionButton != null) {
        shareActionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareActionButton != null) {
          shareActionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionButton.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  // Shows the refresh spinner by expanding the refresh item's action view; before the menu exists,
  // the request is parked in startProgressWhenReady for onCreateOptionsMenu.
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.expandActionView();
      startProgressWhenReady = false;
    } else {
      // delay animation until the action is available
      startProgressWhenReady = true;
    }
  }

  // Collapses the spinner and drops any parked request.
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.collapseActionView();
    }

    startProgressWhenReady = false;
  }

  // Writes to the activity's own preferences, not to the shared mode file: the first fully visible
  // row, plus the playlist's player state name and current index. refreshAdapter scrolls back to
  // listIndex.
  private void savePlaybackState() {
    if (layoutManager != null) {
      // if no item is completely visible, use the top of the list
        int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        int listIndex = firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION ? firstCompletelyVisibleItemPosition : 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
  }

  // Sets the bar and the elapsed-time label to zero, looking the bar up again if onStop cleared
  // it.
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void setTrackTitle(String trackTitle) {
    // statusText is recorded before anything is shown, so the saved state and the no_track
    // comparisons see it even when the view is missing.
    statusText = trackTitle;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
        trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  private void setTotalTimeText(String s) {
      if (totalTimeView == null) {
          totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
          totalTimeView.setText(s);
      }
  }

  // Makes trackIndex current, then plays it only if the adapter has an item there and the service
  // is bound. The playlist goes to the service with autoplay off, and the PLAY action carries the
  // index. If the connection has dropped, the same intent is used to bind again and the UI refresh
  // waits for onServiceConnected.
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.tornelio.milindgaba.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Because refreshPlaybackUi takes the service's title when trackTitleView is null, clearing
      // the view here makes the new track's title appear.
      trackTitleView = null;
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  // Redraws the transport from the service. While the service holds this playlist and has a track,
  // the bar's maximum is the duration, the position and both time labels follow the service, a
  // position or duration of -1 shows 0:00, and updates repeat every second while it plays.
  // Otherwise the bar is disabled and the controls show the idle state with no_track.
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when none is shown yet or the no_track text
          // is showing, so a title set by a broadcast is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }

          int position = audioService.getPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only drags by the user seek, and only while this playlist is the one playing; the label
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  // Does nothing until the time view exists, and leaves the label visible when it stops.
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Attaches the playlist to the list, creating the TrackAdapter on first use with this activity
  // as click and menu listener. It then starts a cache sync, scrolls to the saved row and, if the
  // service is bound, consumes any autoplay request.
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio379932));
    } else {
      TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();

    // restore last scroll position
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      // A requested track plays only if the service is stopped, or paused on another playlist.
      // Either way the request is consumed.
      if (autoPlayTrack >= 0) {
        final boolean isSamePlaylist =
            playlist.hasSameId(audioService.getPlaylist());

        // For example, if the service is paused on another screen's list and AutoPlayTrack is 2,
        // track 2 plays; if it is paused on this list, nothing starts.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(autoPlayTrack);
        }

        autoPlayTrack = -1;
        autoPlayPending = false;
      } else {
        if (autoPlayPending) {
          final boolean isSamePlaylist =
              playlist.hasSameId(audioService.getPlaylist());

          if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
            playTrackAt(0);
          }

          autoPlayPending = false;
        }
      }
    }
  }

  // Reconciles the playlist's cache records in the background, replacing a run still going.
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads the activity through this field, so it must be set before execute.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  // Shared mode preferences that hold the PLAYLIST_MODE and REPEAT_MODE keys used by the getters
  // below.
  private SharedPreferences getPrefs() {
      return getSharedPreferences("com.tornelio.milindgaba.AudioActivity", Context.MODE_PRIVATE);
  }

  // Reads the stored shuffle mode, with SEQUENTIAL when unset. The fallbacks to the playlist, the
  // service and SEQUENTIAL apply only when no preferences object is returned. A stored value must
  // be a ShuffleMode constant name, or Enum.valueOf throws.
  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
        shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

      if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  // Same lookup as getSavedShuffleMode for the REPEAT_MODE key, with OFF when unset.
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
        repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

      if (repeatMode == null) {
          if (playlist != null) {
              repeatMode = playlist.repeatMode;
          } else if (audioService != null) {
              repeatMode = audioService.getRepeatMode();
          } else {
              repeatMode = Playlist.RepeatMode.OFF;
          }
      }
      return repeatMode;
  }

    private void refreshModeIcons() {
        // refresh icons according to new playlist state
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    // SHUFFLE only retints the current drawable with the active colour; SEQUENTIAL and any other
    // mode also reset the shuffle drawable and use the inactive tint.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
        switch (shuffleMode) {
            case SHUFFLE:
                shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    }

    // Repeat-all and off use the plain repeat drawable and differ only in tint; one-track swaps in
    // the repeat-one drawable with the active tint.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
        switch (repeatMode) {
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    }

  private void loadPlaylist(long expirationThresholdMilliSecs) {
    // the playlist manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
    Intent intent = new Intent("com.tornelio.milindgaba.Audio379932.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Audio379932_PlaylistManager.class
                              );

    // The age limit goes to the manager as MAX_AGE_MILLISECS alongside the playlist file name.
    intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379932_playlist.json");
    intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationThresholdMilliSecs);

    startService(intent);
  }

  // The SAVE intent carries only the file name; the playlist travels through the manager's static
  // holder, which is set just before the service starts.
  private void savePlaylist() {
    Intent intent = new Intent("com.tornelio.milindgaba.Audio379932.PlaylistManager.action.SAVE",
                               null,
                               this,
                               Audio379932_PlaylistManager.class
                              );

    intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379932_playlist.json");

    Audio379932_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  // Starts a fresh expansion. An empty playlist with this screen's name, modes and id is placed in
  // the manager's static holder, and the intent carries the four resource array ids, the file name
  // and a request to save after expanding. The PLAYLIST_EXPANDED broadcast later hands the result
  // back, and the spinner runs until then or until an ERROR_EXPANDING status arrives.
  private void expandPlaylist() {
      Intent intent = new Intent("com.tornelio.milindgaba.Audio379932.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Audio379932_PlaylistManager.class);
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.name = "Audio379932/playlist_844858_681005_379932";
      playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getSavedShuffleMode();
      playlistBuilder.repeatMode = getSavedRepeatMode();
      playlistBuilder.id = this.getClass().getName();
      Audio379932_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio379932_track_files);
      intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio379932_track_titles);
      intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio379932_track_descriptions);
      intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio379932_track_types);
      intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.FILENAME", "Audio379932_playlist.json");
      intent.putExtra("com.tornelio.milindgaba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
  }

  private static String getAnalyticsCategory() {
    // Lower-cases "Audio" and appends "_event", giving audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  // The playing list is identified by playlist id, so a reloaded or expanded instance of the same
  // list still counts as this one.
  private boolean isPlayingThisPlaylist() {
    return ((audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist()));
  }

  private void updatePlayPauseButtons(boolean setPause) {
    // only show "pause" when this playlist is the one playing
    setPause = setPause && isPlayingThisPlaylist();
    // When both buttons exist, exactly one of them is visible afterwards; they are looked up
    // lazily like the other views.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (setPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (setPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
}
