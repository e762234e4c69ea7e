/*
 * Declares the listener that is told each cache item's new state and the uri it came from.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

/**
 * The callbacks that the audio cache's parts report through.
 */
public interface ServiceRequest {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }
}
