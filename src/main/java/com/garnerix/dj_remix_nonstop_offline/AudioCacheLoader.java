/*
 * Loads a saved audio cache file into memory on the IntentService's worker thread and reports the
 * outcome by local broadcast. The file name comes in EXTRA_FILENAME. The file is read into the map
 * AudioCacheService already holds under that name, or into a new map of the default size that is
 * then registered, so readFrom's replace-by-URI rule decides which items are kept. The reply
 * always echoes the file name and the EXTRA_MERGE_AND_DELETE flag of the request, so the receiver
 * can match the answer to what it asked for.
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
 * Reads a private cache file into the map registered under its name, registering a new map where
 * there is none, and answers AudioCacheService with LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.garnerix.dj_remix_nonstop_offline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The action starts as ERROR and is raised only on success, so a null or empty name and
        // every caught failure answer ERROR.
        String action = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // The new map is filled before it is registered, so getCache never hands out
                    // this map half read.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.readFrom(in);
                    AudioCacheService.registerCache(filename, cache);
                } else {
                    cache.readFrom(in);
                }
                action = BROADCAST_LOADED;
            } catch (FileNotFoundException e) {
                action = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // A request without the flag is answered with false.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
