package com.obrevik.kumpulanlagufilmindia;

/**
 * What the cache knows about one url: its state, the file it is downloaded to and whether that
 * file is stored.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * True while the downloaded file at filePath counts as kept in the cache.
     */
    public boolean stored;
    public CacheState state = CacheState.NONE;
    public String filePath = "";

    /**
     * Last segment of filePath, as shown in the download notification.
     */
    public String name = "";
    public int size;
    public int progress;

    /**
     * A new item each call, so changing one never changes another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

}
