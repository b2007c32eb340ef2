/*
 * Records a finished download in a named cache file on the IntentService worker thread. It uses
 * the map AudioCacheService has registered under that name; otherwise it uses a fresh map of the
 * default size loaded from the file, which is never registered. It then sets the key's path,
 * in-use flag and DOWNLOADED status and saves the map through AudioCacheSaver.save. Finally it
 * broadcasts SAVED or ERROR, copying back all the request's extras.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the active one: loads the file (or the
 * map registered under its name), marks the key downloaded at the path, saves it and answers
 * AudioCacheService with SAVED or ERROR, carrying the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST_SAVED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // + 2 keeps this notification ID apart from the saver's.
        startForeground(AudioCacheService.NOTIFICATION_ID + 2, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This fresh map has no listeners, so status changes here notify nobody and
                // evicted files are deleted without any callback.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
                    cache.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A cache file not saved yet starts empty.
                }
            }
            // Each of the three setters stamps the key as used and runs trim.
            cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            action = BROADCAST_SAVED;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including file name, key and path, so the
        // receiver can match the reply to its request.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
