/*
 * A mutable record. copy returns a new item holding all six fields, so changing one item does not
 * touch the other, and a field added here must be added to copy as well.
 */
package com.garnerix.dj_remix_nonstop_offline;

/**
 * One entry of the audio cache: the local path of a source URI, its status, whether the
 * downloaded copy is in use (the flag), its priority and the value given with setStatusAt.
 */
public class CacheItem {
    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * A new item starts with an empty path and READY status, and with zero or false in the other
     * fields.
     */
    String path = "";
    CacheStatus status = CacheStatus.READY;
    boolean active;
    int priority;
    int value;
    /** Raised on every use; the least recently used item is dropped first. */
    long lastUse;

    /** An item that stands for no entry. */
    static CacheItem empty() {
        // A new instance on each call, so changing it affects no other caller.
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.status = status;
        item.active = active;
        item.priority = priority;
        item.value = value;
        item.lastUse = lastUse;
        return item;
    }
}
