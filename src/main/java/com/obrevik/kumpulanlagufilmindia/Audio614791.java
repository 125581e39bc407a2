/*
 * Shows an audio playlist in a list and drives a bound background player service, mirroring its
 * state in a control bar of buttons, seek bar, times and title. onCreate either builds the
 * playlist from resource arrays or asks Audio614791_PlaylistManager to load or expand it; those
 * results come back as local broadcasts that replace the playlist field. onStart binds
 * AudioService and registers three broadcast receivers, onServiceConnected then reconciles the
 * activity's playlist with the service's and may start a track, and onStop saves, unbinds and
 * unregisters. Playback state, position and now-playing text reach the screen through
 * AudioServiceReceiver and a one-second poller. Track info, ringtone setting and sharing run from
 * menus through dialogs, permission requests and helper services.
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
 * Acts as click listener for the control bar buttons and as item and context-menu listener for
 * PlaylistAdapter rows, so user input from both the list and the controls lands in this class.
 */
public class Audio614791 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemContextListener {

	private static boolean enabled                = true;
	/**
	 * Shared by every instance; isParentReachable queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last swatch colour passed to onToolbarSwatchReady, used as the control bar background; it
	 * stays 0 until a swatch other than -1 arrives.
	 */
	private              int                       toolbarSwatchColor;
	/**
	 * Text last written to the title view by setTrackTitle; it is saved across recreation and
	 * compared with the no_track string to decide whether the title should be cleared or
	 * refreshed.
	 */
	private              String                    statusText;
	private              AudioService                 audioService;                                   //binder to player service
	private              AudioServiceReceiver         audioServiceReceiver;                            //broadcast receiver
	/**
	 * Set and cleared only by the cacheConnection callbacks; the code below tests cacheService for
	 * null instead of this flag.
	 */
	private              boolean                      cacheBound;
	/**
	 * Null until cacheConnection connects; the download, delete and restart paths fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	private              AudioCacheService            cacheService;
	private              SetRingtoneReceiver          ringtoneReceiver;
	private              PlaylistManagerReceiver      playlistReceiver;
	/**
	 * Obtained in onCreate before onStart needs it; all three receivers go through it, so they
	 * hear only broadcasts sent inside this process.
	 */
	private              LocalBroadcastManager        localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop; onPostExecute skips the list redraw once cancelled.
	 */
	private              CacheSyncTask                cacheSyncTask;
	/**
	 * Reassigned each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private              View                         trackInfoView;                                   //the view for the dialog
	/**
	 * Vertical scroll offset of the track info text; saved only while the dialog shows, reset to 0
	 * for each new track, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * -1 until onCreate looks it up; it is passed to AppInfo.getAppName for the fallback share
	 * text.
	 */
	int appNameIndex = -1;
	/**
	 * The six track info texts feed dialog 2; a null or empty value hides that section's heading,
	 * divider and text, and all six survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	//set to the clicked item temporarily while its TrackInfo is being retrieved
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;                                    //the AsyncTask to get metadata/info for the pendingItem
	/**
	 * Url of the last live stream whose status fetch failed with an HTTP error or a non-status
	 * page; volatile so a write from the task callback is visible to isNewTrackInfoUrl on the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	private boolean              playlistExpandable; //see if the playlist needs to be expanded
	private boolean              freshStart;         //did the activity just start?
	private boolean              configChanging;     //is a configuration change occurring?
	/**
	 * Set in onCreate; playTrackAt, refreshPlayerUi and the receivers call it directly, so they
	 * assume onCreate has already run.
	 */
	protected RecyclerView                recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefresh is
	 * false; startRefreshAnimation defers through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	private boolean  startProgressWhenReady; //does the playlist refresh animation need to be restarted?
	/**
	 * Decides whether the options menu keeps its refresh item; true whenever the playlist is
	 * expandable, and saved across recreation.
	 */
	private boolean  needRefresh;
	/**
	 * True from the moment dialog 2 is shown until its OK button or cancel; onPrepareDialog fills
	 * the dialog only while it is set, and onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the screen displays; it can be replaced by the service's own list on connect or by
	 * the manager's staged list after a load or expand broadcast.
	 */
	private Playlist playlist;
	private CacheEventListener cacheListener;
	/**
	 * These views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so the
	 * next use looks them up again.
	 */
	private SeekBar      seekBar;
	private TextView     currentTimeView;
	private TextView     totalTimeView;
	private TextView     trackTitleView;
	private ImageButton  playButton;
	private ImageButton  pauseButton;
	/**
	 * -1 means no request is waiting; otherwise they carry the ringtone type (1 ringtone, 2
	 * notification, 3 alarm) and the row position across the permission dialogs and the system
	 * settings screen.
	 */
	private int          pendingRingtoneType = -1;
	private int          pendingTrackIndex   = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode   = PlayerType.STREAM;
	private Toast             toast         = null;            //show status as a toast to stay out of the way
	/**
	 * Starting tint until applyControlColors runs in onCreate; play, pause, prev, next, times and
	 * title use it, and the shuffle and repeat icons switch to it while their mode is on.
	 */
	private int               toolbarColor  = -536870913;
	/**
	 * Tint of the shuffle and repeat icons in their off state; applyControlColors derives it from
	 * the toolbar theme, falling back to toolbarColor when no theme resolves.
	 */
	private int               accentColor   = -536870913;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean           serviceBound         = false;
	/**
	 * True from bindService until onStop; it keeps onStart from binding a second time while a
	 * connection is still pending.
	 */
	private boolean           serviceBinding       = false;
	/**
	 * Context menu switches; each gates both adding its entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean           ringtoneMenuEnabled      = true;
	private boolean           notificationMenuEnabled  = true;
	private boolean           alarmMenuEnabled         = true;
	private boolean           shareMenuEnabled         = true;
	/**
	 * When true the share action sits in the toolbar with its own icon; when false it is removed
	 * from the menu.
	 */
	private boolean           shareInToolbar       = true;
	/**
	 * Flipped on every blink tick so the current time alternates between shown and hidden.
	 */
	private boolean           blinkVisible         = false;
	/**
	 * Created with the activity on the main thread, so the runnables posted from task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler          = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int        rotation         = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used so a launch starts playback at most once.
	 */
	private int        autoPlayIndex    = -1;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title and type reported to analytics by the base activity.
		return getString(R.string.Audio614791_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected void setContentView() {
		// audio_main must supply the views onCreate looks up: the music_controls stub, the
		// recycler and contentAdLayout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The empty body keeps the superclass's handling from running when the user leaves the screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Called back once bindService from onStart or playTrackAt succeeds; it is where playlist
	 * reconciliation and deferred auto-play happen, because audioService is still null during
	 * onCreate.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			//get reference to service
			LocalBinder binder = (LocalBinder) service;
			// The binder hands over a reference to the service instance; the checks below tolerate
			// it being null.
			audioService       = (AudioService) binder.service.get();
			serviceBound       = true;
			// Runs first so the control bar reflects whatever the service is already doing before
			// the playlist is reconciled.
			refreshPlayerUi();
			if (audioService != null) {
				// A Paused broadcast sent before the receiver was registered would have been
				// missed, so the blink is started here from the service's current state.
				if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					//update blink (may have missed Paused broadcast)
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			// If the service already holds a non-empty list from the same source, the activity
			// adopts that very object so index and state stay shared; if the service has no list,
			// it gets the activity's. A non-empty list from another source is left in the service
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.hasSameSource(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// resumePosition 0 and auto-resume off make the next play start from the
					// track's beginning.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// An AutoPlayTrack index from the launching intent takes precedence over the
				// fresh-start rule. Both are cleared so playback is started only once per launch. A
				// track already playing, or paused in this list, is not interrupted.
				boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameSource(audioService.getPlaylist()));
				// Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
				// plays and both autoPlayIndex and freshStart are cleared; if this list is already
				// paused in the service, nothing plays but both are still cleared.
				if (autoPlayIndex >= 0) {
					if (mayAutoPlay) {
						playTrackAt(autoPlayIndex);
					}
					autoPlayIndex = -1;
					freshStart    = false;
				} else if (freshStart) {
					if (mayAutoPlay) {
						playTrackAt(0);
					}
					freshStart = false;
				}
			}
			// Icons are set after reconciliation because getShuffleMode and getRepeatMode fall
			// back to the playlist and service when no preference exists.
			updateShuffleIcon(getShuffleMode());
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference, which lets playTrackAt
			// rebind later.
			serviceBound = false;
		}
	};
	/**
	 * Points the cache service at the shared audio_cache.dat and passes it the activity-specific
	 * Audio614791_cache.dat through mergeAndDeleteFile.
	 */
	private final ServiceConnection cacheConnection    = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			//get reference to service
			LocalBinder binder = (LocalBinder) service;
			cacheService       = (AudioCacheService) binder.service.get();
			cacheBound         = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio614791_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// The listener is dropped with the connection, since it belongs to the service
			// instance that went away.
			cacheListener  = null;
		}
	};
	/**
	 * Each tick toggles the current-time view: blinkVisible starts false, so the first tick hides
	 * the time and the next shows it. stopBlink forces the view visible but leaves blinkVisible as
	 * it was, so a restarted blink may begin by showing.
	 */
	private       BlinkTimer                   blinkTimer         = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// onCreate prepares views, restores saved state, reads the launching intent, then obtains
		// the playlist either directly or through the playlist manager service; playback waits for
		// the service connection.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio614791_activity_title);
		//inflate the controls (once)
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		// The stub exists only on first inflation; after inflate it is replaced in the hierarchy,
		// so a second lookup finds null and this block is skipped.
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking a
			// new one.
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
		}
		//set up control event listeners (on optional buttons)
		if (playButton == null) {
			// Play and pause are optional in the layout; setPlayPauseVisible repeats the same lazy
			// lookup.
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
		// The prev, next, shuffle and repeat buttons are optional too; any missing one is simply
		// not wired.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The recycler is required: setHasFixedSize is called on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up once; a recreated instance starts again at -1 and repeats the lookup.
		if (appNameIndex == -1) {
			appNameIndex = AppInfo.getAppIndex(this);
		}
		boolean orientationChanged = false;
		// Saved state is present only after recreation, such as a rotation or process restart; the
		// keys must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			//retrieve the track info dialog box, if any
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must stay identical to the one used in onSaveInstanceState, or the
			// failed-url memory is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track info fetch was in progress when the activity was
			// torn down.
			orientationChanged = (pendingItem != null);
			if (pendingItem != null) {
				orientationChanged = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText     = savedInstanceState.getString("StatusText");
			// Restores the last title at once, before the service reconnects and refreshes it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh            = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Opened from the playback notification means the service is already running, so this does
		// not count as a fresh start.
		boolean fromNotification = false;
		Intent intent            = getIntent();
		if (intent != null) {
			autoPlayIndex    = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: a launcher start gives true; a rotation (saved state) or a notification tap
		// gives false. Only a fresh start may auto-play track 0.
		freshStart = (savedInstanceState == null && !fromNotification);
		// While the manager is already loading or expanding, its result will arrive as a
		// broadcast, so no new request is sent.
		if (!Audio614791_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio614791_track_types,
			                                         R.array.Audio614791_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				//load the saved playlist, unless track info was being shown
				long maxLoadAge = (showingTrackInfo || orientationChanged ? 0 : 86400000L);
				// Example: with the track info dialog open or a fetch interrupted, maxLoadAge is 0
				// instead of one day (24 × 60 × 60 × 1000 = 86,400,000 ms).
				loadPlaylist(maxLoadAge);
			} else {
				//create playlist from R.array.Audio614791_track_*
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id string for the list it stages.
				builder.id = "Audio614791/playlist_6";
				// Title, description and type arrays are read in parallel with the file array,
				// index by index.
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
				                     R.array.Audio614791_track_files, R.array.Audio614791_track_titles,
				                     R.array.Audio614791_track_descriptions,
				                     R.array.Audio614791_track_types);
				// Shuffle and repeat come from saved preferences, so the list opens in the mode
				// the user last chose.
				trackBuilder.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
				trackBuilder.order = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				// Creates the adapter; its auto-play step is skipped here because audioService is
				// still null before onStart binds.
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the restored flags are kept; only a first start computes them while
			// the manager is busy.
			if (savedInstanceState == null) {
				needRefresh = Playlist.isExpandable(this, R.array.Audio614791_track_types,
				                                      R.array.Audio614791_track_files);
				playlistExpandable = needRefresh;
			}
			// refreshItem does not exist yet, so this only records startProgressWhenReady and
			// onCreateOptionsMenu starts the animation later.
			if (Audio614791_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//load banner ad, if applicable
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		//remember the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Stored for later comparison; the display may be null, in which case rotation stays -1.
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyControlColors to take colours from the toolbar theme.
		applyControlColors(-1);
	}

	private void applyControlColors(final int swatchColor) {
		//apply toolbar colors
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
			}
		} else {
			toolbarColor = swatchColor;
		}
		// The accent starts equal to toolbarColor and is replaced by the theme's secondary colour
		// when the theme resolves, which is what the off-state shuffle and repeat icons show.
		accentColor  = toolbarColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeId), toolbarColor);
		}
		// Controls that are present are tinted with SRC_IN, so the colour replaces the icon's own
		// colour inside its shape.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		//tint track_title color
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the accent (off) tint; updateShuffleIcon and
		// updateRepeatIcon switch them to toolbarColor when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int contentColor) {
		// A swatch of -1 leaves the control bar background unchanged, but the content colour is
		// still applied to the controls.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyControlColors(contentColor);
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		// Runs on every return to the foreground, undoing what onStop tore down: bind the player,
		// register receivers, redraw the controls.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		// Skipped while a bind is still pending or already connected, so a quick stop and start
		// does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			//start and bind AudioService
			Context context = this;
			// An explicit intent with the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent   = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so registration pairs up with each start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Ringtone results arrive here as RINGTONE_SET or ERROR broadcasts from
		// SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Load, expand, save and error results of Audio614791_PlaylistManager arrive through this
		// receiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Redraws with whatever is known now; the service connection redraws again once it
		// arrives.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist can go stale, so a fixed resource list skips this.
		if (playlistExpandable) {
			AdHelper.refresh();
			// EXPANDED triggers another expand and SAVED triggers a load if the saved copy is more
			// than a day old; any other status does nothing here.
			PlaylistStatus status = Audio614791_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				//the playlist has been saved; reload it if it is older than a day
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
		// The first visible row is stored on every pause so restoreListPosition can return to it.
		saveListPosition();
		// Reset here after being set in onRetainCustomNonConfigurationInstance.
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		//load ad here, if applicable
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is staged and saved before the activity goes to the background,
		// unless the manager is already saving or expanding (an expand saves its own result).
		if (playlistExpandable && !Audio614791_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is staged and saved before the receivers are unregistered; the
			// PLAYLIST_SAVED reply is therefore not received, which is fine because nothing acts
			// on it.
			savePlaylist();
		}
		// The sync task reads the bound services, so it is cancelled before they are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService is called while the bind is still pending as well, so a connection that
		// has not arrived yet is dropped too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound   = false;
			serviceBinding = false;
		}
		// Receivers are unregistered and nulled so the next onStart registers them again.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null trackTitleView makes refreshPlayerUi reload the now-playing text, and a null
		// seekBar makes the position broadcast do nothing until refreshPlayerUi finds the view
		// again.
		trackTitleView   = null;
		seekBar          = null;
		// Also clears startProgressWhenReady, so a stopped screen does not restart the animation
		// when its menu is rebuilt.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running track info task is cancelled so its callback does not touch this finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// References are cleared before super.onDestroy; the service itself is unbound in onStop.
		pendingItem   = null;
		audioService  = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		//called when a configuration change is occurring
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);
		//keep track of any open dialogs
		if (pendingItem != null) {
			// Saving the pending item lets onCreate see that a fetch was interrupted and avoid a
			// stale playlist load.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Keeps the failed-url memory so a recreated screen does not retry that stream's status.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate falls back to 0.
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
		// Restored in onCreate so the refresh animation and menu item survive rotation.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks Audio614791_PlaylistManager to expand the playlist from the track resource arrays. A
	 * builder carrying only the id, modes and activity class is staged through the static
	 * setCurrentPlaylist before the service starts. The result is saved to Audio614791_playlist.json
	 * afterwards.
	 */
	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the track resource arrays; the manager
		// replies with PLAYLIST_EXPANDED or an ERROR broadcast.
		final Context context  = this;
		// The application context keeps the service intent free of a reference to this activity.
		Intent        mgrIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.EXPAND", null,
		                                     context.getApplicationContext(),
		                                     Audio614791_PlaylistManager.class);
		// The staged builder carries only id, modes and activity class; the tracks come from the
		// resource ids sent as extras.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id as the playlist built in onCreate.
		builder.id = "Audio614791/playlist_6";
		builder.startMode = Playlist.PlaylistStartMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// Staged through the manager's static slot before the service starts, since a Playlist is
		// not sent through the intent.
		Audio614791_PlaylistManager.setCurrentPlaylist(builder.build());
		//pass the playlist resources to the PlaylistManager
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614791_track_files);
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614791_track_titles);
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                   R.array.Audio614791_track_descriptions);
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                   R.array.Audio614791_track_types);
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
		                   "Audio614791_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager writes the result to the same json file
		// loadPlaylist reads, which is why onStop skips its own save while an expand runs.
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mgrIntent);
		// Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		//re-create list
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later playlists are swapped into it so the recycler keeps
		// its adapter instance.
		if (recyclerView.getAdapter() == null) {
			final Context currentContext = this;
			int itemLayoutId    = R.layout.audio_list_row_audio614791;
			PlaylistAdapter adapter = new PlaylistAdapter(currentContext, this, this,
			                                                     playlist, itemLayoutId);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
		restoreListPosition();
		// The same auto-play rule as onServiceConnected, for a playlist that arrives after the
		// service connected. Example: freshStart with the service stopped plays track 0; with this
		// list paused in the service nothing plays.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean isSamePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (freshStart) {
				boolean isSamePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			// Cleared whenever the service is bound, even when an AutoPlayTrack index was used
			// instead.
			freshStart = false;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as the recycler's NO_POSITION of -1, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts playback of one row in this playlist; nothing is sent if the adapter has no item at
	 * that position or the service reference is null.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			// The index is set before the service receives the list, so the list carries the
			// chosen track.
			playlist.setCurrentIndex(position);
		}
		// The item is looked up through the adapter only to confirm the row exists; the service
		// gets the index, not the item.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem         item    = (adapter != null ? adapter.getItem(position) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setAutoResume(false);
				// The play action comes from the service itself, and TRACK_INDEX tells it which
				// track to start.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling the cached view makes refreshPlayerUi reload the now-playing text for
				// the new track.
				trackTitleView = null;
				// The service reference survives onServiceDisconnected, so this branch rebinds
				// after a lost connection instead of only redrawing.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat live in this named file; the list position uses the activity's own
		// preferences in restoreListPosition and saveListPosition.
		return getSharedPreferences("com.obrevik.kumpulanlagufilmindia.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
		// The mode is pushed to the service and the playlist, then shown and persisted, so the
		// next getRepeatMode reads it from preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences      prefs  = getPrefs();
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a following getRepeatMode sees the new value.
				editor.commit();
			}
		}
		// Menu choices pass null and get no toast; the control bar button passes a message.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void setShuffleMode(final Playlist.PlaylistOrder playlistOrder, final String toast) {
		// Choosing SHUFFLE reshuffles immediately; SEQUENTIAL only changes the order field here.
		if (playlist != null) {
			playlist.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is updated separately because it can be a different object from the
		// activity's list.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = playlistOrder;
			if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE) {
				// When the activity adopted the service's playlist in onServiceConnected, both
				// references name one list that was just shuffled above. The second shuffle is
				// skipped whenever servicePlaylist.hasSameOrder(playlist) is true.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		// Persisted like repeat mode; getShuffleMode reads this value first.
		updateShuffleIcon(playlistOrder);
		SharedPreferences      prefs  = getPrefs();
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistOrder.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The preference wins; the fallbacks apply only when the preferences object is null,
		// because loadRepeatModePref supplies OFF for a missing key.
		Playlist.RepeatMode savedRepeatMode = loadRepeatModePref();
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	private Playlist.PlaylistOrder getShuffleMode() {
		// Same order as getRepeatMode: saved preference, then playlist, then service, then
		// SEQUENTIAL.
		Playlist.PlaylistOrder savedPlaylistOrder = loadShuffleModePref();
		if (savedPlaylistOrder == null) {
			if (playlist != null) {
				savedPlaylistOrder = playlist.order;
			} else if (audioService != null) {
				savedPlaylistOrder = audioService.getPlaylistOrder();
			} else {
				savedPlaylistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return savedPlaylistOrder;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields "OFF"; a stored name that matches no constant would make
			// valueOf throw IllegalArgumentException.
			String prefValue = prefs.getString("REPEAT_MODE",
			                                   Playlist.RepeatMode.OFF
					                                   .name());//default if not found is off
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(prefValue);
			return repeatMode;
		}
		return null;
	}

	private Playlist.PlaylistOrder loadShuffleModePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields "SEQUENTIAL"; an unknown stored name would make valueOf throw
			// IllegalArgumentException.
			String prefValue = prefs.getString("PLAYLIST_MODE",
			                                   Playlist.PlaylistOrder.SEQUENTIAL
					                                   .name());//default if not found is sequential
			Playlist.PlaylistOrder playlistOrder = Playlist.PlaylistOrder.valueOf(prefValue);
			return playlistOrder;
		}
		return null;
	}

	private void restoreListPosition() {
		// Reads the activity's private preferences; a missing listIndex scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int      index;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		// Stores the scroll position and, if a playlist exists, its player state and current
		// index.
		int      listIndex;
		SharedPreferences      prefs  = null;
		SharedPreferences.Editor editor = null;
		if (layoutManager != null) {
			// Example: with rows 3 to 9 fully visible, 3 is saved; with no fully visible row,
			// NO_POSITION becomes 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					//save currently playing track info, if any
					if (playlist != null) {
						// The player state's enum name is stored so it can be read back as a
						// string.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously; this also runs from the refresh menu action
					// before an expand.
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with an explicit icon, or removed from the
		// menu entirely.
		if (shareInToolbar) {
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
		// The refresh item exists only for expandable playlists; a deferred animation from
		// startRefreshAnimation starts as soon as the item is found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		//prepare 'shuffle' and 'repeat' menus
		MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleRoot != null) {
			SubMenu subMenu = shuffleRoot.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistOrder currentShuffleMode = getShuffleMode();
				MenuItem selectedShuffleItem;
				int shuffleItemId;
				// Every order other than SEQUENTIAL checks the shuffle-on entry.
				if (currentShuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				} else {
					shuffleItemId = R.id.shuffle_mode_on;
				}
				selectedShuffleItem = subMenu.findItem(shuffleItemId);
				if (selectedShuffleItem != null) {
					selectedShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
		if (repeatRoot != null) {
			SubMenu subMenu = repeatRoot.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int repeatItemId;
				MenuItem selectedRepeatItem;
				// OFF and any unlisted mode both check the repeat-off entry.
				switch (currentRepeatMode) {
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}
				selectedRepeatItem = subMenu.findItem(repeatItemId);
				if (selectedRepeatItem != null) {
					selectedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// ok marks items handled here; unhandled or ignored items fall through to the superclass.
		boolean ok     = false;
		switch (item.getItemId()) {
			case R.id.share:
				// Share text is picked in priority order: the service's now-playing text plus a
				// web url, else this playlist's current item, else the app name.
				String shareBody = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						shareBody = getString(R.string.listening_to, nowPlayingText);
					}
					//add current track url, if any
					AudioItem currentItem = audioService.getCurrentItem();
					// Example: now-playing "Song A" with a web-link item gives the listening_to
					// text for "Song A" followed by a space and the item's uri.
					if (currentItem != null && currentItem.isWebLink()) {
						if (shareBody.length() > 0) {
							shareBody = shareBody + " ";
						}
						shareBody = shareBody +
						currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildShareText already wraps its result in listening_to, or returns empty.
					shareBody = buildShareText(playlist.getCurrentItem());
				}
				// Example: no service track and no current index leave shareBody empty, so the app
				// name is shared instead.
				if (shareBody.length() == 0) {
					shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
				}
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);
				ok = true;
				break;
			// The shuffle cases leave ok false, so the item also reaches the superclass after the
			// mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			// Repeat changes apply only when a playlist exists; otherwise the item falls through
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ok = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ok = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ok = true;
				}
				break;
			case R.id.goto_current_track:
				// This entry shows the no_current_track message without checking what is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ok = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop action is sent only when the service reference is held, yet the
					// item counts as handled either way.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				ok = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the list can return to it once
				// the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				ok = true;
				break;
		}
		// Returning true stops further handling; false lets the base activity process the item.
		return (ok ? true : super.onOptionsItemSelected(item));
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service holds a list from the same source as this screen's playlist;
		// most UI updates and broadcasts are gated on it.
		return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry (group 6) is added only when the row has an item; the other
				// entries depend only on their switches.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony hardware; notification and alarm entries do not.
			if (ringtoneMenuEnabled && hasPhoneHardware()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position assigned when the context menu was built; -1 goes
		// straight to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			String shareBody = "";
			AudioItem trackItem;
			int groupId      = item.getGroupId();
			switch (groupId) {
				// Write-settings permission is checked first; once held, the storage permission
				// step follows and finally the ringtone is set.
				case 1: //Set as Ringtone
					if (ringtoneMenuEnabled) {
						// The ringtone type number (1, 2 or 3) doubles as the permission request
						// code that onRequestPermissionsResult switches on.
						if (canWriteSettings()) {
							requestStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					return true;
				case 2: //Set as Notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					return true;
				case 3: //Set as Alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					return true;
				// Shares one row through ACTION_SEND, falling back to the app name when
				// buildShareText returns nothing.
				case 4:
					// Share current Audio item
					Intent share;
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								shareBody = buildShareText(audioItem);
								if (shareBody.length() == 0) {
									shareBody = getString(R.string.listening_to,
									                      AppInfo.getAppName(this, appNameIndex));
								}
								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
							} else {
								share = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
								               Toast.LENGTH_LONG).show();
							}
						} else {
							share = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					return true;
				// Storing the item and showing dialog 3 starts the fetch: onPrepareDialog for
				// dialog 3 launches the right info task for pendingItem.
				case 6: //Audio Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingItem = audioItem;
							showDialog(3); //getting track info
						}
					}
					return true;
				// Download-then-play: a play intent for the service is wrapped in a PendingIntent
				// and handed to the download, to run once the file is cached. Live streams and
				// non-downloadable items are skipped.
				case 11: //download & play
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isDownloadable()) {
							if (!currentItem.source.isLiveStream()) {
								// The autoplay PendingIntent and the load PendingIntent each take
								// their request code from RequestCodes.next().
								int requestCode = RequestCodes.next();
								Playlist localPlaylist  = playlist;
								String        currentTitle   = currentItem.title;
								//start/bind Audio Service
								Context context = Audio614791.this;
								Intent  intent  = new Intent("com.obrevik.kumpulanlagufilmindia.audio.action.PLAY", null, context,
								                             AudioService.class);
								intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", position);
								intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
								if (localPlaylist != null) {
									intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_ID", localPlaylist.id);
								}
								intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_MANAGER_PREFIX",
								                Audio614791_PlaylistManager.getActionPrefix());
								if (currentTitle != null && !currentTitle.isEmpty()) {
									intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TITLE", currentTitle);
								}
								// Lets the service reload this playlist from its json file when it
								// handles the play intent without the list in memory.
								Intent loadIntent = Audio614791_PlaylistManager.createLoadIntent(Audio614791.this,
								                                                               "Audio614791_playlist.json");
								PendingIntent pendingLoadIntent =
										PendingIntent.getService(Audio614791.this, RequestCodes.next(), loadIntent, 0);
								intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
								// Flags 0 create or reuse a PendingIntent matching this intent and
								// request code.
								PendingIntent autoplayIntent =
										PendingIntent.getService(Audio614791.this, requestCode, intent, 0);
								if (autoplayIntent != null) {
									//download, then let AudioService play the track
									if (cacheService != null) {
										// With the cache service bound the download is queued
										// directly; otherwise the same request travels as a
										// DOWNLOAD intent with AUTOPLAY set.
										cacheService
												.enqueueDownload(currentItem.uri, false, true, autoplayIntent);
									} else {
										Context downloadContext = getApplicationContext();
										intent =
												new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD", null,
												           downloadContext, AudioCacheService.class);
										intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", currentItem.uri);
										intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", true);
										intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT", autoplayIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Audio614791.this,
									               R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									     .show();
								}
							}
						}
					}
					return true;
				// Plain download without playback, using the bound cache service when present and
				// a DOWNLOAD intent with AUTOPLAY false otherwise.
				case 12: //download
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null && currentItem.isDownloadable()) {
							if (!currentItem.source.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(currentItem.uri);
								} else {
									Context downloadContext = getApplicationContext();
									Intent  i               =
											new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD", null, downloadContext,
											           AudioCacheService.class);
									i.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", currentItem.uri);
									i.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
					return true;
				case 13: //stop download
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							cacheService.cancelDownload(currentItem.uri);
						}
					}
					return true;
				case 14: //play
					// Play and stream both go through playTrackAt; the service decides how the
					// track is fetched.
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 15: //stream
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16: //pause
					// Pause and stop act only on the row that is current in the list the service
					// is playing.
					if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					return true;
				case 17: //stop
					if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					return true;
				case 18: //restart from the beginning
					boolean  refresh = false;
					// For the current track the service seeks to 0 and the cached size resets; for
					// any other row only the cached size resets, which needs the bound cache
					// service.
					if (audioService != null && playlist != null) {
						if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							refresh = true;
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(position), 0);
							}
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(position), 0);
							refresh = true;
						}
					}
					// The list is redrawn only if something was reset.
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					return true;
				case 19: //remove
					// Deletes the row's cached file through the bound service, or through a DELETE
					// intent when it is not bound.
					if (playlist != null) {
						trackItem = playlist.getItem(position);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(trackItem.uri);
							} else {
								Context context         = getApplicationContext();
								Intent  removeIntent =
										new Intent("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE", null, context,
										           AudioCacheService.class);
								removeIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", trackItem.uri);
								startService(removeIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void requestStoragePermission(int ringtoneType, int position) {
		// Records the request first so the permission callback and dialog handlers can finish it
		// later.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		//check for permission to write external storage
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the confirm dialog explains first and only OK
			// starts the permission request.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  @Override
					                  public void onClick(final DialogInterface dialog, final int which) {
						                  switch (which) {
							                  case DialogInterface.BUTTON_POSITIVE: //yes
                                                  //request permission
                                                  ActivityCompat.requestPermissions(
                                                                  Audio614791.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRingtoneType);
								                  break;
							                  case DialogInterface.BUTTON_NEGATIVE: //no
							                  default:
								                  pendingRingtoneType = -1;
								                  pendingTrackIndex   = -1;
								                  break;
						                  }
					                  }
				                  }, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The request code equals ringtoneType, so the result arrives in case 1, 2 or 3 of
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  ringtoneType);
			}
		} else {
			//permission granted and acted on
			switch (ringtoneType) {
				// Permission already held: the matching RingtoneManager type is applied at once
				// and the pending request is cleared.
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog =
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				                         .setPositiveButton(android.R.string.ok, onClickListener)
				                         .setNegativeButton(android.R.string.cancel, onClickListener)
				                         .setOnCancelListener(cancelListener)
				                         .create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Cases 1 to 3 match the ringtone types used as request codes; other codes go to the
		// superclass.
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as after an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		// Stored before the dialog so onActivityResult can continue with the same type and row
		// after the settings screen.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  @Override
			                  public void onClick(final DialogInterface dialog, final int which) {
				                  switch (which) {
					                  case DialogInterface.BUTTON_POSITIVE: //yes, open settings
						                  // Opens the system write-settings page for this package;
						                  // request code 50 brings the answer to onActivityResult.
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse("package:com.obrevik.kumpulanlagufilmindia"));
						                  startActivityForResult(intent, 50);
						                  break;
					                  case DialogInterface.BUTTON_NEGATIVE: //no
					                  default:
						                  pendingRingtoneType = -1;
						                  pendingTrackIndex = -1;
						                  break;
				                  }
			                  }
		                  }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the permission is granted at install, so this returns true.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
				!Settings.System.canWrite(this)) {
			return false;
		} else {
			return true;
		}
	}

	private void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
		// Called from the stream info callback; the task and item are released at once and the
		// dialog work is posted to the UI thread.
		trackInfoTask = null;
		pendingItem   = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					//remove the "please wait" Dialog
					removeDialog(3);
					// No metadata, or the empty metadata object, shows only the item title and
					// hides the stream section.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item "Radio One" with song "Tune" gives "Radio One", two line
						// separators, then "Tune"; an empty song title leaves just "Radio One".
						String endl = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = trackItem.title + endl + endl + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}
						String on  = getString(R.string.metadata_status_online);
						String off = getString(R.string.metadata_status_offline);
						// Builds five lines: online or offline (serverStatus other than 0 means
						// online), current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = (trackMetadata.serverStatus != 0 ? on : off) + endl
								+ getString(R.string.metadata_current_listeners,
								            trackMetadata.currentListeners,
								            trackMetadata.uniqueListeners) + endl
								+ getString(R.string.metadata_peak_listeners,
								            trackMetadata.peakListeners) + endl
								+ getString(R.string.metadata_max_listeners,
								            trackMetadata.maxListeners) + endl +
								getString(R.string.metadata_bitrate,
								          trackMetadata.bitrate);
					}
					// Stream metadata has no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					//add item description
					trackInfoDescription = trackItem.description;
					// New info always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); //track info
					isNewTrackInfoUrl(trackItem.uri);
				}
			});
		}
	}

	/**
	 * The fetch has ended, so a cancel or a saved state no longer refers to its task or item.
	 */
	private void resetTrackInfo() {
		trackInfoTask = null;
		pendingItem   = null;
	}

	/**
	 * New texts are shown from the top; only a restored dialog keeps its saved scroll offset.
	 */
	private void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is built anew for each track, so no view state of an earlier track
	 * carries over.
	 */
	private void prepareTrackInfoDialog() {
		// Removing the managed dialog makes the next showDialog(2) run onCreateDialog again, which
		// inflates a fresh trackInfoView.
		removeDialog(2);
	}

	/**
	 * Static class holding the activity explicitly, so the task's listener reaches activity state
	 * through the outer field.
	 */
	static final class StreamInfoListener implements ShoutcastInfoTask.DownloadListener {
		final Audio614791 outer;
		final AudioItem item;

		StreamInfoListener(final Audio614791 audioActivity, final AudioItem item) {
			this.outer = audioActivity;
			this.item = item;
		}

		@Override
		public final void onSuccess(final TrackMetadata result) {
			// showTrackInfo posts to the activity's handler, so the dialog work happens on the UI
			// thread.
			this.outer.showTrackInfo(this.item, result);
		}

		// the text is only kept for the status codes -3 and -1
		@Override
		public final void onError(final String url, final int code) {
			// Remembering the url makes isNewTrackInfoUrl return false for it, so the next request
			// for that stream skips the download.
			if (code == ShoutcastInfoTask.HTTP_ERROR || code == ShoutcastInfoTask.NOT_A_STATUS_PAGE) {
				this.outer.lastBadHtml = url;
			}
		}
	}

	/**
	 * Fills the track info dialog with the received track info, or with blanks if there is none.
	 */
	static final class FileInfoListener implements TrackInfoListener {
		final Audio614791 outer;
		final AudioItem item;

		FileInfoListener(Audio614791 activity, AudioItem item) {
			super();
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo curTrackInfo) {
			// Runs the steps in order: close the wait dialog, release the task, fill the fields,
			// reset the scroll, mark the dialog showing, discard the cached dialog and show a new
			// one.
			this.outer.removeDialog(3);
			this.outer.resetTrackInfo();
			this.outer.trackInfoTitle = this.item.title;
			// A null TrackInfo leaves artist, album and year empty, so those sections are hidden.
			if(curTrackInfo != null) {
			   this.outer.trackInfoArtist = curTrackInfo.artist;
			   this.outer.trackInfoAlbum = curTrackInfo.album;
			   this.outer.trackInfoYear = curTrackInfo.year;
			}
			else {
			   this.outer.trackInfoArtist = "";
			   this.outer.trackInfoAlbum = "";
			   this.outer.trackInfoYear = "";
			}

			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.updateTrackInfoViews();
			this.outer.showingTrackInfo = true;
			this.outer.prepareTrackInfoDialog();
			this.outer.showDialog(2);
		}
	}

	/**
	 * Posted when an asset cannot be opened: shows title and description only, with the other
	 * sections hidden.
	 */
	static final class PlainTrackInfo implements Runnable {
		final Audio614791 outer;
		final AudioItem item;

		PlainTrackInfo(Audio614791 activity, AudioItem item) {
			super();
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// The order matches FileInfoListener, with the cached dialog discarded before the
			// fields are set.
			this.outer.removeDialog(3);
			this.outer.resetTrackInfo();
			this.outer.prepareTrackInfoDialog();
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.updateTrackInfoViews();
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports the failure to get track info.
	 */
	static final class TrackInfoFailed implements Runnable {
		final Audio614791 outer;

		TrackInfoFailed(Audio614791 activity) {
			super();
			this.outer = activity;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	private boolean isNewTrackInfoUrl(final String urlVal) {
		// Example: with lastBadHtml null any non-null url counts as new; once a url has failed,
		// that same url returns false.
		return (urlVal != null && !urlVal.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
			case 2: //Track Info
				inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field because onPrepareDialog and
				// onSaveInstanceState both need it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				                .setView(trackInfoView)
				                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					                // Both OK and cancel clear showingTrackInfo, so
					                // onPrepareDialog stops filling the view and recreation does
					                // not reopen it.
					                @Override
					                public void onClick(final DialogInterface dialog, final int which) {
						                showingTrackInfo = false;
					                }
				                })
				                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					                @Override
					                public void onCancel(final DialogInterface dialog) {
						                showingTrackInfo = false;
					                }
				                })
				                .create();
				break;
			case 3: //Getting Track Info
				// Indeterminate, because the info tasks report no progress.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running task; if no task is running the
				// dialog just closes.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						//cancel the download task
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem   = null;
							removeDialog(3);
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// For dialog 2 the fields are shown; for dialog 3 the fetch for pendingItem starts, each
		// time the dialog is shown.
		super.onPrepareDialog(id, dialog);
		TextView       tv;
		View           headingView;
		View           lineView;
		if (id == 2) {
			// Without the flag or the inflated view there is nothing to fill.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			//set the fields with new values and make sure they're visible
			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			// An empty title shows the track_has_no_title text instead of hiding the row.
			if (tv != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					tv.setText(trackInfoTitle);
				} else {
					tv.setText(getString(R.string.track_has_no_title));
				}
			}
			//ARTIST
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			// Each section (artist, album, year, stream, description) shows its heading, divider
			// and text when its value is non-empty, and hides all three otherwise.
			lineView = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			//ALBUM
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			//YEAR
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			//SHOUTCAST
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			//DESCRIPTION
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The saved scroll is applied only when a description is present.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the new text is laid out; scrolling
						// before layout would be clamped.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			//start AsyncTask to get metadata as needed
			final AudioItem result = this.pendingItem;
			// Chooses a task by item kind: stream status for live streams, asset or file tag
			// reading for local tracks.
			if (result != null) {
				// A stream url that failed before skips the download and shows the dialog with
				// empty metadata.
				if (result.source.isLiveStream()) {
					//live stream: download the metadata if this url hasn't failed before
					if (isNewTrackInfoUrl(result.uri)) {
						// The task is stored in trackInfoTask so cancelling dialog 3 or destroying
						// the activity can cancel it.
						pendingItem = result;
						// The listener captures the item, so the result is matched to the row that
						// was asked about.
						ShoutcastInfoTask httpTask =
								new ShoutcastInfoTask(new StreamInfoListener(this, result));
						trackInfoTask = httpTask;
						//start the download task
						httpTask.execute(result.uri);
					} else {
						//no updated metadata available; proceed w/o it
						showTrackInfo(result, TrackMetadata.empty());
					}
				} else {
					//track is on the device
					pendingItem = result;
					// Asset and file tasks share one listener that fills the dialog from the
					// TrackInfo result.
					final TrackInfoListener listener = new FileInfoListener(this, result);
					if (result.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// Example: playlist folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; a null or empty folder opens "a.mp3".
							String audioFileName = result.uri;
							String assetFolder   = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								audioFileName = assetFolder + "/" + audioFileName;
							}
							// openFd can throw IOException, for example when the asset does not
							// exist or is stored compressed.
							assetTask.execute(getAssets().openFd(audioFileName));
						} catch (IOException e) {
							// On failure the task is dropped and the dialog still opens with title
							// and description only.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem   = null;
							if (handler != null) {
								//no updated metadata available; proceed w/o it
								handler.post(new PlainTrackInfo(this, result));
							}
						}
					} else {
						// Any other local track is read from its uri.
						FileInfoTask fileTask = new FileInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(result.uri);
					}
				}
			} else {
				// With no pending item, such as a wait dialog restored after recreation, the wait
				// dialog is closed and the failure reported.
				if (handler != null) {
					//close the please wait dialog
					handler.post(new TrackInfoFailed(this));
				}
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// Returning from the write-settings screen either continues with the storage
			// permission step or drops the request.
			case 50: //returned from the write settings screen
				if (canWriteSettings()) {
					// The pending fields are in memory only; if the activity was recreated
					// meanwhile they are -1 and nothing continues.
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneHardware() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// phone.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(int position, int ringtoneType) {
		// Checks in order: storage mounted, playlist present, valid row, not a live stream, and
		// phone hardware for the ringtone type; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						                               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
						     .show();
					} else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						     .show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type, and answers with broadcasts that
						// SetRingtoneReceiver receives.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					     .show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			                               getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
		// Only the read-write MEDIA_MOUNTED state passes; read-only media do not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

	}

	/**
	 * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)",
	 * followed by a space and the uri when the item is shareable. Without a title, only the uri is
	 * used. A non-empty result is wrapped in the listening_to string; an empty one stays empty.
	 */
	private String buildShareText(final AudioItem playlistItem) {
		// Returns either the listening_to text or an empty string; callers substitute the app name
		// for empty.
		String shareSource = "";
		if (playlistItem != null) {
			//compose share intent text
			String title = playlistItem.title;
			if (title != null && title.length() > 0) {
				String album      = playlistItem.album;
				String artist     = playlistItem.artist;
				String year       = playlistItem.year;
				boolean hasAlbum  = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear   = (year != null && year.length() > 0);
				// Parts are comma-separated in the order album, artist, year. Example: album
				// "Hits", artist "Band", no year give "Song (Hits, Band)".
				if (hasAlbum || hasArtist || hasYear) {
					shareSource = title + " (";
					if (hasAlbum) {
						shareSource = shareSource + album;
						if (hasArtist) {
							shareSource = shareSource + ", " + artist;
						}
						if (hasYear) {
							shareSource = shareSource + ", " + year;
						}
					} else if (hasArtist) {
						shareSource = shareSource + artist;
						if (hasYear) {
							shareSource = shareSource + ", " + year;
						}
					} else if (hasYear) {
						shareSource = shareSource + year;
					}
					shareSource = shareSource + ")";
				} else {
					shareSource = title;
				}
				//add url
				if (playlistItem.isWebLink()) {
					// A web link adds its uri after a space; local files add nothing.
					if (shareSource.length() > 0) {
						shareSource = shareSource + " ";
					}
					shareSource = shareSource + playlistItem.uri;
				}
			} else {
				// Without a title the uri alone is used; an empty uri leaves the result empty.
				String filename = playlistItem.uri;
				if (filename != null && filename.length() > 0) {
					shareSource = playlistItem.uri;
				}
			}
		}
		return shareSource.length() > 0 ? getString(R.string.listening_to, shareSource) : "";
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Each control sends an action string obtained from the service; with no service
			// reference, play, pause and stop do nothing.
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's list to the service and resumes at its current
					// index, or index 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			} else if (id == R.id.prev) {
				// If the service is on this list, previous and next are done by the service;
				// otherwise only the local cursor moves and the list redraws.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					//use notifyDataSetChanged(), not notifyItemChanged(), because two items
					// at once may change states
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					//use notifyDataSetChanged(), not notifyItemChanged(), because two items
					// at once may change states
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (id == R.id.indicator_shuffle) {
				//shuffle mode
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					// Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
					// toast.
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
					               getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
					               getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				//repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
						              getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						              getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						              getString(R.string.repeating_all_songs));
						break;
				}
			}
		}
	}

	/**
	 * Receives ringtone results while the screen is started; neither outcome changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.RINGTONE_SET".equals(action)) {
				//nothing to do
			} else if ("com.obrevik.kumpulanlagufilmindia.SetRingtoneService.ERROR".equals(action)) {
				//nothing to do
			}
		}
	}

	private void startRefreshAnimation() {
		// With no refresh item yet the request is remembered and onCreateOptionsMenu starts the
		// animation once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clearing the flag keeps a later menu rebuild from restarting a finished animation.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Applies player service broadcasts to the control bar and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			//ignore broadcasts while another playlist is playing
			if (!isPlayingCurrentPlaylist()) {
				// Broadcasts for another playlist are ignored, so this screen keeps its idle
				// display while that one plays.
				return;
			}
			if ("com.obrevik.kumpulanlagufilmindia.broadcast.STATE_CHANGED".equals(action)) {
				//get the state extra
				String state = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.STATE");
				intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.PLAYER_TYPE", 0);
				//deserialize the playback state from its String value
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// A track loading shows its title, the pause button and a zeroed position.
					case Preparing:
						//if currently loading the next track, show its title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopBlink();
						//prepare progress bar - start from zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets position and buttons and clears any title other than
					// no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopBlink();
						// Example: title "Song A" becomes ""; a title already equal to no_track is
						// kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing reloads title, duration and position through refreshPlayerUi and
					// stops any blink.
					case Playing:
						//refresh UI to show new Track Title
						refreshPlayerUi();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					// Paused shows the play button and blinks the current time.
					case Paused:
						//blink the current time while paused
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				//use notifyDataSetChanged(), not notifyItemChanged(), because two items
				// at once may change states
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the whole list, since the rows reflect playback
				// state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obrevik.kumpulanlagufilmindia.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored while seekBar is null, as it is between onStop and the next
				// refreshPlayerUi.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.obrevik.kumpulanlagufilmindia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				final String userMessage = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.NOW_PLAYING_TEXT");
				String       text        = userMessage;
				// Example: an empty text shows no_track; "Song A" while the service is stopped and
				// a title is showing becomes ""; otherwise the text is shown as sent.
				if (userMessage == null || userMessage.length() == 0) {
					//if userMessage is empty, show "no track is selected"
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					//if track has been stopped but the track title is still set, clear it
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.obrevik.kumpulanlagufilmindia.broadcast.TRACK_CHANGED".equals(action)) {
				//nothing to do
			} else if ("com.obrevik.kumpulanlagufilmindia.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title as it
				// is.
				String userMessage = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");
				if (userMessage != null) {
					setTrackTitle(userMessage);
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while playing; it reschedules itself on the seek
	 * bar and stops when playback stops or seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					// The next tick is scheduled only while the service reports playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up fresh on every call; without it the method does nothing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Another playlist playing, or no service, resets the whole control bar to its idle
			// state and redraws the list.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				//reset player UI
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			// The bar's maximum is the track duration, so progress values from the service are in
			// the same units.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is reloaded when the view was dropped, no title was recorded, or it
				// still reads no_track; a more recent message is left alone.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					//refresh Now Playing text
					String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}
				//restart progress updater
				int seekPosition = audioService.getCurrentPosition();
				// -1 from the service means no position, shown as "0:00".
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatTime(seekPosition));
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
				// Starts the one-second poller only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each refresh, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
				                              final boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							//if current player is visible, allow changing progress
							if (isPlayingCurrentPlaylist()) {
								// Dragging seeks only when the service plays this list, but the
								// shown time follows the drag either way.
								audioService.seekTo(progress);
							}
							//always update the displayed time
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			// Shows pause while playing and play otherwise.
			setPlayPauseVisible(audioService.isPlaying());
		}
	}

	private void loadPlaylist(final long maxLoadAge) {
		// The manager reads Audio614791_playlist.json and replies with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		final Context   context = this;
		Intent mgrIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.LOAD", null, context,
		                                          Audio614791_PlaylistManager.class);
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
		                   "Audio614791_playlist.json");
		// Passed on for the manager to compare against the saved file's age.
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
		startService(mgrIntent);
	}

	private void savePlaylist() {
		// Writes the current playlist to the same json file loadPlaylist reads.
		final Context   context = this;
		Intent mgrIntent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.SAVE", null, context,
		                                          Audio614791_PlaylistManager.class);
		mgrIntent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME",
		                   "Audio614791_playlist.json");
		//stage the playlist for the manager to save
		Audio614791_PlaylistManager.setCurrentPlaylist(playlist);
		// The list is staged in the manager's static slot before the service is started.
		startService(mgrIntent);
	}

	private void setPlayPauseVisible(final boolean visible) {
		// Example: visible true while another playlist plays still shows the play button, because
		// show needs both conditions.
		final boolean show = (visible && isPlayingCurrentPlaylist());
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

	private void updateShuffleIcon(final Playlist.PlaylistOrder playlistOrder) {
		// Shuffle on keeps the drawable and switches to the toolbar tint; off and any other order
		// restore the shuffle icon with the accent tint.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playlistOrder) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		// ALL_TRACKS and ONE_TRACK end up tinted with toolbarColor, with the repeat and repeat-one
		// icons; OFF and other modes use the repeat icon in accentColor.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// One Toast is reused, so a quick second message replaces the text of the first instead of
		// queuing behind it.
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

	private void setTotalTime(final String time) {
		// Time views are cached after the first lookup; a missing view makes the call a no-op.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the saved state and the
		// no_track comparisons stay current.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	//stops the blink timer and leaves the current time showing
	private void stopBlink() {
		// Does nothing before currentTimeView has been looked up.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the player's state; it returns whether any record changed. The activity field has
	 * to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by whoever starts the task; doInBackground dereferences it at once.
		 */
		Audio614791 activity;

		@Override
		protected Boolean doInBackground(Void... v) {
			boolean updatedText   = false;
			Playlist currentList = activity.playlist;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result is false.
			if (currentList != null && activity.cacheService != null) {
				// Example: when storage is not readable, keepCached is false and every stored item
				// is marked unsaved.
				boolean keepCached    = CacheSettings.isStorageReadable();
				boolean allowDownload = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					//get the currently playing item
					boolean correctList = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					// Only when the service plays this list does it count as having a current
					// item; otherwise AudioItem.empty() matches no row.
					AudioItem currentItem = (correctList ? activity.audioService.getCurrentItem() : AudioItem
							.empty());
					// The loop checks isCancelled on each item so onStop can end it early.
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String          trackFilename = item.uri;
							// The cache record is keyed by the item uri.
							boolean         isCurrentTrack = item.isSameTrack(currentItem);
							//check for the presence of a cache item
							if (activity.cacheService.hasCacheItem(trackFilename)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackFilename);
								//see if the file exists
								if (cacheItem.stored) {
									// A stored item stays saved only if storage is readable and
									// its file path is non-empty and exists; otherwise it is
									// marked unsaved.
									boolean deleteCachedItem     = !(keepCached &&
											(activity.cacheService != null
													&& cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 && new File(
													activity.cacheService.getItemPath(cacheItem.filePath)).exists()));
									if (deleteCachedItem) {
										activity.cacheService.setItemSaved(trackFilename, false);
										updatedText = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is marked saved if its file is present,
									// or reset to NONE if not; either case counts as a change.
									boolean deleteCachedItem     = !(keepCached &&
											(activity.cacheService != null
													&& cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 && new File(
													activity.cacheService.getItemPath(cacheItem.filePath)).exists()));
									if (!deleteCachedItem) {
										activity.cacheService.setItemSaved(trackFilename, true);
									} else {
										activity.cacheService.setItemState(trackFilename, CacheItem.CacheState.NONE);
									}
									updatedText = true;
								}
								// The state read here is from before the updates above, so a
								// record just reset still has its old state for these checks.
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads resume only when downloads are allowed and the
								// item is a downloadable non-live track.
								if (allowDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										//restart the queued download
										activity.cacheService.download(item.uri);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record on any row other than the
									// service's current track is stale and becomes STOPPED.
									if (correctList && isCurrentTrack) {
										//no fix needed - current track is running and its status
										// is good
									} else {
										activity.cacheService.setItemState(trackFilename,
										                                       CacheItem.CacheState.STOPPED);
										updatedText = true;
									}
								}
							}
							//set current item to proper streaming status
							if (correctList && isCurrentTrack) {
								//check for streaming or playing
								if (activity.audioService.isPlaying()) {
									// The current track's record is set from the service:
									// STREAMING or PLAYING while playing, PAUSED while paused.
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(trackFilename,
										                                       CacheItem.CacheState.STREAMING);
										updatedText = true;
									} else {
										activity.cacheService.setItemState(trackFilename,
										                                       CacheItem.CacheState.PLAYING);
										updatedText = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(trackFilename,
									                                       CacheItem.CacheState.PAUSED);
									updatedText = true;
								}
							}
						}
					}
				} else {
					//player not connected, so only update downloaded items
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						// Without the player only the file-presence checks run; play states stay
						// as stored.
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String          trackFilename = item.uri;
							//check for the presence of a cache item
							if (activity.cacheService.hasCacheItem(trackFilename)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(trackFilename);
								//see if the file exists
								if (cacheItem.stored) {
									boolean deleteCachedItem     = !(keepCached &&
											(activity.cacheService != null
													&& cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 && new File(
													activity.cacheService.getItemPath(cacheItem.filePath)).exists()));
									if (deleteCachedItem) {
										activity.cacheService.setItemSaved(trackFilename, false);
										updatedText = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean deleteCachedItem     = !(keepCached &&
											(activity.cacheService != null
													&& cacheItem.filePath != null &&
													cacheItem.filePath.length() > 0 && new File(
													activity.cacheService.getItemPath(cacheItem.filePath)).exists()));
									if (!deleteCachedItem) {
										activity.cacheService.setItemSaved(trackFilename, true);
									} else {
										activity.cacheService.setItemState(trackFilename, CacheItem.CacheState.NONE);
									}
									updatedText = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return updatedText;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			boolean updatedText = result.booleanValue();
			// A cancelled task does not redraw, since the activity may be stopping.
			if (!isCancelled()) {
				if (updatedText && activity.recyclerView != null) {
					//use notifyDataSetChanged(), not notifyItemChanged(), because two items may
					// change states at once
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	//hands the new playlist to the player service, keeping the current track and playback state
	private void syncServicePlaylist(final Playlist newList) {
		// With no service list the new list is handed over directly; otherwise the service's
		// current track is carried into the new list first.
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.sync();
				// A service list from another source is left alone and the method returns without
				// handing the new list over.
				if (!currentList.sameAs(playlist)) {
					if (!currentList.hasSameSource(newList)) {
						return;
					}
					//find the matching track in the new playlist
					int trackIndex = currentList.getCurrentIndex();
					// Keeps the service list's index when its item is the one the service is
					// playing; otherwise the service's current item is searched in the new list,
					// first as an item and then by uri.
					if (trackIndex == -1 ||
							!AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem serviceCurrentItem = audioService.getCurrentItem();
						if (serviceCurrentItem != null) {
							// Example: the service plays b.mp3 that was at index 3, and the new
							// list has b.mp3 at 5, so the new list's current index becomes 5.
							trackIndex = newList.indexOf(serviceCurrentItem);
							if (trackIndex == -1) {
								//find old track by its uri
								trackIndex = newList.indexOf(serviceCurrentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index not found stays -1 and the new list's current index is left
					// unchanged.
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				//keep status the same
				newList.playerState = audioService.getState();
			}
			// resumePosition 0 keeps a later play from resuming inside the old list's track.
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles replies from Audio614791_PlaylistManager: a loaded or expanded list replaces the
	 * screen's playlist; a failed load starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String        action = intent.getAction();
			final boolean wasPlayingPlaylist;
			if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field changes: true when the service has no list
				// or plays the old one.
				wasPlayingPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)));
				//preserve the current repeat/shuffle modes
				Playlist.RepeatMode        repeatMode    = getRepeatMode();
				// Modes are read before replacement so the new list keeps the user's current
				// shuffle and repeat choice.
				Playlist.PlaylistOrder     playlistOrder = getShuffleMode();
				//get the staged playlist and replace the current one
				Playlist newList    = Audio614791_PlaylistManager.getCurrentPlaylist();
				// A null staged list leaves everything as it was.
				if (newList != null) {
					playlist             = newList;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					//prepare audioService with new playlist
					syncServicePlaylist(playlist);
					//refresh views
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the loaded list back with the modes just applied.
					savePlaylist();
					// If the service was on the old list or had none, it now plays the new object
					// too.
					if (wasPlayingPlaylist) {
						//in case current playlist changed, switch to new one
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// Redraws the control bar and restarts the blink, since a Paused broadcast may
					// have been missed.
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() &&
								audioService.getState() == AudioService.PlaybackState.Paused) {
							//update blink (may have missed Paused broadcast)
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list (or one too old) falls back to building it from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The same replacement as for a loaded list, without saving, because the manager
				// saves after expanding.
				wasPlayingPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist)));
				//preserve the current repeat/shuffle modes
				Playlist.RepeatMode        repeatMode    = getRepeatMode();
				Playlist.PlaylistOrder     playlistOrder = getShuffleMode();
				//get the staged playlist and replace the current one
				Playlist newList    = Audio614791_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist             = newList;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					//refresh views
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlayingPlaylist) {
						//in case current playlist changed, switch to new one
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Stops the animation even when no staged list was found.
				stopRefreshAnimation();
			} else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//nothing to do
			} else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status comes as a PlaylistStatus name; an unknown name would make valueOf
				// throw.
				String statusText = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only a failed expand stops the animation; other error statuses are ignored
					// here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
					switch (playlistStatus) {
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
}
