/*
 * Shows a list of audio tracks, binds to the playback service, mirrors its state in a control bar
 * and offers per-track actions from a context menu. A fixed playlist is built in onCreate from
 * array resources. An expandable one is loaded, expanded and saved by a playlist manager service,
 * which reports back through local broadcasts that install the new playlist. Both paths reach
 * refreshPlaylistView, which, like onServiceConnected, may start auto-play once both the playlist
 * and the service are there. The service connection and three local receivers are set up in
 * onStart and released in onStop. The playlist field can become the very instance the service
 * holds, so changes made here can reach the service directly. Shuffle and repeat choices live in
 * shared preferences and are read back through getShuffleMode and getRepeatMode. Track info and
 * system-sound requests are multi-step flows carried across dialogs and callbacks by
 * pendingAudioItem/pendingTask and permissionRequestCode/pendingTrackIndex.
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

import com.obrevik.kumpulanlagufilmindia.Playlist.PlaylistOrder;
import com.obrevik.kumpulanlagufilmindia.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this for both roles when
 * it creates the adapter, and onClick and onContextItemSelected then dispatch by view id and menu
 * group id.
 */
public class Audio614793 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ItemContextListener {

    private static boolean staticFlag = true;

    /**
     * Fetched in onCreate; onStart registers the receivers with it and onStop unregisters them, so
     * broadcasts from the services are delivered within this app's process and only while the
     * activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet looked up. onCreate fills it from AppInfo.getAppIndex, and the share
     * actions pass it to AppInfo.getAppName for the fallback text used when no track text can be
     * built.
     */
    int appNameResId = -1;

    /**
     * Holds the context menu group id (SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND) of
     * the system-sound request in progress, or -1 when none. It carries the request across the
     * write-settings screen and the permission dialogs, and is reset together with
     * pendingTrackIndex.
     */
    private int permissionRequestCode = -1;

