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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the outcome through local broadcasts.
 */
public class Audio614788_PlaylistManager extends IntentService {

    /**
     * The ACTION_ and BROADCAST_ strings all start with this prefix, followed by "action." or
     * "broadcast.". The EXTRA_ keys and the preferences name do not.
     */
    public static String getActionPrefix() {
        return "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.";
    }

    /**
     * Loads a playlist file. Ends with a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR broadcast.
     * <p/>
     * Parm 1: (String) the name of the playlist file to load. An empty or null
     * name ends the operation with ERROR_LOADING.<br>
     * Parm 2: (long) the maximum age of the playlist, in milliseconds. If the
     * playlist is older than this, the status becomes STALE. Defaults to 24
     * hours; 0 or less disables the check.
     */
    private static final String ACTION_LOAD = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.LOAD";

    /**
     * Expands the current playlist with the tracks listed in string array
     * resources. Ends with a PLAYLIST_EXPANDED or ERROR broadcast.
     * <p/>
     * Parm 1: (int) the RES ID of the STRING ARRAY containing the Filenames.<br>
     * Parm 2: (int) the RES ID of the STRING ARRAY containing the Titles.<br>
     * Parm 3: (int) the RES ID of the STRING ARRAY containing the Descriptions.<br>
     * Parm 4: (int) the RES ID of the STRING ARRAY containing the Track Types.<br>
     * Parm 5: (String) the name of the FILE to save the expanded playlist to,
     * if parm 6 is true.<br>
     * Parm 6: (boolean) if true, the expanded playlist is saved to the file
     * named by parm 5.
     */
    private static final String ACTION_EXPAND = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.EXPAND";

    /**
     * Saves the current playlist to the file named by the FILENAME extra.
     * Ends with a PLAYLIST_SAVED or ERROR broadcast.
     */
    private static final String ACTION_SAVE = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.SAVE";

    /**
     * Cancels loading or expanding and stops the service. Handled in
     * onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.action.CANCEL";

    /**
     * Broadcast sent when a playlist has been loaded. Includes the FILENAME
     * and PLAYLIST_ID extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when loading ended without a playlist. Includes the
     * STATUS and FILENAME extras.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist has been expanded. Includes the
     * PLAYLIST_ID extra of the expanded playlist.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist has been saved. Includes the FILENAME
     * extra.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when loading, expanding or saving failed or was
     * cancelled. Always includes the STATUS extra, and the FILENAME and
     * PLAYLIST_ID extras when known.
     */
    private static final String BROADCAST_PLAYLIST_ERROR = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the playlist file to load or save.
     */
    private static final String EXTRA_LOAD_PLAYLIST_FILENAME = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME";

    /**
     * The maximum allowable age of the loaded playlist, in milliseconds.
     */
    private static final String EXTRA_LOAD_PLAYLIST_MAX_AGE_IN_MILLISECS = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * RES ID of the string array with the filenames of the tracks.
     */
    private static final String EXTRA_EXPAND_PLAYLIST_FILENAMES_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID";

    /**
     * RES ID of the string array with the titles of the tracks.
     */
    private static final String EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * RES ID of the string array with the descriptions of the tracks.
     */
    private static final String EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * RES ID of the string array with the track types of the tracks.
     */
    private static final String EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether to save the playlist after expanding it, under the name given
     * in the FILENAME extra.
     */
    private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The name of the file to save the expanded playlist to.
     */
    private static final String EXTRA_EXPAND_PLAYLIST_SAVE_FILENAME = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME";

    /**
     * The ID of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The name of the status at the time of the broadcast.
     */
    private static final String EXTRA_PLAYLIST_OPERATION_ENDING_STATUS = "com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS";

    /**
     * Preferences file in which the status is kept.
     */
    private static final String PREFERENCES_NAME = "com.obrevik.kumpulanlagufilmindia.Audio614788.PlaylistManager";

    /**
     * Preference key of the stored status.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance. An IntentService stops once its
     * queue is empty, but this field keeps its value for the rest of the process. It is only
     * written after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The current status of the playlist operation, also stored in the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether a CANCEL action has been received.
     */
    private volatile boolean cancelled = false;

