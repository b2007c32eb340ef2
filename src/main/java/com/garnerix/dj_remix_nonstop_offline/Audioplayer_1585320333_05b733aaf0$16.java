package com.garnerix.dj_remix_nonstop_offline;

final class Audioplayer_1585320333_05b733aaf0$16 implements TrackLookup.TrackLookupListener {
	final Audioplayer_1585320333_05b733aaf0 audioPlayer;
	final AudioItem item;

	Audioplayer_1585320333_05b733aaf0$16(Audioplayer_1585320333_05b733aaf0 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onLookupResult(TrackLookupResult result) {
		audioPlayer.handleTrackLookupResult(item, result);
	}

	@Override
	public final void onLookupError(String message, int code) {
		// Only status codes -3 and -1 store the message. All other codes are ignored.
		if(code == -3 || code == -1) {
			audioPlayer.lookupMessage = message;
		}

	}
}
