/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD reads a file through a PlaylistLoader and accepts it only when it is recent enough, EXPAND
 * builds a new playlist from four string-array resources through a PlaylistExpander, and SAVE
 * writes the current playlist. Results are kept in the static currentPlaylist, which other classes
 * in the package read. Each status change is also written to private SharedPreferences, so other
 * components can query it through getStoredStatus. CANCEL is acted on in onStartCommand on the
 * main thread, because queued intents wait behind the one being handled.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obrevik.kumpulanlagufilmindia.Playlist.PlaylistExpander;
import com.obrevik.kumpulanlagufilmindia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio614787_PlaylistManager extends IntentService {
	// *** Constants *****************************************************************************
	private static final String PACKAGE_PREFIX  = "com.obrevik.kumpulanlagufilmindia.";
	private static final String OBJ_PREFIX      = PACKAGE_PREFIX + "Audio614787.";
	private static final String MANAGER_PREFIX  = OBJ_PREFIX + "PlaylistManager.";
	private static final String ACTION_PREFIX   = MANAGER_PREFIX + "action.";
	private static final String BROADCAST_PREFIX= MANAGER_PREFIX + "broadcast.";
	/**
	 * Unlike actions and broadcasts, extra keys leave out the "Audio614787." part of the prefix.
	 */
	private static final String EXTRA_PREFIX    = PACKAGE_PREFIX + "PlaylistManager.extra.";

	public  static final String ACTION_LOAD             = ACTION_PREFIX + "LOAD";                 // Intent action constant
	public  static final String ACTION_EXPAND           = ACTION_PREFIX + "EXPAND";               // Intent action constant
	public  static final String ACTION_SAVE             = ACTION_PREFIX + "SAVE";                 // Intent action constant
	public  static final String ACTION_CANCEL           = ACTION_PREFIX + "CANCEL";               // Intent action constant

	public  static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";              // Intent extra
	public  static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";           // Intent extra
	public  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";     // Intent extra
	public  static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";          // Intent extra
	public  static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";         // Intent extra
	public  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // Intent extra
	public  static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";   // Intent extra
	public  static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // Intent extra
	public  static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";                // Intent extra
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; LOAD uses it when no max-age
	 * extra is sent.
	 */
	public  static final int    MAX_AGE_MILLISECS_1_DAY = 1000 * 60 * 60 * 24;                    // Constant for EXTRA_MAX_AGE_MILLISECS

	public  static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";     // Intent action constant
	public  static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";   // Intent action constant
	public  static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";      // Intent action constant
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; // Intent action constant
	public  static final String BROADCAST_ERROR                = BROADCAST_PREFIX + "ERROR";               // Intent action constant

	/**
	 * Holds the last status under PREF_STATUS, so it can be read without a service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREF_FILE = OBJ_PREFIX + "PlaylistManager";
	private static final String PREF_STATUS  = "STATUS";


	// *** Internal state variables ***************************************************************
	private volatile  PlaylistStatus      status = PlaylistStatus.UNKNOWN;
	private volatile  PlaylistLoader      loader;
	private volatile  PlaylistExpander    expander;
	/**
	 * Set by a CANCEL request; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile  boolean             cancelled;
	private           LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; a successful load or expand replaces it.
	 */
	private static    Playlist            currentPlaylist;             // Singleton playlist instance


	static void setCurrentPlaylist(Playlist _playlist) {
		currentPlaylist = _playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Constructor is mandatory. Do not add any code here. Use onCreate() instead.
	 */
	public Audio614787_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio614787_PlaylistManager");  // ONLY constructor used in IntentServices
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every result broadcast goes through this manager, which is ready before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, cancel an active loader; always cancel an active expander
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.CancelState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while a
		// longer request is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistLoader.CancelState.CANCELLED;  // if loader is active stop it
				if (expander != null)
					expander.cancel();            // if expander is active stop it
				stopSelf();                       // stop the service
			}
		}
		// Every intent is passed on, so CANCEL is also queued and later reaches the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sends 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_1_DAY);
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if (filename != null && ! "".equals(filename)) {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
					// returns a playlist only for a fresh file.
					Playlist thisPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Report a cancellation of the service, the loader or the expander
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancellation is checked before the result, so a cancelled load reports
						// an error even if a playlist came back.
						setStatus(PlaylistStatus.CANCELLED_LOADING);  //-> CANCELLED
						sendErrorBroadcast(filename, null);
						return;
					}
					if (thisPlaylist != null) {
						if (thisPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers that call
							// getCurrentPlaylist see the new playlist.
							setCurrentPlaylist(thisPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets receivers tell the cause apart, for example STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist, so a load must have succeeded first;
				// otherwise the request ends in ERROR_EXPANDING with no filename or id.
				final Playlist thisPlaylist = getCurrentPlaylist();
				if (thisPlaylist != null) {
					String playlistId = thisPlaylist.id;
					// A missing resource id comes back as 0.
					final int filesResourceId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null one passes this test, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);                            //-> CANCELLED
						sendErrorBroadcast(null, thisPlaylist.id);
						return;
					} else if (thisPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand or onDestroy can cancel it while
							// expand() runs.
							expander = new PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descriptions = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								// Tracks come from the resources; creator, annotation, info and
								// title are copied from the current playlist.
								expander.creator    = thisPlaylist.creator;
								expander.annotation = thisPlaylist.annotation;
								expander.info       = thisPlaylist.info;
								expander.title     = thisPlaylist.title;
								expandedPlaylist =
								expander.withTracks(filenames, titles, descriptions, trackTypes)
								.expand();
							}
						}
					}
					// Report a cancellation of the expander
					if (expander != null && expander.isCancelled()) {
						// Checked after expand() returns, so a cancel that arrives during
						// expansion is reported here.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);                            //-> CANCELLED
						sendErrorBroadcast(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);                                       //-> EXPANDED
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later SAVE and EXPAND requests then work on the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so a second
						// broadcast follows, for SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);                        //-> FAILED
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Persisted before savePlaylist checks its input, so isSavingOrExpanding is true
				// during the save; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist thisPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thisPlaylist, filename);  //-> SAVING, SAVED, ERROR_SAVING
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL is handled in onStartCommand.
			}
		}
	}


	/**
	 * Returns null on cancel, failure, a stale file or an exception; on cancel or failure the
	 * status is left as it was, LOADING when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist thisPlaylist = null;
		// Kept in a field so a CANCEL on the main thread can stop it.
		loader = new PlaylistLoader();
		if (loader == null)
			return thisPlaylist;
		try {
			// Taken before loading, so age is measured from the moment the request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);                           //-> LOADING, LOADED
			if (loader.isCancelled() || loader.hasFailed())
				;						// cancelled or error, don't continue
			else {
				// A limit of zero or less, as sent by createLoadIntent, accepts the file whatever
				// its age.
				long fileAge = now - loader.timestamp;
				// Example: with a limit of 86,400,000 and a file modified 25 hours ago, fileAge is
				// 90,000,000, so the file is STALE. A future timestamp gives a negative age,
				// which also counts as STALE.
				if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
					thisPlaylist = loader.getPlaylist(this);              //-> PARSING, PARSED/ERROR
					// FRESH is set even when getPlaylist returns null.
					setStatus(PlaylistStatus.FRESH);
					// A null result is passed on here as well.
					AudioService.onPlaylistLoaded(thisPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException because it is a subclass of it; null is returned.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return thisPlaylist;
	}


	/**
	 * Needs a non-null playlist and a non-empty filename; only success returns early, and every
	 * other path ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist _playlist, String _filename) {
		if (_playlist != null && _filename != null && !"".equals(_filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves this loader running while the status is
			// SAVING.
			loader = new PlaylistLoader(_playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, _filename);	           //-> SAVING, SAVED, ERROR_SAVING
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(_filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(_filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}


	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				// commit() writes synchronously, so the value is stored before setStatus returns
				// and before any broadcast that follows.
				prefEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a name
	 * that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * These helpers read the persisted status, not the instance field, so any context can call
	 * them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * The max age of 0 makes the load accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio614787_PlaylistManager.class);              // Create an Intent
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		// Actions and broadcasts share this prefix; extra keys do not.
		return Audio614787_PlaylistManager.MANAGER_PREFIX;
	}

}
