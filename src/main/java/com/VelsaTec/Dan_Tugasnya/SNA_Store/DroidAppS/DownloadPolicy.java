/*
 * Allows queued downloads on NetworkUtils.isAvailable() alone; no other setting or condition is
 * checked.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    /**
     * Queued downloads may start whenever a network is up.
     */
    public static boolean isDownloadAllowed() {
        return NetworkUtils.isAvailable();
    }
}
