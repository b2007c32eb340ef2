/*
 * Checks the cache and the file system synchronously on the caller's thread, answering the
 * listener before lookup returns.
 */
package com.garnerix.dj_remix_nonstop_offline;

import java.io.File;

/**
 * Finds a track's local file through the audio cache. A track that the cache has no entry for
 * (-1) or whose file is missing (-3) is reported as an error, then as a result without a file.
 * With no cache or no path, the result is null.
 */
final class TrackLookup {
    interface TrackLookupListener {
        void onLookupError(String trackId, int lookupErrorNumber);

        void onLookupResult(TrackLookupResult trackLookupResult);
    }

    static final int ERROR_NOT_CACHED = -1;
    static final int ERROR_FILE_MISSING = -3;

    private final CacheCallbacks cache;

    TrackLookup(CacheCallbacks cache) {
        this.cache = cache;
    }

    /**
     * Sends at most one error, and every path ends with exactly one result, so a listener can keep
     * the error and act on the result.
     */
    void lookup(AudioItem item, TrackLookupListener listener) {
        if (cache == null || item.path == null) {
            listener.onLookupResult(null);
            return;
        }
        String localPath = null;
        // An entry whose file exists gives its cache path. A deleted file gives error -3, then a
        // result with a null path.
        if (!cache.hasCacheEntry(item.path)) {
            listener.onLookupError(item.path, ERROR_NOT_CACHED);
        } else if (!new File(cache.getFilePath(item.path)).exists()) {
            listener.onLookupError(item.path, ERROR_FILE_MISSING);
        } else {
            localPath = cache.getFilePath(item.path);
        }
        listener.onLookupResult(new TrackLookupResult(item, localPath));
    }
}
