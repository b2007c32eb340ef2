package com.garnerix.dj_remix_nonstop_offline;

/**
 * Fallback that shows dialog 2 with only the item's title and path, and every other info field
 * left empty.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivity$18(
		final AudioplayerActivity this$0, 
		final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
    	// Unlike $17, access$5500 runs here before the info fields are set.
    	AudioplayerActivity.access$5500(outer);
    	outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
    	outer.infoComment = "";
    	outer.infoPath = item.path;
    	AudioplayerActivity.access$5100(outer);
    	outer.infoRequested = true;
    	outer.showDialog(2);
	}
}
