package com.obrevik.kumpulanlagufilmindia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that is used to load, expand, and save Playlists in a background
 * thread. It uses a Playlist.PlaylistLoader and a Playlist.PlaylistExpander
 * instance to do the actual work. Loading and expanding can be cancelled by
 * sending an Intent with ACTION_CANCEL.
 */
public class Audio614786_PlaylistManager extends IntentService {

	/* constants */
	private static final String BASE_ACTION = "com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.action.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, so getActionPrefix() matches action
	 * and broadcast names but not extra names.
	 */
	private static final String BASE_BROADCAST = "com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.broadcast.";
	private static final String BASE_EXTRA = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.";
	/**
	 * Name of the Action that can be used to send an Intent that will load the
	 * Playlist indicated by the FILENAME EXTRA. The optional
	 * MAX_AGE_MILLISECS EXTRA limits how old the stored Playlist may be. If
	 * the loading was cancelled, nothing is loaded and an ERROR broadcast is
	 * sent.
	 */
	public static final String ACTION_LOAD = BASE_ACTION + "LOAD";
	/**
	 * Name of the Action that can be used to send an Intent that will expand
	 * the last loaded Playlist by using String arrays stored in the Resources
	 * of this service.
	 * 
	 * <pre>
	 * EXTRAS:
	 *  FILES_RES_ID (int) - String array resource with the file names
	 *  TITLES_RES_ID (int) - String array resource with the track titles
	 *  DESCRIPTIONS_RES_ID (int) - String array resource with the track
	 *  descriptions
	 *  TRACK_TYPES_RES_ID (int) - String array resource with the track types
	 *  SAVE_AFTER_EXPANDING (boolean) - if true, the expanded Playlist is
	 *  saved to the file indicated by FILENAME
	 *  FILENAME (String) - the name of the file to which the expanded
	 *  Playlist will be saved
	 * </pre>
	 * 
	 * @see Playlist.PlaylistExpander
	 */
	public static final String ACTION_EXPAND = BASE_ACTION + "EXPAND";
	/**
	 * Name of the Action that can be used to send an Intent that will attempt
	 * to save the last loaded or expanded Playlist. Uses the value of the
	 * FILENAME EXTRA as the name of the file to which the Playlist will be
	 * saved. If no such EXTRA exists, an ERROR broadcast is sent.
	 */
	public static final String ACTION_SAVE = BASE_ACTION + "SAVE";
	/**
	 * Name of the Action that can be used to send an Intent that will cancel a
	 * running loading or expanding operation. It is handled as soon as the
	 * Intent is started rather than queued, and stops the service.
	 */
	public static final String ACTION_CANCEL = BASE_ACTION + "CANCEL";
	/**
	 * Name of the Broadcast that is sent whenever a Playlist has been loaded.
	 */
	public static final String PLAYLIST_LOADED = BASE_BROADCAST + "PLAYLIST_LOADED";
	/**
	 * Name of the Broadcast that is sent whenever a Playlist could not be
	 * loaded.
	 */
	public static final String PLAYLIST_NOT_LOADED = BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
	/**
	 * Name of the Broadcast that is sent whenever a Playlist has been
	 * expanded.
	 * 
	 * @see Playlist.PlaylistExpander
	 */
	public static final String PLAYLIST_EXPANDED = BASE_BROADCAST + "PLAYLIST_EXPANDED";
	/**
	 * Name of the Broadcast that is sent whenever an operation failed or was
	 * cancelled. The STATUS EXTRA holds the status at that moment.
	 */
	public static final String ERROR = BASE_BROADCAST + "ERROR";
	/**
	 * Name of the Broadcast that is sent after saving the current Playlist
	 * successfully.
	 */
	public static final String PLAYLIST_SAVED = BASE_BROADCAST + "PLAYLIST_SAVED";
	/**
	 * Name of the EXTRA that encapsulates the name of the file storing a
	 * Playlist to be loaded, or of the file to which a Playlist is to be
	 * saved.
	 */
	public static final String FILENAME = BASE_EXTRA + "FILENAME";
	/**
	 * Name of the EXTRA that encapsulates the resource id of the String Array
	 * resource which stores the file names of the Tracks.
	 */
	public static final String FILES_RES_ID = BASE_EXTRA + "FILES_RES_ID";
	/**
	 * Name of the EXTRA that encapsulates the resource id of the String Array
	 * resource which stores the Titles of the Tracks.
	 */
	public static final String TITLES_RES_ID = BASE_EXTRA + "TITLES_RES_ID";
	/**
	 * Name of the EXTRA that encapsulates the resource id of the String Array
	 * resource which stores the Descriptions of the Tracks.
	 */
	public static final String DESCRIPTIONS_RES_ID = BASE_EXTRA + "DESCRIPTIONS_RES_ID";
	/**
	 * Name of the EXTRA that encapsulates the resource id of the String Array
	 * resource which stores the Types of the Tracks.
	 */
	public static final String TRACK_TYPES_RES_ID = BASE_EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * Name of the OPTIONAL EXTRA that indicates the maximum age (in
	 * milliseconds) of a stored Playlist for it not to be considered 'stale'.
	 * A value of zero or less disables the check; the default is one day.
	 */
	public static final String MAX_AGE_MILLISECS = BASE_EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * Name of the OPTIONAL EXTRA that indicates whether the expanded Playlist
	 * should be saved right after expanding it. It is ignored if the FILENAME
	 * EXTRA is "" (empty String).
	 */
	public static final String SAVE_AFTER_EXPANDING = BASE_EXTRA + "SAVE_AFTER_EXPANDING";
	/**
	 * Name of the EXTRA that encapsulates the name of the current
	 * PlaylistStatus.
	 */
	public static final String STATUS = BASE_EXTRA + "STATUS";
	/**
	 * Name of the EXTRA that encapsulates the unique identifier of a
	 * Playlist.
	 */
	public static final String PLAYLIST_ID = BASE_EXTRA + "PLAYLIST_ID";
	/**
	 * One preferences file holds only the key "STATUS", overwritten by every setStatus call.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager";
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE act on whatever was loaded or
	 * expanded last.
	 */
	private static Playlist lastPlaylist;

