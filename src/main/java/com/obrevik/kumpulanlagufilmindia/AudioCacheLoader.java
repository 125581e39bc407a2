/*
 * Handles load requests one at a time on the IntentService's worker thread, so a map is registered
 * only after its whole file has been parsed. Listeners tell the three outcomes apart by the
 * action's suffix, and the echoed extras let them match each reply to its request.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 * FILENAME and MERGE_AND_DELETE are echoed back.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Extra key prefix; the other cache services and AudioService use the same one.
     */
    private static final String EXTRA = "com.obrevik.kumpulanlagufilmindia.extra.";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String outcome;
        // FileNotFoundException is caught first because it is a subclass of IOException, so a
        // missing file is reported apart from a broken one. The stream is closed in every outcome.
        try (InputStream in = openFileInput(filename)) {
            // The map has no item listener, so items trimmed while reading delete their stored
            // files without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.readFrom(in);
            // Reached only after readFrom succeeds, so a half-read map is never registered.
            AudioCacheService.putCacheMap(filename, map);
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        Intent result = new Intent("com.obrevik.kumpulanlagufilmindia.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        // Defaults to false when the request had no such extra.
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(result);
    }

}
