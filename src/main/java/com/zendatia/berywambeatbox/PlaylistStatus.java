/*
 * Groups each operation's states: its in-progress state, then its outcomes, with UNKNOWN before
 * any has run.
 */
package com.zendatia.berywambeatbox;

/**
 * The status of the playlist manager's last load, expansion or save.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
