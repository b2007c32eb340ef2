/*
 * Holds one playlist track's fixed title, description, type and path; AudioService plays the path,
 * and the audio cache uses it as its key.
 */
package com.garnerix.dj_remix_nonstop_offline;

/**
 * One track of a playlist. The path is the track's source URI, which is also its key in the audio
 * cache.
 */
public class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
