package com.garnerix.dj_remix_nonstop_offline;

final class Audioplayer_1585320333_05b733aaf0$17 implements TrackInfoCallback {
	final Audioplayer_1585320333_05b733aaf0 audioPlayer;
	final AudioItem item;

	Audioplayer_1585320333_05b733aaf0$17(Audioplayer_1585320333_05b733aaf0 audioPlayer, AudioItem item) {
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