    /**
     * The Loader that is loading or saving, or was last used, if any.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * The Expander that is expanding or was last used, if any.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Sends the result broadcasts within the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to IntentService is used to name its worker thread.
     */
    public Audio614788_PlaylistManager() {
        super("Audio614788_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes through this manager, so receivers must register with
        // LocalBroadcastManager rather than with the Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread while onHandleIntent runs on the worker thread. That is why
     * cancelled, loader and expander are volatile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * CANCEL is handled here rather than in onHandleIntent, so that it
         * takes effect while another intent is being handled.
         */
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset for this instance, so every LOAD or EXPAND still queued
                // here ends as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent being handled keeps running until it checks the flags. Intents not
                // yet started are dropped when the service is destroyed.
                stopSelf();
            }
        }
        // CANCEL is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_LOAD_PLAYLIST_FILENAME);
                // Default maximum age: 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_LOAD_PLAYLIST_MAX_AGE_IN_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here, in which case the ERROR broadcast has no
                    // FILENAME extra.
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader
                    // fails without throwing, the status stays LOADING.
                    playlist = loadPlaylist(filename, maxAge);
                    /*
                     * A cancelled load or expansion reports the cancellation
                     * instead of a result.
                     */
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The expander is kept from earlier EXPAND intents, so if it was
                        // cancelled, this load is also reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    } else {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why no playlist came back: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a silent loader failure.
                        loadIntent.putExtra(EXTRA_PLAYLIST_OPERATION_ENDING_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or by setCurrentPlaylist.
                // Without one, it ends as ERROR_EXPANDING with no IDs in the broadcast.
                Playlist dummyRawPlaylist = Audio614788_PlaylistManager.getCurrentPlaylist();
                if (dummyRawPlaylist != null) {
                    // This is the ID put in the CANCELLED_EXPANDING and ERROR_EXPANDING
                    // broadcasts.
                    final String previousPlaylistID = dummyRawPlaylist.id;
                    // Each array ID is required. A missing extra gives 0, and getStringArray(0)
                    // throws Resources.NotFoundException.
                    final int filenamesResID = intent.getIntExtra(EXTRA_EXPAND_PLAYLIST_FILENAMES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_EXPAND_PLAYLIST_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_EXPAND_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_EXPAND_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    // This key has the same string as the LOAD filename extra, so both read the
                    // one FILENAME extra.
                    final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_EXPAND_PLAYLIST_SAVE_FILENAME);
                    // An empty filename turns saving off whatever the flag says. A null filename
                    // leaves the flag in effect, and savePlaylist then ends with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(expandedPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING,
                            false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point ends the expansion before a new expander
                    // is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, dummyRawPlaylist.id);
                        return;
                    } else if (dummyRawPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before the long work, so onStartCommand and
                            // onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(dummyRawPlaylist.id, dummyRawPlaylist.name);
                            if (expander != null) {
                                final String[] filenamesStrArray = resources.getStringArray(filenamesResID);
                                final String[] titlesStrArray = resources.getStringArray(titlesResID);
                                final String[] descriptionsStrArray = resources.getStringArray(descriptionsResID);
                                final String[] trackTypesStrArray = resources.getStringArray(trackTypesResID);
                                // Copy the fields of the current playlist into the expander:
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // The constructor takes only id and name, so the other descriptive
                                // fields are copied in before expanding.
                                playlistExpander.title = dummyRawPlaylist.title;
                                playlistExpander.creator = dummyRawPlaylist.creator;
                                playlistExpander.annotation = dummyRawPlaylist.annotation;
                                playlistExpander.info = dummyRawPlaylist.info;
                                // A null result is reported below as ERROR_EXPANDING.
                                expandedPlaylist = playlistExpander.withTracks(filenamesStrArray, titlesStrArray, descriptionsStrArray, trackTypesStrArray)
                                        .expand();
                            }
                        }
                    }
                    /*
                     * A cancelled expansion reports the cancellation instead of
                     * a result.
                     */
                    if (expander != null && expander.isCancelled()) {
                        // Checked before the result, so a cancelled expander wins even if expand()
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        // Saving comes after the EXPANDED broadcast. Receivers get PLAYLIST_SAVED
                        // or ERROR later, and the status moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. With no playlist or no FILENAME, this ends
                // with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_LOAD_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; CANCEL is handled in onStartCommand.
            }
        }
    }

    /**
     * Uses a {@link Playlist.PlaylistLoader} to load the playlist file.
     *
     * @param playlistFilename (parm 1) The name of the playlist file.
     * @param maxAge (parm 2) The maximum age of the playlist in milliseconds;
     * 0 or less disables the check.
     * @return (Playlist) The playlist, or null if it was not found, is stale,
     * could not be read, or loading was cancelled.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        // Stored in the field so CANCEL and onDestroy can reach the loader while load() runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist basicPlaylist = null;
        if (this.loader != null) {
            try {
                // The age is measured from the time loading started
                final long nowTime = System.currentTimeMillis();
                long playlistAge = -1;
                this.loader.load(this, playlistFilename);
                // A cancelled or failed load returns null and leaves the status as the caller set
                // it.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // Leaves the playlist as null.
                } else {
                    // Age is the start time minus the file's timestamp. For example, a start of
                    // 90,000,000 and a timestamp of 3,600,000 give 86,400,000, which is exactly
                    // the default limit and still counts as fresh.
                    playlistAge = nowTime - this.loader.timestamp;
                    // A negative age, meaning the timestamp is later than the start, counts as
                    // stale unless the check is turned off.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        basicPlaylist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(basicPlaylist);
                    } else if (playlistAge < 0 || playlistAge > maxAge) {
                        // The playlist file is too old:
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return basicPlaylist;
    }

    /**
     * Saves through a PlaylistLoader that wraps the playlist. Success broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException ends with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL from now on targets this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns early, so the error status below is reached only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so other components can read the status
     * through readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus(PREFERENCE_STATUS, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences appStorage = this.getSharedPreferences(PREFERENCES_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (appStorage != null) {
            final SharedPreferences.Editor edit = appStorage.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit() writes synchronously. All callers run on the worker thread.
                edit.commit();
            }
        }
    }

    /**
     * Reads a status stored in app preferences, marshalls back to enum type.
     *
     * @param context A context wrapper, with which to access the
     *                context.getSharedPreferences() method.
     * @return A {@link PlaylistStatus} enum value.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences appStorage = context.getSharedPreferences(PREFERENCES_NAME,
                ContextWrapper.MODE_PRIVATE);
        if (appStorage != null) {
            if (appStorage.contains(PREFERENCE_STATUS)) {
                final String savedValue = appStorage.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(savedValue);
            }
        }
        return status;
    }

    /**
     * Reads the stored status, so callers need no reference to a running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike an intent without the extra, which gets the 24-hour default, the LOAD intent built
     * here turns the age check off.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio614788_PlaylistManager.class);
        intent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra(EXTRA_LOAD_PLAYLIST_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * STATUS is taken from the current status, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PLAYLIST_OPERATION_ENDING_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_LOAD_PLAYLIST_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while a load or save still running
        // under another status is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
