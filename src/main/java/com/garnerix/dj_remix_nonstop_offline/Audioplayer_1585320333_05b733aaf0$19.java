package com.garnerix.dj_remix_nonstop_offline;

import android.widget.Toast;

final class Audioplayer_1585320333_05b733aaf0$19 implements Runnable {
	final Audioplayer_1585320333_05b733aaf0 audioPlayer;

	Audioplayer_1585320333_05b733aaf0$19(Audioplayer_1585320333_05b733aaf0 audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
