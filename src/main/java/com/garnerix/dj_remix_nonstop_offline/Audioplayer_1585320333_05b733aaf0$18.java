package com.garnerix.dj_remix_nonstop_offline;

final class Audioplayer_1585320333_05b733aaf0$18 implements Runnable {
	final Audioplayer_1585320333_05b733aaf0 audioPlayer;
	final AudioItem item;

	Audioplayer_1585320333_05b733aaf0$18(Audioplayer_1585320333_05b733aaf0 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.clearLookupState();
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
