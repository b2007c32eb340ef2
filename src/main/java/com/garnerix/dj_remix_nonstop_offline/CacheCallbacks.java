/*
 * Two queries keyed by source URI, plus a listener type for status changes; TrackLookup asks
 * hasCacheEntry before it asks getFilePath.
 */
package com.garnerix.dj_remix_nonstop_offline;

/**
 * The audio cache as its clients query it: TrackLookup finds a track's local file through it.
 */
public interface CacheCallbacks {
    /** Tells of each status change of a cache item, keyed by its source URI. */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    boolean hasCacheEntry(String fromUri);

    String getFilePath(String fromUri);
}
