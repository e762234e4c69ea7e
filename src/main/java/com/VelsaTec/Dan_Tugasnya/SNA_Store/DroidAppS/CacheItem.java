/*
 * Holds one URI's cache record as public fields, which start as NONE, null, false, 0 and 0; no
 * method here changes them.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

/**
 * What the audio cache knows of one URI.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * Every empty() call returns this one instance, so a field written on it is seen by all
     * callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True once the downloaded file was found whole on disk. */
    public boolean complete;
    public CacheState state = CacheState.NONE;
    /** The file's name in the cache folder, or null before a download was set up. */
    public String fileName;
    /** Pinned items are kept when the cache is full. */
    public boolean pinned;
    public int priority;
    /** Where playback stopped, in milliseconds. */
    public int position;

    /**
     * The shared item for URIs that the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
