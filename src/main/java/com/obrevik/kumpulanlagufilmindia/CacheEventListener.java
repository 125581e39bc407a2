package com.obrevik.kumpulanlagufilmindia;

/**
 * Marks a listener of the audio cache's events; AudioCacheService is one.
 */
public interface CacheEventListener {
}
