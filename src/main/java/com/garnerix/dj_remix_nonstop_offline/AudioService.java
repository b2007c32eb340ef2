/*
 * Plays audio with a single MediaPlayer that is created on first use and then reused. A PLAY
 * intent resets the player, sets the given source and prepares it asynchronously, and playback
 * starts when preparation completes. Each PLAY also records the track index; on completion the
 * service moves to the next index and plays that track's path from the static playlist set through
 * setPlaylist or updatePlaylist, stopping after the last track. RESET only resets a player that
 * already exists, and onDestroy releases it.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track's file or URI with MediaPlayer and, when it ends, the next track of the playlist
 * that the playlist services handed over.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.garnerix.dj_remix_nonstop_offline.AudioService.action.PLAY";
    static final String ACTION_RESET = "com.garnerix.dj_remix_nonstop_offline.AudioService.action.RESET";
    static final String EXTRA_SOURCE = "com.garnerix.dj_remix_nonstop_offline.AudioService.extra.SOURCE";
    static final String EXTRA_TRACK_INDEX = "com.garnerix.dj_remix_nonstop_offline.AudioService.extra.TRACK_INDEX";

    /**
     * Static and volatile because callers outside the service set it, while onCompletion reads it.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;
    /**
     * -1 means no index was given; completion then plays track 0 if the playlist has one, since -1
     * + 1 = 0.
     */
    private int trackIndex = -1;

    /** A playlist that was loaded. */
    static void setPlaylist(Playlist loaded) {
        playlist = loaded;
    }

    /** A playlist that was expanded. */
    static void updatePlaylist(Playlist updated) {
        setPlaylist(updated);
    }

    /** Plays the source, a local file or a URI, of the playlist's track at the index. */
    static Intent newPlayIntent(Context context, String source, int trackIndex) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_TRACK_INDEX, trackIndex);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            play(intent.getStringExtra(EXTRA_SOURCE));
        } else if (intent != null && ACTION_RESET.equals(intent.getAction()) && player != null) {
            player.reset();
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void play(String source) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(this);
        }
        // reset returns the player to the idle state, so setDataSource is allowed whether or not a
        // track was playing.
        player.reset();
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current != null && trackIndex + 1 < current.tracks.size()) {
            trackIndex++;
            // The next track plays from its source URI, not from a cached file.
            play(current.tracks.get(trackIndex).path);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
