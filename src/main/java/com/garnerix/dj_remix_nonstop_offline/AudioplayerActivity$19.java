package com.garnerix.dj_remix_nonstop_offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
 */
final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity outer;

	AudioplayerActivity$19(
		final AudioplayerActivity this$0) {
		this.outer = this$0;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
