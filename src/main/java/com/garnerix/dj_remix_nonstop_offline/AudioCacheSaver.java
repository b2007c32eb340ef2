/*
 * Saves an in-memory audio cache map to an app-private file, both for AudioCacheService's requests
 * and, through the static save helper, for AudioCacheUpdater. onHandleIntent first puts the
 * service in the foreground with the shared ongoing notification. It then looks up the map by the
 * EXTRA_FILENAME name, writes it, and broadcasts SAVED or ERROR with the name echoed. A name with
 * no registered map is answered with ERROR, and nothing is written.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a cache file's name to that private file and answers
 * AudioCacheService with SAVED or ERROR. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.garnerix.dj_remix_nonstop_offline.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.garnerix.dj_remix_nonstop_offline.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service that was started with startForegroundService. */
    static Notification foregroundNotification(Context context) {
        // Shared by saver and updater; as an ongoing notification the user cannot swipe it away
        // while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    /** Writes the map to the private file. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's previous contents. try-with-resources closes the
        // stream, which writeTo leaves open.
        try (OutputStream out = new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            cache.writeTo(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs first for every intent, because a service started with startForegroundService must
        // call startForeground promptly; the ID NOTIFICATION_ID + 1 differs from the updater's +
        // 2.
        startForeground(AudioCacheService.NOTIFICATION_ID + 1, foregroundNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                save(this, filename, cache);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
