/*
 * Serves a player screen whose playlist lives in PlaylistManager's static state, and shows a
 * track's name, tags and path after a cache lookup. newLookupListener gives TrackLookup an
 * ItemLookupListener, whose result goes to handleTrackLookupResult. That method shows a toast for
 * no result, fills the fields from the item alone when it has no local file, or reads the file's
 * tags off the main thread through TrackMetadata. Both info paths run on the main thread, remove
 * dialog 3, fill all six track fields, refresh the views and only then show dialog 2.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen fed by PlaylistManager, showing track info through its own listeners and
 * track fields.
 */
public class Audioplayer_1585320333_05b733aaf0 extends AudioplayerActivity {
    /**
     * The six fields below are what updateTrackViews shows. Both info paths fill all six before
     * calling it, using an empty string for any tag they have no value for.
     */
    String trackName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    /**
     * Holds the item's path, which is known without reading any tags.
     */
    String trackDetails;
    /**
     * Set once track info has been shown; nothing in this class clears it.
     */
    boolean trackInfoRequested;
    /**
     * Holds the first argument of onLookupError, which TrackLookup fills with the track's path,
     * for a track with no cache entry or no file.
     */
    String lookupMessage;

    @Override
    Intent newPlaylistLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String playlistActionPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistServiceClass() {
        return PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLookup.TrackLookupListener newLookupListener(AudioItem item) {
        return new ItemLookupListener(this, item);
    }

    /**
     * Chooses by the lookup outcome. TrackLookup gives a null result when there is no cache or the
     * item has no path. It gives a result with a null localPath after error -1 or -3, for example
     * a track with no cache entry. Only a local file leads to a tag read.
     */
    @Override
    void handleTrackLookupResult(AudioItem item, TrackLookupResult result) {
        if (result == null) {
            runOnUiThread(new LookupFailureToast(this));
        } else if (result.localPath == null) {
            // runOnUiThread runs at once when already on the main thread and posts otherwise, so
            // the dialog and view work stays on the main thread whichever thread the lookup
            // answered on.
            runOnUiThread(new TitleAndPathInfo(this, item));
        } else {
            // No runOnUiThread here: TrackMetadata.read posts its callback to the main looper
            // itself.
            TrackMetadata.read(result.localPath, new TrackTagsCallback(this, item));
        }
    }

    @Override
    void updateTrackViews() {
        // The arguments go in the order name, title, artist, album, comment, details, which
        // differs from the field order above.
        showTrackInfoLines(trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackDetails);
    }

    static final class ItemLookupListener implements TrackLookup.TrackLookupListener {
        final Audioplayer_1585320333_05b733aaf0 audioPlayer;
        final AudioItem item;

        ItemLookupListener(Audioplayer_1585320333_05b733aaf0 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void onLookupResult(TrackLookupResult result) {
            audioPlayer.handleTrackLookupResult(item, result);
        }

        @Override
        public final void onLookupError(String message, int code) {
            // Only a missing file or a missing cache entry stores the message. All other codes are
            // ignored.
            if(code == TrackLookup.ERROR_FILE_MISSING || code == TrackLookup.ERROR_NOT_CACHED) {
                audioPlayer.lookupMessage = message;
            }

        }
    }

    static final class TrackTagsCallback implements TrackInfoCallback {
        final Audioplayer_1585320333_05b733aaf0 audioPlayer;
        final AudioItem item;

        TrackTagsCallback(Audioplayer_1585320333_05b733aaf0 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        /**
         * Dialog 3 is removed before the fields change. The views are refreshed before dialog 2 is
         * shown.
         */
        @Override
        public final void onTrackInfo(TrackMetadata metadata) {
            audioPlayer.removeDialog(3);
            audioPlayer.clearLookupState();
            audioPlayer.trackName = item.title;
            // Null metadata leaves artist, title and album empty instead of null.
            if(metadata != null) {
                // extractMetadata gives null for a tag the file lacks, so these fields can be null
                // even when metadata is not.
                audioPlayer.trackArtist = metadata.artist;
                audioPlayer.trackTitle = metadata.title;
                audioPlayer.trackAlbum = metadata.album;
            } else {
                audioPlayer.trackArtist = "";
                audioPlayer.trackTitle = "";
                audioPlayer.trackAlbum = "";
            }

            audioPlayer.trackComment = "";
            audioPlayer.trackDetails = item.path;
            audioPlayer.updateTrackViews();
            audioPlayer.trackInfoRequested = true;
            audioPlayer.resetPlaybackState();
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Shows only what the item itself holds, its title and path, with empty tags, for a track the
     * lookup found no local file for.
     */
    static final class TitleAndPathInfo implements Runnable {
        final Audioplayer_1585320333_05b733aaf0 audioPlayer;
        final AudioItem item;

        TitleAndPathInfo(Audioplayer_1585320333_05b733aaf0 audioPlayer, AudioItem item) {
            this.audioPlayer = audioPlayer;
            this.item = item;
        }

        @Override
        public final void run() {
            audioPlayer.removeDialog(3);
            audioPlayer.clearLookupState();
            // Here the playback state is reset before the fields change; TrackTagsCallback resets
            // it after the views are refreshed.
            audioPlayer.resetPlaybackState();
            audioPlayer.trackName = item.title;
            audioPlayer.trackArtist = "";
            audioPlayer.trackTitle = "";
            audioPlayer.trackAlbum = "";
            audioPlayer.trackComment = "";
            audioPlayer.trackDetails = item.path;
            audioPlayer.updateTrackViews();
            audioPlayer.trackInfoRequested = true;
            audioPlayer.showDialog(2);
        }
    }

    /**
     * Used for a null lookup result. It removes dialog 3 as the info paths do but leaves the track
     * fields as they were.
     */
    static final class LookupFailureToast implements Runnable {
        final Audioplayer_1585320333_05b733aaf0 audioPlayer;

        LookupFailureToast(Audioplayer_1585320333_05b733aaf0 audioPlayer) {
            this.audioPlayer = audioPlayer;
        }

        @Override
        public final void run() {
            audioPlayer.removeDialog(3);
            Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
