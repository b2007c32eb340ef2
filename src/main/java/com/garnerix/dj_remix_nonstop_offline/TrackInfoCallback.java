/*
 * Implemented by TrackTagsCallback, which fills the player's fields from the tags.
 */
package com.garnerix.dj_remix_nonstop_offline;

/** Receives a track's tags on the main thread; null when they could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata trackMetadata);
}
