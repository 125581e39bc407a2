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
 * The activity is its own click listener for every transport button and its own item-click and
 * context listener for the playlist rows, which is why recyclerList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio614787 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Ids for the legacy showDialog/removeDialog pair. DIALOG_GETTING_TRACK_INFO is the
     * indeterminate progress dialog whose preparation starts the lookup, and DIALOG_TRACK_METADATA
     * is the result dialog that onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_METADATA = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the storage-permission request codes, which reuse the context-menu types 1, 2 and 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle key under which lastBadHtml survives recreation, so a stream known to fail its status
     * query is not queried again after rotation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    private static boolean initialized = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle. It is saved in the instance state, and updatePlayerUi and
     * the Stopped handling compare it with the no_track string to decide whether the title line
     * needs replacing.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy. It stays set after
     * onStop unbinds, so a non-null value alone does not prove the binding is live; serviceBound
     * tracks that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. When it is null, the cache actions in onContextItemSelected
     * fall back to startService intents aimed at AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so that no background pass keeps working on a stopped
     * activity.
     */
    private Audio614787.CacheSyncTask cacheSyncTask;
    /**
     * Root of the inflated track info layout. onCreateDialog creates it, onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog. They are written by the lookup
     * callbacks and saved and restored with the instance state, so a dialog recreated after
     * rotation shows the same text at the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. onPrepareDialog reads it to start the lookup, and a
     * non-null value is saved, which also makes onCreate ask for the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task. onDestroy cancels it, and so does cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose status query ended with an HTTP error or a page that was not a
     * status page. Later lookups of that URL skip the query and show empty metadata. Being
     * volatile, a write from one thread is visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It decides
     * whether the playlist goes through the manager service (load, expand, save, refresh) or is
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and recyclerList runs with both a playlist and a service clears it, so
     * auto-play fires at most once.
     */
    private boolean shouldAutoPlay;
    /**
     * Set while the activity retains its state for a configuration change, and reset in every
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item whose action view is expanded as the loading animation. It is null
     * when the menu is not built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records an animation request made before refreshMenuItem existed. onCreateOptionsMenu starts
     * the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean refreshPending;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheEventListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it once from AppInfo and the share fallbacks use
     * it to get the app name.
     */
    int appNameIndex = -1;
    /**
     * Context-menu type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
     * permission result. -1 in either field means nothing is pending, and every branch that ends
     * the flow resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so a quick series of shuffle or repeat changes
     * replaces the text instead of stacking messages.
     */
    private Toast toast = null;
    /**
     * Starting tints only; the applyToolbarColors call at the end of onCreate replaces both colors
     * before the controls are seen.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback, while bindingPending marks a bindService
     * call whose callback may not have come yet. onStop unbinds when either is set, because
     * unbindService applies once bindService has been called.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Feature switches for the per-track context menu. onCreateTrackContextMenu adds an entry only
     * when its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, which for an activity is the main thread. The lookup callbacks use it
     * to swap dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * by recyclerList or onServiceConnected, whichever runs with both a playlist and a service.
     */
    private int autoPlayIndex = -1;

    /**
     * Reconciles the activity's playlist with the one the service already holds before any
     * auto-play, so reopening the screen during playback keeps the running track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is only usable because
            // the service runs in this process.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first reflect
            // whatever the service is doing now.
            updatePlayerUi();

            // A track of this playlist that is paused makes the current time label blink, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three outcomes: the service holds a non-empty playlist from the same source, and
                // that instance is adopted so the activity and the service share one object and
                // one cursor; the service holds a non-empty playlist from another source, and
                // nothing changes; or the service holds no tracks, and it is handed ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same pair of resets, resumePosition 0 and auto-resume off, follows
                        // every setPlaylist call on the service in this class.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack index from the launching intent wins over plain
                // first-track auto-play. Both flags are cleared so a later rebind does not start
                // playback again. As in recyclerList, a track already playing, or paused in this
                // playlist, is not interrupted.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.hasSameSource(audioService.getPlaylist());
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }

            // Shuffle and repeat indicators are redrawn even when playlist is null, from the
            // stored preferences.
            updateTransportFromPlaylist();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once it connects, the context-menu cache actions call it
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The shared cache file is set as current before the activity-named file is passed to
            // mergeAndDeleteFile, so the current file is in place when that call runs.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio614787_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheListener is dropped together with the cache binding.
            cacheListener = null;
        }
    };

    // Toggles the current time display on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkOn starts false, so the first tick hides the label, the second shows it, and so
            // on. stopBlinking ends the cycle by forcing the label visible.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and pushes the position into the seek bar and
     * the current time label. It stops rescheduling itself when playback stops; updatePlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // onStop nulls seekBar, so a tick that arrives after the screen stopped finds it null
            // and does not post again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position. The bar still
                    // receives -1, which ProgressBar clamps to 0, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // repeat every second while audio is playing
                    if (audioService.isPlaying()) {
                        // The delayed post rides on the seek bar's own queue, so the next tick
                        // runs on the UI thread.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614787_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: the controls stub is inflated before the button lookups, the saved state
     * is read before the playlist decision (needPendingTrack changes the load age), and the
     * toolbar colors are applied last so they reach the inflated controls.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614787_activity_title);
        // The stub is replaced by its inflated layout, which keeps the R.id.music_controls id
        // because of the NO_ID setting below. onToolbarSwatchReady finds that root by the same id
        // and sets its background.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controlsInflated = musicControls.inflate();

            if (controlsInflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The fields are still null on a first create; the check keeps any button
        // setPlayPauseButtons may already have cached.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Not null-checked: the audio_main layout must contain the recycler, and playTrack,
        // updatePlayerUi and the receivers all call recyclerView.getAdapter() on it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppInfo.getAppIndex(this);
        }

        // Becomes true when a track info lookup was in progress at save time.
        boolean needPendingTrack = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            needPendingTrack = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title early means the title line is not blank before the service
            // connects and updatePlayerUi runs.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;

        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);

            // Don't auto-play if we're launched from notification
            launchedFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh normal launch gives true. A recreation (saved state present) or a launch from
        // the notification gives false, so rotating the screen never restarts playback.
        shouldAutoPlay = savedInstanceState == null && !launchedFromNotification;

        // While the manager is already loading or expanding, no second request is sent; the result
        // comes back through PlaylistManagerReceiver.
        if (!Audio614787_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio614787_track_types, R.array.Audio614787_track_files);

            if (playlistExpandable) {
                refreshPending = true;
                // Max age 0 is passed while the track info dialog is showing or its lookup was
                // pending; otherwise it is DateUtils.DAY_IN_MILLIS, which is 86,400,000
                // milliseconds.
                loadPlaylistWithMaxAge(showingTrackInfo || needPendingTrack ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // A playlist that does not need expanding is built synchronously from the four
                // resource arrays, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio614787/playlist_1";
                // addTracks returns the expander to use, so the result is reassigned.
                expander = expander.addTracks(this, R.array.Audio614787_track_files, R.array.Audio614787_track_titles, R.array.Audio614787_track_descriptions, R.array.Audio614787_track_types);
                expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                recyclerList();
            }
        }
        else {
            // Recreated activities keep the restored flags. Only a fresh start recomputes them
            // while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio614787_track_types, R.array.Audio614787_track_files);
                refreshPending = playlistExpandable;
            }

            // Restarts the animation for an expansion begun before recreation; PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING status stops it.
            if (Audio614787_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Have the volume buttons control playback audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Tints the transport controls. backgroundColor -1 means read the text color from the toolbar
     * theme; any other value is used as is. inactiveColor starts equal to activeColor and is
     * replaced by the theme's secondary blend when a toolbar theme exists. Play, pause, previous,
     * next, the title and both time labels get the active color, while the shuffle and repeat
     * indicators get the inactive one.
     */
    private void applyToolbarColors(int backgroundColor) {
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A theme attribute that resolves to 0 means no toolbar theme, and activeColor keeps
            // its previous value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        }
        else {
            activeColor = backgroundColor;
        }

        inactiveColor = activeColor;

        // use the inactive blend if there's a theme
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        // These locals shadow the button fields and look each view up by id, so the method works
        // whether or not the fields are cached yet.
        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        // Both indicators are painted inactive here whatever the current modes;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint.
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // Called by the base activity once the toolbar colors are known. -1 leaves the controls
        // background alone, while the toolbar color is still passed on, where -1 again means the
        // theme color.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;

            LinearLayout musicControlsRoot = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsRoot != null) {
                musicControlsRoot.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Gives "audio_event": "Audio".toLowerCase() is "audio", and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback service and registers the three local receivers each time the screen
     * becomes visible; onStop reverses every step, so these fields are null again on the next
     * onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // playTrack may have started a binding already; the two flags keep a second bindService
        // from being issued for the same connection.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and the START action
            // names the intent.
            Intent playIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app through that manager reach it. The null checks keep a receiver from being
        // registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Find SetRingtoneService events
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Find playlist manager events
        if (playlistReceiver == null) {
            // The manager's replies to LOAD, SAVE and EXPAND requests, plus its error broadcast,
            // all go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Resets the seek bar, labels and buttons to idle until the service connects and calls
        // updatePlayerUi again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only for expandable playlists, since the refresh sits inside the
            // playlistExpandable check.
            AdHelper.refresh();
            PlaylistStatus status = Audio614787_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
        savePlayerState();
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

        if (playlistExpandable && !Audio614787_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist places the current playlist in the manager's static slot before sending
            // SAVE.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Sends EXPAND to the manager service and starts the refresh animation. The manager
        // answers with PLAYLIST_EXPANDED, whose handler reads the result from getCurrentPlaylist,
        // or with an ERROR_EXPANDING status that stops the animation. The SAVE_AFTER_EXPANDING
        // extra asks it to write the result to the named JSON file.
        Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio614787_PlaylistManager.class);

        // This expander carries the id, modes and activity class but no tracks. The track
        // resources travel separately as extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio614787/playlist_1";
        expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // Keep the current playlist so it can be restored after expanding
        Audio614787_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614787_track_files);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614787_track_titles);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614787_track_descriptions);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614787_track_types);

        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614787_playlist.json");
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, scrolls to the
     * saved position, and runs auto-play once both a playlist and a service exist. Without a
     * service the flags stay set, so onServiceConnected can run auto-play later.
     */
    private void recyclerList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later loads and expansions reuse it through
        // setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio614787));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index wins over plain first-track auto-play, the same
            // priority as in onServiceConnected.
            if (autoPlayIndex >= 0) {
                boolean playlistMatch = playlist.hasSameSource(audioService.getPlaylist());

                // By Java precedence this reads isStopped() || (isPaused() && !playlistMatch).
                // Playback starts when the service is stopped, or when it is paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (shouldAutoPlay) {
                boolean playlistMatch = playlist.hasSameSource(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
                    playTrack(0);
                }
            }
            else {
                // Neither auto-play request is pending, so nothing needs clearing.
                return;
            }

            shouldAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, then hands the playlist to the service and sends the play
     * intent with the index. Nothing is played unless the adapter has an item at that position and
     * a service reference exists.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem trackItem = adapter != null ? adapter.getItem(position) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The intent targets the service's runtime class and its own play action, so the
            // service decides which action string it expects.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio614787.this, audioService.getClass());
            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes the next updatePlayerUi take the title from the
            // service.
            trackTitleView = null;

            // If we haven't bound to the local service yet, do that now
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    /**
     * Repeat and shuffle modes live in this named file, while the list position and player state
     * use getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obrevik.kumpulanlagufilmindia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then saves the
     * enum name under REPEAT_MODE, which loadRepeatMode reads back. A null or empty message shows
     * no toast, which the menu path relies on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the order to the local playlist and, separately, to the service's playlist. Choosing
     * SHUFFLE shuffles the local playlist. The service's playlist is shuffled too when there is no
     * local playlist, or when hasSameOrder reports a different order from the local one.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder mode, final String toastMessage) {
        if (playlist != null) {
            playlist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.order = mode;

            if (mode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Saved as the enum name under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode already falls back to OFF when the key is
     * missing, so the playlist, service and OFF fallbacks below are reached only when getPrefs
     * yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order of sources as getRepeatMode: stored preference first, then the playlist, the
     * service, and SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a name that is not a constant, so only
     * names written by setRepeatMode may be stored under this key.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index saved by savePlayerState from this activity's own preferences; with nothing
     * saved it scrolls to item 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, the player state name and the current track.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for example in
     * an empty list, and that is stored as 0. Without a playlist only the list position is
     * written.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A request that arrived before the
        // menu existed is replayed here now that the item can show the action view.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity receives the inflater and a true flag along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();

            if (submenu != null) {
                MenuItem shuffleItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    // OFF and any other mode keep repeat_mode_off.
                    default:
                        break;
                }

                MenuItem repeatItem = submenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they also
                // go to the base activity.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so after setShuffleMode the item is also
                // passed to the base activity.
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text, skipping the
                // no_track placeholder, followed by the link when the item is a web link;
                // otherwise the local current item through buildNowPlayingText; and if still
                // empty, listening_to filled with the app name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // Example: a now-playing text "Song" becomes listening_to applied to "Song",
                    // and a web-link item then gets a space and its uri appended.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                // Stops through the service's own stop action; without a service the item still
                // counts as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio614787.this, audioService.getClass()));
                }

                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the refreshed list can scroll
                // back to it.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both references exist and the service's playlist comes from the same source
     * as ours. Transport and seek commands go to the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The info entry is added only when the item exists, since onContextItemSelected
                // needs it to start the lookup.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones can only be set on devices with a phone
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int menuType = item.getGroupId();

        // Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts the
        // lookup for pendingTrack.
        if (menuType == 6) {
            if (playlist != null) {
                AudioItem foundItem = playlist.getItem(index);

                if (foundItem != null) {
                    pendingTrack = foundItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        Intent intent = null;

        switch (menuType) {
            // Groups 1, 2 and 3 share one flow. Without the write-settings grant the user is sent
            // to the settings screen first, and onActivityResult continues with the storage
            // permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    }
                    else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }

                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    }
                    else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }

                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    }
                    else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }

                break;
            case 4:
                if (shareEnabled) {
                    // Sharing uses this row's item, not the one now playing, with the app name as
                    // fallback text.
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(index);

                        if (currentTrack != null) {
                            String shareText = buildNowPlayingText(currentTrack);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case 11:
                // Group 11 downloads a non-live, downloadable track and plays it once the download
                // ends. The play request is wrapped in a PendingIntent that the cache service
                // fires, together with a pending load intent for the saved playlist file.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so the load
                        // and play intents stay separate instead of matching one another.
                        int playRequestCode = RequestCodes.next();
                        Playlist playlistFinal = playlist;
                        String title = downloadItem.title;

                        Intent playIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.PLAY", null, Audio614787.this, AudioService.class);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);

                        if (playlistFinal != null) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_ID", playlistFinal.id);
                        }

                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_MANAGER_PREFIX", Audio614787_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio614787_PlaylistManager.createLoadIntent(Audio614787.this, "Audio614787_playlist.json");

                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio614787.this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent startPendingIntent = PendingIntent.getService(Audio614787.this, playRequestCode, playIntent, 0);

                        if (startPendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the pending
                            // play intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(downloadItem.uri, false, true, startPendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Audio614787.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12:
                // Group 12 downloads the same kind of track without autoplay, through the bound
                // service or a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            case 13:
                // Group 13 cancels a download only when the cache service is bound; no intent
                // fallback exists for it.
                if (playlist != null && cacheService != null) {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null) {
                        cacheService.cancelDownload(deleteItem.uri);
                    }
                }

                break;
            case 14:
                // Groups 14 and 15 both just play the track at the index.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 act only when the row is the service's current track in this
                // same playlist; any other row is ignored.
                if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio614787.this, audioService.getClass()));
                }

                break;
            case 17:
                if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio614787.this, audioService.getClass()));
                }

                break;
            case 18:
                // Group 18 rewinds the current track to 0 and resets the cached size for the row's
                // uri; for any other row it only resets the size, and only with a bound cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean trackIsCurrent = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (trackIsCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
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
            case 19:
                // Group 19 deletes the cached file for the row's uri, through the bound service or
                // a DELETE intent.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", deleteItem.uri);
                            startService(cacheIntent);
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
     * The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
     * onRequestPermissionsResult can map the result back. Example: type 2 for position 4 requests
     * with code 2 and, when granted, calls setAsRingtone(4, TYPE_NOTIFICATION). An existing grant
     * runs the matching setAsRingtone at once and clears the pending pair.
     */
    private void requestStoragePermissionThenSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType still holds this call's type, so
                                        // the request code is the same as in the direct request
                                        // below.
                                        ActivityCompat.requestPermissions(Audio614787.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Write permission was previously granted
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    private void requestWriteSettingsThenSet(final int type, final int index) {
        // Stores the pending pair, then asks the user to allow changing system settings. On OK the
        // system screen opens; its result comes back to onActivityResult under
        // REQUEST_WRITE_SETTINGS.
        pendingPermissionType = type;
        pendingPermissionIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the settings page for this app instead of
                                // the full list.
                                intent.setData(Uri.parse("package:com.obrevik.kumpulanlagufilmindia"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (Build.VERSION_CODES.M) the write-settings grant does not exist, so it
        // counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The task and pending item are cleared at once. Removing the progress dialog, filling the
     * fields and showing the info dialog are posted to the handler, so they run on its thread
     * after the callback returns.
     */
    private void loadTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_METADATA);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Null gives false. Example: with lastBadHtml set to a stream's URL, the same URL gives false
     * and the lookup shows empty metadata, while any other URL gives true.
     */
    private boolean isDifferentFromLastBad(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * The lookup has ended, so onDestroy has no task left to cancel.
     */
    private void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /**
     * No item waits for its info any more, so a saved state shows the info dialog again instead of
     * restarting the lookup.
     */
    private void clearPendingTrack() {
        pendingTrack = null;
    }

    /**
     * New info is shown from the top; only a restored dialog keeps its saved scroll offset.
     */
    private void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_METADATA:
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only cleans up when a task is running; otherwise the dialog
                        // just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_METADATA) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Only the description section restores the saved scroll. The scroll is
                        // posted so it runs after this preparation step, once the new text is in
                        // place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrack;

            if (item != null) {
                // A live stream is queried for its status page unless its URL failed last time, in
                // which case empty metadata is shown straight away.
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrack = item;
                        TrackMetadataAsyncTaskListener listener = new TrackMetadataAsyncTaskListener(item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    loadTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrack = item;
                AudioInfoAsyncTaskListener listener = new AudioInfoAsyncTaskListener(item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String trackName = item.uri;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri alone.
                        String rawFolder = playlist != null ? playlist.folder : null;
                        String assetPath = rawFolder != null && !"".equals(rawFolder) ? rawFolder + "/" + trackName : trackName;

                        // openFd throws IOException, for instance for a missing asset. The catch
                        // below then shows the item's own title and description without tags.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallback(item));
                        }

                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is read as a file or URL
                // string.
                FileInfoTask fileTask = new FileInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed, and the failure told, in a
            // posted step rather than during its own preparation.
            if (handler != null) {
                handler.post(new TrackInfoError());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE, a device
        // without a phone radio, gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist, the item, live streams and phone support, in that
     * order, showing a message and stopping at the first failure. Otherwise it sends the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService, whose RINGTONE_SET and
     * ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int position, final int type) {
        boolean hasExternalStorage = isExternalStorageMounted();

        if (!hasExternalStorage) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (track.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed without a phone; only the ringtone type
        // is refused.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_ITEM", track);
        setRingtoneIntent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    private String getRingtoneTypeLabel(final int type) {
        // Only the three RingtoneManager types used here have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text. Example: title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". Without a title, the url is used alone. A non-empty result passes through the
     * listening_to string; an empty one stays empty, so callers use the app name.
     */
    private String buildNowPlayingText(AudioItem currentTrack) {
        String nowPlaying = "";

        if (currentTrack != null) {
            String nowPlayingDetails = currentTrack.title;

            if (nowPlayingDetails != null && nowPlayingDetails.length() > 0) {
                String artist = currentTrack.artist;
                String album = currentTrack.album;
                String year = currentTrack.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present are joined with ", ". Example: artist and year without an
                // album give "Title (Artist, Year)", and an album alone gives "Title (Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlayingDetails + " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                else {
                    nowPlaying = nowPlayingDetails;
                }

                // A web-link item also gets its uri after a space, so the shared text carries the
                // link.
                if (currentTrack.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentTrack.uri;
                }
            }
            else {
                // Without a title the uri alone is used; an empty uri leaves the text empty.
                String file = currentTrack.uri;
                if (file != null && file.length() > 0) {
                    nowPlaying = currentTrack.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent. TRACK_INDEX is the local
                // cursor, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays another playlist, or none, only the highlighted row moves and
            // nothing is played.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                // if we just have a playlist, move to the previous track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                // if we just have a playlist, advance to the next track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Tapping toggles between SEQUENTIAL and SHUFFLE and shows a message naming the new
            // state.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Tapping cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // own message.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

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
     * If the menu is not built yet, the request is kept in progressPending and onCreateOptionsMenu
     * starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }

        progressPending = true;
    }

    private void stopRefreshAnimation() {
        // progressPending is also cleared, so an animation that never started cannot start later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop clears the field. While the service
     * plays or holds this playlist, the bar is set to the track's duration and position and takes
     * user seeks; otherwise every control resets to idle and the no_track title. Example: position
     * 65000 ms of 200000 gives progress 65000 on a bar with max 200000.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when no title view is cached, no status
                    // was set, or the status still shows the no_track placeholder; a title set by
                    // a broadcast is kept otherwise.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // A value of -1 from getCurrentPosition or getDuration shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling only while playing; a paused track keeps
                        // its last position.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while
                // this playlist is still the service's at the time of the drag; otherwise just the
                // label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Idle state: the bar is disabled, both labels read 0:00, the play button shows,
            // blinking stops and the list is redrawn so no row stays marked.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            setPlayPauseButtons(false);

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

    /**
     * Asks the manager service to load the saved JSON playlist, passing the max age in
     * milliseconds. The reply is PLAYLIST_LOADED, which adopts the result, or PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.action.LOAD", null, this, Audio614787_PlaylistManager.class);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614787_playlist.json");
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager saves whatever sits in its static slot, so the playlist must be placed there
     * before SAVE is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.action.SAVE", null, this, Audio614787_PlaylistManager.class);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", "Audio614787_playlist.json");

        // Hand the current playlist to the manager so it can be saved
        Audio614787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseButtons(boolean playing) {
        // Pause shows only when playing is true and the service's playlist is this one; in every
        // other case play shows. Exactly one of the two buttons is visible when both exist.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL, and any unlisted order, restore the plain shuffle icon with the inactive tint.
     * SHUFFLE only switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistOrder playlistOrder) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playlistOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS uses the plain icon, and both get the
     * active tint; OFF and any unlisted mode use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are skipped. The Toast is made once with empty text and then reused.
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

    private void setTotalTimeText(String totalTimeText) {
        // The label is looked up lazily and cached; if the layout has no such view, the text is
        // dropped.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    private void setTrackTitle(String newTrackTitle) {
        // statusText is updated even when no title view exists, so later comparisons and the saved
        // state still see the latest text.
        statusText = newTrackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTrackTitle);
        }
    }

    private void stopBlinking() {
        // Does nothing before the time label has been found. Otherwise the label is forced
        // visible, so a stop in the hidden phase cannot leave it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * gives for that name.
     */
    private static boolean isCachedFile(Audio614787 activity, String filename) {
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getItemPath(filename)).exists();
    }

    /**
     * Fills the dialog fields for a stream. With metadata other than the TrackMetadata.empty()
     * instance (compared by reference), the title gets the current song after a blank line and a
     * five-line status block is built: online or offline (serverStatus 0 means offline), listener
     * counts, peak, maximum and bitrate. Without metadata only the item title is used and the
     * block is empty. Artist, album and year are always blanked, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Used for the Stopped state: the bar goes back to 0 and the label to 0:00, without
        // touching the total time.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateTransportFromPlaylist() {
        // Both indicators follow the same source order as the getters, with stored preferences
        // first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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

    /**
     * The override's body is empty, so the base activity's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the tags of files and assets on the UI thread and swaps the progress dialog for the
     * info dialog. Title and description always come from the playlist item.
     */
    private class AudioInfoAsyncTaskListener implements TrackInfoListener {
        private final AudioItem pendingItem;

        AudioInfoAsyncTaskListener(AudioItem pendingItem) {
            this.pendingItem = pendingItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the info dialog is shown, so the two never
            // appear together.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            clearTrackInfoTask();
            trackInfoTitle = pendingItem.title;
            // A null info still opens the track info dialog; artist, album and year are blanked so
            // values from an earlier track are not shown.
            if (info != null) {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
            }
            else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = pendingItem.description;
            resetTrackInfoScroll();
            showingTrackInfo = true;
            clearPendingTrack();
            showDialog(DIALOG_TRACK_METADATA);
        }
    }

    /**
     * Receives a stream's status page. ShoutcastInfoTask calls onError first when the query failed,
     * then onSuccess with the metadata or the empty fallback.
     */
    private class TrackMetadataAsyncTaskListener implements ShoutcastInfoTask.DownloadListener {
        private final AudioItem pendingItem;

        TrackMetadataAsyncTaskListener(AudioItem pendingItem) {
            this.pendingItem = pendingItem;
        }

        @Override
        public void onSuccess(TrackMetadata metadata) {
            // Hands the metadata to loadTrackInfo, which posts the dialog swap to the handler.
            loadTrackInfo(pendingItem, metadata);
        }

        @Override
        public void onError(String url, int errorCode) {
            // Only HTTP_ERROR and NOT_A_STATUS_PAGE keep the url in lastBadHtml; other errors are
            // ignored here.
            if (errorCode == ShoutcastInfoTask.HTTP_ERROR || errorCode == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * Shows the info dialog with only the item's own title and description, for a file that could
     * not be opened.
     */
    private class TrackInfoFallback implements Runnable {
        private final AudioItem pendingItem;

        TrackInfoFallback(AudioItem pendingItem) {
            this.pendingItem = pendingItem;
        }

        @Override
        public void run() {
            // Also clears the task and pending item, so onDestroy has nothing left to cancel and a
            // saved state does not restart the lookup.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            clearTrackInfoTask();
            clearPendingTrack();
            trackInfoTitle = pendingItem.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = pendingItem.description;
            resetTrackInfoScroll();
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_METADATA);
        }
    }

    /**
     * Closes the progress dialog and tells that no track info could be got.
     */
    private class TrackInfoError implements Runnable {
        @Override
        public void run() {
            // Reached when the progress dialog was prepared with no pending item, for example when
            // pendingTrack was cleared before the dialog was shown again.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio614787.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles four outcomes of the manager service: a loaded playlist, a missing one that
         * starts an expansion, an expanded one, and errors. PLAYLIST_SAVED needs no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service have no playlist, or the same one as ours?
                boolean doesServiceHavePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

                // The current modes are read before the swap, so the user's shuffle and repeat
                // choices carry over to the loaded playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder currentPlaylistMode = getShuffleMode();

                Playlist newPlaylist = Audio614787_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentPlaylistMode;
                    applyLoadedPlaylist(playlist);

                    recyclerList();

                    updateTransportFromPlaylist();
                    // After a load, the adopted playlist is handed back to the manager and saved
                    // again.
                    savePlaylist();

                    if (doesServiceHavePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    // A paused track of this playlist starts the time blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, an expansion from the resource arrays is started
                // instead.
                expandPlaylist();
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the service have no playlist, or the same one as ours?
                boolean doesServiceHavePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistOrder currentPlaylistMode = getShuffleMode();

                Playlist newPlaylist = Audio614787_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.order = currentPlaylistMode;
                    applyLoadedPlaylist(playlist);

                    recyclerList();

                    updateTransportFromPlaylist();

                    if (doesServiceHavePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            // For an ERROR broadcast, the STATUS extra names a PlaylistStatus constant; valueOf
            // throws for any other name. Only ERROR_EXPANDING needs handling, because it must stop
            // the refresh animation started by expandPlaylist.
            if (!"com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obrevik.kumpulanlagufilmindia.Audio614787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * This is called after the field already holds the new playlist, so sameAs compares
         * the service's playlist with the loaded one. A different playlist in the service is left
         * alone. Otherwise the service's current track is located in the loaded playlist, the
         * playback state is copied, and the loaded playlist is handed to the service.
         */
        private void applyLoadedPlaylist(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.sync();

                    if (!servicePlaylist.sameAs(Audio614787.this.playlist)) {
                        if (!servicePlaylist.hasSameSource(playlist)) {
                            return;
                        }

                        // Find the service's current track in the newly loaded playlist
                        int currentIndex = servicePlaylist.getCurrentIndex();

                        // The service's index is kept when its item is still the service's current
                        // item. Otherwise the current item is searched in the loaded playlist,
                        // first as an item and then by uri. Example: a service on index 3 whose
                        // item now sits at 5 in the reloaded list moves the cursor to 5; an item
                        // not found, or no current item, gives -1.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);

                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOf(currentItem.uri);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }

                        // A position for which isValidIndex is false, including -1, leaves the
                        // loaded playlist's cursor unchanged.
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }

                    // The playback state is copied whenever the service holds a playlist, so the
                    // adopted playlist shows the real state.
                    playlist.playerState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the playback service's broadcasts in the controls. Every broadcast is ignored
         * while the service plays another playlist, so this screen shows only its own playback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.STATE");
                intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send the STATE extra with a PlaybackState constant name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState) {
                    // Preparing already shows the pause button and resets the position, so the UI
                    // answers a tap before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // A stopped track clears the title to an empty line, unless the title already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        setPlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // updatePlayerUi reads duration and position again and restarts the
                        // one-second polling.
                        updatePlayerUi();
                        setPlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing-row marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek broadcast moves the bar and label without waiting for the next poll; a
                // missing position extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. A non-empty text is still replaced by
                // an empty line while the service is stopped, unless the title already reads
                // no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If the state is stopped, clear the text unless it already says there is no track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED falls through with no action; an ERROR broadcast shows its message in
            // the title line when one is present.
            if (!"com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obrevik.kumpulanlagufilmindia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item records in line with the files on storage and with the
     * playback state, and reports whether anything changed so onPostExecute can redraw the list.
     * The activity field must be set before execute, because doInBackground reads the playlist and
     * both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio614787 activity;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean dataSetChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass. Storage that cannot be read counts every
                // stored file as gone, and downloads that are not allowed leave queued items
                // waiting.
                boolean shouldSaveIfCached = CacheSettings.isStorageReadable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // With another playlist in the service the current item is the empty item, so
                    // no row is treated as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean trackIsCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Stored items whose file is gone, or whose storage cannot be
                                // read, lose their saved flag. Downloaded items are marked saved
                                // when the file exists, and reset to NONE otherwise.
                                if (cacheItem.stored) {
                                    boolean saveThisFileNow = shouldSaveIfCached && Audio614787.isCachedFile(activity, cacheItem.filePath);

                                    if (!saveThisFileNow) {
                                        activity.cacheService.setItemSaved(key, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saveThisFileNow = shouldSaveIfCached && Audio614787.isCachedFile(activity, cacheItem.filePath);

                                    if (saveThisFileNow) {
                                        activity.cacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }

                                // The state is read from the record fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading once downloads are allowed, live
                                // streams and items that cannot be downloaded excepted.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !trackIsCurrent)) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }

                            // Reflect the playback state of the current item
                            if (playingThisPlaylist && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }

                                    dataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the stored and downloaded checks run, with
                    // no playback states.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                if (cacheItem.stored) {
                                    boolean saveThisFileNow = shouldSaveIfCached && Audio614787.isCachedFile(activity, cacheItem.filePath);

                                    if (!saveThisFileNow) {
                                        activity.cacheService.setItemSaved(key, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saveThisFileNow = shouldSaveIfCached && Audio614787.isCachedFile(activity, cacheItem.filePath);

                                    if (saveThisFileNow) {
                                        activity.cacheService.setItemSaved(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return dataSetChanged;
        }

        @Override
        protected void onPostExecute(Boolean dataSetChanged) {
            // A cancelled pass or one that changed nothing leaves the list as it is.
            if (!isCancelled() && dataSetChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
