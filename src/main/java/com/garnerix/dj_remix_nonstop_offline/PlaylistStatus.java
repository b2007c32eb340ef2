/*
 * Lists the states the playlist services report while loading, saving and expanding; renaming a
 * constant leaves names stored earlier without a match.
 */
package com.garnerix.dj_remix_nonstop_offline;

/**
 * Status of the playlist services. The name of each constant is stored in SharedPreferences and
 * sent in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
