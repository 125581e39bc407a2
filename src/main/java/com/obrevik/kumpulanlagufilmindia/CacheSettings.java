package com.obrevik.kumpulanlagufilmindia;

import android.os.Environment;

/**
 * Whether the external storage that holds the cached tracks can be used.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Downloads are written to external storage, so they need it mounted writable.
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached tracks can be read from storage mounted either way.
     */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

}
