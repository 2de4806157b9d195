package com.telvavia.aslam;

/**
 * Status of a playlist manager's last request, persisted by name in shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant loses the saved status.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
