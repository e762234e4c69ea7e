/*
 * Hands out increasing request codes from one process-wide atomic counter.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so two PendingIntents
 * never share a code.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The counter starts at 1000, so the first call returns 1001. incrementAndGet stops two
        // threads from getting the same value.
        return lastCode.incrementAndGet();
    }
}
