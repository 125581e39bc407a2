package com.obrevik.kumpulanlagufilmindia;

/**
 * Told when an item of an AudioCacheMap moves to another state.
 */
public interface StateListener {

    void onStateChanged(String key, CacheItem.CacheState status);

}
