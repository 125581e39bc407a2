/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome to
 * the app through local broadcasts. ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents are queued
 * and handled one at a time in onHandleIntent, while ACTION_CANCEL is acted on at once in
 * onStartCommand by raising a flag and cancelling the live loader and expander. The static
 * currentPlaylist carries a loaded playlist into a later expand or save, so those actions need a
 * prior successful load or a call to setCurrentPlaylist. Every step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so other components can read progress through the
 * static status helpers.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614793_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from getPrefix() during static initialisation, while
	 * the extra keys below are written out in full.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * This preferences file holds only the STATUS entry written by saveStatus.
	 */
	public static final String PREFERENCES_FILE_NAME = "com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";	

	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read by the worker after a load or before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so a loaded or expanded playlist outlives this service instance and can be reused by
	 * later EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Replaced by each load and each save, and kept in a field so that a cancel request or
	 * onDestroy can reach the running operation.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio614793_PlaylistManager() {
		super("Audio614793_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The store field also holds the saving loader, so during SAVING it is left alone and a
		// save is not cut off by the service being destroyed.
		final boolean saving = status == PlaylistStatus.SAVING;

		// Cancel open operation if it was running when service is destroyed
		if (!saving && store != null && (store.isPending() || store.isRunning()))
			store.state = Playlist.PlaylistLoader.CancelState.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		final String action = intent != null ? intent.getAction() : null;
		
		// A cancel request is handled immediately instead of waiting in the work queue
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;

			// Cancel open operation if it was running when service was cancelled
			if (store != null)
				store.state = Playlist.PlaylistLoader.CancelState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		// The cancel intent is still queued by the superclass; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
		String action;
		Playlist playlist;
		String filename;
		String playlistId;
		
		if (intent == null)
			return;

		action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
			// disables the age check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null or empty name ends the load with ERROR_LOADING; a null name is simply left
			// out of the error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			playlist = loadPlaylistFile(filename, maxAgeMillis);

			// Cancellation is checked before the result so that a cancelled load reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (store != null && store.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				// A null playlist without cancellation leaves status at NOT_FOUND, STALE or
				// ERROR_LOADING, or still LOADING if the loader reported failure, and receivers
				// get it through EXTRA_STATUS.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			} else {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Becomes the playlist that later EXPAND and SAVE intents operate on.
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This local shadows the static field of the same name.
			final Playlist currentPlaylist = getCurrentPlaylist();
			
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Remember the id of the playlist being expanded for error broadcasts
			playlistId = currentPlaylist.id;

			// Each id defaults to 0, which is not a valid resource, so callers must supply all
			// four arrays.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			// Handles a cancel that arrived before expansion began.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else {
				final Resources resources = getResources();

				if (resources != null) {
					expander = new Playlist.PlaylistExpander(currentPlaylist.id,
							currentPlaylist.name);

					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.folder = currentPlaylist.folder;
						expander.title = currentPlaylist.title;
						expander.creator = currentPlaylist.creator;
						expander.image = currentPlaylist.image;

						// expand() returns null on failure; cancellation is checked separately
						// just below.
						expandedPlaylist = expander.withTracks(files, titles, descriptions,
								trackTypes).expand();
					}
				}
			}

			// Checked before the null test so a cancelled expansion reports CANCELLED_EXPANDING
			// instead of ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Check that playlist has been expanded:
			// if cancelled or error, then stop
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// The audio service is told of the new playlist before any broadcast receiver.
			AudioService.onPlaylistExpanded(expandedPlaylist);

			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the loaded one, so a later SAVE writes the expanded
			// form.
			Audio614793_PlaylistManager.currentPlaylist = expandedPlaylist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(expandedIntent);

			// Save the expanded playlist if requested
			if (save)
				savePlaylist(expandedPlaylist, filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or filename makes savePlaylist end with ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing here because the field variable was set in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough; otherwise returns null and
	 * leaves the reason in status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long currentMillis = System.currentTimeMillis();

				store.load(this, filename);

				if (!store.isCancelled() && !store.hasFailed()) {
					final long ageMillis = currentMillis - store.timestamp;
					
					// Ensure that age falls within the right range
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Validates its inputs itself because it is reached both from SAVE intents and after an
	 * expansion.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Assigning to store is what lets onDestroy recognise a save in progress by the SAVING
		// status.
		store = new Playlist.PlaylistLoader(playlist);

		if (store != null) {
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change is written to the field and to preferences, so in-process and
	 * cross-component readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void saveStatus(String preference, PlaylistStatus value) {
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {		
				editor.putString(preference, value.name());
				// commit writes synchronously, which suits the worker thread and ensures readers
				// see the value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(
					preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audio614793_PlaylistManager.loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio614793_PlaylistManager.loadStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio614793_PlaylistManager.loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an intent that loads the named file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 loads the file regardless of its age
		final long maxAgeMillis = 0;
		Intent intent = new Intent(Audio614793_PlaylistManager.ACTION_LOAD, null, context, Audio614793_PlaylistManager.class);
		intent.putExtra(Audio614793_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio614793_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status before broadcasting the
	 * error.
	 */
	private void broadcastError(String filename, String playlistId) {	
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Public and static so the static action and broadcast constants can use it during class
	 * initialisation.
	 */
	public static String getPrefix() {
		return "com.obrevik.kumpulanlagufilmindia.Audio614793.PlaylistManager.";
	}

}
