/*
 * Names the stages of loading, expanding and saving a playlist, each with its running, finished,
 * error and cancelled outcome.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

/**
 * What the playlist manager is doing, or what its last job ended with. Stored by name, so the
 * constants keep their names.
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