	public Audio614786_PlaylistManager() {
		// IntentService uses this name for its single worker thread, which handles queued Intents
		// one at a time.
		super("Audio614786_PlaylistManager");
	}

	static void setLastPlaylist(Playlist playlist) {
		Audio614786_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public void onCreate() {
		/* call super.onCreate() */
		super.onCreate();
		/* obtain the local broadcast manager */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader field is reused by savePlaylist, so it is left alone while SAVING and a save is
	 * never cut short here.
	 */
	@Override
	public void onDestroy() {
		/* cancel any loading (unless saving) */
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
		/* cancel any expanding */
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		/* call super.onDestroy() */
		super.onDestroy();
	}

	/**
	 * Handles ACTION_CANCEL right away instead of queuing it behind the
	 * running operation.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so the flags set here reach an operation already running
		// on the worker thread. The cancelled flag is never cleared, so later LOAD or EXPAND
		// Intents in this instance also report cancellation.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/* mark operation as cancelled */
			this.cancelled = true;
			/* cancel loading operation */
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			/* cancel expanding operation */
			if (this.expander != null)
				this.expander.cancel();
			/* tell service to stop itself */
			stopSelf();
		}
		// The CANCEL Intent is still queued; onHandleIntent later receives it but no branch
		// matches its action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Processes the Intent that calls this service - i.e. whether a Playlist
	 * should be loaded, expanded, or saved:
	 * 
	 * {@inheritDoc}
	 * 
	 * @see #ACTION_LOAD
	 * @see #ACTION_EXPAND
	 * @see #ACTION_SAVE
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		/* exit if intent is null */
		if (intent != null) {
			/* declare final String action and initialize with intent's action */
			final String action = intent.getAction();
			/* load file indicated by FILENAME EXTRA if requested by ACTION_LOAD */
			if (ACTION_LOAD.equals(action)) {
				/* change status to loading */
				this.setStatus(PlaylistStatus.LOADING);
				// Default maximum age is 86400000 ms, that is 24 * 60 * 60 * 1000, one day.
				String filename = intent.getStringExtra(FILENAME);
				/* the default maximum age is one day */
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
				/* a file name is required */
				if (filename == null || "".equals(filename)) {
					// A null or empty file name fails at once, before any loader is created.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					/* try to load filename using the loader */
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					/* exit if cancelled */
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						/* change status to indicate cancelled operation */
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						/* broadcast error */
						this.broadcastError(filename, null);
					}
					/* broadcast success only if a new playlist has actually been loaded */
					else if (playlist != null) {
						// Also makes this playlist the last playlist. A STALE playlist returns
						// null and goes to the NOT_LOADED branch with STATUS STALE.
						this.broadcastPlaylistLoaded(playlist, filename);
					} else {
						/* broadcast unable to load */
						this.broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			/* expand Playlist if ACTION_EXPAND has been requested */
			else if (ACTION_EXPAND.equals(action)) {
				/* whether the expanded Playlist should be saved afterwards */
				boolean saveAfterExpanding = false;
				/* change status to expanding */
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				/* the playlist this call should expand */
				Playlist activePlaylist = Audio614786_PlaylistManager.getLastPlaylist();
				if (activePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// The id is kept before expanding because a successful expansion replaces the last
				// playlist.
				String activePlaylistId = activePlaylist.id;
				/* extract the EXTRAS from intent */
				int filesResID = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(TITLES_RES_ID, 0);
				int descrResID = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(FILENAME);
				// A null FILENAME passes this check, so the flag is read and the later save ends
				// in ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				}
				/* check if cancelled */
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, activePlaylist.id);
					return;
				} else if (activePlaylist != null) {
					/* declare Resources instance */
					Resources res = this.getResources();
					/* initialize expander using this service's Resources instance */
					if (res != null) {
						// The expander only takes id and name; the remaining properties are copied
						// below.
						this.expander = new Playlist.PlaylistExpander(activePlaylist.id, activePlaylist.name);
						/* declare String Arrays used to initialize a Playlist's Tracks */
						String[] fileStrings = null;
						String[] titleStrings = null;
						String[] descrStrings = null;
						String[] trackTypes = null;
						/* initialize String Arrays */
						if (this.expander != null) {
							fileStrings = res.getStringArray(filesResID);
							titleStrings = res.getStringArray(titlesResID);
							descrStrings = res.getStringArray(descrResID);
							trackTypes = res.getStringArray(trackTypesResID);
							/* copy the Playlist's properties */
							this.expander.title = activePlaylist.title;
							this.expander.creator = activePlaylist.creator;
							this.expander.annotation = activePlaylist.annotation;
							this.expander.info = activePlaylist.info;
							/* expand Playlist */
							playlist = this.expander.withTracks(fileStrings, titleStrings, descrStrings, trackTypes).expand();
						}
					}
				}
				/* check if expansion was cancelled */
				if (this.expander != null && this.expander.isCancelled()) {
					// Cancellation takes precedence over a result the expander may already have
					// produced.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, activePlaylistId);
				}
				/* check if playlist expansion was successful */
				else if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					/* broadcast success */
					this.broadcastPlaylistExpanded(activePlaylist, playlist);
					/* save expanded Playlist if applicable */
					if (saveAfterExpanding) {
						// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVING, SAVED or ERROR_SAVING.
						this.savePlaylist(playlist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, activePlaylistId);
				}
			}
			/* save expanded Playlist if ACTION_SAVE has been requested */
			else if (ACTION_SAVE.equals(action)) {
				// A null last playlist or missing FILENAME ends in ERROR_SAVING with an ERROR
				// broadcast.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio614786_PlaylistManager.getLastPlaylist();
				String filename = intent.getStringExtra(FILENAME);
				this.savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Loads the Playlist stored in the file named 'filename' using a new
	 * Playlist.PlaylistLoader instance 'loader'.
	 * 
	 * @param filename
	 *            the name of the file to be loaded
	 * @param maxAgeMillisecs
	 *            the maximum allowed age of the stored Playlist for it not to
	 *            be considered "stale"; zero or less disables the check
	 * @return the loaded Playlist, or null if a Playlist could not be
	 *         extracted
	 * @see Playlist.PlaylistLoader
	 */
	private final Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		/* initialize the Playlist.PlaylistLoader instance */
		this.loader = new Playlist.PlaylistLoader();
		// The loader is replaced on each call; cancelling through this.loader affects only the
		// newest load.
		Playlist.PlaylistLoader currentLoader = this.loader;
		/* declare Playlist variable and initialize as null */
		Playlist playlist = null;
		if (currentLoader != null) {
			try {
				/* before loading any data, store current date */
				long currentDate = System.currentTimeMillis();
				/* load Playlist file */
				this.loader.load(this, filename);
				/* if cancelled or failed we cannot return any Playlist */
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					/* make Playlist only if playlist is "fresh" enough */
					long ageMillisecs = currentDate - this.loader.timestamp;
					// Zero or less disables the check. A timestamp in the future (negative age) is
					// also stale. Example: maximum 86400000, age 90000000 gives STALE.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Status becomes FRESH only after getPlaylist returns, and AudioService is
						// told before the LOADED broadcast.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				/* record that the file was not found */
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				// FileNotFoundException is caught first because it is a subclass of IOException.
				ioe.printStackTrace();
				/* record that the file could not be read */
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		/* return playlist */
		return playlist;
	}

	/**
	 * Saves a copy of playlist to a file
	 * 
	 * @param playlist the Playlist to be saved
	 * @param filename the name of the file that will be created to store
	 *            'playlist'
	 */
	private final void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// change status to saving
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy skips cancelling it because status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				// change status to saved
				this.setStatus(PlaylistStatus.SAVED);
				// broadcast that saving has been successful
				this.broadcastSaved(filename);
				// Returning here skips the error handling below, which covers invalid input and
				// IOException alike.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// store status ERROR_SAVING for invalid input or an IOException
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Sets the current PlaylistStatus and stores it in the Preferences so
	 * that other parts of the program can read it.
	 * 
	 * @param status the PlaylistStatus to be stored
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory status feeds the STATUS extra of broadcasts; the stored copy is what other
		// components read through getStatus.
		this.status = status;
		this.storeStatus("STATUS", status);
	}

	/**
	 * Stores a PlaylistStatus in the private preferences of this service.
	 * They should be read using the static methods defined in this class.
	 * 
	 * @param prefKey the key of the String value to be stored
	 * @param prefValue the PlaylistStatus that will be stored by adding a new
	 *            KEY/STRING pair
	 */
	private void storeStatus(String prefKey, PlaylistStatus prefValue) {
		/*
		 * initialize preferences file. We will store the value of the last
		 * status only.
		 */
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously, which is acceptable because this runs on the worker
		// thread.
		if (prefs != null) {
			/* editor for read/write access */
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				/* add the status name */
				prefsEditor.putString(prefKey, prefValue.name());
				/* save data */
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns the last stored PlaylistStatus of the service. If none was
	 * found, UNKNOWN will be returned
	 * 
	 * @param ctw should be the Context of an Activity that uses this service
	 * @return the last stored PlaylistStatus
	 */
	static final PlaylistStatus getStatus(ContextWrapper ctw) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		/*
		 * initialize prefs file. Use the Activity's or Service's or whatever
		 * Context you're passing
		 */
		SharedPreferences prefs = ctw.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			/* load value of key STATUS and return it if any */
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant, for example after a rename.
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retVal;
	}

	/**
	 * @param ctw should be the Context of an Activity that uses this service
	 * @return true if the service is expanding a Playlist, otherwise false
	 */
	static final boolean isExpanding(ContextWrapper ctw) {
		// Reads the stored status, which reflects the last setStatus call even from an earlier
		// service instance.
		return getStatus(ctw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctw should be the Context of an Activity that uses this service
	 * @return true if the service is loading or expanding a Playlist,
	 *         otherwise false
	 */
	static final boolean isLoadingOrExpanding(ContextWrapper ctw) {
		PlaylistStatus status = getStatus(ctw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctw should be the Context of an Activity that uses this service
	 * @return true if the service is saving or expanding a Playlist,
	 *         otherwise false
	 */
	static final boolean isSavingOrExpanding(ContextWrapper ctw) {
		PlaylistStatus status = getStatus(ctw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Default method for constructing an Intent that will call this service to
	 * load the Playlist 'playlistFile' with a maximum age of zero, i.e., the
	 * loaded Playlist is never considered stale.
	 * 
	 * @param ctx the Context within which the Intent will be sent
	 * @param playlistFile the name of the Playlist to be loaded
	 * @return the created loading Intent
	 */
	static final Intent createLoadIntent(Context ctx, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio614786_PlaylistManager.class);
		intent.putExtra(FILENAME, playlistFile);
		// A maximum age of 0 disables the staleness check, so any stored playlist is accepted.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcasts that a Playlist has been loaded.
	 * 
	 * @param loaded the Playlist that has been loaded
	 * @param filename the name of the file used to store the Playlist loaded
	 */
	private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
		/* set broadcast Intent's Action */
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_LOADED);
		// Receivers registered with LocalBroadcastManager must list CATEGORY_DEFAULT in their
		// IntentFilter, since every category of the Intent has to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		/* store info on Playlist to be broadcast in extras */
		if (loaded != null) {
			// The last playlist is set before sending, so receivers can fetch it with
			// getLastPlaylist.
			Audio614786_PlaylistManager.setLastPlaylist(loaded);
			broadcast.putExtra(FILENAME, filename);
			broadcast.putExtra(PLAYLIST_ID, loaded.id);
		}
		/* send broadcast */
		this.broadcastManager.sendBroadcast(broadcast);
		return;
	}

	/**
	 * Broadcasts that a Playlist has been expanded.
	 * 
	 * @param original the Playlist before it was expanded
	 * @param expanded the Playlist after it was expanded
	 */
	private void broadcastPlaylistExpanded(Playlist original, Playlist expanded) {
		/* set broadcast Intent's Action */
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		/* store info on Playlist to be broadcast in extras */
		if (expanded != null) {
			/* store playlist */
			Audio614786_PlaylistManager.setLastPlaylist(expanded);
			/* store the expanded Playlist's ID into the broadcast */
			if (original != null)
				broadcast.putExtra(PLAYLIST_ID, expanded.id);
		}
		/* send broadcast */
		this.broadcastManager.sendBroadcast(broadcast);
		return;
	}

	/**
	 * Broadcasts that a Playlist has been saved.
	 * 
	 * @param filename the name of the file used to store the Playlist saved
	 */
	private void broadcastSaved(String filename) {
		/* set broadcast Intent's Action to SAVED */
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		/* store name of file to which Playlist was saved */
		broadcast.putExtra(FILENAME, filename);
		/* send broadcast */
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts that an operation failed or was cancelled.
	 * 
	 * @param filename the name of the file concerned, or null
	 * @param ofPlaylistWithID the ID of the Playlist concerned, or null
	 */
	private void broadcastError(String filename, String ofPlaylistWithID) {
		/* set broadcast Intent's Action to ERROR */
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		/* store status */
		broadcast.putExtra(STATUS, this.status.name());
		/* store name of the file concerned */
		if (filename != null)
			broadcast.putExtra(FILENAME, filename);
		/* store id of the Playlist concerned */
		if (ofPlaylistWithID != null)
			broadcast.putExtra(PLAYLIST_ID, ofPlaylistWithID);
		/* send broadcast */
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcasts that a Playlist could not be loaded.
	 * 
	 * @param filename the name of the file used to store the Playlist not
	 *            loaded
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		/* set broadcast Intent's Action to NOT_LOADED */
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		/* store status */
		broadcast.putExtra(STATUS, this.status.name());
		/* store name of the file not loaded */
		broadcast.putExtra(FILENAME, filename);
		/* send broadcast */
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return the common prefix of this service's Actions and Broadcasts
	 */
	public static final String getActionPrefix() {
		// Equals the shared start of BASE_ACTION and BASE_BROADCAST; BASE_EXTRA does not begin
		// with it.
		return "com.obrevik.kumpulanlagufilmindia.Audio614786.PlaylistManager.";
	}
}
