/*
 * Shows a list of audio tracks, drives playback through a bound AudioService and keeps its control
 * bar (title, times, seek bar, play/pause, shuffle and repeat) in step with that service. On
 * create, the playlist is either built at once from resource arrays or requested from
 * Audio614789_PlaylistManager, which loads, expands or saves a JSON file and hands the result back
 * through its static getLastPlaylist plus a local broadcast. onStart binds the service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them.
 * The playlist field is shared with the service through setPlaylist, and playerConnection and
 * mergeLoadedPlaylist decide which of the two copies wins. A long-press menu on a track offers
 * ringtone, notification and alarm sounds behind a write-settings and storage permission flow,
 * sharing, cache downloads and a track info dialog fetched by background tasks.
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
 * The activity listens to its own control-bar buttons and is handed to PlaylistAdapter as
 * item-click and context-menu listener (see refreshPlaylistAdapter), so taps on rows come back to
 * onItemClick and long-presses to onCreateTrackContextMenu.
 */
public class Audio614789 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ItemContextListener {

    private static boolean restoreEnabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Saved instance state
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Each of these keys, with LAST_BAD_7_HTML above, is written in onSaveInstanceState and read
     * back in onCreate, so a key must stay the same in both places or its value is lost after a
     * rotation or process restart. GETTING_TRACK_INFO holds a Parcelable AudioItem,
     * TRACK_INFO_SCROLL_Y an int, the rest strings and booleans.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saved so that a refresh spinner asked for before the options menu existed still starts once
     * onCreateOptionsMenu finds the refresh item.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    // Intent arguments
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Preferences
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference keys live in the file returned by getPrefs and hold enum constant names;
     * readSavedShuffleMode and readSavedRepeatMode parse them back with valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The same file name goes to the playlist manager for SAVE, LOAD and EXPAND and into
     * createLoadIntent for download-and-play, so all of these requests operate on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio614789_playlist.json";

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    // Permission codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Codes 1 to 3 have the same values as the ringtone, notification and alarm menu groups but
     * are a separate set: they travel through pendingRequestCode into
     * ActivityCompat.requestPermissions and come back in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Used as a startActivityForResult code for the system write-settings page, not as a runtime
     * permission code; onActivityResult matches on it.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Playlist menu group constants
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids for the track context menu. Each entry's item id is the track position, so
     * onContextItemSelected takes the action from getGroupId and the track from getItemId.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_SELECTED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Permission request tracking
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this holds -1 when no permission flow is under way. The
     * pair carries the chosen action and track across the explanation dialog, the settings page
     * and the permission prompt, and each way that flow can end sets both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppIndex and the share texts
     * pass it to AppInfo.getAppName.
     */
    int appInfoId = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set only by playerConnection once the bind completes and cleared in onDestroy; because
     * binding is asynchronous, nearly every playback action checks it for null first.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives, so onStart does not bind twice while a connection is pending and onStop
     * unbinds in either case.
     */
    private boolean bindRequested = false;
    /**
     * Set and cleared by cacheConnection in the same way serviceBound follows the player
     * connection.
     */
    private boolean cacheBound = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown in the RecyclerView. It is replaced as a whole by the playlist manager's
     * result or by the service's own copy when both come from the same source, so the adapter and
     * the service must be handed the new object each time it changes.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService cacheService;
    private CacheStateTask cacheStateTask;
    private CacheEventListener cacheListener;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is absent; it is
     * saved with the instance state and compared against the no_track string to decide whether a
     * title may be overwritten.
     */
    private String statusText;
    /**
     * A single toast is reused by showToast, so rapid taps on shuffle or repeat replace its text
     * instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills or uses to
     * start a lookup.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog hides every
     * section whose text is null or empty, and all of them survive restarts through the saved
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * True when startRefreshing ran before refreshItem existed; onCreateOptionsMenu then starts
     * the spinner and stopRefreshing clears it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * The item whose info is being fetched. Non-null means a lookup is due or running; it is
     * parcelled into the saved state so the lookup is treated as pending after a restart.
     */
    AudioItem gettingTrackInfo;
    /**
     * Set when the playlist is expandable; decides in onCreateOptionsMenu whether the refresh item
     * stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays describe tracks the playlist manager must expand; such a
     * playlist is loaded from or saved to PLAYLIST_FILENAME instead of being built directly in
     * onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True on a fresh launch that did not come from the notification; the first place that sees
     * both a playlist and a bound service may start track 0 and then clears it.
     */
    private boolean autoStartPending;
    /**
     * Compared by hasNewSource with an item URI: a live stream whose URI equals this value gets
     * empty metadata instead of a new lookup. It is restored from and written to the instance
     * state.
     */
    volatile String lastBad7Html;
    /**
     * Feature switches for the context menu entries and the share action; onContextItemSelected
     * checks them again, so a disabled entry does nothing even if it is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    private int swatchColor;
    /**
     * ARGB white with alpha 0xDF (223 of 255) as a starting value; applyToolbarTheme replaces both
     * colors from the theme or the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Each tick flips the current-time label between visible and invisible so a paused position
     * blinks. Starting from blinkOn false, the first tick hides the label and the next shows it
     * again; stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted from
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AUTO_PLAY_TRACK extra, -1 when absent; refreshPlaylistAdapter or
     * playerConnection uses it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, takes the cache service from the LocalBinder's reference, points it at
     * audio_cache.dat and asks it to merge Audio614789_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio614789_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnect also drops cacheListener along with the bound flag.
            cacheListener = null;
        }
    };

    /**
     * A swatchColor of -1 means no swatch is available; the control bar then keeps its background
     * and only the text and icon colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
    }

    /**
     * Works out activeColor and inactiveColor, then tints the control bar: transport buttons,
     * title and times get activeColor, while the shuffle and repeat indicators get inactiveColor
     * until updateShuffleIcon or updateRepeatIcon recolor them for the current mode.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        // onCreate passes -1, so on first layout the colors come from the toolbar theme; a swatch
        // arriving later calls in again with a real body text color.
        if (bodyTextColor == -1) {
            // No body text color from the swatch; take the default from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme has no toolbar_theme attribute; activeColor then
            // keeps its earlier value.
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            this.activeColor = bodyTextColor;
        }

        // inactiveColor starts equal to activeColor, so without a toolbar theme the indicators
        // look the same as the active controls.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary color is derived from the toolbar style, with activeColor passed as
            // the second argument to getSecondaryColor.
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme),
                    this.activeColor);
        }

        // Every view is looked up and null-checked because the controls come from a ViewStub whose
        // inflation may not have produced them.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        // This local shadows the currentTimeView field, so the field is left as it was;
        // setCurrentTime looks the view up when it first needs it.
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio614789_activity_title);

        // The control bar is a ViewStub that is replaced by the music_controls layout; if
        // inflating yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // being given a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached in fields because setPlayButtonVisible switches
        // them often; the other buttons only need their click listener.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) { shuffleButton.setOnClickListener(this); }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) { repeatButton.setOnClickListener(this); }

        // recyclerView is used without null checks here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on the adapter's contents, so item
        // changes do not force a relayout of the list's own bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appInfoId == -1) {
            this.appInfoId = AppInfo.getAppIndex(this);
        }

        // Becomes true when the saved state had the info dialog open or an item still waiting for
        // its info; such a restart passes 0 instead of PLAYLIST_MAX_AGE_MILLIS as the load's max
        // age.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) { trackInfoPending = true; }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the last title at once; updateNowPlaying may replace it once the service
            // binds.
            if (statusText != null) { setTrackTitle(statusText); }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: started from the launcher with no saved state gives true; reopened from the
        // notification or recreated after a rotation gives false, so those paths never start
        // playback by themselves.
        autoStartPending = savedInstanceState == null && fromNotification == false;

        // While the manager is already loading or expanding, this screen waits for its broadcast
        // instead of sending another request.
        if (!Audio614789_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                              R.array.Audio614789_track_types,
                                              R.array.Audio614789_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Example: a normal launch loads with one day, 86400000 ms, as max age; a restart
                // with the info dialog open or pending passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // A playlist that needs no expanding is built here from the four resource arrays,
                // with start, shuffle and repeat modes taken from the preferences, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio614789/playlist_3";
                Playlist.PlaylistExpander p = expander.addTracks(
                        this,
                        R.array.Audio614789_track_files,
                        R.array.Audio614789_track_titles,
                        R.array.Audio614789_track_descriptions,
                        R.array.Audio614789_track_types);
                p.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                p.order = getShuffleMode();
                p.repeatMode = getRepeatMode();
                // The class name of this screen is stored in the playlist so the list carries
                // which screen it belongs to.
                p.activityClassName = getClass().getName();
                playlist = p.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after a restart the saved values already
            // hold.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio614789_track_types,
                                                  R.array.Audio614789_track_files);
            }
            // An expand in progress shows the refresh spinner, which PlaylistManagerReceiver stops
            // when the result or an expand error arrives.
            if (Audio614789_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Applies the theme colors once with no swatch; onToolbarSwatchReady may apply them again
        // later.
        applyToolbarTheme(-1);
    }

    /**
     * Returns "audio_event": the type name "Audio" lowercased with "_event" appended.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs each time the screen comes to the front: refreshes the player type, binds the audio
     * service unless a bind is made or pending, and registers the three local receivers that
     * onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed, and the result arrives in playerConnection.
            Intent startIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            startIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice; onStop nulls each one after
        // unregistering, so the next onStart registers fresh receivers.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Redraws the bar at once; before the service connects this shows the no-track state, and
        // playerConnection calls it again when the bind completes.
        updateNowPlaying();
    }

    /**
     * Only expandable playlists react here: a manager status of EXPANDED starts a new expand,
     * SAVED reloads the file with the one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio614789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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

        // Storing the scroll position in onPause means it is saved before the screen can be
        // stopped or killed.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when the manager is neither saving nor expanding, so no second request
        // competes with one already in progress.
        if (playlistIsExpandable && !Audio614789_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }

        // Unbinds even if the connection never arrived, because bindRequested alone means
        // bindService was called.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes the next updateNowPlaying and setTrackTitle look
        // the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    public void onDestroy() {

        // Cancels a running info lookup and forgets the pending item and the service reference
        // before the base class tears the screen down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Written only when non-null; onCreate then reads back null for the missing key.
        if (gettingTrackInfo != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }

        savedState.putString(LAST_BAD_7_HTML, lastBad7Html);
        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view; when the dialog is closed no
        // position is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist is not put in the intent; it goes through the manager's static setLastPlaylist,
     * called before startService so the manager sees this list when it handles SAVE.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.action.SAVE",
                null, this, Audio614789_PlaylistManager.class);
        saveIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio614789_PlaylistManager.setLastPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver; maxAgeMillis travels as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.action.LOAD",
                null, this, Audio614789_PlaylistManager.class);
        loadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands over an empty template carrying the current start, shuffle and repeat modes and the
     * class name of this screen. The manager fills it from the four resource arrays, and
     * SAVE_AFTER_EXPANDING writes it to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio614789_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio614789/playlist_3";
        expander.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio614789_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio614789_track_files);
        expandIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio614789_track_titles);
        expandIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio614789_track_descriptions);
        expandIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio614789_track_types);
        expandIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR with
        // status ERROR_EXPANDING.
        startRefreshing();
    }

    /**
     * Attaches the adapter the first time, or hands it the current playlist later, restores the
     * saved scroll position and then uses up a pending auto-play once the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio614789));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // If the playlist or the service is not there yet, both auto-play requests stay pending
        // for playerConnection.
        if (playlist != null && audioService != null) {
            // An explicit autoPlayTrack wins over the generic auto-start. Either plays only if the
            // service is stopped, or paused on a list from another source, so a track paused on
            // this list is not restarted.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when nothing played, so it acts at most once.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean isCurrentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * On connect the activity and the service settle on one playlist: a non-empty service list
     * from the same source replaces the local one so both share the current index and state, an
     * absent or empty service list gets the local one, and a list from another source is left
     * playing in the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Without a local playlist the service keeps whatever it has and only the icons are
            // updated below.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Service has a non-empty playlist
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // resumePosition is set to 0 and auto-resume turned off whenever the
                        // service is handed a list here, as in playTrack and the pause, stop and
                        // reset menu actions.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist or an empty one
                    audioService.setPlaylist(playlist);

                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // As in refreshPlaylistAdapter, a pending auto-start plays only when the service is
                // stopped, or paused on another list; either way it is used up here.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameSource(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // The icons follow the saved modes, so they are right even when the service holds a
            // list from another source.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Moves the playlist's current index first, so the adapter and the service both see the new
     * position, then sends the service a play request for that index.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without a row for the position or without a service the method returns here, after the
        // local index has already moved.
        if (item == null || audioService == null) { return; }

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        // The play action is asked from the service rather than written out here; the TRACK_INDEX
        // extra tells it which track to play.
        Intent startIntent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        startIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", position);
        startService(startIntent);

        // Clearing trackTitleView lets updateNowPlaying overwrite the title with the new track's
        // text.
        trackTitleView = null;

        // If the service was never bound, the same start intent is used to bind it and
        // playerConnection refreshes the bar; otherwise the bar is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obrevik.kumpulanlagufilmindia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the order to the local list and to the service's list, reshuffling each for SHUFFLE,
     * then updates the icon, stores the mode and shows the toast if text is given.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            // The service list is reshuffled only when it does not already have the local list's
            // order; with no local list it is always reshuffled.
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new mode right after
                // this call.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the icon, stores the mode
     * and shows the optional toast, in the same way as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preference first, then the local list, the service and SEQUENTIAL. readSavedShuffleMode
     * supplies SEQUENTIAL when the key is absent, so the later branches are reached only if
     * getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = readSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        } else if (playlist != null) {
            return playlist.order;
        } else if (this.audioService != null) {
            return this.audioService.getPlaylistOrder();
        } else {
            return Playlist.PlaylistOrder.SEQUENTIAL;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    /**
     * A stored name that matches no PlaylistOrder constant makes valueOf throw
     * IllegalArgumentException; the same holds for RepeatMode below.
     */
    private Playlist.PlaylistOrder readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.PlaylistOrder.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when never saved, and scrolls the
     * list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Example: when row 7 is the first one fully visible, listIndex becomes 7; when no row is
     * fully visible the layout manager returns NO_POSITION and 0 is stored. playerState and
     * currentTrack are written only when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        // refreshItem is kept only when the refresh action applies; a spinner requested earlier
        // through startRefreshing starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends with a base-class overload that also takes the inflater and true, not the
        // framework's one-argument method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Example:
     * ONE_TRACK checks repeat_mode_single, and any order other than SEQUENTIAL checks
     * shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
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
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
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
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position, then starts an expand that rebuilds the playlist and
            // writes it to PLAYLIST_FILENAME.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one they are reported as unhandled
                // and the base class gets the selection.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Text priority: the service's now-playing text plus the URI of a web-link item;
            // otherwise the local current item through buildListeningText; if both give nothing,
            // the listening_to string with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId)) : text;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle entries return handled false, so the base class also sees the selection
            // after the mode has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            // Stops through the service's own stop action; with no service bound nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Compares sources only and does not look at the playback state, so a stopped or paused
     * service holding this list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (this.audioService == null || this.playlist == null) { return false; }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        return this.playlist.hasSameSource(servicePlaylist);
    }

    /**
     * Each entry uses the track position as its item id so onContextItemSelected knows the track.
     * Track info appears only when the item exists, and the ringtone entry also needs a phone
     * radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) { return; }
        if (!this.playlist.isValidIndex(position)) { return; }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedTrack = item.getItemId();
        // Item id -1 is not one of the track entries, which all carry a position, so the base
        // class handles it.
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (!this.ringtoneEnabled) { break; }
                // Without the system write-settings permission the user is first sent to that
                // settings page; onActivityResult resumes the flow with the same code and track.
                if (canWriteSettings()) {
                    requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, selectedTrack);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, selectedTrack);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (!this.notificationSoundEnabled) { break; }
                if (canWriteSettings()) {
                    requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, selectedTrack);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, selectedTrack);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (!this.alarmSoundEnabled) { break; }
                if (canWriteSettings()) {
                    requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, selectedTrack);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, selectedTrack);
                }
                break;
            case MENU_GROUP_SHARE: {
                if (!this.shareEnabled) { break; }
                Intent sendIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(selectedTrack);
                    if (audioItem != null) {
                        String text = buildListeningText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appInfoId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(selectedTrack);
                    // Live streams can't be cached
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                        // Builds a pending play request for the service naming the track, playlist
                        // id and manager prefix, and carrying a pending LOAD of the playlist file,
                        // then queues the download with autoplay on, either on the bound cache
                        // service or through a DOWNLOAD intent.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", selectedTrack);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio614789_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio614789_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the load and play intents do not replace each other or earlier ones.
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent starts the service with the same URI and pending
                            // play intent.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(selectedTrack);
                    // Live streams can't be cached
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(cacheItem.uri);
                        } else {
                            Intent addIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            addIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", cacheItem.uri);
                            addIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false);
                            startService(addIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cacheItem = this.playlist.getItem(selectedTrack);
                    if (cacheItem != null) {
                        this.cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }
            // PLAY and PLAY_SELECTED do the same thing: play the selected position.
            case MENU_GROUP_PLAY: {
                playTrack(selectedTrack);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PLAY_SELECTED: {
                playTrack(selectedTrack);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the selected track is the current one of the list the
            // service holds; any other track is left alone.
            case MENU_GROUP_PAUSE: {
                if (this.audioService != null && this.playlist != null) {
                    // Is this the current track of the service's playlist?
                    boolean isCurrentPlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(selectedTrack);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case MENU_GROUP_STOP: {
                if (this.audioService != null && this.playlist != null) {
                    // Is this the current track of the service's playlist?
                    boolean isCurrentPlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && this.playlist.isCurrentIndex(selectedTrack);
                    if (isCurrentTrack) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the current track the service seeks to 0; with a bound cache service the item's
            // stored size is also set to 0. The list redraws only if one of these happened.
            case MENU_GROUP_RESET_POSITION: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    boolean isCurrentPlaylist = this.playlist.hasSameSource(this.audioService.getPlaylist());
                    if (isCurrentPlaylist && this.playlist.isCurrentIndex(selectedTrack)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(selectedTrack), 0);
                        }
                        reset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(selectedTrack), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE: {
                if (this.playlist != null) {
                    AudioItem cacheItem = this.playlist.getItem(selectedTrack);
                    if (cacheItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", cacheItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // gettingTrackInfo is set before showDialog because onPrepareDialog reads it to choose
            // and start the lookup.
            case MENU_GROUP_TRACK_INFO: {
                if (this.playlist == null) { break; }
                AudioItem infoItem = this.playlist.getItem(selectedTrack);
                if (infoItem != null) {
                    this.gettingTrackInfo = infoItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a check made it do nothing.
        return true;
    }

    /**
     * Stores the action and track first so the dialog callbacks and onRequestPermissionsResult can
     * find them. Without storage permission it explains first or asks directly; with the
     * permission the sound is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // We need this permission for setting ringtones, etc
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown only when the platform says a rationale is due; its
            // OK asks for the permission using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first; the permission is requested if the user agrees
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio614789.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We already have the permission.
            switch (requestCode) {
                // Example: code 2, the notification sound, maps to
                // RingtoneManager.TYPE_NOTIFICATION.
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by its which argument; dismissing the
     * dialog with back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the sound for the stored track when the first result is granted; an empty result array
     * means the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every code, including those handed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * OK opens the system write-settings page for this app's package; the pending pair stays set
     * until onActivityResult reads it, while Cancel or dismissing clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.obrevik.kumpulanlagufilmindia"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Called when a lookup ends, or with empty metadata; drops the task and pending item, then on
     * the UI thread swaps the progress dialog for the info dialog. Example: item title "T" with
     * song title "S" gives "T", two line separators, then "S".
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removed rather than dismissed, so the managed instance is discarded and the
                    // next lookup builds a new progress dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // The != test compares references, so only the very object returned by
                    // TrackMetadata.empty() counts as no metadata.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Built as five lines: online or offline status, current and unique
                        // listeners, peak, max, and bitrate.
                        trackInfoShoutcast = "";
                        // trackInfoShoutcast gets five lines: online or offline from serverStatus
                        // (non-zero is online), current and unique listeners, peak, max, then
                        // bitrate.
                        trackInfoShoutcast += getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast +=
                                lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast +=
                                lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast +=
                                lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewSource(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBad7Html; while lastBad7Html is null every
     * non-null URL counts as new.
     */
    private boolean hasNewSource(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * The lookup has ended, so its task is dropped and a second request can start.
     */
    void resetTrackInfoState() {
        this.trackInfoTask = null;
    }

    /**
     * No item waits for its info any more, so a saved state restores the info dialog instead of
     * starting the lookup again.
     */
    void clearGettingTrackInfo() {
        this.gettingTrackInfo = null;
    }

    /**
     * New info starts the dialog at the top, as showTrackInfo does.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Managed dialogs are built once per id and reused; removeDialog discards an instance so the
     * next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancel clears showingTrackInfo, so a later
                                // saved state records the dialog as closed.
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running lookup, forgets
                                // the item and removes the dialog so the next request gets a fresh
                                // one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Runs on every showDialog, so the dialog always shows the latest texts; each
                // section comes with its heading and divider line.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            // An empty or null title shows the track_has_no_title string instead.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView
                            .findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) { heading.setVisibility(View.VISIBLE); }
                        if (line != null) { line.setVisibility(View.VISIBLE); }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits for the layout pass, so the saved trackInfoScrollY
                                // applies to the text just set; only a dialog with a description
                                // restores its scroll position.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) { heading.setVisibility(View.GONE); }
                        if (line != null) { line.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }

                }
                break;
            }
            // The lookup starts here: showing the progress dialog runs this method, which picks a
            // task by the kind of item.
            case GETTING_TRACK_INFO_DIALOG: {
                AudioItem item = this.gettingTrackInfo;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Live streams: look up the stream's metadata
                        if (hasNewSource(item.uri)) {
                            this.gettingTrackInfo = item;
                            // A live stream with a new URI gets a ShoutcastInfoTask over its URI,
                            // wrapped in a listener adapter that reports back to this activity.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(
                                                    new DownloadListenerAdapter(this, item));
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A live stream whose URI matches lastBad7Html is shown at once with
                            // empty metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        // return ends the method here, as the break below would.
                        return;
                    } else {
                        this.gettingTrackInfo = item;
                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                        // Asset tracks are opened relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                        // leaves "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) { uri = assetPath + "/" + uri; }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other track is read by a FileInfoTask from its URI with the same
                            // callback.
                            FileInfoTask task = new FileInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Coming back from the write-settings page: when the permission is now granted and a request
     * is pending, the storage permission step runs next; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()){
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager also counts as having a radio; only PHONE_TYPE_NONE says no.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and a radio for ringtones; each failure shows a toast. Otherwise SetRingtoneService gets the
     * item, folder and type, and its result arrives at SetRingtoneReceiver.
     */
    private void setRingtone(int selectedTrack, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(selectedTrack) ?
                        this.playlist.getItem(selectedTrack) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds may be set without a radio; only the ringtone
                    // type needs one.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                // Any type but the three throws; setRingtone receives only these three from the
                // permission code mapping.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Builds a share line from an item. Example: title T, artist A, album B and year Y give "T (A,
     * B, Y)"; album and year alone give "T (B, Y)"; no extras give "T". The result is then wrapped
     * in listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String name = "";
        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = name + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    name = extra + ")";
                }
                // A web link appends its URI after a space, so "T (A)" becomes "T (A)" followed by
                // the URI.
                if (item.isWebLink()) {
                    name = name.length() > 0 ? name + " " : name;
                    name += item.uri;
                }
            } else {
                // no name -- just send URL
                name = item.uri;
                // Without a title the URI alone is used; a null or empty URI gives "", and callers
                // then fall back to the app name.
                if (name == null || name.length() <= 0) {
                    name = "";
                } else {
                    name = item.uri;
                }
            }
        }
        // A non-empty name is wrapped in the listening_to format; an empty one stays empty, so
        // callers use the app name.
        name = name.length() > 0 ? getString(R.string.listening_to, name) : "";
        return name;
    }

    /**
     * Routes the control-bar buttons; every transport action is sent to the service as an intent
     * with the action the service provides.
     */
    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        switch (view.getId()) {
            // Hands the local list to the service and plays its current index, or 0 with no list,
            // with player type 0.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    startIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // When the service holds this list the service moves to the previous track; otherwise
            // only the local index moves and the list redraws, without starting playback.
            case R.id.prev: {
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Moves the local index with MANUAL advance; as with previous, nothing starts
                    // playing.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from the
            // preferences first.
            case R.id.indicator_shuffle: { // toggle shuffle mode
                Playlist.PlaylistOrder oldOrder = getShuffleMode();
                if (oldOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: { // toggle repeat mode
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (getRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Redraws the control bar from the service. When the service holds this list it sets the seek
     * bar range to the track duration, fills both times, starts the one-second progress loop if
     * playing and routes user seeks to the service; otherwise it resets everything to the no-track
     * state.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no view is cached, no text was set, or it
                    // reads no_track, so a newer text from a broadcast stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar then shows 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressRunnable reposts itself while playing, so this single post
                        // starts a loop that ends once playback stops.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; only moves made by the user reach the
                // service, and only while it still holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // The pause button shows only when the service is playing this list.
                setPlayButtonVisible(audioService.isPlaying());
                return;
            }
            // Reached when there is no service or it holds another list; the row views are redrawn
            // so no row stays marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores null or empty text; the single toast is created on first use and then only gets new
     * text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; otherwise remembers
     * to do so when onCreateOptionsMenu runs.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a spinner.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons always see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible. Example: playing true while the service holds
     * another list still shows play.
     */
    private void setPlayButtonVisible(boolean playing) {
        boolean showPauseButton = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, since the timer may stop on a tick that hid
     * it.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then sets it and the time label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the service's path for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles a freshly loaded list with the service. A service list from another source makes
     * the method return without touching the service. Otherwise the loaded list takes over the
     * service's current position and playback state and then replaces the service's list.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.sync();
                // When the service list is another object of the same source, the current index
                // has to be carried over; when it is the same list, only the state below is
                // copied.
                if (!audioServicePlaylist.sameAs(playlist)) {
                    if (!audioServicePlaylist.hasSameSource(loadedPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Example: the service index is 3, but the item at 3 is not the service's
                    // current item, so the loaded list is searched by item, then by URI. If
                    // neither finds it, index is -1 and isValidIndex rejects it, leaving the
                    // loaded index as it was.
                    if (index == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current item in the loaded playlist, first by item, then by URI
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // With no service list at all, the loaded list is handed over without any merging.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Posted on the seek bar, so it runs on the UI thread. It updates progress and time once a
     * second and stops reposting when the service is not playing or the bar was dropped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * SHUFFLE only recolors the current drawable with activeColor; every other mode also resets it
     * to the shuffle icon in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE: {
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use activeColor, OFF
     * and any other value inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Empty and without a call to super, so anything the base class does in this hook is skipped
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and with what the audio service plays; it returns true when a record changed
     * so onPostExecute redraws the list.
     */
    final class CacheStateTask extends AsyncTask<Object,Void,Boolean> {

        /**
         * The enclosing activity whose playlist and services are read; it has to be set before
         * execute is called.
         */
        Audio614789 activity;

        @Override
        protected final Boolean doInBackground(Object... args) {

            boolean refreshList = false;

            // Work happens only with a playlist and a bound cache service; otherwise the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean saveCachedAudio = CacheSettings.isStorageReadable();
                boolean autoDownload = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean currentPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = currentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);
                            if (activity.cacheService.hasCacheItem(path)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // A stored record loses that mark when storage is unreadable or
                                // its file is gone; a DOWNLOADED record becomes stored if its file
                                // exists and falls back to NONE otherwise.
                                if (cacheItem.stored) {
                                    if (!(saveCachedAudio && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemSaved(path, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (saveCachedAudio && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when auto download is allowed and
                                // the item is a downloadable non-live track; PLAYING or STREAMING
                                // records of anything but the service's current item become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isCurrentAudioItem)) {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; when it is stopped, continue skips
                            // the refresh flag.
                            if (currentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                }
                                refreshList = true;
                            }
                        }
                    }

                } else {

                    // Without a bound audio service only the storage checks run; play states are
                    // left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.hasCacheItem(path)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.stored) {
                                    if (saveCachedAudio && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveCachedAudio && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemSaved(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }

                }

            } else if (activity.playlist != null) {

                AudioCacheService cacheService = activity.cacheService;

            }

            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only if the task was not cancelled and some record changed.
         */
        @Override
        protected final void onPostExecute(Boolean refreshList) {
            if (!isCancelled()) {
                if (refreshList) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's last
     * playlist with the current shuffle and repeat modes and merge it with the service; LOADED
     * also saves it and refreshes the bar, EXPANDED stops the spinner. NOT_LOADED starts an
     * expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no list or
                // one from the same source as the old local list.
                boolean serviceHasPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                Playlist loaded = Audio614789_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToFile();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file falls back to building the list anew through the
                // manager.
                expandPlaylist();
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                Playlist loaded = Audio614789_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.order = shuffle;
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshing();
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614789.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that matches no PlaylistStatus constant makes valueOf throw;
                    // only ERROR_EXPANDING changes the screen, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both actions are received
     * and nothing is done with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            } else if ("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
    }

    /**
     * Updates the control bar from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's list, so playback
            // of another list never changes this bar.
            if (!Audio614789.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.STATE");
                intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track prepares, the pause button shows and the position reads zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Resets the bar and clears the title to empty unless it already reads
                    // no_track.
                    case Stopped: {
                        resetProgress();
                        setPlayButtonVisible(false);
                        stopBlinking();
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // already set
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        setPlayButtonVisible(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label.
                    case Paused: {
                        setPlayButtonVisible(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows so their play markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED".equals(action)) {
                // Jumps the bar and time label to the broadcast position; with no seek bar cached
                // nothing changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped any other text
                // becomes an empty title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the title unless it already shows "no track"
                    if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // already set
                    } else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title; a null one is ignored.
                String message = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
