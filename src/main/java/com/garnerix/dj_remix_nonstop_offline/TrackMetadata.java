/*
 * Reads the title, artist, album and genre tags of a local file on a new thread for each call and
 * hands the result to the main thread.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/** A track's tags, read from its local file with MediaMetadataRetriever. */
final class TrackMetadata {
    String title;
    String artist;
    String album;
    String genre;

    /** Reads the tags off the main thread and runs the callback on it, with null on failure. */
    static void read(String path, TrackInfoCallback callback) {
        // Made on the calling thread but bound to the main looper, so the callback runs on the
        // main thread whoever calls read.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            TrackMetadata metadata = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                metadata = new TrackMetadata();
                metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            } catch (RuntimeException e) {
                // A path that MediaMetadataRetriever cannot open throws from setDataSource, and
                // the callback then gets null.
                metadata = null;
            } finally {
                try {
                    // Released on success and on failure alike, freeing the retriever's native
                    // resources.
                    retriever.release();
                } catch (IOException e) {
                    // Nothing is left to release.
                }
            }
            // A final copy is needed because metadata is reassigned and a lambda can capture only
            // an effectively final variable.
            final TrackMetadata result = metadata;
            mainHandler.post(() -> callback.onTrackInfo(result));
        }, "TrackMetadata").start();
    }
}
