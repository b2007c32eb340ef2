package com.garnerix.dj_remix_nonstop_offline;

/**
 * Fills the activity's info fields for one item from the returned metadata, then replaces dialog 3
 * with dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoCallback  {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivity$17(
		final AudioplayerActivity this$0, 
		final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
    	outer.infoTitle = item.title;
		// Null metadata blanks artist, album and genre, so values from an earlier item are not
		// shown.
		if(trackMetadata != null) {
			outer.infoArtist = trackMetadata.artist;
			outer.infoAlbum = trackMetadata.album;
			outer.infoGenre = trackMetadata.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
    	outer.infoComment = "";
    	outer.infoPath = item.path;
    	AudioplayerActivity.access$5100(outer);
    	outer.infoRequested = true;
    	AudioplayerActivity.access$5500(outer);
    	outer.showDialog(2);
	}
}
