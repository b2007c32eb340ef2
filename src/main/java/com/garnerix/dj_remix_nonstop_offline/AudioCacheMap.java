/*
 * Keeps audio cache entries keyed by source URI, each with a file path, status, in-use flag,
 * priority, value and last-use stamp, guarded by the object's own monitor. Every setter, merge and
 * readFrom changes entries under the lock and then calls trim outside it. trim evicts the
 * lowest-priority, least recently stamped entries until the size fits the capacity, then deletes
 * their files and notifies deleteListener with no lock held. Status changes also go to
 * statusListener. writeTo and readFrom define the binary format that the loader, saver and updater
 * share.
 */
package com.garnerix.dj_remix_nonstop_offline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by source URI. Past its capacity it drops the item of lowest priority
 * that was used least recently, deletes its file and tells the delete listener. Loader, saver and
 * updater read and write it with readFrom and writeTo.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean result);
    }

    /** A map that holds nothing; the service never attaches its listeners to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied into a local before each call, because another
     * thread may set or clear them at any time.
     */
    volatile CacheCallbacks.CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Counter behind every lastUse stamp; a larger stamp means more recent use, and readFrom
     * raises it past any stamp it loads.
     */
    private long useCount;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The folder of the cached files: the process's temporary folder, the app's cache on Android. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new file in the cache folder, named uniquely, with the extension of the URI's file. */
    String generatePath(String fromUri) {
        String name = AudioCacheService.fileNameOf(fromUri);
        int dot = name.lastIndexOf('.');
        // The suffix is kept only if it is at most five characters including the dot: "mix.mp3"
        // gives ".mp3", "a.backup" (dot to end is 7) gives "", and a name with no dot gives "".
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** True when the downloaded copy is in use and has a path. */
    synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An empty path means no file has been recorded for the item.
        return item != null && item.active && item.path.length() > 0;
    }

    synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.path : "";
    }

    synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : null;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A hit stamps the item as used, which protects it from eviction; a miss returns
        // CacheItem.empty() and adds nothing to the map.
        return item != null ? use(item) : CacheItem.empty();
    }

    synchronized String getKeyForPath(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        // Linear scan over all items; the empty string means no item has that path.
        return "";
    }

    void setPath(String fromUri, String path) {
        synchronized (this) {
            // A null path is stored as empty, so writeUTF and the length checks in isCached and
            // trim never see null.
            itemFor(fromUri).path = path != null ? path : "";
        }
        // trim runs after the lock is released; setting a new key can push the map over capacity,
        // and with capacity 0, as in EMPTY, the item just created is dropped again at once.
        trim();
    }

    void setFlag(String fromUri, boolean active) {
        synchronized (this) {
            itemFor(fromUri).active = active;
        }
        trim();
    }

    void setPriority(String fromUri, int priority) {
        synchronized (this) {
            itemFor(fromUri).priority = priority;
        }
        trim();
    }

    void setStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(fromUri).status = status;
        }
        // The status is stored first, then the listener copy is called outside the lock.
        CacheCallbacks.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
        trim();
    }

    void setStatusAt(String fromUri, int value, CacheItem.CacheStatus status) {
        synchronized (this) {
            // The value is stored before setStatus notifies the listener.
            itemFor(fromUri).value = value;
        }
        setStatus(fromUri, status);
    }

    /** Adds the other map's items that this one lacks. */
    void merge(AudioCacheMap other) {
        synchronized (this) {
            // Locks this map, then the other one. On a key clash this map's item wins, and each
            // copied item gets a fresh stamp from this map's counter.
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), use(entry.getValue().copy()));
                    }
                }
            }
        }
        trim();
    }

    synchronized void writeTo(OutputStream output) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        // Format: an int count, then for each item the URI, path and status name as modified
        // UTF-8, the active flag, priority, value and lastUse. readFrom must read the fields in
        // exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.active);
            out.writeInt(item.priority);
            out.writeInt(item.value);
            out.writeLong(item.lastUse);
        }
        // Only flushes; the caller owns the stream and closes it.
        out.flush();
    }

    /** Reads the items that writeTo wrote, replacing those under the same URIs. */
    void readFrom(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        synchronized (this) {
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
                // constant.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.active = in.readBoolean();
                item.priority = in.readInt();
                item.value = in.readInt();
                item.lastUse = in.readLong();
                // Example: with useCount 6 and loaded stamps 4 and 9, useCount becomes 9, so the
                // next use stamps 10 and ranks above every loaded item.
                useCount = Math.max(useCount, item.lastUse);
                items.put(key, item);
            }
        }
        trim();
    }

    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        // Getting or creating an item always stamps it as used.
        return use(item);
    }

    private CacheItem use(CacheItem item) {
        item.lastUse = ++useCount;
        return item;
    }

    /** Drops items past the capacity, deletes their files and tells the delete listener. */
    private void trim() {
        List<String> keys = new ArrayList<>();
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            // Each pass scans every item for the lowest priority, ties going to the smaller
            // lastUse, and removes it. With capacity 2 and items (priority 1, use 5), (1, 3) and
            // (2, 1), the (1, 3) item goes.
            while (items.size() > capacity) {
                String dropKey = null;
                CacheItem drop = null;
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    if (drop == null || item.priority < drop.priority
                            || (item.priority == drop.priority && item.lastUse < drop.lastUse)) {
                        dropKey = entry.getKey();
                        drop = item;
                    }
                }
                items.remove(dropKey);
                keys.add(dropKey);
                dropped.add(drop);
            }
        }
        // Items with an empty path are dropped without a file deletion or a listener call. The
        // listener gets File.delete's result, which is false when the file could not be removed.
        for (int i = 0; i < keys.size(); i++) {
            String path = dropped.get(i).path;
            if (path.length() > 0) {
                boolean result = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(keys.get(i), path, result);
                }
            }
        }
    }
}
