/*
 * Wraps a service in a Binder, and bound clients read the service back from it.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it. The reference is weak so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check the result.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