    /**
     * Playlist position the pending system-sound request applies to, or -1. onActivityResult only
     * continues the request when both this and permissionRequestCode are set, so a cancel anywhere
     * in the flow drops it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Type name reported to analytics; getEventName builds its event name from the same word in
     * lower case.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio614793_activity_title);
    }

    /**
     * Delegates to the shared static parentChecker, asking whether the parent activity of the
     * "material" kind can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio614793_activity_title);

        // Music controls are inflated from a ViewStub
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file instead of
            // taking one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View music_controls_layout = musicControlsStub.inflate();

            // If there was a problem with the inflate,
            // just hide the stub
            if (music_controls_layout == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Music Controls - Play / Pause / Prev / Next
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        // The prev, next, shuffle and repeat buttons are not cached; they only need this activity
        // as listener, and onClick tells them apart by view id.
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Later methods such as playTrackAt and the broadcast receivers call
        // recyclerView.getAdapter() without a null check, so the layout is expected to contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so
        // notifyDataSetChanged calls elsewhere only rebind rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the lookup runs once per instance.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppIndex(this);
        }

        // Check for saved instance state information
        boolean restoringTrackInfo = false;
        // The saved keys are written in onSaveInstanceState; missing boolean keys read as false
        // and missing strings as null, which leaves the fields in their fresh-launch state.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // The platform re-creates managed dialogs after a restore, and onPrepareDialog then
            // finds this item and restarts the lookup; a non-null item therefore also counts as
            // restoring track info.
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // A restored title is shown at once, before the service connects and refreshPlayerUi
            // can supply one.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Check for an intent specifying the track to play
        // and whether it came from the notification
        boolean fromNotification = false;
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the extra is absent, meaning no particular track was requested;
            // refreshPlaylistView or onServiceConnected consumes it and resets it to -1.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack",-1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification may auto-play. Example: a
        // launcher start gives null state and false, so true; a rotation gives saved state, so
        // false; a tap on the notification gives false as well, so playback is not restarted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Unless the manager is already loading or expanding, an expandable playlist is loaded
        // through it, and the list fills in when it reports back. A fixed playlist is built right
        // here from the array resources.
        if (!Audio614793_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track type and file arrays; it decides whether the
            // manager is involved at all and whether the refresh menu item is kept.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio614793_track_types,
                R.array.Audio614793_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                needRefreshAction = true;

                // Accept a saved playlist of any age while restoring the track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? MAX_FILE_AGE_MILLISECS : 0L);
            }
            else {
                // Create the Playlist from the array resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same id is given to the base playlist in expandPlaylist, so fixed and
                // expanded playlists of this activity carry the same id.
                pe.id = "Audio614793/playlist_5";
                // addTracks returns the expander to keep building on, so the result replaces pe.
                pe = pe.addTracks(this,
                    R.array.Audio614793_track_files,
                    R.array.Audio614793_track_titles,
                    R.array.Audio614793_track_descriptions,
                    R.array.Audio614793_track_types);
                pe.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences first, so the user's
                // last choices apply even though no playlist exists yet.
                pe.order = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.activityClassName = this.getClass().getName();
                playlist = pe.build();

                // On a new instance the service is not bound yet (binding starts in onStart), so
                // this only sets up the adapter and scroll position; auto-play then happens in
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // A restored instance keeps the flags read from the saved state; only a fresh launch
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio614793_track_types,
                    R.array.Audio614793_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh spinner for an expansion already running; startRefreshAnimation
            // defers it until the options menu exists.
            if (Audio614793_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
            // PlaylistManagerReceiver fills in the list
            // once the playlist manager reports the playlist.
        }

        // Makes the hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colors; onToolbarSwatchReady later calls this again with
        // the swatch's text color.
        applyToolbarColors(-1);
    }

    private int toolbarSwatchColor;

    /**
     * Since -1 is the "no color" sentinel, a color int of -1 passed in falls back to the theme's
     * text color as well.
     */
    private void applyToolbarColors(int toolbarSubtitleColor) {

        // If no color is given,
        // use the toolbar theme's color.
        if (toolbarSubtitleColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute did not resolve, and highlightColor then keeps
            // its previous value, initially the field default.
            if (themeResId != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        }
        else {
            highlightColor = toolbarSubtitleColor;
        }

        // The inactive color starts equal to the highlight and is replaced by the theme's
        // secondary color when the theme resolves, with highlightColor as that lookup's fallback.
        inactiveColor = highlightColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeResId), highlightColor);
        }

        // Play, pause, prev, next and both time texts get the highlight color; the shuffle and
        // repeat indicators start in the inactive color, and updateShuffleIcon and
        // updateRepeatIcon switch them to the highlight for active modes.
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, in which case the control bar keeps its background and only
        // the text colors are applied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsLayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // Passes textColor through, so -1 here also falls back to the theme color.
        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same content layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a change made elsewhere while stopped is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.START",
                null, this, AudioService.class);
            // The player type extra is put as 0.
            serviceIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playback that must
            // outlive the binding is started separately with startService in playTrackAt and the
            // control handlers.
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);

            // refreshPlayerUi() gets called from
            // playbackConnection.onServiceConnected().
        }

        // onStop unregisters and nulls each receiver, so each onStart registers a fresh one and no
        // receiver is registered twice.
        if (audioServiceReceiver == null) {
            // Intent filter
            IntentFilter intentFilter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, initialize
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the two results of SetRingtoneService, which setSystemSound starts.
        if (setRingtoneReceiver == null) {
            // Intent filter
            IntentFilter intentFilter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, initialize
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for every answer of the playlist manager: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            // Intent filter
            IntentFilter intentFilter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create, initialize
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh the UI
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return; a fixed playlist built in onCreate is
        // kept as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                Audio614793_PlaylistManager.loadStatus(this);
            // EXPANDED re-runs the expansion from the resources, SAVED reloads the saved file with
            // the 24-hour limit, and any other status leaves the current playlist untouched.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_FILE_AGE_MILLISECS);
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

        // Save the current scroll position
        // in the Shared Preferences.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are written out on stop unless the manager is already saving or
        // expanding them.
        if (playlistExpandable && !Audio614793_PlaylistManager.isSavingOrExpanding(this)) {
            // Hands the current playlist to the manager for writing to
            // "Audio614793_playlist.json", the file loadPlaylist reads back.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) asks the task to stop; its loops check isCancelled, and onPostExecute
            // skips the redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending also drops that pending connection; both
            // flags are cleared so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Drop cached view references
        // so the objects will be released.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner that was waiting for the menu does not
        // start after the activity comes back.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // onSaveInstanceState has already run by this point, so an item whose lookup is cancelled
        // here is still in the saved state and the lookup restarts after re-creation.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        // Drops the service reference only here, not in onStop, so a restarted activity keeps
        // using it until the new connection replaces it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called before onDestroy only when the activity is being re-created for a configuration
        // change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only put when present; getParcelable then returns null on restore, which means no lookup
        // to resume.
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise nothing
        // is stored and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE,trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
       Ask the playlist manager service to expand the playlist
       from the array resources and save it afterwards.
    */
    private void expandPlaylist() {

        // Uses the application context, so the request does not hold a reference to this activity.
        Intent expandIntent = new Intent(
            "com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio614793_PlaylistManager.class);

        // The initial playlist parameters
        // to be reused for the expanded playlist.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio614793/playlist_5";
        pe.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
        pe.order = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = this.getClass().getName();
        // The manager gets the base playlist through this static setter, since the intent carries
        // only resource ids and options; it must be set before startService below.
        Audio614793_PlaylistManager.setCurrentPlaylist(pe.build());

        expandIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio614793_track_files);
        expandIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio614793_track_titles);
        expandIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio614793_track_descriptions);
        expandIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio614793_track_types);
        // The same file name as savePlaylist and loadPlaylist, so with saving after expanding
        // turned on the result lands where the next load looks for it.
        expandIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
            "Audio614793_playlist.json");
        expandIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        // The manager answers with PLAYLIST_EXPANDED or with ERROR carrying ERROR_EXPANDING; both
        // paths in PlaylistManagerReceiver stop the spinner started below.
        this.startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Sets up or updates the adapter, restores the scroll position and then decides on auto-play;
     * the auto-play part needs both a playlist and a connected service, so whichever of this and
     * onServiceConnected comes second starts the track.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The adapter is created only once; the activity is passed as context, item click
            // listener and context menu listener.
            PlaylistAdapter itemListAdapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio614793);
            recyclerView.setAdapter(itemListAdapter);
        }
        else {
            PlaylistAdapter itemListAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (itemListAdapter != null) {
                // Later calls only swap the playlist, so the adapter keeps its place in the
                // RecyclerView.
                itemListAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list's scroll position
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }

        // A track index from the launch intent takes priority over the plain auto-play of track 0.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistsMatch = playlist.hasSameSource(audioService.getPlaylist());
            // && binds tighter than ||. A track is played when the service is stopped, or when it
            // is paused on a playlist that does not match this one.
            if (audioService.isStopped() ||
                audioService.isPaused() &&
                    !playlistsMatch) {
                playTrackAt(autoPlayTrackIndex);
            }
            // Both flags are cleared whether or not the track was played, so auto-play is tried
            // only once.
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        }
        else {
            // Without a pending auto-play, such as after a rotation or a launch from the
            // notification, the service keeps doing what it does.
            if (!autoPlayPending) {
                return;
            }

            boolean playlistsMatch = playlist.hasSameSource(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() &&
                    !playlistsMatch) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Marks the position current in the local playlist, then hands this playlist to the service
     * and starts the track there with startService, so playback continues when the activity
     * unbinds.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter; when the adapter or the item is missing, or the
        // service is not connected, nothing beyond the local index change happens.
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;
        if (item != null && audioService != null) {

            // The service must hold this playlist before the play request, because TRACK_INDEX
            // refers to a position in it.
            audioService.setPlaylist(playlist);
            // Starts the chosen track from its beginning instead of resuming a stored position.
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX",
                pos);
            startService(intent);

            // Look up the title view again on the next update
            trackTitleView = null;

            // audioService can still be set while serviceBound is false, after
            // onServiceDisconnected, so the service is bound again and onServiceConnected
            // refreshes the UI; when bound, the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes through the manager; it decides saving in onStop, reloading in
     * onRestart and keeping the refresh item.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch not from the notification, and cleared once auto-play has
     * been tried.
     */
    private boolean autoPlayPending;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each must stay the same in
     * both places.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String LAST_BAD7_HTML = "LastBad7Html";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


    private static final String STATUS_TEXT = "StatusText";

    /**
     * Set in onCreateOptionsMenu when the refresh action is kept, and null before the menu exists
     * or when the action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it, and the flag is saved across re-creation.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh action in the options menu; it is true for expandable playlists and saved
     * across re-creation.
     */
    private boolean needRefreshAction;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * 86400000 ms is 24 hours, passed as the maximum acceptable age of the saved playlist file.
     */
    private static final long MAX_FILE_AGE_MILLISECS = 86400000L;

    /**
     * Replaced by the manager's playlist when one is loaded or expanded, and by the service's own
     * instance in onServiceConnected when both share a source; in that case changes made here are
     * seen by the service.
     */
    private Playlist playlist;

    private FileInfoTask trackInfoLoader;

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE, which outlive the activity; the list scroll position
     * goes to getPreferences instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
            "com.obrevik.kumpulanlagufilmindia.AudioActivity",
            Context.MODE_PRIVATE);
    }

    // Repeat and shuffle settings
    // are saved to persist across app sessions.
    // Setting them also changes the current playlist
    // and the playlist in the service.
    private void setRepeatMode(RepeatMode mode, String message) {
        // The service, the local playlist, the icon and the stored preference are all updated, so
        // the next getRepeatMode returns the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString ("REPEAT_MODE", mode.name());
                // commit writes on the calling thread before returning.
                edit.commit();
            }
        }
        // The options menu passes null, so choosing from it shows no toast; the indicator button
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(PlaylistOrder order, String message) {
        // The local playlist is reshuffled first; switching to SEQUENTIAL only changes the order
        // field here.
        if (playlist != null) {
            playlist.order = order;
            if (order == PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // After onServiceConnected the service's playlist can be the same object as playlist, and
        // then the order assignment below repeats the one above.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // The service's playlist is only reshuffled when hasSameOrder does not report this
            // activity's playlist, which was just shuffled above. This covers the shared instance
            // set in onServiceConnected.
            if (order == PlaylistOrder.SHUFFLE &&
                (playlist != null ?
                !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(order);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString ("PLAYLIST_MODE", order.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands a newly loaded playlist to the service,
    // keeping the track the service is currently on.
    private void applyPlaylistToService(Playlist loadedPlaylist) {
        // Nothing is handed over when the service is not connected or the loaded playlist is null.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers assign playlist = loadedPlaylist first, so this compares the service's
                // playlist with the loaded one; when they are the same, the index mapping is
                // skipped.
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playing an unrelated playlist keeps it; the loaded playlist is not
                    // handed over.
                    if (!servicePlaylist.hasSameSource(loadedPlaylist)) {
                        return;
                    }
                    int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the current item is looked up in the loaded
                    // playlist.
                    if (servicePlaylistCurrentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looked up by item first and by uri second. Example: the service
                            // plays uri X, which is at index 5 of the loaded playlist, so the
                            // index becomes 5.
                            servicePlaylistCurrentIndex = loadedPlaylist.indexOf(currentItem);
                            if (servicePlaylistCurrentIndex == -1) {
                                servicePlaylistCurrentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            servicePlaylistCurrentIndex = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the loaded playlist's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(servicePlaylistCurrentIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
                    }
                }
                // The loaded playlist takes the service's playback state, which saveListPosition
                // stores later.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; the resume position is reset
            // so the service does not continue at an offset from the old list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Non-null only between onStart and onStop, while registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Non-null only between onStart and onStop, while registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Turns the manager's answers into UI changes: LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR stops the spinner for failed
     * expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service's playlist
                // if it has none or already holds this playlist.
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    // Computed against the playlist shown before this broadcast, before the
                    // assignment below replaces it.
                    isServicePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(playlist);
                }
                // The saved modes are read before the playlist is replaced, and they override
                // whatever modes the loaded file carried.
                RepeatMode savedRepeatMode = getRepeatMode();
                PlaylistOrder savedOrder = getShuffleMode();
                // The manager passes the playlist back through its static holder, not in the
                // intent.
                Playlist loadedPlaylist = Audio614793_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.order = savedOrder;
                    // The service is updated before the view refresh, so any auto-play inside
                    // refreshPlaylistView already sees the new playlist in the service.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back through the manager under the same file name.
                    savePlaylist();

                    if (isServicePlaylist) {
                        // isServicePlaylist can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    // When the service is paused on this playlist the time is shown steadily
                    // instead of blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                    }
                }
            }
            else if ("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it
                expandPlaylist();
            }
            else if ("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without saving again (the expand request
                // asked the manager to save) and without refreshPlayerUi.
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    isServicePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(playlist);
                }
                RepeatMode savedRepeatMode = getRepeatMode();
                PlaylistOrder savedOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio614793_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.order = savedOrder;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner never keeps
                // running after an expansion report.
                stopRefreshAnimation();
            }
            else if ("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other name.
                String statusString =
                    intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        // Save and load errors end here with no visible change; only a failed
                        // expansion stops the spinner.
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Non-null only between onStart and onStop, while registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the playback service's broadcasts in the control bar and the list, but only while
     * the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Also returns while no service is connected, since isPlayingCurrentPlaylist then is
            // false, so early broadcasts are dropped.
            if (!isPlayingCurrentPlaylist()) {
                // The broadcast is about another playlist
                return;
            }

            if ("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.STATE");
                intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);

                // The extra must hold a PlaybackState constant name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is shown and the time blinks at 0:00
                        // until playback starts.
                        setPlayPauseVisibility(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        startTimeBlink();
                        // Example: with "Song A" shown the title is cleared; when the no_track
                        // text is shown it is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi reads duration and position from the service and starts
                        // the once-a-second progress updates.
                        refreshPlayerUi();
                        setPlayPauseVisibility(true);
                        // The time is steady while playback runs
                        if (timeBlinker != null && currentTimeView != null) {
                            timeBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Update the RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null until refreshPlayerUi has looked it up, and then position
                // updates are skipped.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.obrevik.kumpulanlagufilmindia.extra.SEEK_POSITION",
                        0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a non-empty text while the service is
                // stopped shows blank, unless no_track is already shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR".equals(action)) {
                String errorMsgText = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");
                // The error text stays as the title until the next state or text broadcast
                // replaces it.
                if (errorMsgText != null) {
                    setTrackTitle(errorMsgText);
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog, filled by onPrepareDialog, and read by onSaveInstanceState for
     * the scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info text; reset to 0 for new content and restored only for a
     * re-created dialog.
     */
    int trackInfoScrollY;

    /**
     * Texts the track info dialog shows; they are saved and restored with the instance state so a
     * re-created dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set by the context menu before the progress dialog is
     * shown, read by onPrepareDialog to start the lookup, and cleared when the result arrives or
     * the lookup is cancelled.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup, cancelled when the progress dialog is cancelled or in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Last stream url whose status lookup failed with HTTP_ERROR or NOT_A_STATUS_PAGE; such a url
     * skips the network lookup next time. It is volatile so a write from the listener callback is
     * seen by reads on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Takes the stream status result, clears the pending lookup at once and posts the dialog work
     * to handler, so showDialog and removeDialog run on the thread that created the handler.
     */
    private void showTrackInfo(
        final AudioItem item,
        final TrackMetadata trackMetadata) {

        // Cleared before posting, so cancelling the progress dialog in between no longer cancels a
        // task that has already finished.
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // TrackMetadata.empty() is compared by identity and marks "no metadata".
                    // getSongTitle() must not return null here.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            // Example: item "Radio X" with song title "Tune" gives "Radio X", a
                            // blank line and "Tune"; an empty song title gives "Radio X" alone.
                            trackInfoTitle = item.title + nl + nl +trackMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status section: online when serverStatus is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(trackMetadata.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups give no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only when no dialog for this id exists, and
                    // onPrepareDialog before every show, which fills in the fields set above.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackUrl(item.uri);
                }
            }
            );
        }
    }


    /**
     * The lookup has finished, so a cancel or a saved state no longer refers to its task or item.
     */
    private void clearTrackInfo() {
        pendingTask = null;
        pendingAudioItem = null;
    }

    /**
     * New texts are shown from the top. Only a restored dialog keeps its saved scroll offset.
     */
    private void saveTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built anew from the fields, so no view state of an earlier track
     * carries over.
     */
    private void updateTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Example: a null url gives false, as does the url stored in lastBadHtml; any other url gives
     * true and is looked up over the network.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Ids for showDialog and removeDialog; onCreateDialog passes any other id to the superclass.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * True while the track info dialog is meant to be open; cleared by its OK button and by
     * cancel, and saved across re-creation.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is inflated without a parent because the AlertDialog supplies the
                // container.
                LayoutInflater inflater = LayoutInflater.from(this);
                // A fresh view is made each time the dialog is created, so after removeDialog no
                // text or scroll state of an earlier track remains.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                            // Once cleared, onPrepareDialog leaves the view unfilled and the saved
                            // state records the dialog as closed.
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(
                            DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate, since the lookups report no progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; the dialog is then removed rather than
                        // dismissed, so the next showDialog creates it again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Both ids are prepared here each time they are shown; for the progress dialog this is
        // where the lookup starts, so a progress dialog restored after re-creation starts it
        // again.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Filled only while showingTrackInfo is true.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown only for a non-empty
                // value. Example: an artist of "" hides all three artist views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when a description is shown, and it is
                        // posted so it runs after the text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // With no pending item, as for a progress dialog restored without one, the dialog is
            // removed and a toast is shown.
            if (pendingAudioItem != null) {
                if (pendingAudioItem.source.isLiveStream()) {
                    // Streams are looked up over the network with ShoutcastInfoTask, while files and
                    // assets are read locally below.
                    if (isNewTrackUrl(pendingAudioItem.uri)) {
                        final AudioItem audioItem = pendingAudioItem;
                        pendingAudioItem = audioItem;

                        ShoutcastInfoTask.DownloadListener trackInfoListener = new ShoutcastInfoTask.DownloadListener() {
                            @Override
                            public void onSuccess(
                                TrackMetadata trackMetadata) {
                                // On success the result is shown through showTrackInfo, which also
                                // clears the pending state.
                                showTrackInfo(audioItem, trackMetadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 keep the url in lastBadHtml. Every other
                                // code is dropped without any action.
                                if (code == ShoutcastInfoTask.HTTP_ERROR || code == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        // The task is stored before it runs, so a cancel of the progress dialog
                        // can reach it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(trackInfoListener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        // TrackMetadata.empty() makes showTrackInfo show the title and description
                        // only.
                        showTrackInfo(pendingAudioItem, TrackMetadata.empty());
                    }
                }
                else {
                    final AudioItem audioItem = pendingAudioItem;
                    pendingAudioItem = audioItem;

                    // Shared by the asset and file lookups; a null result leaves artist, album and
                    // year blank, so their sections are hidden.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackinfo) {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            clearTrackInfo();
                            trackInfoTitle = audioItem.title;
                            if (trackinfo != null) {
                                trackInfoArtist = trackinfo.artist;
                                trackInfoAlbum = trackinfo.album;
                                trackInfoYear = trackinfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            // Resets the scroll offset so the new text is shown from the top.
                            saveTrackInfo();
                            showingTrackInfo = true;
                            // The old dialog is removed first so showDialog builds a new view for
                            // this track.
                            updateTrackInfoDialog();
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String path = audioItem.uri;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // path is relative to assetFolder
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                path = assetFolder + "/" + path;
                            }
                            // openFd throws an IOException for a missing asset or for one stored
                            // compressed, which leads to the fallback below.
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            // On failure nothing is left pending, and the dialog shows the item's
                            // own title and description only.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        clearTrackInfo();
                                        // Same fields as the null-info path of the file listener, but
                                        // here the dialog is updated before they are filled in.
                                        updateTrackInfoDialog();
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        saveTrackInfo();
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live streams nor assets are read by FileInfoTask
                        // from their uri.
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                // The removal is posted, so it runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Audio614793.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    /**
     * On connection it refreshes the controls, shares or supplies the playlist and runs the
     * pending auto-play; on disconnection it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a LocalBinder holding the service.
            audioService = (AudioService) ((LocalBinder) iBinder).service.get();
            serviceBound = true;

            // Update the playback UI
            refreshPlayerUi();

            // When the service is paused on this playlist the time is shown steadily rather than
            // blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this one, without
                // auto-resume and from position 0.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.hasSameSource(servicePlaylist)) {
                    // Share the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is switched to the shared instance, so the rows follow the
                    // current index the service moves.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // This is the second place auto-play can fire, for when the playlist was ready
                // before the service connected. Clearing the flags keeps refreshPlaylistView from
                // playing the track again. As there, a track already playing, or paused in this
                // list, is not interrupted.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.hasSameSource(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons are updated from the saved preferences once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The reference in audioService is kept; with BIND_AUTO_CREATE the connection can come
            // back through onServiceConnected.
            serviceBound = false;
        }
    };

    /**
     * True only while a service is connected and its playlist has the same source as this
     * activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.hasSameSource(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The group id names the action and the item id carries the playlist position,
                // which onContextItemSelected reads back.
                menu.add(
                    ContextMenuItems.GET_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                // With no item at the position the menu has a generic header and no track info
                // entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry only appears on devices with telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                    ContextMenuItems.SET_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(
                    ContextMenuItems.SET_NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(
                    ContextMenuItems.SET_ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(
                    ContextMenuItems.SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu group ids
    class ContextMenuItems {
        /**
         * The SET_* values double as permission request codes in ensureStoragePermission, so they
         * are matched again in onRequestPermissionsResult and must stay distinct from
         * PERMISSION_REQUEST_WRITE_SETTINGS.
         */
        private static final int SET_RINGTONE = 1;
        private static final int SET_NOTIFICATION_SOUND = 2;
        private static final int SET_ALARM_SOUND = 3;
        private static final int SHARE = 4;
        private static final int GET_TRACK_INFO = 6;
        private static final int QUEUE_AND_PLAY = 11;
        private static final int QUEUE_TAIL = 12;
        private static final int UNQUEUE = 13;
        private static final int PLAY_NOW = 14;
        private static final int PLAY_NEXT = 15;
        private static final int PAUSE = 16;
        private static final int STOP = 17;
        private static final int REWIND = 18;
        private static final int DELETE = 19;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateTrackContextMenu. A value of -1 marks
        // an item that did not come from that menu, and it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Dispatches by group id, the action chosen; the item id has already been read as the
        // position.
        switch (item.getGroupId()) {
            case ContextMenuItems.GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item must be set before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        pendingAudioItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case ContextMenuItems.SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Writing settings is checked first; only when that is allowed does the
                    // storage permission step run, and otherwise the write-settings screen comes
                    // first and onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        ensureStoragePermission(ContextMenuItems.SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(ContextMenuItems.SET_RINGTONE, position);
                    }
                }
                break;
            case ContextMenuItems.SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ContextMenuItems.SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(ContextMenuItems.SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case ContextMenuItems.SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ContextMenuItems.SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(ContextMenuItems.SET_ALARM_SOUND, position);
                    }
                }
                break;
            case ContextMenuItems.SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // An empty text, for an item with neither title nor uri, falls back to
                            // the listening_to text with the app name.
                            String listeningToText = buildListeningText(selectedItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case ContextMenuItems.QUEUE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be queued.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so a later request for
                        // another track, whose intent differs only in extras, does not get back an
                        // earlier PendingIntent with the earlier track's extras.
                        int requestCode = RequestCodes.next();
                        Playlist copy = playlist;
                        String title = audioItem.title;

                        // The play request is not sent now; it is wrapped in a PendingIntent and
                        // handed to the cache service with the download, under the AUTOPLAY_INTENT
                        // extra when sent by intent.
                        Intent playIntent = new Intent(
                            "com.obrevik.kumpulanlagufilmindia.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                        if (copy != null) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_ID", copy.id);
                        }
                        playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio614793_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TITLE", title);
                        }

                        // Lets the service reload this playlist when needed
                        Intent switchOrCreatePlaylistIntent = Audio614793_PlaylistManager.createLoadIntent(
                            this,
                            "Audio614793_playlist.json");
                        playIntent.putExtra(
                            "com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                switchOrCreatePlaylistIntent,
                                0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            requestCode,
                            playIntent,
                            0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the request goes
                            // to AudioCacheService as a started-service intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent queueAndPlayIntent = new Intent(
                                    "com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                queueAndPlayIntent.putExtra(
                                    "com.obrevik.kumpulanlagufilmindia.extra.FROM_URI",
                                    audioItem.uri);
                                queueAndPlayIntent.putExtra(
                                    "com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY",
                                    true);
                                queueAndPlayIntent.putExtra(
                                    "com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(queueAndPlayIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues the download without a play request attached.
            case ContextMenuItems.QUEUE_TAIL: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent queueIntent = new Intent(
                                "com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            queueIntent.putExtra(
                                "com.obrevik.kumpulanlagufilmindia.extra.FROM_URI",
                                audioItem.uri);
                            queueIntent.putExtra(
                                "com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY",
                                false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            }
            case ContextMenuItems.UNQUEUE: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case ContextMenuItems.PLAY_NOW:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenuItems.PLAY_NEXT:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenuItems.PAUSE: {
                // Pause applies only when the position is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null) {
                    boolean isPlaying =
                        playlist.hasSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case ContextMenuItems.STOP: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying =
                        playlist.hasSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case ContextMenuItems.REWIND: {
                // For the current track of the service's playlist it seeks to 0 and resets the
                // cached size; for any other track only the cached size is reset. The list is
                // redrawn when anything changed.
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    boolean isPlaying =
                        playlist.hasSameSource(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ContextMenuItems.DELETE:
                // Removes the cached file of the item through the bound cache service, or by
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.obrevik.kumpulanlagufilmindia.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // True tells the platform the selection was consumed.
        return true;
    }

    /**
     * Records the pending request, then either runs it at once when storage writing is granted or
     * asks for the permission; the answer arrives in onRequestPermissionsResult with menuItemId as
     * request code.
     */
    private void ensureStoragePermission(int menuItemId, int position) {
        permissionRequestCode = menuItemId;
        pendingTrackIndex = position;
        int grantResult =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission before, so an explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // showPermissionDialog passes this listener for both buttons, so the
                            // switch tells OK from Cancel.
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio614793.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        menuItemId);
            }
        }
        else {
            // Maps the menu group to the RingtoneManager type.
            switch (menuItemId) {
                case ContextMenuItems.SET_RINGTONE: {
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case ContextMenuItems.SET_NOTIFICATION_SOUND: {
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ContextMenuItems.SET_ALARM_SOUND: {
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            // Clears the pending request once it has been carried out.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share positiveHandler, and a back-press or outside touch goes to cancelHandler.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveHandler)
            .setNegativeButton(android.R.string.cancel, positiveHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id passed in ensureStoragePermission, and the track
        // comes from pendingTrackIndex.
        switch (requestCode) {
            case ContextMenuItems.SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenuItems.SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenuItems.SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first; OK opens the system screen for this app's write-settings access,
     * and the result returns to onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int menuItemId, int position) {
        permissionRequestCode = menuItemId;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(
                                Uri.parse("package:com.obrevik.kumpulanlagufilmindia"));
                            startActivityForResult(permissionIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the access with
        // the install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            // The grant is judged by checking canWriteSettings again, not by resultCode.
            if (canWriteSettings()) {
                // Both must still be set; a cancel in between has reset them and the chain ends.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as telephony; PHONE_TYPE_NONE, as on devices without a phone
        // radio, does not.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These flags decide both whether the entries are added to the context menu and whether their
     * handlers act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Keeps the share action in the toolbar; when false it is removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    private void setSystemSound(int position, int type) {
        // Checked in order: storage mounted, playlist present, item at a valid position, not a
        // live stream, and telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the item, the playlist folder for asset paths
                        // and the sound type, and reports back with RINGTONE_SET or ERROR.
                        Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                        intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here are accepted; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount such as MEDIA_MOUNTED_READ_ONLY gives
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed
     * by a space and the uri when isWebLink() is true. An empty title falls back to the uri
     * alone. A non-empty result is wrapped in the listening_to format; an empty one stays empty.
     */
    private String buildListeningText(AudioItem selectedItem) {
        String listeningToText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: only album "B" gives "Song (B)", only year "1999" gives "Song (1999)",
                // and no artist, album or year leaves "Song".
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                boolean includeUri = selectedItem.isWebLink();
                if (includeUri) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += selectedItem.uri;
                }
                listeningToText = title;
            }
            else {
                // A null or empty uri as well leaves the text empty, and the caller then falls
                // back to the app name.
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    listeningToText = selectedItem.uri;
                }
            }
        }
        return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    playIntent.putExtra(
                        "com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update the RecyclerView
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the step as a user action for the playlist's advance logic.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        // Update the RecyclerView
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                PlaylistOrder playbackOrder = getShuffleMode();
                // SEQUENTIAL switches to SHUFFLE, and any other order switches back to SEQUENTIAL.
                if (playbackOrder == PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        // loadRepeatMode returns OFF when nothing is saved, so the fallbacks apply only when the
        // preferences are null. Example: nothing saved gives OFF even if the playlist's own mode
        // is ALL_TRACKS.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private PlaylistOrder getShuffleMode() {
        PlaylistOrder mode = loadShuffleMode();
        // As with repeat, nothing saved gives SEQUENTIAL, and the fallbacks apply only when the
        // preferences are null.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            }
            else {
                mode = PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored string was written with name(), so valueOf reads it back; any other
            // stored text throws IllegalArgumentException.
            mode = RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        return mode;
    }

    private PlaylistOrder loadShuffleMode() {
        PlaylistOrder mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = PlaylistOrder.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                PlaylistOrder.SEQUENTIAL.name()));
        }
        return mode;
    }

    /*
        Restore the list scroll position from
        Shared Preferences
    */
    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from getAudioPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    /*
       Save the list scroll position and the player state
       in Shared Preferences
    */
    private void saveListPosition() {

        if (layoutManager != null) {

            // The first completely visible row is stored, so the list reopens with that row at the
            // top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible item
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    // Save the current player state
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored next to
                        // the scroll position.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are on disk by the end of
                    // onPause.
                    edit.commit();
                }
            }
        }
    }


    /**
     * The playlist itself reaches the manager through setCurrentPlaylist, since the intent only
     * names the file. It must be set before startService so the service finds it.
     */
    private void savePlaylist() {
        Intent savePlaylist = new Intent(
            "com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.action.SAVE",
            null,
            Audio614793.this,
            Audio614793_PlaylistManager.class);
        savePlaylist.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
            "Audio614793_playlist.json");
        Audio614793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /**
     * Asks the manager to read the saved file if it is no older than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long requestMaxAgeMillis) {
        Intent loadIntent = new Intent(
            "com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.action.LOAD",
            null,
            Audio614793.this,
            Audio614793_PlaylistManager.class);

        loadIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
            "Audio614793_playlist.json");
        loadIntent.putExtra(
            "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS",
            requestMaxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Expanding the refresh item's action view shows the spinner; the flag records a request made
     * before the menu existed.
     */
    private void startRefreshAnimation() {
        // Without the menu item yet, start once the options menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared too, so a deferred start is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows one of two states: connected to this playlist, it enables the seek bar, syncs
     * position, duration and title, attaches the seek listener and starts progress updates;
     * otherwise it resets everything to the no-track state.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is used only when no title view is cached yet, no status
                    // text exists or the no_track text is shown, so an error message already shown
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 marks an unknown position, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater chain, which reposts itself every 1000 ms
                        // while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist; the time text follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                // The play/pause buttons follow isPlaying; setPlayPauseVisibility checks the
                // playlist match again.
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Without a seek bar in the layout the whole method does nothing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlink();
            // Rows are redrawn so no row shows a stale playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept as an always-visible action with the share icon, or removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes each time the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                PlaylistOrder playbackOrder = getShuffleMode();
                MenuItem menuItem = submenu.findItem(
                    playbackOrder == PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(repeatModeMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistView restores it when the
                // expanded playlist arrives.
                saveListPosition();
                // Have the playlist manager expand the playlist again
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are handled only with a playlist; without one the item goes to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String listeningToText = "";
                // The service's now-playing text is preferred, with the uri added for web links;
                // the local playlist's current item is the fallback, and the app name the last
                // resort.
                if (audioService != null && audioService.hasTrack()) {
                    String statusString = audioService.getNowPlayingText();
                    if (statusString != null && statusString.length() > 0)
                    {
                        if (!statusString.equals(getString(R.string.no_track))) {
                            listeningToText =
                                getString(R.string.listening_to, statusString);
                        }
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isWebLink()) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    listeningToText = buildListeningText(currentTrack);
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle items, so the superclass also receives them.
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        // Items not handled here go to the superclass.
        if (handled) {
            return handled;
        }
        else {
            // Default action for item
            return super.onOptionsItemSelected(item);
        }
    }

    // Blinks the current time while playback is not running
    private BlinkTimer timeBlinker =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips timeBlinkOn, so the time alternates between visible and
                // invisible; until setCurrentTime has cached the view, ticks do nothing.
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });

    //
    // Media Player Music Controls
    //
    private SeekBar seekBar;
    /**
     * Looked up lazily on first use by setTotalTime, setCurrentTime and setTrackTitle.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A single toast is reused, so quick toggles replace its text instead of queueing new toasts.
     */
    private Toast toast = null;

    private boolean serviceBound = false;

    private boolean serviceBinding = false; // flag to know if we are trying to bind
    // service to activity
    private boolean timeBlinkOn = false;

    /**
     * Created while the activity is constructed, on the main thread, so work posted through it
     * runs there.
     */
    private final Handler handler = new Handler();

    private void showToast(String msg) {
        // Null or empty messages show nothing.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio614793.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Used until applyToolbarColors sets theme or swatch colors.
     */
    private int highlightColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title; it is saved across re-creation and compared with the
        // no_track text elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setPlayPauseVisibility(boolean toPause) {

        // Pause is shown only when asked for and the service plays this playlist. Example: toPause
        // true while the service plays another playlist shows the play button.
        boolean canPause = toPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canPause) {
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
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlink() {
        // Does nothing until setCurrentTime has cached currentTimeView; the view is made visible
        // so blinking starts from a shown state.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service plays, and stops once it does not or once
        // onStop has cleared the seek bar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        // A -1 position is clamped to 0 by the SeekBar, matching the 0:00 text.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set in onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while null, cache actions are sent to AudioCacheService as intents
     * instead.
     */
    private AudioCacheService audioCacheService;
    private int displayRotation = -1;

    private void updateShuffleIcon(PlaylistOrder playbackOrder) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; other orders reset the
            // drawable and use the inactive color.
            switch (playbackOrder) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    // The later SRC_IN filter replaces the colorPrimary one, so ALL_TRACKS shows
                    // in highlightColor.
                    repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Request code for the write-settings screen, distinct from the menu group ids 1 to 19 used as
     * permission request codes.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private String statusText;

    /**
     * Track index from the launch intent, -1 when none; cleared once auto-play has been tried.
     */
    private int autoPlayTrackIndex = -1;

    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cache service is set to "audio_cache.dat", then mergeAndDeleteFile is called
            // with this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio614793_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // On disconnection only the flag and trackInfoLoader are cleared; audioCacheService
            // keeps its reference.
            trackInfoLoader = null;
        }
    };

    private boolean isCachedFilePresent(String path) {
        // True only with a cache service and a non-empty path whose cached file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Syncs the cache item states with the playlist and the player.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs on a background thread and reads the activity's fields directly; it reconciles each
     * playlist item's cache entry with storage and, when a service is connected, with its playback
     * state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Must be set before execute; doInBackground and onPostExecute read everything through it.
         */
        Audio614793 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist playlist = activity.playlist;
            boolean changesMade = false;
            if (playlist != null && activity.audioCacheService != null) {
                // keepCached reflects whether storage can be read; autoDownload whether downloads
                // may start.
                boolean keepCached = CacheSettings.isStorageReadable();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistMatched = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // The empty item stands in when the service plays another playlist, so no track
                    // counts as current.
                    AudioItem currentAudioItem = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(currentAudioItem);
                            // Items without a cache entry are only checked for the current-track
                            // marks below.
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.stored) {
                                    // A stored item whose file is missing, or whose storage cannot
                                    // be read, is marked as not saved.
                                    if (!(keepCached && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemSaved(key, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed and
                                // the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playlistMatched || !isCurrent)) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service; when it is neither playing nor paused it is left as it is.
                            if (playlistMatched && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the stored and downloaded states are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.hasCacheItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.stored) {
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changesMade;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changesMade) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
