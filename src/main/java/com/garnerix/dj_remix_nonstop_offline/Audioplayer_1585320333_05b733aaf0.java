package com.garnerix.dj_remix_nonstop_offline;

import android.content.Intent;

/**
 * The player screen fed by PlaylistManager, showing track info through its own listeners and
 * track fields.
 */
public class Audioplayer_1585320333_05b733aaf0 extends AudioplayerActivity {
    String trackName;
    String trackArtist;
    String trackTitle;
    String trackAlbum;
    String trackComment;
    String trackDetails;
    boolean trackInfoRequested;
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
        return new Audioplayer_1585320333_05b733aaf0$16(this, item);
    }

    @Override
    void handleTrackLookupResult(AudioItem item, TrackLookupResult result) {
        if (result == null) {
            runOnUiThread(new Audioplayer_1585320333_05b733aaf0$19(this));
        } else if (result.localPath == null) {
            runOnUiThread(new Audioplayer_1585320333_05b733aaf0$18(this, item));
        } else {
            TrackMetadata.read(result.localPath, new Audioplayer_1585320333_05b733aaf0$17(this, item));
        }
    }

    @Override
    void updateTrackViews() {
        showTrackInfoLines(trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackDetails);
    }
}
