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

/**
 * Audio main activity class for this module.
 *
 * This activity allows the user to manage a playlist to stream or play from
 * the device's local storage or a combination of both.
 */
public class Audio614786 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemContextListener {
    //region Constants
    // Context menu groups
    protected static final int MENU_SET_RINGTONE = 1;
    /**
     * The three sound-setting values serve as context-menu group ids, as pendingPermissionType
     * values and as permission request codes, so onRequestPermissionsResult can tell from the
     * request code alone which sound type a grant was for.
     */
    protected static final int MENU_SET_NOTIFICATION = 2;
    protected static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog once per id, and
     * onPrepareDialog refills it every time showDialog is called, which is also where the metadata
     * fetch starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    //endregion


    //region Members
    // Static members
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether up navigation has a parent to go to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved in the
     * instance state and compared against the no_track string to decide whether a stop or a new
     * now-playing text should blank the title.
     */
    private String statusText;

    // Service binding
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * bindPending is set when bindService is issued and serviceBound once the connection arrives;
     * onStart binds only when both are false and onStop unbinds when either is true, which keeps
     * each bindService paired with one unbindService.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Cache service binding
    private boolean cacheBound;
    /**
     * When cacheService is non-null it is called directly; otherwise download and delete requests
     * fall back to intents started on AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheEventListener cacheMonitor;
    private CacheSyncTask cacheSyncTask;

    //region Track info members
    private View trackInfoView;
    /**
     * Text and scroll offset last shown in the track info dialog, saved in the instance state so
     * the dialog can be refilled after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; set by the track info menu choice and cleared by
     * showTrackInfo or a cancel. Its presence in the saved state tells onCreate that a request was
     * in flight.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNotLastBadUrl; a matching uri skips the network
     * metadata task and shows the dialog with empty metadata.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    //endregion

    private boolean playlistExpandable;
    /**
     * True only on a first creation that did not come from the notification; cleared once
     * auto-play of track 0 has been decided.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Action bar members
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu created refreshMenuItem;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item at all; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;

    // View objects
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate looks the index up; it selects the app name used in fallback share text.
     */
    int appIndex = -1;
    /**
     * The pending type and track survive the rationale dialog, the permission request and the
     * write-settings screen; -1 means nothing is pending, and the dialogs, the permission result
     * and the settings result each reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * One toast reused by showToast so a new message replaces the previous one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Initial tints; applyToolbarColors overwrites both from the toolbar theme or the swatch font
     * color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Feature switches read when building and handling the track context menu and the share
     * action; all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none, and when set it
     * takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    //endregion


    //region Service and connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread after bindService connects. It reads the service out of the
        // LocalBinder, refreshes the controls and resumes the pause blink, then reconciles
        // playlists: a non-empty service list from the same source replaces the activity's list so
        // both share one index and state; an empty or missing service list receives the activity's
        // list; a non-empty list from another source is left alone so other playback keeps
        // running. Finally any pending auto-play is decided and cleared.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, so get the service instance from the binder
            audioService = (AudioService) ((LocalBinder) service).service.get();

            // Store flag that our service is bound
            serviceBound = true;

            // Runs before the playlist reconciliation so the controls reflect the service as soon
            // as it exists, even while the activity's list is still loading.
            refreshPlayerUi();

            // Check if we need to start the blink notifier
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Now that we are bound to the service, if the playlist has already been loaded,
            // pass it to the audio service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter with the new list
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A specific track from the launch intent takes precedence over the generic
                // auto-play of track 0. Both flags are cleared so playback starts only once per
                // launch. As in refreshPlaylistAdapter, a track already playing, or paused in this
                // list, is not interrupted.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameSource(audioService.getPlaylist()));
                // For example, launched with AutoPlayTrack 2 while the service is paused on
                // another screen's list: mayAutoPlay is true and track 2 plays; the flags are
                // cleared either way so a later reconnection does not start it again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Sets audio_cache.dat as the service's current file first, then hands it
        // Audio614786_cache.dat to merge and delete.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, so get the service instance from the binder
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();

            // Store flag that our service is bound
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio614786_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * The runnable blink routine.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeText is found lazily by setCurrentTime, so ticks before the first time
            // update do nothing.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and time text and reposts itself only if the service is still playing, so the loop ends
     * by itself after a pause or stop. A -1 position shows 0:00, and the loop also ends once
     * onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // Run again in 1 second.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    //endregion


    //region Activity - parent and title
    /**
     * Return true if this activity is a "detail" screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return true if the up navigation parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Return a string array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return the title string for use with analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614786_activity_title);
    }

    /**
     * Return the value for use with analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty and without a super call, so any handling AndromoActivity has for this callback is
     * skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    //endregion


    //region Activity - main methods
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize the activity and restore any saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This method never calls setContentView itself, so the views found below must already be
        // inflated when super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set action bar title - use string resource for special characters
        setToolbarTitle(R.string.Audio614786_activity_title);

        // Initialize the audio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub skips inflation, and the lookups below then use whatever
        // control views the layout already holds.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its layout file instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayButtonsVisible toggles them often;
        // the other controls only need a click listener, and every one is routed to onClick by
        // view id.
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so item updates
        // do not force a relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppInfo.getAppIndex(this);
        }

        // Get flag to indicate if user was previously showing track info
        boolean waitingForTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys here must match those written there
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved trackInfoItem means a metadata request was in flight; with
                // showingTrackInfo it makes the playlist load below accept only a fresh copy.
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written at once so the title view is not blank until the service
            // reports its now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Get the index of the track to play from the calling intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Determine if activity launched from notification or Android launcher
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Rotation and other recreations arrive with saved state, so auto-play of track 0 is
        // considered only once per launch, and never for a launch from the notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is still busy from an earlier instance no new request is sent; the
        // result comes through its broadcast to playlistReceiver, registered in onStart.
        if (!Audio614786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio614786_track_types, R.array.Audio614786_track_files);

            if (playlistExpandable) {
                // Show spinner while playlist is being loaded
                needRefreshAction = true;

                // Don't use the saved playlist if track info is being shown or requested
                long maxAgeMilliseconds = (!showingTrackInfo && !waitingForTrackInfo) ? 86400000L : 0L;

                // Try to load from internal storage
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Create non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio614786/playlist_0";
                Playlist.PlaylistExpander builder = expander.addTracks(this,
                        R.array.Audio614786_track_files,
                        R.array.Audio614786_track_titles,
                        R.array.Audio614786_track_descriptions,
                        R.array.Audio614786_track_types);
                builder.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // The service is not bound yet in onCreate, so this call only installs the adapter
                // and leaves the auto-play flags for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Only a first creation recomputes these flags; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio614786_track_types, R.array.Audio614786_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only while the manager is expanding, not while it merely loads
            // a saved copy.
            if (Audio614786_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Allow user to adjust volume if playback is stopped
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Set initial display rotation
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(Color.WHITE);
    }

    /**
     * Apply the foreground color to the playback controls; -1 uses the toolbar theme's color.
     */
    private void applyToolbarColors(int foregroundColor) {
        // Color.WHITE equals -1, so onCreate's call and a swatch reporting white both take the
        // toolbar theme's text color; if the theme attribute does not resolve, activeColor keeps
        // its previous value.
        if (foregroundColor == Color.WHITE) {
            final int toolbarThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeIndex));
            }
        } else {
            activeColor = foregroundColor;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary color
        // derived from it; shuffle and repeat start dimmed with it, and the icon updaters switch
        // between the two tints.
        inactiveColor = activeColor;
        final int toolbarThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarThemeIndex), activeColor);
        }

        // Each view is looked up fresh and skipped if absent, so a controls layout missing any of
        // them still gets the others tinted.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the color scheme has changed so that colors can be dynamically set.
     */
    @Override
    protected void onToolbarSwatchReady(int backdropColor, int fontColor) {
        // A white backdrop leaves the controls background alone; any other color is stored and
        // painted on the music_controls view if one is found, then the font color goes through
        // applyToolbarColors, where white again means the theme color.
        if (backdropColor != Color.WHITE) {
            controlsBackgroundColor = backdropColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(fontColor);
    }
    //endregion


    //region Activity - lifecycle
    /**
     * Use the constants to create an event name in a standard fashion.
     */
    private static String buildEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get player type preference
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if needed, and onServiceConnected arrives later on the main thread.
            Intent startIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts from the service; AudioServiceReceiver further drops those that
            // do not concern this screen's playlist.
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Replies from the playlist manager, handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called even before the service connects: with audioService null the controls show the
        // stopped, no-track state, and onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    /**
     * Reload or expand the playlist depending on its saved status.
     */
    @Override
    protected void onRestart() {
        // Runs when returning from the stopped state, before onStart. For an expandable list, an
        // EXPANDED manager status triggers a new expansion and a SAVED status reloads the saved
        // copy if under a day old; any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio614786_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public void onPause() {
        super.onPause();

        // Cache the list scroll position
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save does not
        // overlap that work.
        if (playlistExpandable && !Audio614786_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect the service binding
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Stop the receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes progressUpdater stop at its null check and forces refreshPlayerUi
        // to look the views up and rewrite the title on return.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancel AsyncTasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clear the audioService reference
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Parcelled only while a metadata fetch is in progress, which is how onCreate detects a
        // pending fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    //endregion


    //region Playlist methods
    /**
     * Ask the playlist manager to expand the playlist and show the refresh spinner.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio614786_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio614786/playlist_0";
        expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio614786_PlaylistManager.setLastPlaylist(expander.build());

        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio614786_track_files);
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio614786_track_titles);
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio614786_track_descriptions);
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio614786_track_types);
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
                "Audio614786_playlist.json");
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // startService returns before expansion finishes; the spinner stays until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        startService(playlistIntent);

        // Show spinner while the playlist is being loaded
        showRefreshAction();
    }

    /**
     * Installs or updates the adapter for the current playlist, restores the saved scroll, then
     * decides auto-play. A launch track plays when the service is stopped or paused on a list from
     * another source; otherwise track 0 plays under the same test while autoPlayPending is set.
     * Once the service exists both requests are cleared here, so a later reload of the list does
     * not restart playback; with no service yet, onServiceConnected decides instead.
     */
    private void refreshPlaylistAdapter() {
        // Exit this method immediately if the view hasn't been loaded yet
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap its playlist so the view keeps one adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio614786));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // For example, launched with AutoPlayTrack 3 while the service is paused on another
            // screen's list, hasSameSource is false and track 3 plays; paused on this list,
            // nothing restarts but the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean isServiceListCurrent = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServiceListCurrent)) {
                    // Either we are stopped, or we are paused on a track that is not in the current list
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isServiceListCurrent = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServiceListCurrent)) {
                    // Either we are stopped, or we are paused on a track that is not in the current list
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll methods use the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.obrevik.kumpulanlagufilmindia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pass a newly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();

                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.hasSameSource(newPlaylist)) {
                        return;
                    }

                    // Find the now playing item of the service in the new list
                    int servicePosition = serviceList.getCurrentIndex();
                    // The service list's index is trusted only while the item there is still the
                    // service's current item. For example, if index 4 still holds that item, 4 is
                    // reused directly in the new list; otherwise the item is searched by equality,
                    // then by uri, and -1 leaves the new list's index alone.
                    if (servicePosition == -1
                            || !AudioItem.areSame(serviceList.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePosition = newPlaylist.indexOf(serviceItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }

                    // isValidIndex rejects -1 and any index past the new list's end, so a track
                    // missing from it leaves the current index unchanged.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }

                // The player state is internal, so copy it over to the new list
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Handles the manager's replies on the main thread. LOADED and EXPANDED both adopt the
     * manager's last playlist, reapply the saved repeat and shuffle modes, sync the service and
     * refresh the list; LOADED also saves the list, refreshes the player and resumes the pause
     * blink, while EXPANDED hides the spinner. NOT_LOADED falls back to a fresh expansion, SAVED
     * is ignored, and of the error statuses only ERROR_EXPANDING acts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceOnSameList is computed before playlist is replaced, because it compares the
            // service's list with the old activity list. It is false when the service is missing, and
            // true when it has no list or holds a list from the same source as the old one.
            if ("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or is playing the current one
                boolean serviceOnSameList = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist)));

                // Get repeat and shuffle modes here before loading service playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                Playlist newPlaylist = Audio614786_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);

                    // Update the UI adapter when playlist is ready
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // savePlaylist puts this list into the manager's last-playlist slot again
                    // before asking it to save.
                    savePlaylist();

                    // serviceOnSameList was computed against the old list and can only be true
                    // with a non-null service, so this hands the new object to a service that was
                    // idle or on this source, even if syncServicePlaylist already did.
                    if (serviceOnSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or is playing the current one
                boolean serviceOnSameList = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder playlistOrder = getShuffleMode();

                Playlist newPlaylist = Audio614786_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (serviceOnSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts reach the status switch; PlaylistStatus.valueOf throws if the
            // STATUS extra names no constant.
            if (!"com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Remove the refresh action spinner
                            hideRefreshAction();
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
     * Mirrors service broadcasts into the controls, but only while the service's list has the same
     * source as this screen's; broadcasts about another screen's playback are dropped.
     * STATE_CHANGED switches buttons, blink and title and redraws the rows; POSITION_CHANGED moves
     * the seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the service's message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to broadcasts that came from the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.STATE");
                intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; a missing or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and zeroes the progress, because no
                    // position or duration is known yet for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already reads no_track, so the no-track text
                    // survives a stop.
                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayerUi re-reads the duration and position and restarts
                    // progressUpdater now that the service is playing.
                    case Playing:
                        refreshPlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so each one can show its track's new playback state.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
                return;
            }
            if ("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String text = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is replaced by an empty
                // title when the service is stopped and the title is not already no_track,
                // matching the Stopped case: for example, a late title arriving after stop leaves
                // the title blank.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts are acted on; TRACK_CHANGED falls through with no effect, and
            // an error without a message leaves the title as it is.
            if (!"com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obrevik.kumpulanlagufilmindia.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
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
    //endregion


    //region Playlist adapter interface methods
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem trackInfo = playlist.getItem(trackNumber);

            if (trackInfo != null) {
                contextMenu.setHeaderTitle(trackInfo.title);

                contextMenu.add(MENU_TRACK_INFO, trackNumber, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add the ringtone menu item if we have a telephony capable device
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_SET_RINGTONE, trackNumber, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(MENU_SET_NOTIFICATION, trackNumber, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(MENU_SET_ALARM, trackNumber, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(MENU_SHARE, trackNumber, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the selected track number
        int trackNumber = item.getItemId();

        if (trackNumber == -1) {
            return super.onContextItemSelected(item);
        }

        int menuItemGroup = item.getGroupId();
        switch (menuItemGroup) {
            // Only the progress dialog is shown here; onPrepareDialog reads trackInfoItem and
            // starts the matching metadata task.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem info = playlist.getItem(trackNumber);
                    if (info != null) {
                        this.trackInfoItem = info;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            // Setting a sound needs two grants in order: first write-settings, via the system
            // settings screen, then external storage; onActivityResult resumes the chain after the
            // settings screen closes.
            case MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_SET_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_RINGTONE, trackNumber);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_SET_NOTIFICATION, trackNumber);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_NOTIFICATION, trackNumber);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_SET_ALARM, trackNumber);
                    } else {
                        requestWriteSettingsPermission(MENU_SET_ALARM, trackNumber);
                    }
                }
                break;
            // Shares describeTrack's text; when it is empty the listening_to text with the app
            // name is used. A missing item or playlist shows a toast and sends nothing.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a PendingIntent that plays this track in the audio service, carrying a second
            // PendingIntent that reloads the saved playlist file, and hands it to the cache
            // service as the autoplay action of a download. It goes to the bound cache service
            // directly, or otherwise through a DOWNLOAD intent with AUTOPLAY set. Live streams and
            // non-downloadable items are skipped.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and reload intents are not merged with earlier PendingIntents
                        // that compare equal.
                        int playIntentId = RequestCodes.next();

                        // Create intent to play the selected track in the audio service
                        Playlist currentPlaylist = playlist;
                        String itemTitle = track.title;
                        Intent playIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", trackNumber);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio614786_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TITLE", itemTitle);
                        }

                        // Create intent to reload the current playlist
                        Intent loadIntent = Audio614786_PlaylistManager.createLoadIntent(this,
                                "Audio614786_playlist.json");
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                // Start service to download track
                                Intent downloadIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", track.uri);
                            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case MENU_PLAY:
                playTrack(trackNumber);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PLAY_STREAM:
                playTrack(trackNumber);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Acts only when the service plays this list and the chosen row is its current
                // track; the action string comes from the service so the intent matches what it
                // handles.
                if (audioService != null && playlist != null
                        && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_RESTART:
                // For the current track, seeks to 0 and resets its cached size when the cache
                // service is bound; for any other track only the cached size is reset, which needs
                // the cache service. Rows are redrawn whenever something changed.
                if (audioService != null && playlist != null) {
                    boolean rebuildList = false;
                    if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackNumber), 0);
                        }
                        rebuildList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackNumber), 0);
                        rebuildList = true;
                    }
                    if (rebuildList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE:
                // Deletes the cached file through the bound cache service, or otherwise through a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackNumber);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", track.uri);
                            startService(intent);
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
     * Check the storage permission and set the track as a sound once it is granted.
     */
    private void requestStoragePermission(final int type, int trackNumber) {
        // The type and track are recorded first because the permission result arrives later with
        // only the request code. Already granted: the sound is set at once and the pending values
        // cleared. Not granted: the permission is requested with the sound type as request code,
        // after an explanatory dialog when the platform says a rationale should be shown.
        pendingPermissionType = type;
        pendingTrackIndex = trackNumber;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed, then request it
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio614786.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button abandons the request by clearing the
                                // pending values.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case MENU_SET_RINGTONE:
                    setTrackAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION:
                    setTrackAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM:
                    setTrackAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // The request code is the sound type passed by requestStoragePermission, and the track
        // comes from pendingTrackIndex. Pending values are cleared afterwards for every code,
        // including those passed to the base class.
        switch (requestCode) {
            case MENU_SET_RINGTONE:
                // If request is cancelled, the result arrays will be empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explain why the write settings permission is needed and open the system settings for it.
     */
    private void requestWriteSettingsPermission(final int type, int trackNumber) {

        // OK opens the system write-settings page for this package with request code 50;
        // onActivityResult checks the grant again and continues to the storage permission step.
        pendingPermissionType = type;
        pendingTrackIndex = trackNumber;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.obrevik.kumpulanlagufilmindia"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Below API 23 write-settings access is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Receives a metadata result and shows it. The task fields are cleared first so a later menu
     * choice starts fresh, and the dialog work is posted to the handler, created with this
     * activity on the main thread, so it runs there whatever thread the listener uses. Live-stream
     * metadata adds the song title under the track title and a block of server status, listener
     * counts and bitrate; otherwise only the title shows. Artist, album and year are set blank, so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem info, final TrackMetadata metaData) {
        // Remove the metadata task
        trackInfoTask = null;
        trackInfoItem = null;

        // Show the received metadata in the dialog on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove waiting dialog
                    removeDialog(DIALOG_GETTING_INFO);

                    // The empty case is tested by identity with the object TrackMetadata.empty()
                    // returns, as well as for null.
                    if (metaData != null && metaData != TrackMetadata.empty()) {
                        final String LINE_FEED = System.getProperty("line.separator");

                        if (metaData.getSongTitle().length() > 0) {
                            // For example, track title "Radio" and song "X" give "Radio", two line
                            // separators, then "X"; an empty song title leaves just "Radio".
                            trackInfoTitle = info.title + LINE_FEED + LINE_FEED + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = info.title;
                        }
                        // A non-zero serverStatus shows the online text, zero the offline text,
                        // followed by one line each for current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(metaData.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_FEED
                                + getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners) + LINE_FEED
                                + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + LINE_FEED
                                + getString(R.string.metadata_max_listeners, metaData.maxListeners) + LINE_FEED
                                + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Show the results
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBadUrl(info.uri);
                }
            });
        }
    }

    /**
     * Returns true if the given URL is not the one that last returned a bad page.
     */
    private boolean isNotLastBadUrl(String url) {
        // A null url counts as bad, so a live stream without a uri gets empty metadata instead of
        // a network fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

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
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int code, Dialog dialog) {
        super.onPrepareDialog(code, dialog);

        switch (code) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled once the dialog has been dismissed or when its view was never
                // created.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (infoView != null) {
                        infoView.setText(trackInfoShoutcast);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text; an immediate scrollTo would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // After recreation trackInfoItem comes back from the bundle, so the re-shown
                // progress dialog starts the fetch again.
                final AudioItem info = trackInfoItem;
                if (info != null) {
                    if (info.source.isLiveStream()) {
                        if (isNotLastBadUrl(info.uri)) {
                            // Get the stream's metadata on a separate thread
                            trackInfoItem = info;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metaData) {
                                    showTrackInfo(info, metaData);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{info.uri});
                            return;
                        }
                        showTrackInfo(info, TrackMetadata.empty());
                        return;
                    }

                    // Load and process the track's metadata on a separate thread
                    this.trackInfoItem = info;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metaData) {
                            showTrackInfo(info, metaData);
                        }
                    };
                    if (info.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String queryUrl = info.uri;

                            // Point the asset path into the playlist directory
                            String playlistDirectory = playlist != null ? playlist.folder : null;
                            if (playlistDirectory != null && !"".equals(playlistDirectory)) {
                                queryUrl = playlistDirectory + "/" + queryUrl;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(queryUrl)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Remove metadata task
                            trackInfoTask = null;

                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(info, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask fileTask = new FileInfoTask(metadataListener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{info.uri});
                    return;
                }
                // With no pending item the progress dialog is removed on a later pass of the main
                // loop, after showDialog has finished showing it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is ignored and the permission checked again: if granted, the storage step
        // runs with the pending values; if not, they are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    //endregion


    //region Ringtone methods
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item, the item is not a live stream and, for ringtones, the device has telephony; each
     * failure shows its own toast. An accepted track is handed to SetRingtoneService with the
     * playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackNumber, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackNumber)) {
                    track = playlist.getItem(trackNumber);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.source.isLiveStream()) {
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
                    intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int soundType) {
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException, so callers may pass only those three.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion


    //region Playlist manager
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to read Audio614786_playlist.json with the given maximum age; the
        // outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent playlistIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.action.LOAD", null,
                this, Audio614786_PlaylistManager.class);
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614786_playlist.json");
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistIntent);
    }

    private void savePlaylist() {
        // The list travels through the manager's static last-playlist slot rather than the intent,
        // so the slot is set before the service is started.
        Intent playlistIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.action.SAVE", null,
                this, Audio614786_PlaylistManager.class);
        playlistIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614786_playlist.json");

        Audio614786_PlaylistManager.setLastPlaylist(playlist);

        startService(playlistIntent);
    }
    //endregion


    //region AudioActivity methods
    /**
     * Build the share text for a track from its title, artist, album, year and URL.
     */
    private String describeTrack(AudioItem item) {
        // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", with a
        // space and the URL added for web links. An item without a title uses its uri, and a
        // non-empty text is wrapped in listening_to; an empty one is left for the app label.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Likewise album "B" and year "2001" without an artist give "(B, 2001)", and a
                // year alone gives "(2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append URL
                if (item.isWebLink()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String pathName = item.uri;
                if (pathName != null && pathName.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Returns true if a cached file exists at the given path.
     */
    private boolean isCachedFileAvailable(String path) {
        // Resolves the stored path through the cache service and checks the file on disk; false
        // when the cache service is null or the path is null or empty.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }
    //endregion


    //region Music playback methods
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service's list comes from the same source as this screen's, whether or
        // not anything is playing; many guards use it to ignore another screen's playback.
        return audioService != null
                && playlist != null
                && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Moves the list's current index, then looks the item up through the adapter. With an item and
     * a service, the list is handed to the service and a PLAY intent with the index is started. If
     * the connection is not bound, the same intent is used to bind again and onServiceConnected
     * refreshes the controls; otherwise they are refreshed immediately.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear stale ref
            trackTitleText = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Applies the mode to the service, the activity's list and the icon, persists it under
     * REPEAT_MODE with a synchronous commit, and shows the toast if any; the saved value is what
     * getRepeatMode returns from then on.
     */
    private void setRepeatMode(final Playlist.RepeatMode value, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * SHUFFLE reshuffles the activity's list. The service list takes the same order and is
     * reshuffled only if its order then differs from the activity's list, or there is no activity
     * list; SEQUENTIAL only sets the order field. The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder value, final String toast) {
        if (playlist != null) {
            playlist.order = value;
            if (value == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = value;
            if (value == Playlist.PlaylistOrder.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(value);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first; getSavedRepeatMode already defaults to OFF, so the
        // fallbacks below apply only when the preferences object is null.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name must match a RepeatMode constant or valueOf throws; a missing key yields
        // OFF.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as the repeat mode: a missing key yields SEQUENTIAL, an unknown name throws.
        return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
    }
    //endregion


    //region Scroll position methods
    private void restoreListScroll() {
        // Reads listIndex from the activity's own preferences, written by saveListState; a missing
        // key scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, as with an empty list or a row
            // taller than the screen, plus the list's player state and current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion


    //region Action bar and menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown as an action it gets the share icon; otherwise the share item is removed from the
        // menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a spinner may be needed, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /*
     * Check the current shuffle and repeat modes in the submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Any order other than SEQUENTIAL checks the on item; OFF and unknown repeat modes check
        // the off item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistOrder mode = getShuffleMode();

                int id = (mode == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set result are consumed; shuffle items, and repeat items with no playlist,
        // also pass to the base class.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;

            case R.id.refresh:
                // Save the current list position and expand playlist
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.share:
                String text = "";

                // Get description of the current track
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add the URL
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }
    //endregion


    //region Onscreen controls
    @Override
    public void onClick(View view) {
        // Play hands this screen's list to the service and plays its current index, or 0 with no
        // list; pause and stop go straight to the service. Prev and next go through the service
        // only when it is on this list; otherwise they only move the list's current index and
        // redraw the rows, without starting playback. The shuffle indicator toggles the order and
        // the repeat indicator cycles the modes.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks
            switch (getRepeatMode()) {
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
     * Show refresh (spinner) menu item.
     */
    private void showRefreshAction() {
        // If the menu item exists its action view, the spinner, expands at once; otherwise the
        // request is recorded and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the refresh spinner.
     */
    private void hideRefreshAction() {
        // The recorded request is cleared even when there is no menu item, so a menu created later
        // does not start a stale spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Initialize the player UI elements and current playback values if the active list is playing.
     */
    private void refreshPlayerUi() {
        // Re-finds the seek bar every call because onStop clears it. When the service is on this
        // list it enables seeking, sets the maximum to the duration, fills title and times, starts
        // progressUpdater if playing and installs a listener that forwards user drags; otherwise
        // it resets all controls to the stopped, no-track state. Nothing happens if the layout has
        // no seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view reference is held, as after
                    // playTrack, when no title was set, or when it still reads no_track, so an
                    // error message from the ERROR broadcast is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update here if player is running
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, not the setProgress calls from the updater; the
                        // time text follows the drag even when the service is on another list.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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

                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);

                // Set current/total time
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set track title
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Show the pause button while playing, otherwise the play button
     */
    private void setPlayButtonsVisible(boolean show) {
        // show means playing, which swaps play for pause; it is forced false unless the service is
        // on this list, so another screen's playback leaves the play button showing.
        show = (show && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Update the shuffle icon
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (ib != null) {
            // SHUFFLE only tints the existing drawable with the active color; SEQUENTIAL and other
            // values set the shuffle drawable and dim it.
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Update the repeat icon
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            // ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and OFF share the plain
            // repeat drawable and differ only in the active or inactive tint.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Display a message ephemerally, replacing the previous one
     */
    private void showToast(String text) {
        // One toast, created lazily with empty text, is reused so quick successive mode changes
        // replace the message instead of queueing several toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // The view is found on first use and kept, unlike trackTitleText and seekBar, which onStop
        // clears.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a title view, so the text reaches onSaveInstanceState
        // and the no_track comparisons.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void resetProgress() {
        // Falls back to a lookup when seekBar is null, as after onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // The time text is forced visible after the timer stops, so stopping on an invisible tick
        // does not leave it hidden.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    //endregion


    //region Cache sync task
    /**
     * Brings the cache states of the playlist's tracks in line with the stored files
     * and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio614786 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = CacheSettings.isStorageReadable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // isNowPlaying only matters together with isCurrent, so when the service is on
                    // another list no track receives a playback state and any playing entry is set
                    // to STOPPED.
                    AudioItem nowPlaying = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isNowPlaying = track.isSameTrack(nowPlaying);
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.stored) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from cacheItem after the updates above, so it
                                // reflects those updates only if the service changes that same
                                // object.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isNowPlaying)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrent && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not mark the list changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the stored and DOWNLOADED checks run; continue skips
                    // entries that already match the disk, so they do not set changed.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.stored) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
    //endregion
}
