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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread.
 * <p>
 * Results are reported through local broadcasts, and the current processing state is
 * persisted in the shared preferences so that any component of the app can query it.
 */
public class Audio614789_PlaylistManager extends IntentService {

	// Provide base names for respective actions and intent extras:
	// package
	private static final String PACKAGE_NAME = "com.obrevik.kumpulanlagufilmindia.Audio614789";
	
    // IntentService::Audio614789_PlaylistManager
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String EXTRA_PREFIX = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.";
    
    // Audio614789_PlaylistManager::Intent Actions:
    private static final String LOCAL_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String LOCAL_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String LOCAL_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String LOCAL_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Intent Extras:
    // LOAD, EXPAND, SAVE
    static final String LOCAL_EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // LOAD
    static final String LOCAL_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // EXPAND
    static final String LOCAL_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String LOCAL_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String LOCAL_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String LOCAL_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String LOCAL_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // LOAD & EXPAND
    static final String LOCAL_EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String LOCAL_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    // Audio614789_PlaylistManager::Broadcasts:
    // queryable broadcast
    private static final String LOCAL_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // wake-up broadcasts
    private static final String LOCAL_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String LOCAL_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String LOCAL_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String LOCAL_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";


    /**
     * Shared by every instance of the service for as long as the process lives. LOAD and EXPAND
     * write it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    
    // a single PlaylistLoader placed in a field enables us to cancel an ongoing operation from another thread
 	private volatile Playlist.PlaylistLoader playlistLoader;

    // also placed in a field so we can cancel the expansion from another thread.
 	private volatile Playlist.PlaylistExpander playlistExpander;
    // lastly, this makes the handling thread report the requests it processes as cancelled.
 	private volatile boolean cancelled;
 	
 	/**
 	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
 	 */
 	private volatile PlaylistStatus status;
 	private LocalBroadcastManager broadcastManager;

