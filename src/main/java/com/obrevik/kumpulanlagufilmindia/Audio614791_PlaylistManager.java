/*
 * Runs playlist work one request at a time on a background thread: loading a playlist file, adding
 * tracks to the current playlist from string-array resources, and saving a playlist to a file.
 * Each step records its progress in the status field and in shared preferences, and reports its
 * result to other components through local broadcasts. The loaded or expanded playlist is kept in
 * a static field, so EXPAND and SAVE work on whatever the last LOAD, EXPAND or setCurrentPlaylist
 * left there. CANCEL is handled on the main thread in onStartCommand by setting flags and cancel
 * states that the worker checks once its current step returns.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio614791_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, so it is
     * volatile; the same value is also stored in shared preferences for other components to read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent on the main thread; the worker checks it after a load and before
     * starting an expand.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a single service instance and can be read and set through the
     * accessors below; a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the loader or expander in use so that onStartCommand and onDestroy can cancel it from
     * the main thread; volatile so the worker's latest assignment is visible there.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Assigned in onCreate, before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio614791_PlaylistManager() {
        super("Audio614791_PlaylistManager");
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Even though we override onStartCommand, we sometimes call stopSelf(),
        // so kill the loader.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel requests are handled here so they take effect while another intent is being processed.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86400000 ms, one day; createLoadIntent
                // passes 0 instead, which turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty name gives ERROR_LOADING; a null name also leaves the FILENAME
                // extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Any of the three cancel signals wins over whatever status loadPlaylist set, and
                // any loaded playlist is thrown away.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers stale, not-found, failed and cancelled loads; the STATUS
                // extra is what tells a receiver which one happened.
                if (playlist == null) {
                    Intent msg = new Intent();
                    msg.setAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                    return;
                }
                if (playlist != null) {
                    Intent msg = new Intent();
                    msg.setAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", filename);
                    msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                return;
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;

                // Expansion needs a playlist already in memory; it does not read the file.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.id;

                // Each ID defaults to 0, which is not a valid resource ID, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four.
                int fileNamesResId = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME");
                // Saving is only requested when the flag is set and the name is not empty; a null
                // name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                final Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The expander is stored in the field before the long expand, so a CANCEL
                        // arriving meanwhile can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander == null) {
                            expandedPlaylist = null;
                        } else {
                            final String[] fileNames = resources.getStringArray(fileNamesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copying these values to the expander lets the expanded playlist keep
                            // the source playlist's metadata.
                            playlistExpander.annotation = playlist.annotation;
                            playlistExpander.date = playlist.date;
                            playlistExpander.creator = playlist.creator;
                            playlistExpander.image = playlist.image;
                            expandedPlaylist = playlistExpander.withTracks(fileNames, titles, descriptions, trackTypes).expand();
                        }
                    }
                }
                // A cancel that happens during expand is only noticed here, after expand returns,
                // and its result is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                }
                // AudioService is told first, then currentPlaylist is replaced and the broadcast
                // goes out, so receivers find the expanded playlist in place.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent msg = new Intent();
                        msg.setAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                    // Saving runs on the same worker thread, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again only when its
                // arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.CANCEL".equals(action)) {
                // handle in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail, and passed the age
     * check. With maxAge 86400000, a file stamped 2 h ago has age 7200000 and is FRESH, while one
     * stamped 25 h ago is STALE. A stamp in the future gives a negative age, which also counts as
     * STALE. When maxAge is 0, any file that loads is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a CANCEL on the main thread can set its state
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the age is measured from the start of the
            // request.
            long timestamp = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Here the method returns null and leaves the status as the caller set it.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // do nothing
            } else {
                long age = timestamp - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Checks its arguments, then writes the playlist through a loader that wraps it; the SAVING
     * status set here keeps onDestroy from cancelling that loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and the stored copy together; the broadcast methods read the
     * field, so set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, val.name());
        // commit writes synchronously, so another component calling getStatus right after this
        // returns sees the new value.
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || ! sharedPreferences.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * This and the two helpers below read the stored status, which stays in place after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Passes a max age of 0, so the loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.action.LOAD", null, context, Audio614791_PlaylistManager.class);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * The STATUS extra is the status at the moment of the call; FILENAME and PLAYLIST_ID are left
     * out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.obrevik.kumpulanlagufilmindia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Shared by the action and broadcast names above, but not by the extra keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.obrevik.kumpulanlagufilmindia.Audio614791.PlaylistManager.";
    }
}
