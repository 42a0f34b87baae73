/*
 * Values are persisted by name, so renaming or removing a constant makes valueOf throw for a value
 * already stored.
 */
package com.mivorio.dev842139.app1074899;

/**
 * The state of a playlist manager's last job. The managers store the name in shared preferences
 * and read it back with valueOf.
 */
public enum PlaylistStatus {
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
