/*
 * Built by TrackLookup; a null localPath makes the player show the title and path without tags.
 */
package com.garnerix.dj_remix_nonstop_offline;

/** The outcome of a track lookup: the item and its local file, null when it has none. */
final class TrackLookupResult {
    final AudioItem item;
    final String localPath;

    TrackLookupResult(AudioItem item, String localPath) {
        this.item = item;
        this.localPath = localPath;
    }
}
