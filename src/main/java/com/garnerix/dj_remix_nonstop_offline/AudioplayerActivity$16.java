package com.garnerix.dj_remix_nonstop_offline;

/**
 * Listener bound to one AudioItem. It forwards a lookup result for that item to the activity.
 */
final class AudioplayerActivity$16 implements TrackLookup.TrackLookupListener {
	final AudioItem item;
	final AudioplayerActivity outer;

	AudioplayerActivity$16(
		final AudioplayerActivity this$0, 
		final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public void onLookupError(String trackId, int lookupErrorNumber) {
		// Only error numbers -3 and -1 record the track as lastFailedTrackId. Any other error
		// number is ignored.
		if(lookupErrorNumber == -3
				|| lookupErrorNumber == -1) {
			outer.lastFailedTrackId = trackId;
		}		
	}

	@Override
	public void onLookupResult(TrackLookupResult trackLookupResult) {
		AudioplayerActivity.access$3300(outer, 
				item, trackLookupResult);		
	}
}