    /**
     * Static Constructor to create an Intent that executes the LOAD action of this Service. 
     * @param context any context from where an Intent as needed
     * @param filename the name of the file to load.
     * @return an Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	
        // The action string is the same as LOCAL_ACTION_LOAD. A max age of 0 turns off the age
        // check in loadPlaylist, so this intent loads the file however old it is. An intent
        // without the extra gets the one-day default instead.
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio614789_PlaylistManager.class);
        intent.putExtra(LOCAL_EXTRA_FILENAME, filename);
        intent.putExtra(LOCAL_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        
    }
    
    public Audio614789_PlaylistManager() {
        super("Audio614789_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
 
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Cancels a running load or expansion. A running save is left to finish.
     */
    @Override
    public void onDestroy() {
    	// The loader field is reused by savePlaylist, so while the status is SAVING it holds a
    	// save that must not be cut off. The state is set directly rather than through a cancel
    	// method.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    
    /**
     * Handles the CANCEL action right away on the main thread, so that the work running on
     * the worker thread can be interrupted.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

    	
    	String action = null;
    	if (intent != null) {
            action = intent.getAction();
    	}
       // CANCEL has to be handled here. onHandleIntent runs requests one at a time, so a CANCEL
       // queued behind a running load or expansion would only be seen after that work finished.
       if (LOCAL_ACTION_CANCEL.equals(action)) {
          cancelled = true;
           if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels again. The intent still goes
            // to super, and onHandleIntent ignores it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process: LOAD, EXPAND or SAVE.
     * The outcome of each request is broadcast locally.
     *
     * @param intent an intent with a request for an Action
     */
	@Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (LOCAL_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(LOCAL_EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(LOCAL_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without touching storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist list = loadPlaylist(filename, maxAge);
                // A cancel sets the flag and cancels both workers, so any one of them counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

             
                // A null list covers NOT_FOUND, STALE, ERROR_LOADING and a cancelled or failed
                // loader. The status extra carries whichever state loadPlaylist left.
                if (list == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(LOCAL_EXTRA_STATUS, status.name());
                    broadcast.putExtra(LOCAL_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (list != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getLastPlaylist see the new list.
                        lastPlaylist = list;
                        broadcast.putExtra(LOCAL_EXTRA_FILENAME, filename);
                        broadcast.putExtra(LOCAL_EXTRA_PLAYLIST_ID, list.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            } else if (LOCAL_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = lastPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                
                boolean saveAfter = false;
                // All four ids must name string-array resources. The default 0 is not a valid id,
                // and getStringArray throws Resources.NotFoundException for it.
                final int filesResID = intent.getIntExtra(LOCAL_EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(LOCAL_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(LOCAL_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(LOCAL_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveName = intent.getStringExtra(LOCAL_EXTRA_FILENAME);
                // A null name passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(saveName) && intent.getBooleanExtra(LOCAL_EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfter = true;
                }
                Playlist expandedList = null;
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before expanding so that onStartCommand and
                            // onDestroy can cancel it mid-run. The source fields are copied from
                            // the loaded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                playlistExpander.title = playlist.title;
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.info = playlist.info;
                                expandedList = playlistExpander.withTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                }
                // Checked after expand returns, since a cancel can arrive while it runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                	if (expandedList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedList);
                   	}
                    if (expandedList != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(LOCAL_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio614789_PlaylistManager.lastPlaylist = expandedList;
                        broadcast.putExtra(LOCAL_EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // With saving, the final status is SAVED or ERROR_SAVING, not EXPANDED.
                    if (saveAfter) {
                        // saver will broadcast the saved result
                        savePlaylist(expandedList, saveName);
                    }
                }

            } else if (LOCAL_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If nothing was loaded or expanded, this is null and savePlaylist reports
                // ERROR_SAVING.
                final Playlist list = lastPlaylist;
                savePlaylist(list, intent.getStringExtra(LOCAL_EXTRA_FILENAME));

            } else if (LOCAL_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from persistent storage.
     *
     * @param filename the name of the playlist file
     * @param maxAge the file maximal age in milliseconds. If an older file is found the method
     * returns null and sets the status to {@link PlaylistStatus#STALE STALE}.
     * @return a loaded playlist, or null if none was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // A new loader for every load, assigned to the field so a cancel from the main thread can
        // reach it.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist list = null;
        if (playlistLoader != null) {
            try {
                // Time taken before loading, so the load's duration does not add to the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // If the loader was cancelled or failed, the list stays null.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {

                    final long age = now - playlistLoader.timestamp;
                    // A maxAge of 0 or less disables the check. A negative age means the timestamp
                    // is in the future, and that counts as stale. Example: maxAge 86400000 and a
                    // file written 25 h ago gives age 90000000, so the status is STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                    }
                }
            } catch (final FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Save a playlist to persistent storage and broadcast the result.
     *
     * @param list the playlist to save
     * @param filename the name of the playlist file
     */
    private void savePlaylist(final Playlist list, final String filename) {

        // A null list, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a saving persister. onDestroy relies on the SAVING
            // status to leave it running.
            playlistLoader = new Playlist.PlaylistLoader(list);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Update the status field and persist it in the shared preferences.
     * @param status one of the status constants enumerated by {@link PlaylistStatus}
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Persisted so other components can query the state through readStatus without binding to
        // the service. commit writes synchronously, which is acceptable on the worker thread.
        persistStatus("STATUS", this.status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        // This preferences name and the "STATUS" key must match readStatus.
        final SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {

        // UNKNOWN when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String readStatus = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a constant.
                // Renaming a PlaylistStatus constant therefore breaks reading a value stored under
                // the old name.
                status = PlaylistStatus.valueOf(readStatus);
            }
        }
        return status;
    }

    /**
     * @param contextWrapper a context in the app
     * @return <code>true</code> if an expansion is in progress, <code>false</code> otherwise
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper a context in the app
     * @return <code>true</code> if a load or an expansion is in progress, <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper a context in the app
     * @return <code>true</code> if a save or an expansion is in progress, <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(LOCAL_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status goes with every error so receivers can tell the cause. Filename and id
     * are added only when known.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(LOCAL_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(LOCAL_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(LOCAL_EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(LOCAL_EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

	// Class static convenience methods:
	//	----------------------------
	
    static void setLastPlaylist(final Playlist store) {
        lastPlaylist = store;
    }

    /**
     * @return the last playlist loaded or expanded.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

  	
    /**
     * @return the prefix of the actions handled by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
}
