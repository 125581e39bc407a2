/*
 * Shows one audio playlist in a list with player controls, and drives playback through a bound
 * AudioService. Loading, expanding and saving of the playlist are handed to
 * Audio614788_PlaylistManager by started-service intents, and their results return as local
 * broadcasts. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load it; onStart binds the audio service and registers three receivers; the service
 * connection then reconciles the activity's playlist with the service's and may start auto-play
 * once. The playlist field is shared by the list adapter, the service and the manager, so code
 * that swaps it also hands it on. Receivers keep seek bar, times, title and play/pause buttons in
 * step with the service only while it plays this playlist, and context menu entries reach
 * SetRingtoneService through a chain of write-settings and storage permission steps.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.Manifest;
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
import android.graphics.Color;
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

public class Audio614788 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemContextListener {
  private static boolean verbose = true;

  /**
   * Shared by every instance; isParentReachable asks it about the "material" parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Preferences file for the repeat and shuffle modes, reached through getAppPreferences; the list
   * index, player state and current track go to the activity's own getPreferences file instead, so
   * the two sets live in different files.
   */
  private static final String PREFS_NAME = "com.obrevik.kumpulanlagufilmindia.AudioActivity";

  /**
   * Keys of the activity-private preferences written by saveListState; restoreListPosition reads
   * PREFS_LIST_INDEX back to scroll the list.
   */
  private static final String PREFS_CURRENT_TRACK = "currentTrack";
  private static final String PREFS_PLAYER_STATE = "playerState";
  private static final String PREFS_LIST_INDEX = "listIndex";

  /**
   * Hold the enum constant names of Playlist.RepeatMode and Playlist.PlaylistOrder, written by
   * setRepeatMode and setShuffleMode and parsed back with valueOf.
   */
  private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Request code of the system write-settings screen opened by requestWriteSettings;
   * onActivityResult matches it to continue the pending sound action.
   */
  private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

  /**
   * Ids of the managed dialogs built in onCreateDialog: the info view, and the indeterminate
   * progress dialog whose preparation starts the fetch.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * The context menu group id names the action, while each entry's item id carries the track
   * position. The ringtone, notification and alarm ids also serve as the runtime permission
   * request codes that onRequestPermissionsResult switches on.
   */
  private static final int MENU_GROUP_RINGTONE          = 1;
  private static final int MENU_GROUP_NOTIFICATION      = 2;
  private static final int MENU_GROUP_ALARM             = 3;
  private static final int MENU_GROUP_SHARE             = 4;
  private static final int MENU_GROUP_TRACK_INFO        = 6;
  private static final int MENU_GROUP_DOWNLOAD_PLAY     = 11;
  private static final int MENU_GROUP_DOWNLOAD          = 12;
  private static final int MENU_GROUP_CANCEL            = 13;
  private static final int MENU_GROUP_RESET_PLAYER      = 14;
  private static final int MENU_GROUP_RESUME_PLAYER     = 15;
  private static final int MENU_GROUP_PAUSE_PLAYER      = 16;
  private static final int MENU_GROUP_STOP_PLAYER       = 17;
  private static final int MENU_GROUP_RESTART_PLAYER    = 18;
  private static final int MENU_GROUP_DELETE_FILE       = 19;

  private int backgroundColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Cancelled and dropped in onStop; its doInBackground reads the activity's playlist and both
   * services.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and applied by
   * a post in onPrepareDialog; new info starts at 0.
   */
  int trackInfoScrollY;
  /**
   * Texts the info dialog shows, kept in fields so they are written to the saved state bundle and
   * onPrepareDialog can fill a rebuilt dialog from the restored values.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null from the menu choice until showTrackInfo or
   * clearTrackInfo, and saved as a Parcelable so a rebuilt progress dialog can fetch it again.
   */
  AudioItem gettingTrackInfo;
  TrackInfoTask trackInfoTask;
  /**
   * Declared volatile, so a value written on any thread is visible to the main thread;
   * isNewTrackInfo compares an item uri with it, and it is carried through the saved state bundle.
   */
  volatile String lastBad7Html;
  /**
   * True when the track arrays need expanding by the playlist manager; then the playlist is loaded
   * and saved through the manager in onCreate, onRestart and onStop instead of being built from
   * resources.
   */
  private boolean playlistExpandable;
  /**
   * Start the first track once the service is bound and the playlist is ready; true only for a
   * fresh launch that did not come from a notification, and cleared once an auto-play check has
   * run.
   */
  private boolean autoPlay;
  /**
   * Set when the activity is retained across a configuration change and cleared again in onPause.
   */
  private boolean configChanging;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item, null while the menu is not built or has no refresh entry; startRefreshing
   * and stopRefreshing act on it.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh request made before the menu existed, so onCreateOptionsMenu expands the
   * refresh action view then; also carried in the saved state bundle.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
   */
  private boolean needRefresh;

  /**
   * True while the info dialog is meant to be visible; cleared by its OK button or cancel, and
   * saved so a recreated activity knows it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;

  private CacheEventListener cacheListener;

  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton, pauseButton;

  /**
   * String resource of the app label, resolved once in onCreate (-1 until then) and used as the
   * share text fallback.
   */
  int appLabelRes = -1;

  /**
   * Sound action and track position waiting on a permission dialog, the settings screen or a
   * permission result; -1 in both means nothing is pending, and every exit path resets the two
   * together.
   */
  private int permissionRequestCode = -1;
  private int pendingItemIndex = -1;

  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
   * behind it.
   */
  private Toast toast = null;

  /**
   * Tint colors for the controls; applyColors replaces accentColor when the toolbar theme or the
   * swatch provides one, and recomputes secondaryColor from it on every call.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * serviceBound follows the connection callbacks; serviceBinding is set whenever bindService is
   * called and only reset in onStop, so together they keep onStart from binding twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches for the context menu entries and for the share action of the options menu;
   * all start enabled.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Visibility the next blink tick applies to the current time view; flipped on each tick.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the info
   * fetch use it for UI work.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation at creation, -1 if no display was found.
   */
  private int displayRotation = -1;

  /**
   * Track to start, from the AutoPlayTrack intent extra, -1 for none; it takes priority over
   * autoPlay and is reset to -1 after one auto-play check.
   */
  private int autoPlayTrackIndex = -1;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is this app's LocalBinder, so the service object is taken from it directly
      // instead of through IPC.
      audioService = (AudioService)((LocalBinder)binder).service.get();

      serviceBound = true;

      // Refreshes the controls first, so the UI shows the service's state before the playlist is
      // reconciled below.
      updateControls();

      // Paused playback of this playlist makes the current time blink, as a Paused broadcast does.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // A non-empty service playlist from the same source replaces the local one, so both sides
      // share one instance and its current index; an empty or missing one receives the local
      // playlist; a non-empty one from another source is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.hasSameSource(servicePlaylist)) {
            playlist = servicePlaylist;
            // Handing over a playlist resets resumePosition and the auto-resume flag, so the
            // handover itself is not the playback trigger. Playback starts through playTrack or
            // the play button.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The adapter is pointed at the adopted instance so the list and the service read one
            // playlist object.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }

        // An explicit track from the launching intent wins over plain auto-play. Both are consumed
        // here so a later rebind does not start playback again. A track already playing, or paused
        // in this list, is not interrupted.
        boolean mayAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.hasSameSource(audioService.getPlaylist()));
        if (autoPlayTrackIndex >= 0) {
          if (mayAutoPlay) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped starts track 3;
            // the same launch while this playlist is paused starts nothing, and both triggers are
            // still consumed.
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlay = false;
        } else if (autoPlay) {
          if (mayAutoPlay) {
            playTrack(0);
          }
          autoPlay = false;
        }
      }

      // Mode icons are set after the playlist is settled, since getShuffleMode and getRepeatMode
      // may fall back to the playlist or service values.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only serviceBound is cleared; audioService keeps its last reference, and serviceBinding
      // stays true, so onStop still unbinds.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Same LocalBinder pattern as the audio service. The shared audio_cache.dat file is made
      // current before the activity-specific file is passed to mergeAndDeleteFile.
      audioCacheService = (AudioCacheService)((LocalBinder)binder).service.get();

      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Audio614788_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheListener = null;
    }
  };

  // Toggles the current time view to make it blink while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Ticks alternate: a tick with blinkVisible true shows the view and the next one hides it;
        // stopBlinking leaves it visible.
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays. The loop ends when the service stops playing
   * or when seekBar is null, which onStop sets; updateControls posts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentTime = audioService.getCurrentPosition();
          // -1 is the service's marker for no known position; the label then reads 0:00.
          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.formatTime(currentTime));
          } else {
            seekBar.setProgress(currentTime);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio614788_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Wires views and click listeners, restores saved texts and flags, reads the launch extras and
   * then obtains the playlist. The playlist is either built now from resource arrays or requested
   * from the playlist manager, in which case it arrives later through PlaylistManagerReceiver.
   * Binding the service waits for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio614788_activity_title);

    // The controls layout is inflated in place of the stub; NO_ID leaves the inflated root with
    // the id from its own layout, and a failed inflate hides the stub.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are cached in fields; setPlayPauseVisible looks them up again if they are still
    // null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so
    // content updates skip a full relayout of the view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelRes == -1) {
      appLabelRes = AppInfo.getAppIndex(this);
    }

    // Keys must match those written in onSaveInstanceState; a missing key yields false, null or 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Goes through setTrackTitle so the title view and statusText agree again.
      if (statusText != null) setTrackTitle(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack names a track to start once the service connects; -1 when absent.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Example: a rotation (saved state present) or a tap on the playback notification gives false;
    // a plain launch gives true.
    autoPlay = !(savedInstanceState != null || fromNotification);

    // While the manager is already loading or expanding, no new request is sent; the playlist then
    // arrives through the receiver.
    if (!Audio614788_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio614788_track_types, R.array.Audio614788_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // The saved file is loaded with 86400000 ms (24 hours) as its allowed age; while track
        // info is shown or being fetched, 0 is passed instead.
        long playlistMaxAge = (!showingTrackInfo && gettingTrackInfo == null ? 86400000L : 0L);
        loadPlaylist(playlistMaxAge);
      } else {
        // The id, modes and owner class set here are the same ones expandPlaylist uses.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio614788/playlist_2";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
            R.array.Audio614788_track_files, R.array.Audio614788_track_titles,
            R.array.Audio614788_track_descriptions, R.array.Audio614788_track_types);
        resourceExpander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        resourceExpander.order = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        // Built synchronously, so the list is filled at once; auto-play waits for the service
        // connection because audioService is still null here.
        playlist = resourceExpander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh create the flags are recomputed; after recreation the restored values are
        // kept.
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio614788_track_types, R.array.Audio614788_track_files);
      }
      // A running expansion expands the refresh action view, or records the request until the menu
      // exists.
      if (Audio614788_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Color.WHITE tells applyColors to take the accent from the toolbar theme.
    applyColors(Color.WHITE);
  }

  /**
   * Sets accentColor and secondaryColor and tints the controls with them. Color.WHITE stands for
   * no given color: the toolbar theme's text color is used, and without that theme attribute
   * accentColor keeps its previous value. Play, pause, prev, next, title and times get the accent;
   * shuffle and repeat get the secondary color until updateShuffleIcon and updateRepeatIcon
   * recolor them by mode.
   */
  private void applyColors(int colorPrimaryDark) {
    if (colorPrimaryDark == Color.WHITE) {
      int toolbarAppearanceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarAppearanceId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarAppearanceId));
      }
    } else {
      accentColor = colorPrimaryDark;
    }

    secondaryColor = accentColor;
    int toolbarAppearanceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarAppearanceId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarAppearanceId), accentColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int color, int colorPrimaryDark) {
    // A white swatch leaves the controls background unchanged; the dark color still goes through
    // applyColors.
    if (color != Color.WHITE) {
      backgroundColor = color;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) controlsLayout.setBackgroundColor(backgroundColor);
    }
    applyColors(colorPrimaryDark);
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the audio service with action START and player type 0, then registers receivers for
   * service, ringtone and playlist-manager broadcasts. Each step is guarded, so onStart after
   * onStop repeats them while a second call without onStop registers nothing twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      // The manager's actions carry the Audio614788 prefix, matching the EXPAND, LOAD and SAVE
      // requests this class sends.
      IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the connection completes audioService is null, so this shows the idle state of the
    // controls.
    updateControls();
  }

  /**
   * Only expandable playlists are refreshed on return. The manager's stored status decides:
   * EXPANDED starts another expansion, SAVED reloads the file with 86400000 ms as allowed age, and
   * any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio614788_PlaylistManager.readStatus(this);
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
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The list position is saved on every pause, so restoreListPosition sees the latest scroll.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListState();

    configChanging = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is handed to the manager for saving unless the manager is already
    // saving or expanding.
    if (playlistExpandable && !Audio614788_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A binding still connecting, or one whose service disconnected, is unbound too. serviceBinding
    // is reset together with serviceBound so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioReceiver != null) {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping these makes updateControls and setTrackTitle look the views up again, and a null
    // seekBar ends the progress loop at its next tick.
    titleView = null;
    seekBar = null;

    stopRefreshing();
  }

  @Override
  public void onDestroy() {
    // The info fetch is cancelled and its item cleared; audioService is dropped here, while the
    // binding itself is released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfo = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys mirror the reads in onCreate. The scroll offset is read from the live dialog only while
    // it is shown; otherwise no offset is written and onCreate restores 0.
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Requests expansion of the resource track lists: a playlist with no tracks added but this
   * activity's id, modes and owner class becomes the manager's current playlist, then the EXPAND
   * intent names the resource arrays, the output file and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED,
   * or an ERROR broadcast with status ERROR_EXPANDING, collapses the refresh view started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio614788_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio614788/playlist_2";
    playlistExpander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
    playlistExpander.order = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.activityClassName = getClass().getName();

    Audio614788_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614788_track_files);
    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614788_track_titles);
    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614788_track_descriptions);
    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614788_track_types);
    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614788_playlist.json");
    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshing();
  }

  /**
   * Shows the playlist field in the list, creating the adapter the first time and swapping the
   * playlist later, then scrolls to the saved position. With a bound service it runs the auto-play
   * check: an explicit track index first, otherwise autoPlay from track 0.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio614788));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    // Without a bound service the triggers stay set for onServiceConnected to consume.
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
        // Playback starts when the service is stopped, or when it is paused on a different playlist.
        // A pause on this playlist is left as it is.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (autoPlay) {
        boolean isPlayingPlaylist = playlist.hasSameSource(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      // Both trigger branches clear autoPlay even when no playback was started, so the check runs
      // at most once per trigger.
      autoPlay = false;
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the local playlist to the index; then, if the adapter has an item there and the service
   * is bound, hands the playlist to the service and starts its play action for that index. Without
   * a service only the local index moves. When not yet bound, the same intent also binds and
   * updateControls runs from onServiceConnected; otherwise controls refresh at once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", index);
      startService(intent);

      // Forces setTrackTitle to look the title view up again.
      titleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  private SharedPreferences getAppPreferences() {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to service and local playlist, updates the icon and persists the enum name
   * with a synchronous commit; a null or empty toast text shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Applies the order to the local playlist, shuffling it for SHUFFLE, then to the service's
   * playlist, then updates the icon and stores the name. Choosing SEQUENTIAL only sets the order
   * fields.
   */
  private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String toast) {
    if (playlist != null) {
      playlist.order = playlistOrder;
      if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioServicePlaylist;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    } else {
      audioServicePlaylist = null;
    }

    if (audioServicePlaylist != null) {
      audioServicePlaylist.order = playlistOrder;
      // Shuffle the service playlist unless it already matches the shuffled local playlist
      if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
        audioServicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(playlistOrder);

    final SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_PLAYLIST_MODE, playlistOrder.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Saved value first, then the playlist, the service and finally OFF. Because getSavedRepeatMode
   * defaults a missing key to OFF, the fallbacks are reached only when the preferences object is
   * null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

  /**
   * Same order of sources as getRepeatMode, ending at SEQUENTIAL; a missing key already yields
   * SEQUENTIAL from getSavedShuffleMode.
   */
  private Playlist.PlaylistOrder getShuffleMode() {
    Playlist.PlaylistOrder playlistOrder = getSavedShuffleMode();
    if (playlistOrder == null) {
      if (playlist != null) {
        playlistOrder = playlist.order;
      } else if (audioService != null) {
        playlistOrder = audioService.getPlaylistOrder();
      } else {
        playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return playlistOrder;
  }

  /**
   * A stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException;
   * the same holds for the shuffle mode below.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    final SharedPreferences prefs = getAppPreferences();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.PlaylistOrder getSavedShuffleMode() {
    final SharedPreferences prefs = getAppPreferences();
    return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the index saved by saveListState, or to the top when none is stored.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
   * state name and current index.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREFS_LIST_INDEX, index);
          if (playlist != null) {
            editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The share item is forced into the toolbar with its icon, or removed when the share action is
   * off. The refresh item is kept only when needRefresh is set, and a refresh requested earlier is
   * started now that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshing();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Checks the entries matching the current modes each time the menu opens. Any order other than
   * SEQUENTIAL checks shuffle on; any repeat mode other than ONE_TRACK and ALL_TRACKS checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.PlaylistOrder order = getShuffleMode();
        int checkedItemId = (order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem checkedItem = shuffleMenu.findItem(checkedItemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatMenu = repeatModeItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int checkedItemId;
        switch (repeat) {
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
          default:
            checkedItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = repeatMenu.findItem(checkedItemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handled cases return true. The shuffle cases leave processed false, and the repeat cases do so
   * without a playlist, so super also sees those.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();

    boolean processed = false;

    switch (id) {
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;

      // Always answers with the no-current-track message.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;

      // The list position is saved before the expansion replaces the playlist.
      case R.id.refresh:
        saveListState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        processed = true;
        break;

      // Share text comes from the service when it has a track, otherwise from the local current
      // item through buildShareText, and falls back to the app name. Example: now playing "Song"
      // from a web-link item gives the listening_to text for "Song", a space, then the item's uri;
      // a title equal to no_track is skipped.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(share);

        processed = true;
        break;
      }

      // Sends the service's stop action whichever playlist it plays.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        processed = true;
        break;

      default:
        break;
    }

    return processed || super.onOptionsItemSelected(item);
  }

  /**
   * True only when service and playlist both exist and the service's playlist comes from the same
   * source; used throughout to decide whether service events belong to this list.
   */
  private boolean isPlayingPlaylist() {
    boolean result = (audioService != null) && (playlist != null) &&
        playlist.hasSameSource(audioService.getPlaylist());
    return result;
  }

  /**
   * Builds the entries for one row: each uses the action as group id and the row position as item
   * id, which onContextItemSelected reads back. Nothing is added for an invalid position, the info
   * entry needs an item, and the ringtone entry needs isGsmPhone.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && isGsmPhone()) menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationMenuEnabled) menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmMenuEnabled) menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareMenuEnabled) menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Dispatches on the group id with the item id as track position; an item id of -1 and unknown
   * groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean processed = true;
    final int menuItemIndex = item.getItemId();
    if (menuItemIndex != -1) {
      switch (item.getGroupId()) {
        // Remembers the item; showing the progress dialog runs onPrepareDialog, which starts the
        // fetch.
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              gettingTrackInfo = audioItem;
              showDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
          break;

        // On API 23 and later the system write-settings grant comes first; requestWriteSettings
        // leads back through onActivityResult to ensureStoragePermission. The notification and
        // alarm cases follow the same chain.
        case MENU_GROUP_RINGTONE:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(MENU_GROUP_RINGTONE, menuItemIndex);
            } else {
              requestWriteSettings(MENU_GROUP_RINGTONE, menuItemIndex);
            }
          }
          break;

        case MENU_GROUP_NOTIFICATION:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(MENU_GROUP_NOTIFICATION, menuItemIndex);
            } else {
              requestWriteSettings(MENU_GROUP_NOTIFICATION, menuItemIndex);
            }
          }
          break;

        case MENU_GROUP_ALARM:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermission(MENU_GROUP_ALARM, menuItemIndex);
            } else {
              requestWriteSettings(MENU_GROUP_ALARM, menuItemIndex);
            }
          }
          break;

        // Shares the chosen row's text, falling back to the app name when the item has neither
        // title nor uri.
        case MENU_GROUP_SHARE:
          if (shareMenuEnabled) {
            Intent share = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(menuItemIndex);
              if (audioItem != null) {
                String shareText = buildShareText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }
                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (share != null) startActivity(share);
          }
          break;

        // Download-and-play for downloadable, non-live items: a PendingIntent to the service's
        // PLAY action, carrying track index, playlist id, manager prefix, title and a nested
        // PendingIntent that loads the saved playlist file, goes to the cache service's download
        // queue, or with a DOWNLOAD intent and AUTOPLAY when the cache service is not connected.
        // Fresh request codes keep getService with flags 0 from returning an earlier matching
        // PendingIntent whose extras would not be updated.
        case MENU_GROUP_DOWNLOAD_PLAY:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              int streamRequestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String itemTitle = audioItem.title;

              Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", menuItemIndex);
              intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_ID", currentPlaylist.id);
              intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_MANAGER_PREFIX", Audio614788_PlaylistManager.getActionPrefix());

              if (itemTitle != null && !itemTitle.isEmpty()) intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TITLE", itemTitle);

              Intent loader = Audio614788_PlaylistManager.createLoadIntent(this, "Audio614788_playlist.json");
              intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loader, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, streamRequestCode, intent, 0);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent download = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  download.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", audioItem.uri);
                  download.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", true);
                  download.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(download);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Plain download through the connected cache service or, without it, a DOWNLOAD intent
        // with AUTOPLAY false.
        case MENU_GROUP_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
              } else {
                Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Needs the connected cache service; without it the choice does nothing.
        case MENU_GROUP_CANCEL:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Starts the chosen row through playTrack, as the resume case below does.
        case MENU_GROUP_RESET_PLAYER:
          playTrack(menuItemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case MENU_GROUP_RESUME_PLAYER:
          playTrack(menuItemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case MENU_GROUP_PAUSE_PLAYER:
          // Pause and stop act only when the service is on this playlist and the item is its current one.
          // Otherwise they would act on other audio.
          if (audioService != null && playlist != null
              && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case MENU_GROUP_STOP_PLAYER:
          if (audioService != null && playlist != null
              && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        // For the service's current item in this playlist, seeks to 0 and resets the cached size;
        // for any other row only the cached size is reset, and only with a connected cache
        // service. The list redraws when either happened.
        case MENU_GROUP_RESTART_PLAYER: {
          if (audioService != null && playlist != null) {
            boolean changedService = false;
            if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
              audioService.resumePosition = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
              }
              changedService = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
              changedService = true;
            }
            if (changedService) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        // Deletes the cached file through the connected cache service or a DELETE intent.
        case MENU_GROUP_DELETE_FILE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          processed = super.onContextItemSelected(item);
      }
    } else {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }

  /**
   * Remembers action and row, then either runs setAsSound at once when storage permission is
   * granted, or asks for it. The request uses the menu group as request code, so
   * onRequestPermissionsResult knows which sound type to set for pendingItemIndex. Declining or
   * cancelling the rationale dialog clears the pending state.
   */
  private void ensureStoragePermission(int type, int itemIndex) {
    permissionRequestCode = type;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking for it
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio614788.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
              }
            }
        );
      } else {
        ActivityCompat.requestPermissions(
            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      switch (type) {
        case MENU_GROUP_RINGTONE:
          setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case MENU_GROUP_NOTIFICATION:
          setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case MENU_GROUP_ALARM:
          setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // Done synchronously, so nothing is left pending.
      permissionRequestCode = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument.
   */
  private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The request code is the menu group set by ensureStoragePermission, and the row comes from
   * pendingItemIndex. A denial or an empty result array sets nothing, and the pending state is
   * cleared for every request code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case MENU_GROUP_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case MENU_GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case MENU_GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingItemIndex = -1;
  }

  /**
   * Stores the pending action, then asks before opening the system write-settings screen for this
   * package; the outcome arrives in onActivityResult with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
   * Declining or cancelling clears the pending state.
   */
  private void requestWriteSettings(int type, int itemIndex) {
    permissionRequestCode = type;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse("package:com.obrevik.kumpulanlagufilmindia");
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingItemIndex = -1;
          }
        }
    );
  }

  /**
   * Before API 23 WRITE_SETTINGS needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Ends the fetch and shows its result. Fetch state is cleared at once on the calling thread,
   * while the dialog work is posted to the handler. With metadata the song title follows the item
   * title after two line separators, so "Radio" and "Song" give "Radio", a blank line, then
   * "Song", and the server lines fill the shoutcast section; without metadata only title and
   * description are set.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed rather than dismissed, so a later request creates a
          // fresh one.
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          String separator = System.getProperty("line.separator");
          if (metadata != null && metadata != TrackMetadata.empty()) {
            if (metadata.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // A serverStatus of 0 reads as offline, any other value as online; each figure goes on
            // its own line.
            trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are emptied, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;

          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewTrackInfo(audioItem.uri);
        }
      });
    }
  }

  /**
   * The fetch has ended, so a cancel or a saved state no longer refers to its task or item.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
    gettingTrackInfo = null;
  }

  /**
   * New texts are shown from the top. Only a restored dialog keeps its saved scroll offset.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * The track info dialog is built anew for each track, so no view state of an earlier track
   * carries over.
   */
  void removeTrackInfoDialog() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * False for a null url; otherwise true unless the url equals lastBad7Html.
   */
  private boolean isNewTrackInfo(String url) {
    return url != null && !url.equals(lastBad7Html);
  }

  /**
   * Runs once per dialog id until removeDialog; onPrepareDialog fills the dialog on every show.
   * The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
   * its text and scroll views.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int whichButton) {
                // Closing either way clears showingTrackInfo, so a later save records the dialog
                // as closed.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface arg0) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops a running fetch and removes the dialog; with no task the dialog only
        // closes.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface arg0) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * For the info dialog, fills the title, using the no-title text when it is empty, and shows the
   * artist, album, year, server and description sections only when their text is non-empty; each
   * section's heading, line and text views change visibility together.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistView != null) artistView.setVisibility(View.GONE);
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
            if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
            if (albumLineView != null) albumLineView.setVisibility(View.GONE);
            if (albumView != null) albumView.setVisibility(View.GONE);
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
            if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
            if (yearLineView != null) yearLineView.setVisibility(View.GONE);
            if (yearView != null) yearView.setVisibility(View.GONE);
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
            if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
            if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
          }

          View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
            if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the dialog has laid out its text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
            if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
            if (descriptionView != null) descriptionView.setVisibility(View.GONE);
          }
        }

        break;
      }

      // The fetch starts here, so every showing of the progress dialog, including one rebuilt
      // after recreation with the restored gettingTrackInfo, starts a new task. Live streams are
      // queried only when isNewTrackInfo allows and are otherwise shown with empty metadata;
      // assets are opened through the AssetManager, other items by uri.
      case DIALOG_TRACK_INFO_PROGRESS:
        AudioItem trackInfoItem = gettingTrackInfo;
        if (trackInfoItem != null) {
          if (trackInfoItem.source.isLiveStream()) {
            if (isNewTrackInfo(trackInfoItem.uri)) {
              gettingTrackInfo = trackInfoItem;
              StreamInfoCallback callback = new StreamInfoCallback(this, trackInfoItem);
              ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(callback);
              trackInfoTask = downloadTask;
              downloadTask.execute(new String[]{trackInfoItem.uri});
            } else {
              showTrackInfo(trackInfoItem, TrackMetadata.empty());
            }
          } else {
            gettingTrackInfo = trackInfoItem;

            FileInfoCallback callback = new FileInfoCallback(this, trackInfoItem);
            if (trackInfoItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String filename = trackInfoItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                // folder uses the uri alone.
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + filename;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
              } catch (IOException error) {
                error.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfo = null;
                if (handler != null) {
                  handler.post(new MissingFileHandler(this, trackInfoItem));
                }
              }
            } else {
              FileInfoTask fileTask = new FileInfoTask(callback);
              trackInfoTask = fileTask;
              fileTask.execute(new String[]{trackInfoItem.uri});
            }
          }
        } else {
          // With no item to fetch, ClearTrackHandler is posted instead.
          if (handler != null) {
            handler.post(new ClearTrackHandler(this));
          }
        }

        break;

      default:
        break;
    }
  }

  /**
   * Back from the write-settings screen: with the grant, a pending action goes on to the storage
   * permission step; without it the pending state is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingItemIndex != -1) {
          ensureStoragePermission(permissionRequestCode, pendingItemIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingItemIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * True for any phone type other than PHONE_TYPE_NONE, and also when no TelephonyManager is
   * available, so only devices reporting no phone radio are excluded.
   */
  private boolean isGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
   * phone radio when the type is ringtone; each failure shows a toast and stops. Then
   * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager type.
   */
  private void setAsSound(int itemIndex, int type) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (audioItem != null) {
          if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by the sound menu are accepted; any other value
   * throws.
   */
  private String getTypeName(int type) {
    String name;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Builds the share line from the title plus any of artist, album and year in parentheses, in
   * that order and joined by ", ". Examples: title "T" with artist "A" and year "Y" gives "T (A,
   * Y)"; album "B" alone gives "T (B)"; no extras give "T". Web links add a space and the uri, and
   * the result is wrapped in the listening_to text.
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        if (haveArtist || haveAlbum || haveYear) {
          shareText = title + " (";
          if (haveArtist) {
            shareText += artist;
            if (haveAlbum) {
              shareText += ", " + album;
            }
            if (haveYear) {
              shareText += ", " + year;
            }
          } else if (haveAlbum) {
            shareText += album;
            if (haveYear) {
              shareText += ", " + year;
            }
          } else if (haveYear) {
            shareText += year;
          }
          shareText += ")";
        } else {
          shareText = title;
        }

        if (item.isWebLink()) {
          if (shareText.length() > 0) shareText += " ";
          shareText += item.uri;
        }
      } else {
        // Without a title the URL alone is used. A non-empty result is passed through the
        // listening_to format; an empty one stays empty, so callers fall back to the app label.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          shareText = item.uri;
        }
      }
    }
    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
  }

  /**
   * Routes the control buttons. Play hands the local playlist to the service and starts its
   * current index, or 0 without a playlist. Prev and next go to the service only when it plays
   * this playlist; otherwise they just move the local cursor and redraw the list, without playing.
   */
  @Override
  public void onClick(View view) {
    if (view == null) return;

    switch (view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state in a toast.
      case R.id.indicator_shuffle:
        if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, naming the new mode in a toast.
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

          default:
            break;
        }
        break;

      default:
        break;
    }
  }

  /**
   * Expands the refresh item's action view when the item exists; otherwise records the request for
   * onCreateOptionsMenu.
   */
  private void startRefreshing() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if present and drops any recorded request.
   */
  private void stopRefreshing() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * Redraws the controls from the service. The seek bar is looked up on every call because onStop
   * drops it; without one nothing happens. When the service plays this playlist the bar is enabled
   * with the track duration as max, the title is replaced only when no title view is cached, no
   * status is set or it reads no_track, so error texts stay, and the one-second loop restarts
   * while playing. Otherwise the controls return to idle and blinking stops.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (audioService != null && isPlayingPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());

        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());

        int currentTime = audioService.getCurrentPosition();
        if (currentTime != -1) {
          seekBar.setProgress(currentTime);
          setCurrentTime(TimeFormatter.formatTime(currentTime));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int totalTime = audioService.getDuration();
        if (totalTime != -1) {
          setTotalTime(TimeFormatter.formatTime(totalTime));
        } else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }

      // User drags show the new time at once and seek the service only while it plays this
      // playlist; progress set by code is ignored.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      setPlayPauseVisible(audioService.isPlaying());
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      setPlayPauseVisible(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));

      stopBlinking();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed age; the
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.LOAD", null, this, Audio614788_PlaylistManager.class);

    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614788_playlist.json");
    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * The manager saves the playlist it holds as current, so that is set before the SAVE intent
   * starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.SAVE", null, this, Audio614788_PlaylistManager.class);

    intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614788_playlist.json");

    Audio614788_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * The pause button shows only while playing and while the service plays this playlist; otherwise
   * play shows. When both buttons exist exactly one of them is visible.
   */
  private void setPlayPauseVisible(boolean playing) {
    playing = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * SHUFFLE tints the icon with the accent color; any other order resets the shuffle drawable and
   * the secondary color.
   */
  private void updateShuffleIcon(Playlist.PlaylistOrder order) {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (order) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS uses the plain one, both in the
   * accent color; OFF and any other value use the plain drawable in the secondary color.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (mode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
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
   * Views are found lazily and cached in their fields, here and in setCurrentTime.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Also records statusText, which is saved in the bundle and compared with no_track by
   * updateControls and the receivers; titleView stays cached until playTrack or onStop clears it.
   */
  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;

    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * Does nothing until currentTimeView has been found.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * True only with a connected cache service, a non-empty path and an existing file at the
   * service's path for it.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
  }

  // Hands the given playlist to the audio service, keeping the current track of the service when it plays the same playlist
  private void syncServicePlaylist(Playlist currentPlaylist) {
    // Only a service playlist with the same source as this one is replaced while its track position is kept.
    // A different non-empty service playlist is left alone, and with no service playlist this one
    // is handed over as is.
    if (audioService != null && currentPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // Callers assign the playlist field before calling, so this compares the service playlist
        // with the one being handed over. When they are sameAs, only the player state below is
        // copied.
        if (!servicePlaylist.sameAs(playlist)) {
          if (!servicePlaylist.hasSameSource(currentPlaylist)) {
            return;
          }
          // The service's index is kept when its item is the one the service is playing; otherwise
          // the current item is searched in the new playlist, first as an item and then by uri.
          // Example: service index 5 holds another item while the playing uri sits at 2 in the new
          // list, so index 2 is used; an invalid result leaves the index unchanged.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              currentIndex = currentPlaylist.indexOf(audioItem);
              if (currentIndex == -1) {
                currentIndex = currentPlaylist.indexOf(audioItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (currentPlaylist.isValidIndex(currentIndex)) {
            currentPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's playback state is copied into the handed-over playlist.
        currentPlaylist.playerState = audioService.getState();
      }

      // The handover resets resumePosition but, unlike onServiceConnected, leaves the auto-resume
      // flag alone.
      audioService.setPlaylist(currentPlaylist);
      audioService.resumePosition = 0;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED both take the manager's current
   * playlist, reapply the stored repeat and shuffle modes, hand it to the service and redraw the
   * list; LOADED also saves it, refreshes the controls and blinks for a paused service. NOT_LOADED
   * falls back to expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field changes, so it compares the service with the previous
        // playlist; a service with no playlist also counts as same.
        boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistOrder playlistOrder = getShuffleMode();

        Playlist currentPlaylist = Audio614788_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.order = playlistOrder;

          syncServicePlaylist(playlist);
          refreshList();

          updateModeIcons();

          // The loaded playlist, now with the stored modes, is handed back to the manager for
          // saving.
          savePlaylist();

          // A service that held no playlist, or one from the previous playlist's source, is given
          // the new instance.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          updateControls();

          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistOrder playlistOrder = getShuffleMode();

        Playlist currentPlaylist = Audio614788_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.order = playlistOrder;

          syncServicePlaylist(playlist);
          refreshList();

          updateModeIcons();

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        // Collapses the refresh view whether or not the manager had a playlist.
        stopRefreshing();
      } else if ("com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws if the status name is not a PlaylistStatus constant; only
          // ERROR_EXPANDING collapses the refresh view.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              stopRefreshing();
              break;

            case ERROR_SAVING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors service broadcasts into the controls and ignores every broadcast unless the service
   * plays this playlist. State changes set buttons, title, time and blinking, then redraw the list
   * so row states follow; position, now-playing text and error broadcasts update the seek bar or
   * the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingPlaylist()) {
        if ("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.STATE");
          intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);

          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              setPlayPauseVisible(true);

              stopBlinking();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            case Playing:
              updateControls();

              setPlayPauseVisible(true);

              stopBlinking();
              break;

            case Paused:
              setPlayPauseVisible(false);

              startBlinking();
              break;

            // Resets the bar, looking it up again if onStop dropped it, and empties the title
            // unless it already reads no_track.
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");

              setPlayPauseVisible(false);

              stopBlinking();

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
              break;

            default:
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
        } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track; while the service is stopped, a title other than no_track
          // is cleared instead of replaced.
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
          }
          setTrackTitle(nowPlaying);
        } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Background pass that makes the cache service's per-track records agree with files on disk and
   * with the service's playback. The activity field must be set before execute, since
   * doInBackground reads the playlist and both services through it; the loops stop early once
   * cancelled. onPostExecute redraws the list only if a record changed.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    Audio614788 activity;

    @Override
    protected final Boolean doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean cachingEnabled = CacheSettings.isStorageReadable();
        boolean queueEnabled = CacheSettings.isDownloadAllowed();

        // With a bound service: stored items lose the saved flag when their file is gone,
        // DOWNLOADED items become saved or NONE, QUEUED items are downloaded when allowed, PLAYING
        // or STREAMING records of any other item become STOPPED, and the current item of this
        // playlist is marked STREAMING, PLAYING or PAUSED.
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
          // For another playlist an empty item is used, so no row matches the current track.
          AudioItem nowPlaying = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

          int totalTracks = activity.playlist.size();
          for (int n = 0; n < totalTracks && !isCancelled(); n++) {
            AudioItem item = activity.playlist.getItem(n);
            if (item != null) {
              String url = item.uri;
              boolean sameItem = item.isSameTrack(nowPlaying);

              if (activity.audioCacheService.hasCacheItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.stored) {
                  // Saved flag is cleared when the file is no longer physically in the cache
                  if (!(cachingEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                    activity.audioCacheService.setItemSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                    activity.audioCacheService.setItemSaved(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              if (samePlaylist && sameItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  // A current item that is neither playing nor paused is skipped without marking a
                  // change.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a service only the saved flag and DOWNLOADED records are reconciled; a stored
          // item whose file exists, or an unstored record in any state other than DOWNLOADED, is
          // left untouched.
          int totalTracks = activity.playlist.size();
          for (int n = 0; n < totalTracks && !isCancelled(); n++) {
            AudioItem item = activity.playlist.getItem(n);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasCacheItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.stored) {
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setItemSaved(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cachingEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                    activity.audioCacheService.setItemSaved(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // Redraws only after a completed pass that changed a record, and only while the list exists.
      if (!isCancelled() && result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}
