/*
 * Runs a started and bound service that owns the live AudioCacheMap of downloaded audio items. It
 * queues downloads through FileDownloader and saves or loads cache map files through the
 * AudioCacheSaver and AudioCacheLoader services. Start intents and bound calls change item state.
 * Each state change reported by the live map sets changeTime and is rebroadcast locally, so
 * hasUnsavedChanges compares it with the saveTime stamped when the saver reports SAVED. Four local
 * receivers registered in onCreate turn the helper services' broadcasts back into map updates and
 * AudioCache broadcasts. Maps pass to the saver and loader through a static filename-keyed map,
 * and a reference count keeps the service in the foreground while downloads run.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service driven by action strings and as a bound service whose public
 * methods give same-process clients direct access to the live map.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Name of the cache map file the live map belongs to; empty until setCurrentFile picks one. It
     * is the default target of SAVE_CACHE and LOAD_CACHE, and it tags every download intent so
     * later broadcasts can be matched to the live map.
     */
    private String currentFilename = "";

    /**
     * A file waiting to be loaded once a save finishes; each saver result starts its loader and
     * clears it, and startLoader clears it when it loads that same file.
     */
    private String pendingFilename = "";

    /**
     * Name of the file a saver or loader is currently working on, or empty when idle; startSaver
     * and startLoader skip a request for the same name, and the matching result broadcast resets
     * it to empty.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Millisecond timestamps: changeTime is bumped on every item state change and after a load,
     * saveTime when the saver reports SAVED. Example: a change at 1000 with the last save at 900
     * means unsaved changes; a SAVED arriving at 1200 clears that.
     */
    private long changeTime;
    private long saveTime;

    /**
     * URLs whose downloads are in flight; created lazily and set back to null whenever it becomes
     * empty, so every reader has to allow null.
     */
    private Set<String> downloadingUrls;

    private NotificationManager notificationManager;
    /**
     * Built once and shared by the start notification and every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts showForeground calls not yet matched by a finished, cancelled or failed download;
     * when it drops to zero or below it is clamped to zero, pending changes are saved and the
     * foreground notification is removed.
     */
    private int foregroundCount;

    private BroadcastReceiver downloaderReceiver;
    private BroadcastReceiver saverReceiver;
    private BroadcastReceiver updaterReceiver;
    private BroadcastReceiver loaderReceiver;

    /**
     * When set, it is told of each state change after the local STATUS_CHANGE broadcast.
     */
    private StateListener statusListener;

    /**
     * Process-local channel used both to hear the helper services and to announce AudioCache
     * events; it is assigned in onCreate, so no receiver or broadcast works before onCreate has
     * run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's report of a deleted item into a DELETED broadcast, or into an ERROR
     * broadcast naming the path that could not be deleted.
     */
    private AudioCacheMap.ItemListener mapListener = new AudioCacheMap.ItemListener() {

        @Override
        public final void onItemDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Created at construction with defaultCacheSize capacity; onCreate replaces it if it is null
     * or the EMPTY sentinel, and onDestroy drops it, which is why most public methods check it for
     * null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Attached as stateListener to whichever map is live, so state changes in that map count as
     * unsaved and are announced with the state's enum name and the item key.
     */
    private StateListener cacheListener = new StateListener() {

        @Override
        public final void onStateChanged(String key, CacheItem.CacheState status) {
            // Setting this is what makes hasUnsavedChanges true until the next SAVED result
            // arrives.
            changeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.STATUS", status.name());
            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStateChanged(key, status);
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned before any receiver below is registered.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Used later to post progress updates directly under the foreground notification's id.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // configure notification channels for O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need this channel before the download notification can be shown;
            // low importance with no lights, vibration or badge, and hidden on the lock screen,
            // keeps progress updates quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally already built a map, so this only replaces a null or
        // sentinel map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Wiring the listener here makes every later state change bump changeTime and broadcast
        // STATUS_CHANGE.
        cache.stateListener = cacheListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and sets the field back to null, so a receiver is registered at most once
        // at a time.
        if (downloaderReceiver == null) {

            // register listener for relevant FileDownloader broadcasts
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {

            // register listener for relevant AudioCacheSaver broadcasts
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Reset to empty so that "not saving" has one value that the saver receiver and
                // startSaver compare against.
                savingFilename = "";

            }

        }

        if (loaderReceiver == null) {

            // register listener for relevant AudioCacheLoader broadcasts
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Reset to empty so that "not loading" has one value for startLoader and the
                // loader receiver.
                loadingFilename = "";

            }

        }

        if (updaterReceiver == null) {

            // register listener for relevant AudioCacheUpdater broadcasts
            IntentFilter filter = new IntentFilter("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }

    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        // Dispatches on the action; an action matching no branch falls through to the return with
        // no effect.
        String action = startIntent.getAction();

        // Starting the service is enough to run onCreate and register the receivers.
        if (action.equals("com.obrevik.kumpulanlagufilmindia.AudioCache.action.START")) {

            // no-op to start the service

        } else if (action.equals("com.obrevik.kumpulanlagufilmindia.AudioCache.action.SAVE_CACHE")) {

            // save the AudioCacheMap, spawning an AudioCacheSaver to do so

            String filename = startIntent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the current file; if both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {

                // use the value of currentFilename if none specified
                filename = currentFilename;

            }

            // With ONLY_IF_CHANGED set, the save runs only when changeTime is later than saveTime;
            // without it every request saves.
            if (!startIntent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.obrevik.kumpulanlagufilmindia.AudioCache.action.LOAD_CACHE")) {

            // load the AudioCacheMap, spawning an AudioCacheLoader to do so

            String filename = startIntent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

            // Same fallback as for saving: the current file is loaded when no name is given.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {

                // use the value of currentFilename if none specified
                filename = currentFilename;

            }

            // startLoader ignores an empty name and a name already being loaded.
            startLoader(filename);

        } else if (action.equals("com.obrevik.kumpulanlagufilmindia.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DOWNLOAD")) {

            // A missing AUTOPLAY_INTENT extra yields null, which enqueueDownload simply does not
            // forward.
            String url = startIntent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");

            boolean overwrite = startIntent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.OVERWRITE", false);

            boolean autoplay = startIntent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = startIntent.getParcelableExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT");

            enqueueDownload(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.obrevik.kumpulanlagufilmindia.AudioCache.action.DELETE")) {

            String url = startIntent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");

            // The boolean result is only meaningful to bound callers; here it is dropped.
            deleteCachedFile(url);

        }

        // START_NOT_STICKY tells the system not to recreate the service after the process is
        // killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Each call raises the reference count that the receivers lower once per ended download;
     * startForeground with the same id replaces the notification, so overlapping downloads share
     * one notification.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called when the foreground count reaches zero and on destroy, so item changes are written
     * once downloads settle; startSaver ignores an empty current filename.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Reads the field once so the null check and the call use the same map.
     */
    private void saveCache(String filename) {
        AudioCacheMap cache = this.cache;
        if (cache != null) {
            startSaver(filename, cache);
        }
    }

    /**
     * Process-wide handoff of maps by cache file name: startSaver, switchToFile and the loader
     * receiver store entries, and getCacheMap reads them. Created lazily as a ConcurrentHashMap,
     * so readers must allow null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Does nothing for an empty name, a null map or a name already being saved; otherwise
     * publishes the map under the name, records it in savingFilename until a saver result arrives
     * and starts AudioCacheSaver. Example: two SAVE_CACHE requests for "a" before its SAVED
     * arrives start one saver, while a request for "b" meanwhile starts another and replaces the
     * marker.
     */
    private void startSaver(String filename, AudioCacheMap cache) {

        // avoid launching a saver when already saving
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {

                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, cache);

                saveIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME", filename);

                // Set before the service starts so that a repeated request for the same name is
                // skipped from here on.
                savingFilename = filename;

                // On Android 8 and later this goes through startForegroundService, which obliges
                // the started service to call startForeground.
                ContextCompat.startForegroundService(this, saveIntent);

            }
        }

    }

    /**
     * Starts AudioCacheLoader for a nonempty name that is not already loading; loadingFilename
     * stays set until LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR for that
     * name resets it.
     */
    final void startLoader(String filename) {

        // avoid launching a loader when already loading
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME", filename);

                loadingFilename = filename;

                // Started as an ordinary service, unlike the saver.
                startService(loadIntent);

                // if we're loading the pending file
                if (filename.equals(pendingFilename)) {

                    // no longer pending
                    pendingFilename = "";

                }

            }
        }

    }

    /**
     * Stores a map under a nonempty name or removes the entry when the map is null; a null or
     * empty name is ignored, and the static map is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {

        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {

                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }

        }
    }

    /**
     * Returns null for a null or empty name, before anything was stored, or for a name with no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;

    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, unless the file was
     * recorded as not found or is the current file; the LOADED handler then folds the live map
     * into it and deletes the file. The name must be non-null because its length is read first.
     */
    public final void mergeAndDeleteFile(String filename) {

        if (filename.length() > 0) {
            // The not-found flag lives in shared preferences, so a file once reported missing is
            // skipped on later calls.
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {

                    Intent loadAndMergeIntent = new Intent(this, AudioCacheLoader.class);

                    loadAndMergeIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME", filename);
                    loadAndMergeIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.MERGE_AND_DELETE", true);

                    startService(loadAndMergeIntent);

                }
            }
        }

    }

    /**
     * Publishes the live map under the current name before saving, so getCacheMap finds it there
     * even when startSaver skips a name already being saved.
     */
    private void saveCurrentCache() {
        putCacheMap(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * Makes the map for filename the live map and records filename as current. When nothing is
     * stored under that name, a fresh map is published and its load started; otherwise the stored
     * map receives this service's listeners and, when merging, absorbs the live items.
     */
    private void switchToFile(String filename, boolean mergeCurrent) {

        AudioCacheMap loadedCache = getCacheMap(filename);

        if (loadedCache == null) {

            // the new file was not previously loaded; when merging, its new map keeps the current
            // items, and LOADED later merges them into the loaded map
            AudioCacheMap currentCache = cache;
            // The fresh map gets the same capacity and listeners as any live map, so its changes
            // are counted and announced.
            cache = new AudioCacheMap(defaultCacheSize(), mapListener);
            cache.stateListener = cacheListener;
            if (mergeCurrent && currentCache != null) {
                cache.merge(currentCache);
            }
            // Publishing before the loader starts lets getCacheMap find this map under the new
            // name.
            putCacheMap(filename, cache);
            startLoader(filename);

        } else {

            // Reattaching both listeners makes changes in the switched-to map count as unsaved and
            // get announced.
            loadedCache.itemListener = mapListener;
            loadedCache.stateListener = cacheListener;

            // if we're supposed to merge...
            if (mergeCurrent == true) {

                // add the current cache into the one we'll switch to
                if (cache != null && loadedCache != cache) {

                    // The identity check above keeps a map from merging into itself.
                    loadedCache.merge(cache);

                }
            }
            cache = loadedCache;
        }

        // Recorded even when a load was only started, so the LOADED broadcast for this name passes
        // the current-file check and switches again with merging.
        currentFilename = filename;

    }

    /**
     * Switches the live map to another cache file. The same name does nothing. With a current
     * file, the live map is saved under it first and not merged, keeping the files apart; with no
     * current file yet, the items gathered before any file was chosen are merged into the new one.
     * The name must be non-null, and an empty name is ignored.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            // Without a live map there is nothing to save or merge.
            if (cache != null) {

                // if filenames are the same, do nothing
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {

                    // first, save the cache of the current filename
                    saveCurrentCache();

                    // then switch to the file without merging
                    switchToFile(filename, false);

                } else {

                    // switch to the file, merging the current cache into it
                    switchToFile(filename, true);

                }
            } else {

                // switch to the file without merging
                switchToFile(filename, false);

            }
        }

    }

    /**
     * Equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {

        return changeTime > saveTime;
    }

    /**
     * The set is created on first use; adding a URL that is already present leaves a single entry.
     */
    private void markDownloading(String url) {
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(url);
    }

    /**
     * Null-safe for both the set and the url.
     */
    final boolean isDownloading(String url) {
        return downloadingUrls != null && url != null && downloadingUrls.contains(url);
    }

    /**
     * Queues without overwrite or autoplay, so an item whose cached file exists is reported as
     * already cached instead.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Built on the application context for the channel created in onCreate; ongoing and alert-once
     * so progress updates replace the notification silently. Callers change content text and
     * progress on this shared builder, so each build carries whatever was set last.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the url is already in flight, already cached with its file present, or newly
     * queued. Returns false when the cache is null, the url is empty or downloads are not allowed.
     * The foreground notification is shown only for a newly queued download, whose end releases it.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // ignore a download for a URL that's already in progress
        if (isDownloading(url)) {

            // A repeated request for a URL in flight returns before any notification or service
            // start, so foregroundCount rises only once per real start.
            return true;

        }

        if (cache != null) {
            if (url != null && url.length() > 0) {

                // With overwrite the cached-file check is skipped and the item is always
                // downloaded again.
                if (!overwrite) {

                    // skip items that are already downloaded
                    if (cache.isCached(url)) {

                        String filePath = cache.getPath(url);

                        // don't immediately broadcast 'already in cache'... first make sure the file exists
                        File file = new File(filePath);
                        if (file.exists()) {

                            // Setting READY goes through the map's state listener, so a status
                            // change is announced alongside ALREADY_IN_CACHE.
                            cache.setState(url, CacheItem.CacheState.READY);

                            broadcastAlreadyInCache(url, filePath);

                            return true;

                        }

                    }

                }

                // if we're permitted to download...
                if (CacheSettings.isDownloadAllowed()) {

                    String itemPath = "";

                    // set cache 'queued' state
                    cache.setState(url, CacheItem.CacheState.QUEUED);

                    // ensure the target directory exists
                    File cacheDir = new File(cache.getCachePath());
                    // mkdirs creates any missing parent directories and leaves an existing
                    // directory alone.
                    cacheDir.mkdirs();

                    // get a filename for the URI
                    itemPath = cache.generatePath(url);

                    // store the URI and filename in our item map
                    cache.setPath(url, itemPath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", url);
                    // The path is read back from the map, so the downloader writes exactly where
                    // the map records the item.
                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH", cache.getPath(url));
                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.ACCEPT_HEADER", "audio/*");

                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that was current when it was queued, so the
                    // downloader receiver can tell whether a later broadcast belongs to the live
                    // map or must be written to another cache file through AudioCacheUpdater.
                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {

                        downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT", autoplayIntent);

                    }

                    // The overwrite decision was already made above, so the downloader itself
                    // never overwrites.
                    downloadIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.OVERWRITE", false); // overwrite is handled by AudioCacheService, not by the FileDownloader

                    ArrayList<String> blockedContentTypes = new ArrayList<String>();
                    blockedContentTypes.add("text/html");

                    downloadIntent.putStringArrayListExtra("com.obrevik.kumpulanlagufilmindia.extra.UNACCEPTABLE_MIME_TYPES", blockedContentTypes);

                    // Raises foregroundCount before the downloader starts; the matching decrement
                    // comes when the downloader receiver handles DOWNLOADED, CANCELLED or ERROR
                    // for this URL.
                    showForeground(getNotificationBuilder().setContentText("").build());

                    // start the downloader service
                    startService(downloadIntent);

                    // Marked after the start so that repeats return early; the DOWNLOADING
                    // broadcast adds it again, which leaves the set unchanged.
                    markDownloading(url);

                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Sends a CANCEL request only for QUEUED or DOWNLOADING items; other states and unknown URLs
     * are left alone. State and foreground count change later, when the downloader's CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {

                CacheItem.CacheState status = cache.getState(url);

                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {

                    Intent cancelIntent = new Intent("com.obrevik.kumpulanlagufilmindia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", url);
                    cancelIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    startService(cancelIntent);

                }
            }
        }
    }

    /**
     * Returns true for any cached item while downloads are allowed, even when its path is empty or
     * its file is already gone; false for no map, an empty URL, downloads disallowed or an item
     * not cached. Real deletion happens later and is reported by DELETED or ERROR broadcasts.
     */
    public final boolean deleteCachedFile(String url) {

        if (cache != null) {
            if (url != null && url.length() > 0) {
                if (CacheSettings.isDownloadAllowed()) {
                    if (cache.isCached(url)) {
                        String itemPath = cache.getPath(url);

                        if (itemPath != null && itemPath.length() > 0) {

                            File itemFile = new File(itemPath);

                            if (itemFile.exists()) {
                                // FileDeleter runs the deletion through execute; on success the
                                // callback marks the item unsaved and READY and then announces
                                // DELETED with the old path.
                                new FileDeleter(new FileDeleter.DeleteCallback() {

                                    @Override
                                    public final void onDeleted(boolean success) {
                                        if (success) {

                                            cache.setSaved(url, false);
                                            cache.setState(url, CacheItem.CacheState.READY);

                                            broadcastDeleted(url, itemPath);

                                        } else {

                                            // error deleting the file!
                                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, itemPath));

                                        }
                                    }

                                }).execute(itemPath);
                            } else {

                                // A file already missing is treated as deleted, with the same
                                // state reset but no DELETED broadcast.
                                cache.setSaved(url, false);
                                cache.setState(url, CacheItem.CacheState.READY);

                            }
                        }

                        return true;

                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns an empty string when the service has no map, as after onDestroy.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        } else {
            return "";
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers can use the
     * result without a null check.
     */
    public final CacheItem getCacheItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * False when there is no map.
     */
    public final boolean hasCacheItem(String url) {
        if (cache != null) {
            return cache.hasItem(url);
        } else {
            return false;
        }
    }

    /**
     * Reports whether the map lists the item as cached; this does not check that the file exists,
     * unlike enqueueDownload.
     */
    public final boolean hasCachedFile(String url) {
        if (cache != null) {
            return cache.isCached(url);
        } else {
            return false;
        }
    }

    /**
     * This setter and those below are silently ignored when there is no map.
     */
    public final void setItemSaved(String url, boolean saved) {
        if (cache != null) {
            cache.setSaved(url, saved);
        }
    }

    public final void setItemSize(String uri, int size) {

        if (cache != null) {
            cache.setSize(uri, size);
        }

    }

    public final void setItemState(String uri, CacheItem.CacheState status) {

        if (cache != null) {
            cache.setState(uri, status);
        }

    }

    public final void setItemProgressState(String uri, int downloadProgress, CacheItem.CacheState status) {

        if (cache != null) {
            cache.setProgressState(uri, downloadProgress, status);
        }

    }

    /**
     * An empty string means either no map or whatever the map returns for the URL.
     */
    public final String getItemPath(String uri) {

        if (cache != null) {
            return cache.getPath(uri);
        }

        return "";
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getItemName(String uri) {

        if (cache != null) {
            return cache.getName(uri);
        }

        return "";
    }

    /**
     * Unregisters every receiver first so no helper broadcast can touch the map during teardown,
     * then saves pending changes, detaches the listeners and drops the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Cleared before saveCurrentIfChanged below, so a save already running for the current
            // file does not block this final save.
            savingFilename = "";

        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";

        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while the map is still set; startSaver publishes it in cacheMaps, so it stays
        // reachable through getCacheMap after the field is cleared below.
        saveCurrentIfChanged();
        if (cache != null) {
            // Detaching both listeners keeps later map events from reaching this destroyed
            // service.
            cache.stateListener = null;
            cache.itemListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Adds nothing to the base behaviour, so removing the task does not stop the service here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were written to a cache file other than
     * the current one. Each result for a tracked URL releases one foreground reference, and SAVED
     * is always announced as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.KEY");

                if (url != null && url.length() > 0) {

                    String path = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.PATH");

                    // Autoplay fires the PendingIntent from the broadcast; a PendingIntent that
                    // was cancelled is ignored.
                    if (intent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false)) {

                        PendingIntent playIntent = intent.getParcelableExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {

                            try {

                                playIntent.send();

                            } catch (PendingIntent.CanceledException x) {

                            }

                        }

                    }

                    // Only a tracked URL releases a foreground reference; either way DOWNLOADED is
                    // broadcast with the updater's key and path.
                    if (isDownloading(url)) {

                        downloadingUrls.remove(url);

                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }

                        broadcastDownloaded(url, path);

                        // Example: two tracked downloads give foregroundCount 2; the first result
                        // leaves 1 and the notification stays, the second reaches 0, saves pending
                        // changes and removes it.
                        foregroundCount--;

                        // Clamping keeps an extra decrement from leaving a negative count, which
                        // would make the next showForeground start below one.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    } else {

                        broadcastDownloaded(url, path);

                    }
                }

            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Cancelled updates only release tracking and the foreground reference; no
                // AudioCache broadcast is sent.
                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.KEY");

                if (url != null && url.length() > 0) {

                    if (isDownloading(url)) {

                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    }

                }

            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Same release as for CANCELLED, again without any AudioCache broadcast.
                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.KEY");

                if (url != null && url.length() > 0) {

                    if (isDownloading(url)) {

                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    }

                }

            }

        }
    }

    /**
     * Applies FileDownloader broadcasts to the live map. A broadcast counts as current when its
     * AUDIO_CACHE_FILENAME tag equals currentFilename, and is still applied when the live map
     * already holds its URL. DOWNLOADED, CANCELLED and ERROR each release one foreground reference
     * when the download was current or tracked.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as current. Example: a download tagged "a" while "b" is
            // current is applied only if the live map holds its URL.
            boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");

                if (url != null && url.length() > 0) {

                    // Broadcasts for other files about URLs the live map does not hold are
                    // ignored.
                    if (current || cache.hasItem(url)) {

                        String itemPath = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH");

                        // set state to downloading
                        cache.setState(url, CacheItem.CacheState.DOWNLOADING);

                        // Marks even downloads this service did not queue, without adding a
                        // foreground reference; their end then decrements foregroundCount, and the
                        // clamp at zero absorbs that.
                        markDownloading(url);

                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.DOWNLOADING");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", url);
                        msgIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH", itemPath);
                        broadcastManager.sendBroadcast(msgIntent);

                    }

                }

            } else if ("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // a download completed

                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (current || cache.hasItem(url)) {

                        String itemPath = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH");

                        cache.setSaved(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires the PendingIntent carried through from the queued intent;
                        // a cancelled one is ignored.
                        if (intent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY", false)) {

                            PendingIntent playIntent = intent.getParcelableExtra("com.obrevik.kumpulanlagufilmindia.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {

                                try {

                                    playIntent.send();

                                } catch (PendingIntent.CanceledException x) {

                                }

                            }
                        }

                        // Computed before the URL is removed below, because afterwards
                        // isDownloading would report false.
                        boolean wasForegrounded = current || isDownloading(url);

                        if (downloadingUrls != null) {
                            downloadingUrls.remove(url);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, itemPath);

                        // decrement our reference count on the foregrounding of the audiocacheservice
                        if (wasForegrounded) {

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }

                        }

                    }

                    // Downloads tagged for another file, or untagged, are also handed on to be
                    // recorded in that file; updateAndBroadcastDownloaded ignores a null or empty
                    // tag.
                    if (!current) {

                        // update a cache entry and let others know when the save has completed
                        updateAndBroadcastDownloaded(audioCacheFilename, url, intent);

                    }
                }

            } else if ("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (current || cache.hasItem(url)) {

                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.obrevik.kumpulanlagufilmindia.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.obrevik.kumpulanlagufilmindia.extra.TOTAL_BYTES", 0);

                        String itemPath = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH");

                        String itemName = "";
                        int index = -1;

                        if (itemPath != null) {
                            // Takes the text after the last '/' or, when there is none, after the
                            // last backslash. Example: "/data/cache/song.mp3" shows "song.mp3"; a
                            // path with neither separator is shown whole.
                            index = itemPath.lastIndexOf('/');
                            if (index < 0) {
                                index = itemPath.lastIndexOf('\\');
                            }
                            itemName = index >= 0 ? itemPath.substring(index + 1) : itemPath;
                        }

                        // Byte counts are narrowed to int for setProgress, and the update reuses
                        // the foreground notification's id, so it replaces that notification in
                        // place.
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(itemName)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();

                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }

                }

            } else if ("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || cache.hasItem(url)) {

                        // The CANCELLED state is set for any matching URL; only current or tracked
                        // ones release a reference.
                        cache.setState(url, CacheItem.CacheState.CANCELLED);

                        if (current || isDownloading(url)) {

                            if (downloadingUrls != null) {
                                downloadingUrls.remove(url);
                                if (downloadingUrls.isEmpty()) {
                                    downloadingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                }

            } else if ("com.obrevik.kumpulanlagufilmindia.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || cache.hasItem(url)) {

                        cache.setState(url, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE");
                        // A nonempty message goes out with the URL as FILE; otherwise a generic
                        // ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent msgIntent = new Intent();
                            msgIntent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.ERROR");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE", errorMessage);
                            msgIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILE", url);
                            broadcastManager.sendBroadcast(msgIntent);

                        } else {

                            broadcastError();

                        }

                        if (current || isDownloading(url)) {

                            if (downloadingUrls != null) {
                                downloadingUrls.remove(url);
                                if (downloadingUrls.isEmpty()) {
                                    downloadingUrls = null;
                                }
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }

                        }

                    }
                }

            }

        }

    }

    /**
     * Completes loads. A merge-and-delete load folds the live map into the loaded one, makes it
     * live and deletes the source file; a normal LOADED for the current file switches to the
     * stored map with merging. A normal LOADED for a file that is not current changes nothing, and
     * loadingFilename stays set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // if we're doing a merge-and-delete...
                    if (intent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.MERGE_AND_DELETE", false)) {

                        if (filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {

                                // If no map is stored under this name, the merge is skipped and no
                                // LOADED is broadcast.
                                AudioCacheMap loadedCache = getCacheMap(filename);

                                // merge the current cache into the loaded one, which then becomes the current cache
                                if (loadedCache != null) {

                                    loadedCache.itemListener = mapListener;
                                    loadedCache.stateListener = cacheListener;

                                    // Skipping identical maps avoids merging a map into itself.
                                    if (loadedCache != cache) {
                                        if (cache != null) {
                                            loadedCache.merge(cache);
                                        }

                                        cache = loadedCache;
                                    }

                                    // Republishing under the current name replaces the previous
                                    // entry there with the merged map.
                                    putCacheMap(currentFilename, cache);

                                    // The cache map file lives in the app's private files
                                    // directory.
                                    File mapFile = getFileStreamPath(filename);
                                    String mapFilename = mapFile.getAbsolutePath();
                                    if (mapFile.exists()) {

                                        // delete the file
                                        new FileDeleter(new NoOpDeleteCallback(AudioCacheService.this, mapFilename)).execute(mapFilename);
                                    }

                                    // Recorded even if the deletion fails, so mergeAndDeleteFile
                                    // skips this name from now on.
                                    markNotFound(AudioCacheService.this, filename);

                                    // just delete the cache map object entirely
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {

                                            cacheMaps.remove(filename);

                                        }
                                    }

                                    // Marks the merged map unsaved, so the next conditional save
                                    // writes the merged items to the current file.
                                    changeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);

                                }
                            }
                        }

                    } else if (filename.equals(currentFilename)) {

                        // If the map stored under this name differs from the live map, the live
                        // items are merged into it and it becomes live; if it is the live map
                        // itself, only the listeners are reattached.
                        switchToFile(filename, true);

                        // the new filename has been loaded - if it equals the pending filename, set pending back to empty
                        if (filename.equals(pendingFilename)) {

                            // no longer pending
                            pendingFilename = "";

                        }

                        // Marks the loaded map as unsaved, so the next conditional save writes it
                        // back.
                        changeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";

                    }
                }

            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                // Only the load in progress is reported; results for other names are dropped.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";

                }

            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                // A missing file for a merge-and-delete load is remembered, not reported;
                // loadingFilename is left alone because mergeAndDeleteFile never sets it.
                if (intent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.MERGE_AND_DELETE", false)) {

                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";

                    }

                }

            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                // don't broadcast an error for merge-and-delete loads
                if (!intent.getBooleanExtra("com.obrevik.kumpulanlagufilmindia.extra.MERGE_AND_DELETE", false)) {
                    // Merge-and-delete loads are excluded before the filename check.
                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";

                    }
                }
            }

        }
    }

    /**
     * Each result for the file being saved clears savingFilename and starts the loader for any
     * pendingFilename. Only SAVED stamps saveTime, so after CANCELLED or ERROR the changes still
     * count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obrevik.kumpulanlagufilmindia.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // Stamped when the result arrives, so a change made while the saver ran counts
                    // as saved. Example: a save starts at 900, a change at 1000, and SAVED arrives
                    // at 1100; since 1000 is not later than 1100, nothing is unsaved.
                    saveTime = System.currentTimeMillis();

                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.SAVED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msgIntent);

                    savingFilename = "";

                    // if we have a file to switch to
                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        // load the pending filename
                        startLoader(pendingFilename);

                        // no longer pending
                        pendingFilename = "";

                    }
                }
            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // A cancelled save is announced as CANCELLED for that file, and a pending
                    // switch still goes ahead below.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // if we have a file to switch to
                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        // load the pending filename
                        startLoader(pendingFilename);

                        // no longer pending
                        pendingFilename = "";

                    }
                }

            } else if ("com.obrevik.kumpulanlagufilmindia.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // A failed save sends only a generic error, and a pending switch still goes
                    // ahead below.
                    broadcastError();

                    savingFilename = "";

                    // if we have a file to switch to
                    if (pendingFilename != null && pendingFilename.length() > 0) {

                        // load the pending filename
                        startLoader(pendingFilename);

                        // no longer pending
                        pendingFilename = "";

                    }
                }
            }

        }

    }

    /**
     * Forwards a finished download that belongs to another cache file to AudioCacheUpdater,
     * copying every downloader extra and adding the file name, KEY and PATH. Nothing is sent
     * without a file name, a URL and a TO_PATH. AudioCacheUpdaterReceiver handles the updater's
     * SAVED, CANCELLED and ERROR broadcasts.
     */
    private void updateAndBroadcastDownloaded(String audioCacheFilename, String url, Intent srcIntent) {

        // update the audiocache file with the result of a completed download

        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
            if (url != null && !url.isEmpty()) {

                String path = srcIntent == null ? null : srcIntent.getStringExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH");

                if (path != null && !path.isEmpty()) {

                    Intent updateIntent = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                    if (srcIntent != null) {

                        // copy the downloader intent extras to the updater service intent
                        updateIntent.putExtras(srcIntent.getExtras());

                    }

                    updateIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                    updateIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.KEY", url);
                    updateIntent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.PATH", path);

                    // Started as a foreground service, which on Android 8 and later obliges the
                    // updater to call startForeground.
                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                }
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Each bind gets a new LocalBinder built on this service, which same-process clients use to
     * reach the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {

        LocalBinder<AudioCacheService> binder = new LocalBinder<AudioCacheService>(this);
        return binder;

    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT and goes through the local manager, so
     * only receivers in this process whose filters include that category receive it.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", url);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the cached file was confirmed to exist.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", url);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Used by both normal and merge-and-delete loads.
     */
    final void broadcastLoaded(String filename) {
        {
            Intent intent = new Intent();
            intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Shared by cancelled loads and cancelled saves; FILENAME tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Sent both from the map's delete report and from deleteCachedFile's callback.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FROM_URI", key);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message, used when no item or text applies.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Carries a readable message and the item key as FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.obrevik.kumpulanlagufilmindia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obrevik.kumpulanlagufilmindia.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Persists a per-file flag under "notfound_" plus the name in the service's private
     * preferences, and apply writes it in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();

                }
            }
        }
    }

    /**
     * False for a null or empty name and for a name never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {

        boolean notFound = false;

        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                notFound = prefs.getBoolean("notfound_" + filename, false);

            }
        }

        return notFound;

    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

}
