/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI, and drives helper
 * services through intents: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write named cache files, and AudioCacheUpdater records downloads in cache files that
 * are not active. The nested receivers take those helpers' local broadcasts, update item status in
 * the active map and send this service's own broadcasts. enqueueDownload raises foregroundCount
 * and shows the foreground notification; each finished or abandoned request calls onPendingDone,
 * which saves changed state and leaves foreground when the count reaches zero. Cache files are
 * switched through selectCacheFile and switchCache, with loadingFilename and savingFilename
 * blocking duplicate requests, and the static registry hands maps to other components by filename.
 * lastChangeTime and lastSaveTime decide whether a save is needed, and onDestroy unregisters the
 * receivers and then saves.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every cache operation here acts on the single field cache, which switchCache and
 * mergeAndDeleteCache replace, so a caller must not hold on to a map across a cache-file switch.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    /** Maps cache filenames to in-memory cache maps. */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /** A cache file to load once the running save has finished. */
    private String pendingFilename = "";
    /** Filename of the active cache. */
    private String currentFilename = "";
    /** Receiver for progress, error, and completion messages from AudioCacheSaver. */
    private AudioCacheSaverReceiver saverReceiver;
    /** The cache file currently being saved, or empty if none. */
    private String savingFilename;
    /**
     * Wall-clock milliseconds of the last status change or load. It starts at 0, so
     * hasUnsavedChanges stays false until the first change is recorded.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFilename. Cancelled and failed saves leave
     * it unchanged, so the changes still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Non-null while registered. onCreate checks it so the receiver is not registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a load was last started for. startLoad compares against it to skip repeat requests, and
     * the loader receiver matches results against it. It is set to "" in onCreate and onDestroy.
     */
    private String loadingFilename;
    /**
     * Non-null only while registered with broadcastManager.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Non-null only while registered. It handles every FileDownloader broadcast for this service.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /** The last known per-file status listener, notified alongside the broadcast. */
    private CacheCallbacks.CacheStatusListener listener;
    /**
     * Assigned in onCreate. Every broadcast and receiver registration in this class goes through
     * it, so it must be set before any of them runs.
     */
    LocalBroadcastManager broadcastManager;
    /** Broadcasts the result of a file deletion done by the cache map. */
    private AudioCacheMap.DeleteListener fileDeleteListener =
            new AudioCacheMap.DeleteListener() {
                // Called by the map with the outcome of a file deletion it performed.
                @Override
                public void onDeleted(String fromUri, String path, boolean result) {
                    // On success, clients receive the source URI and the deleted path.
                    if (result) {
                        broadcastDeleted(fromUri, path);
                    } else {
                        // On failure, the two-argument overload puts the URI in the file extra and
                        // the formatted text in the error-message extra.
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /** The active cache map. */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    /**
     * Installed on every map made active. Each status change records a change time, broadcasts
     * STATUS_CHANGE and then forwards the change to listener when that field is non-null.
     */
    private CacheCallbacks.CacheStatusListener statusListener =
            new CacheCallbacks.CacheStatusListener() {
                @Override
                public void onStatusChanged(String fromUri, CacheItem.CacheStatus cs) {
                    // Recording the time first means a later onPendingDone or onDestroy sees
                    // unsaved changes and starts a save.
                    updateLastChangeTime();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status travels as the enum constant's name, so receivers can rebuild it
                    // with CacheStatus.valueOf.
                    intent.putExtra(EXTRA_STATUS, cs.name());
                    intent.putExtra(EXTRA_FILE, fromUri);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null)
                        listener.onStatusChanged(fromUri, cs);
                }
            };
    /** A notification builder persisted across multiple cache download requests. */
    private NotificationCompat.Builder notificationBuilder;
    /** Keys of pending downloads; null while there are none. */
    private Set<String> pendingKeys;
    /** Count of currently running async downloads for which foreground mode is on. */
    private int foregroundCount;
    /** Posts notifications about download progress to the top notification drawer. */
    private NotificationManager notificationManager;

    /**
     * Handles results from AudioCacheUpdater. The updater is started by enqueueCacheUpdate to
     * record a finished download in a cache file that is not active.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A non-empty key is required. A SAVED result with a missing or empty key is dropped
            // without any broadcast.
            if (UPDATER_SAVED.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    // Run autoplay intent.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // The autoplay PendingIntent arrives in the updater's broadcast.
                        // enqueueCacheUpdate copied it from the downloader's extras into the
                        // update request.
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so the downloaded
                                // broadcast below is still sent.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys this service marked pending lower foregroundCount. Others are
                    // broadcast as downloaded without changing the count. The early return avoids
                    // sending the broadcast twice.
                    if (isPendingDownload(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        onPendingDone();
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            } else if (UPDATER_CANCELLED.equals(action)) {
                // Cancelled and failed updates send no broadcast. They only release a pending key
                // and the foreground count it was holding.
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePending(key);
                    onPendingDone();
                }
            } else if (UPDATER_ERROR.equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    removePending(key);
                    onPendingDone();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. audioCacheRequest is true when the request named the
     * active cache file. A broadcast is applied to the active map when it is such a request or
     * when the map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String requestFilename =
                    intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download was requested while "a.cache" was active, and "b.cache" is
            // active now. audioCacheRequest is then false, the active map is updated only if it
            // contains the URI, and a DOWNLOADED result is also passed to the updater for
            // "a.cache".
            final boolean audioCacheRequest = requestFilename != null
                    && requestFilename.equals(currentFilename);

            // Marks the item DOWNLOADING and adds its key to the pending set. The set ignores
            // duplicates. This branch does not raise foregroundCount; only
            // startForegroundNotification does.
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (audioCacheRequest || cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastMessage(broadcastIntent);
                }
            }
            // This is a separate if rather than an else-if, but the action strings differ, so a
            // broadcast matches only one branch.
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCacheRequest || cache.contains(fromUri)) {
                        // Activate the item.
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is activated before the status change. The status listener then
                        // records the change time and broadcasts STATUS_CHANGE.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Run autoplay intent.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before removePending, because after removal
                        // isPendingDownload(fromUri) is false. A download for the active file
                        // counts as finished even if its key was never pending.
                        boolean foregroundIsFinished =
                                audioCacheRequest || isPendingDownload(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // Lowers the count raised by enqueueDownload. When this was the last one,
                        // the cache is saved and foreground mode ends.
                        if (foregroundIsFinished) {
                            onPendingDone();
                        }
                    }
                    // Update the other cache file in the background.
                    if (!audioCacheRequest) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        enqueueCacheUpdate(requestFilename, fromUri, toPath, intent);
                    }
                }
            } else if (DOWNLOADER_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (audioCacheRequest || cache.contains(fromUri))) {
                    // A missing extra reads as 0. A total of 0 gives the progress bar a maximum of
                    // 0.
                    final long progressBytes =
                            intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes =
                            intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown; see fileNameOf.
                    final String filename = toPath != null
                            ? fileNameOf(toPath)
                            : "";
                    // setProgress takes ints, so byte counts above Integer.MAX_VALUE are not kept
                    // by the casts. The shared builder keeps this progress until it is set again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if (DOWNLOADER_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (audioCacheRequest || cache.contains(fromUri))) {
                    // The item is marked CANCELLED and no broadcast of its own is sent. Clients
                    // see only the STATUS_CHANGE from the status listener.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (audioCacheRequest || isPendingDownload(fromUri)) {
                        removePending(fromUri);
                        onPendingDone();
                    }
                }
            } else if (DOWNLOADER_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && (audioCacheRequest || cache.contains(fromUri))) {
                    // The ERROR status produces a STATUS_CHANGE. The error broadcast below is sent
                    // in addition to it.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // The one-argument overload places the message text in the file extra, not
                        // in the error-message extra.
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Same rule as for cancellation: release the key and the count only for
                    // active-file requests or pending keys.
                    if (audioCacheRequest || isPendingDownload(fromUri)) {
                        removePending(fromUri);
                        onPendingDone();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load started with EXTRA_MERGE_AND_DELETE is merged into
     * the active map. A plain load is applied only if its file is still the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // For a merge load, a broadcast and change time follow only when
                    // mergeAndDeleteCache did the merge. This needs a map under that filename in
                    // the registry and a filename different from currentFilename.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDeleteCache(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If the active map was registered under this filename before loading, as
                        // switchCache does, getCache returns that same map and no merge happens.
                        // Any other registered map gets the active one merged into it and becomes
                        // active.
                        switchCache(filename, true);
                        // The pending file has been loaded; drop the pending request.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        updateLastChangeTime();
                        broadcastLoaded(filename);
                        // Clearing this lets a later startLoad of the same file run again.
                        loadingFilename = "";
                    }
                }
            } else if (LOADER_CANCELLED.equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if (LOADER_FILE_NOT_FOUND.equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Not-found results for merge loads are recorded in preferences but not broadcast.
                // For primary loads they are broadcast only when they match loadingFilename.
                boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // The recorded flag is what makes loadAndMerge skip this file later.
                if (isMerge) {
                    // Record not-found for merges using SharedPreferences.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // Report file-not-found for primary loads only.
                    broadcastError();
                    loadingFilename = "";
                }
            } else if (LOADER_ERROR.equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Report errors only for primary loads and ignore merge errors.
                boolean isMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge load leaves no trace, so loadAndMerge may request the same file
                // again.
                if (!isMerge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFilename. Every outcome clears savingFilename and
     * starts a deferred load if one is waiting. Only SAVED updates lastSaveTime, so after a cancel
     * or an error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                final String filenameSaved = intent.getStringExtra(EXTRA_FILENAME);
                // Results for any file other than the one last started are ignored. startSave
                // overwrites savingFilename when a different file is saved.
                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    updateLastSaveTime();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filenameSaved);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // This is cleared before startLoad, so a later save of the same file is not
                    // treated as a duplicate.
                    savingFilename = "";
                    // Resume the pending load if any.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoad clears pendingFilename itself when the names match, and the
                        // next line clears it in every case.
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_CANCELLED.equals(action)) {
                final String filenameSaved = intent.getStringExtra(EXTRA_FILENAME);
                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    broadcastCancelled(filenameSaved);
                    savingFilename = "";
                    // Resume the pending load if any.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if (SAVER_ERROR.equals(action)) {
                final String filenameSaved = intent.getStringExtra(EXTRA_FILENAME);
                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Resume the pending load if any.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Action strings accepted by onStartCommand. Any other action falls through all the checks and
     * is ignored.
     */
    public static final String ACTION_START = "com.garnerix.dj_remix_nonstop_offline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.garnerix.dj_remix_nonstop_offline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.garnerix.dj_remix_nonstop_offline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.garnerix.dj_remix_nonstop_offline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.garnerix.dj_remix_nonstop_offline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.garnerix.dj_remix_nonstop_offline.AudioCache.action.DELETE";
    /** Marks a load request whose result should be merged into the active cache and then deleted. */
    private static final String EXTRA_MERGE_AND_DELETE = "com.garnerix.dj_remix_nonstop_offline.extra.MERGE_AND_DELETE";
    /**
     * Broadcasts sent by this service through broadcastManager. Only components registered with
     * the same LocalBroadcastManager in this process receive them.
     */
    private static final String BROADCAST_DELETED = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_LOADED = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent when enqueueDownload finds the file already present on disk and no download is started.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Carries EXTRA_STATUS, an enum constant name, and EXTRA_FILE, the source URI.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.garnerix.dj_remix_nonstop_offline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_FILENAME =
            "com.garnerix.dj_remix_nonstop_offline.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.garnerix.dj_remix_nonstop_offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.garnerix.dj_remix_nonstop_offline.extra.STATUS";
    public static final String EXTRA_FILE = "com.garnerix.dj_remix_nonstop_offline.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.garnerix.dj_remix_nonstop_offline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.garnerix.dj_remix_nonstop_offline.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garnerix.dj_remix_nonstop_offline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.garnerix.dj_remix_nonstop_offline.extra.KEY";
    public static final String EXTRA_PATH = "com.garnerix.dj_remix_nonstop_offline.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.garnerix.dj_remix_nonstop_offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.garnerix.dj_remix_nonstop_offline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.garnerix.dj_remix_nonstop_offline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "com.garnerix.dj_remix_nonstop_offline.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.garnerix.dj_remix_nonstop_offline.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garnerix.dj_remix_nonstop_offline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.garnerix.dj_remix_nonstop_offline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_PROGRESS_BYTES = "com.garnerix.dj_remix_nonstop_offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.garnerix.dj_remix_nonstop_offline.extra.TOTAL_BYTES";
    /**
     * Actions broadcast by FileDownloader. A broadcast reaches the downloader receiver only if its
     * action string is identical to one registered in onCreate.
     */
    private static final String DOWNLOADER_DOWNLOADED = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.ERROR";
    /**
     * Sent to FileDownloader by cancelDownload. The outcome comes back as DOWNLOADER_CANCELLED or
     * DOWNLOADER_ERROR.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.action.CANCEL";
    /**
     * Results from AudioCacheSaver, matched against savingFilename.
     */
    private static final String SAVER_SAVED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCacheSaver.broadcast.ERROR";
    /**
     * Results from AudioCacheLoader, matched against loadingFilename or flagged as merges.
     */
    private static final String LOADER_LOADED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.ERROR";
    /**
     * Results from AudioCacheUpdater, matched against pendingKeys.
     */
    private static final String UPDATER_SAVED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action on the intent enqueueCacheUpdate sends to AudioCacheUpdater.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * The channel is created under this id in onCreate, and the builder posts to it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Shared by startForeground and the progress updates, so both refer to the same notification.
     */
    public static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Preferences file that holds the not-found flags.
     */
    private static final String PREFS_FILE = "AudioCacheService";
    /**
     * Flag keys are this prefix plus the cache filename, for example "notfound_old.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    public AudioCacheService() {
    }

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the count; onPendingDone lowers it, also where enqueueDownload returns
     * before starting a download.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call raises the count by one, and each onPendingDone lowers it by one. Calling
        // startForeground again with the same id replaces the posted notification.
        ++foregroundCount;
        startForeground(NOTIFICATION_ID, notification);
    }

    private void updateLastChangeTime() {
        // Uses wall-clock time so it can be compared with lastSaveTime in hasUnsavedChanges.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Starts AudioCacheUpdater to record a finished download in a cache file
     * that is not the active one.
     *
     * @param currentFilename The cache file the download was requested for.
     * @param activateUri     The URI of the downloaded item.
     * @param cachePath       The local path the file was downloaded to.
     */
    private void enqueueCacheUpdate(
            String currentFilename, String activateUri, String cachePath, Intent intent) {
        // A request with any missing part is dropped silently, with no broadcast and no change to
        // the pending set.
        if (currentFilename == null || currentFilename.isEmpty()
                || activateUri == null || activateUri.isEmpty()
                || cachePath == null || cachePath.isEmpty()) {
            return;
        }
        // An explicit component plus an action, so the updater can tell this request apart from
        // other actions it may handle.
        Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null /* uri */, getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            // Copies every downloader extra, including the autoplay flag and intent, so they reach
            // the updater. The three putExtra calls below overwrite any copied values with the
            // same keys.
            Bundle extras = intent.getExtras();
            updateIntent.putExtras(extras);
        }
        updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        updateIntent.putExtra(EXTRA_KEY, activateUri);
        updateIntent.putExtra(EXTRA_PATH, cachePath);
        // Because startForegroundService is used, the updater must call startForeground shortly
        // after it starts on API 26 and later.
        ContextCompat.startForegroundService(this, updateIntent);
    }

    /**
     * Registers a cache object under a filename, or removes the entry if the cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // Null and empty names are never stored, and getCache returns null for them.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // The registry is created lazily and is static, so it is shared by all instances in the
        // process. ConcurrentHashMap allows other components to read it from their own threads.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                // Passing a null cache unregisters the filename instead of storing null, which
                // ConcurrentHashMap would reject.
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns a cache object from the registry, or null if there was none.
     * NOTE: This does NOT create the cache if one didn't exist.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null while the registry has not yet been created.
        return filename != null && filename.length() > 0
                && cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Records a cache file as not-found so that it is not merged again.
     */
    private static void markNotFound(Context context, String filenameSaved) {
        // A null or empty filename writes nothing.
        if (filenameSaved != null && filenameSaved.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filenameSaved, true);
                    // apply writes asynchronously, but the in-memory preferences see the flag at
                    // once, so an immediate loadAndMerge already skips the file.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty filename or a null map, or while the same file is already being
     * saved.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        // Only a repeat for the same file is blocked. A different filename starts another save and
        // replaces savingFilename.
        if (filename.equals(savingFilename)) {
            // Currently saving this file.
            return;
        }
        // Register the cache map under the filename and start the saver.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the filename, so the map is registered under it first.
        AudioCacheService.registerCache(filename, cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Set before starting the saver, so the saver receiver can match the result to this
        // request.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for a filename unless that same file is already loading. It also clears a
     * deferred request for the same file.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        // loadingFilename is cleared only by the loader receiver or by the lifecycle methods.
        if (filename.equals(loadingFilename)) {
            // Currently loading this file.
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        // Started with plain startService, unlike the saver and updater, which use
        // startForegroundService.
        startService(intent);
        // A request that has now started no longer needs to wait for a save to finish.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Makes filename the active cache and sets currentFilename last. With no map in memory, the
     * active map is kept when mergeExisting is set, and the loaded file is read into it; otherwise
     * it is replaced by an empty map.
     */
    private void switchCache(String filename, boolean mergeExisting) {
        // Example: when switching to "b.cache" with nothing registered under it, mergeExisting
        // false creates an empty map, registers it and starts a load. If "b.cache" is registered,
        // that map becomes active instead, and with mergeExisting true the old active map is first
        // merged into it.
        AudioCacheMap otherCache = getCache(filename);
        if (otherCache == null) {
            // The requested cache file isn't in memory. Load it from disk.
            if (!mergeExisting || cache == null) {
                cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            }
            // A newly created map gets only the status listener here; the delete listener was
            // passed to its constructor.
            cache.statusListener = statusListener;
            // Registered before the load starts, so the loaded result can be tied to this map by
            // filename.
            registerCache(filename, cache);
            startLoad(filename);
        } else {
            // Reuse the cache from memory, merging the current one if requested.
            otherCache.deleteListener = fileDeleteListener;
            otherCache.statusListener = statusListener;
            // The identity check skips merging a map into itself. That happens when the active map
            // is already registered under this filename.
            if (mergeExisting && cache != null && otherCache != cache) {
                otherCache.merge(cache);
            }
            cache = otherCache;
        }
        // Set last, after the active map has been replaced.
        currentFilename = filename;
    }

    /**
     * Returns true only when a map is registered under filename and filename differs from
     * currentFilename. That map then becomes active, with the old active map merged into it.
     */
    private boolean mergeAndDeleteCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            // The primary (current) cache is already loaded.
            return false;
        }
        AudioCacheMap mergeCache = getCache(filename);
        if (mergeCache != null) {
            if (mergeCache != null) {
                mergeCache.deleteListener = fileDeleteListener;
                mergeCache.statusListener = statusListener;
                // The previous active map is merged into the loaded map, and the loaded map
                // becomes active in its place.
                if (mergeCache != cache && cache != null) {
                    mergeCache.merge(cache);
                }
                cache = mergeCache;
                // Register the merged cache under the current filename.
                registerCache(currentFilename, cache);
            }
            // Delete the merged cache file.
            File deleteFile = getFileStreamPath(filename);
            final String deleteFullPath = deleteFile.getAbsolutePath();
            if (deleteFile.exists()) {
                (new FileDeleter(new AudioCacheDeleteCallback(this, deleteFullPath))).execute(deleteFullPath);
            }
            // Record the file as not found so it is not merged again.
            markNotFound(this, filename);
            if (filename != null && filename.length() > 0) {
                if (cacheRegistry != null) {
                    // Removing the entry makes later getCache(filename) calls return null.
                    cacheRegistry.remove(filename);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The comparison is strict, so a change recorded in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFilename. startSave ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    private void updateLastSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Fires an 'already in cache' message.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Tells clients the file is already on disk at toPath and that no download was started.
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FROM_URI, fromUri);
        responseIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(responseIntent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused, so content text and progress set by one caller remain until
        // another call changes them. enqueueDownload resets only the text.
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the notification channel, makes sure an active map exists and registers the four
     * receivers. Each receiver is registered only if it is not already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Required for API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            // SECRET hides the notification on a secure lock screen. Low importance, no badge, no
            // lights and no vibration keep it quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map, so this replaces only a missing map or
        // the shared EMPTY one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }
        // Without this, status changes on the startup map would not be broadcast.
        cache.statusListener = statusListener;
        // Receivers for downloader progress, completion, cancellation, and errors.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(DOWNLOADER_DOWNLOADED);
            filter.addAction(DOWNLOADER_DOWNLOADING);
            filter.addAction(DOWNLOADER_PROGRESS);
            filter.addAction(DOWNLOADER_CANCELLED);
            filter.addAction(DOWNLOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Receivers for saver completion, cancellation, and error reporting.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_SAVED);
            filter.addAction(SAVER_CANCELLED);
            filter.addAction(SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the save guard so the first save after creation is not taken for a
                // duplicate.
                savingFilename = "";
            }
        }
        // Receivers for loader results.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_LOADED);
            filter.addAction(LOADER_FILE_NOT_FOUND);
            filter.addAction(LOADER_CANCELLED);
            filter.addAction(LOADER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the load guard for the same reason as the save guard.
                loadingFilename = "";
            }
        }
        // Receivers for updater results.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(UPDATER_SAVED);
            filter.addAction(UPDATER_CANCELLED);
            filter.addAction(UPDATER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returns a new ServiceBinder wrapping this instance on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Does nothing beyond the superclass.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Unregisters receivers, starts a final save if anything changed and detaches the listeners
     * from the active map. The results of that final save are no longer received, because the
     * saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save before exiting if we still have changes at this point.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Public methods check for a null map, so calls after destruction return defaults instead
        // of acting on the map.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches the command actions. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do at startup.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Falls back to the active file. If both are empty, startSave ignores the request.
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            if (saveFilename == null || saveFilename.length() == 0) {
                saveFilename = currentFilename != null && currentFilename.length() > 0
                        ? currentFilename
                        : saveFilename;
            }
            // If ONLY_IF_CHANGED, then ignore save request if no changes have been made.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is after
            // lastSaveTime. Otherwise it always runs.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(saveFilename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Falls back to the active file. If both are empty, startLoad returns without doing
            // anything.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = currentFilename != null && currentFilename.length() > 0
                        ? currentFilename
                        : filename;
            }
            startLoad(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result is discarded. Outcomes reach clients only as broadcasts.
            enqueueDownload(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(
                    intent.getStringExtra(EXTRA_FROM_URI));
        }
        // Every action returns the same value, whether or not it was recognized.
        return START_NOT_STICKY;
    }

    /** Saves the active cache to the given file. */
    private void saveCacheFile(String saveFilename) {
        // Saves the active map under the given name, which may differ from currentFilename.
        startSave(saveFilename, cache);
    }

    // Service API for cache items.

    public final void setItemPriority(String fromUri, int priority) {
        // The map is null only after onDestroy, so setters called then are ignored.
        if (cache != null) {
            cache.setPriority(fromUri, priority);
        }
    }

    /**
     * Updates a cache item with an integer value and a status.
     */
    public final void setItemStatusAt(String fromUri, int status, CacheItem.CacheStatus finalStatus) {
        if (cache != null) {
            cache.setStatusAt(fromUri, status, finalStatus);
        }
    }

    /**
     * Modifies the status of a cache item.
     *
     * @param fromUri Download source URI string that identifies the file.
     * @param status  The new status for the cache item.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Sets the flag of a cache item.
     */
    public final void setItemFlag(String fromUri, boolean active) {
        if (cache != null) {
            cache.setFlag(fromUri, active);
        }
    }

    /**
     * Enqueues a URI for download without overwriting, autoplay or autoplay intent.
     *
     * @param fromUri The remote URI where the file can be obtained.
     * @return True if the file is already cached or a download was started.
     */
    public final boolean download(String fromUri) {
        // Example: download(uri) behaves like enqueueDownload(uri, false, false, null) and returns
        // true if the file is already pending, already on disk or was queued.
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Enqueues a URI to the download service and stores the entry into the cache.
     *
     * @param fromUri           The remote URI where the file can be obtained.
     * @param overwriteIfExists If true, downloads the file even if it is already cached.
     * @param autoplay          Passed to the downloader as the autoplay flag.
     * @param autoplayIntent    Sent once the download has finished, if autoplay is set.
     * @return True if the file is already cached, already pending, or a download was started.
     */
    public final boolean enqueueDownload(
            String fromUri, boolean overwriteIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the count is raised, so an early return here needs no matching
        // onPendingDone.
        if (isPendingDownload(fromUri)) {
            // Already downloading (or queued for download).
            return true;
        }
        // The notification text is cleared, but earlier progress stays in the shared builder until
        // a progress broadcast arrives.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // From here on, each return either calls onPendingDone or leaves the count raised until a
        // downloader or updater result for this key, or for the active file, lowers it.
        startForegroundNotification(notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An entry counts only if its file still exists on disk. A cached entry whose file is
            // gone is downloaded again.
            if (!overwriteIfExists && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                if ((new File(toPath)).exists()) {
                    // Already exists in cache. No redownload needed.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    onPendingDone();
                    return true;
                }
            }
            // Offline requests fail before any status is set. The count is lowered and false is
            // returned.
            if (!NetworkChecker.isAvailable()) {
                onPendingDone();
                return false;
            }
            // QUEUED also makes the request cancellable through cancelDownload.
            cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // Create the cache directory just in case.
            (new File(cache.getDirectory())).mkdirs();
            // The path is stored in the map before the downloader starts, so getPath returns it
            // while the download is running.
            String toPath = cache.generatePath(fromUri);
            cache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(
                    EXTRA_TO_PATH,
                    cache.getPath(fromUri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The downloader echoes this name in its broadcasts. That is how the receiver decides
            // whether a result belongs to the active file after a switch.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader is always told not to overwrite. overwriteIfExists only skips the
            // already-cached check above.
            intent.putExtra(EXTRA_OVERWRITE, false);
            // text/html is refused, so an HTML page from the server is not stored as audio.
            ArrayList<String> unacceptableHeaderTypes = new ArrayList<String>();
            unacceptableHeaderTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableHeaderTypes);
            startService(intent);
            // Marked pending after the start, so a second request for the same URI returns early
            // at the top.
            addPending(fromUri);
            // Started async download. The result arrives with the downloader's broadcasts.
            return true;
        }
        // Reached when the map is null or the URI is null or empty. The count raised above is
        // lowered again.
        onPendingDone();
        return false;
    }

    /**
     * Requests loading another cache file to merge it into the active cache,
     * unless it was recorded as not found or is the active one.
     */
    public final void loadAndMerge(String filename) {
        // An empty name does nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            // The flags are written by markNotFound after a merge completes or after the loader
            // reports the file missing.
            SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
            // The active file is never merged into itself. The result arrives at the loader
            // receiver as a merge load.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the given file the active cache file, saving the previous one first.
     */
    public final void selectCacheFile(String filename) {
        // Three cases: the same file does nothing; with no named active file, the current map is
        // kept and merged into the new one; otherwise the current map is saved under its old name
        // and the new file replaces it.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // The unnamed startup map is merged rather than dropped, so entries added before
                // any file was selected survive.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registered before saving, so the saver finds the map under the old name. The map
                // stays registered and is reused if that file is selected again.
                registerCache(currentFilename, cache);
                saveCacheFile(currentFilename);
            }
            // Reached when the map is null or a named file was just saved. The new file's map
            // replaces the active one without a merge.
            switchCache(filename, false);
        }
    }

    /**
     * Cancels a pending (enqueued or active) download operation.
     *
     * @param fromUri The item to cancel
     */
    public final void cancelDownload(String fromUri) {
        // Sends a cancel request only. Status and pending state change later, when FileDownloader
        // broadcasts the outcome.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            // Only queued or running downloads can be cancelled.
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null /* uri */, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the item is cached and the network check passes, before the file deletion
     * has finished. If the file is already gone, the item is reset at once. Otherwise the reset
     * happens in the deletion callback.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()
                    && cache.isCached(fromUri)) {
                final String deletePath = cache.getPath(fromUri);
                if (deletePath != null && deletePath.length() > 0) {
                    if ((new File(deletePath)).exists()) {
                        (new FileDeleter(
                                new FileDeleter.FileDeleteListener() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            // After a successful delete the item is deactivated
                                            // and returned to READY.
                                            cache.setFlag(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, deletePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, deletePath));
                                        }
                                    }
                                }
                        )).execute(deletePath);
                    } else {
                        // The file is already missing, so the item is reset without a delete task
                        // and without a DELETED broadcast.
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        // The item is invalid for a delete request.
        return false;
    }

    /**
     * Returns the map's item, or CacheItem.empty() when there is no active map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true if the primary key can be found in the cache.
     *
     * @param fromUri A valid network GET-able URI.
     */
    public final boolean isAvailable(String fromUri) {
        // Looks up the active map only. Other cache files are not searched.
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    /**
     * Delegates to the map's isCached. enqueueDownload additionally checks that the file is on
     * disk.
     */
    public final boolean hasCacheEntry(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Returns the local path to the cached object.
     *
     * @param fromUri The primary key of the file.
     */
    public final String getFilePath(String fromUri) {
        // Returns "" when there is no active map.
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    /**
     * @param localPath Returns the primary key for a cached local file, given only the path.
     */
    public final String getSourceUri(String localPath) {
        // Reverse lookup in the active map, from local path to source URI.
        if (cache != null) {
            return cache.getKeyForPath(localPath);
        }
        return "";
    }

    /**
     * @return Returns the root directory containing the cached files.
     */
    public final String getCacheDirectory() {
        // Returns "" when there is no active map.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /** True if the async download has been enqueued in the FileDownloader. */
    final boolean isPendingDownload(String fromUri) {
        // A null set means nothing is pending, because removePending sets it to null when it
        // empties.
        return pendingKeys != null
                && fromUri != null
                && pendingKeys.contains(fromUri);
    }

    /**
     * Broadcasts a cache-delete event.
     *
     * @param uri  The original download URI.
     * @param path The local path of the deleted file.
     */
    final void broadcastDeleted(String uri, String path) {
        // Carries the source URI and the deleted path.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastMessage(intent);
    }

    /**
     * Broadcasts a cache-load event.
     *
     * @param filename The cache file that was loaded.
     */
    final void broadcastLoaded(String filename) {
        // Sent after a primary load is applied and after a merge load succeeds.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastMessage(intent);
    }

    final void broadcastCancelled(String filename) {

        // Sent when a load or save matching the tracked filename is cancelled.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastMessage(intent);
    }

    /** Broadcasts an error event without a message. */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file extra is set to "" so receivers always find it present.
        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastMessage(errorIntent);
    }

    /** Broadcasts an error event carrying the given text in the file extra. */
    final void broadcastErrorMessage(String errorMessage) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message text goes in the file extra, and the error-message extra is left unset.
        intent.putExtra(EXTRA_FILE, errorMessage);
        broadcastMessage(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in the error-message extra and the name or URI goes in the file extra.
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcastMessage(intent);
    }

    /**
     * Broadcasts a finished download.
     *
     * @param fromUri The original download URI.
     * @param toPath  The local path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent for active-file downloads and for updater saves of other files, so receivers cannot
        // tell the two apart.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastMessage(intent);
    }

    /** Sends a local broadcast. */
    private void broadcastMessage(Intent intent) {
        // Every broadcast in this class goes through the local manager and stays within the
        // process.
        broadcastManager.sendBroadcast(intent);
    }

    /** Adds an item to the set of keys for which a download request is pending. */
    private void addPending(String fromUri) {
        // Created lazily, so a null set stands for "nothing pending".
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<>();
        }
        // Adding a key that is already present does nothing.
        pendingKeys.add(fromUri);
    }

    /** Removes an item from the set of keys for which a download is pending. */
    private void removePending(String fromUri) {
        if (pendingKeys != null) {
            pendingKeys.remove(fromUri);
            // The set is dropped when empty, which keeps the rule that a null set means no pending
            // keys.
            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    /**
     * Example: two downloads started take the count to 2. The first result lowers it to 1 and
     * nothing more happens. The second lowers it to 0, which saves if there are changes and leaves
     * foreground. Extra calls are clamped at 0.
     */
    private void onPendingDone() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            // Save the cache if it changed since the last save.
            saveIfChanged();
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /** Strips off the directory part and returns the filename substring. */
    static String fileNameOf(String path) {
        // Example: "/a/b/song.mp3" gives "song.mp3". "C:\x\y.mp3" gives "y.mp3", and a path with
        // neither separator is returned unchanged.
        if (path == null) {
            return "";
        }
        int iLast = path.lastIndexOf('/');
        if (iLast < 0) {
            // The backslash is checked only when no slash exists, so "a/b\c" gives "b\c".
            iLast = path.lastIndexOf('\\');
        }
        if (iLast >= 0) {
            path = path.substring(iLast + 1);
        }
        return path;
    }

}
