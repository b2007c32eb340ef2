package com.garnerix.dj_remix_nonstop_offline;

/** Completion callback for deleting a merged cache file; it takes no action. */
final class AudioCacheDeleteCallback implements FileDeleter.FileDeleteListener {
    final String path;
    private final AudioCacheService service;

    /**
     * Keeps the service and the full path of the merged cache file that is being deleted.
     */
    AudioCacheDeleteCallback(AudioCacheService service, String deleteFullPath) {
        this.path = deleteFullPath;
        this.service = service;
    }

    /**
     * The delete result is ignored; markNotFound has already kept this file from being merged
     * again.
     */
    @Override
    public void onComplete(boolean success) {
    }
}
