package com.obrevik.kumpulanlagufilmindia;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the live one: SET_DOWNLOADED marks KEY
 * downloaded and saved with PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the
 * map read from the file, else a new one), writes that map to the file and broadcasts SAVED or
 * ERROR with KEY, PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.obrevik.kumpulanlagufilmindia.extra.";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            setDownloaded(intent);
        }
    }

    private void setDownloaded(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        String outcome;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // a file not written yet starts with this item alone
                if (getFileStreamPath(filename).isFile()) {
                    try (InputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    }
                }
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            outcome = "SAVED";
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        result.putExtra(EXTRA + "PATH", path);
        result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(result);
    }

}
