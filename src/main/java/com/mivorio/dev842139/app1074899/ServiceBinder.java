/*
 * A Binder that gives local clients a weak reference to their service.
 */
package com.mivorio.dev842139.app1074899;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService, SoundboardService and AudioCacheService hand to their clients. It holds
 * the service weakly, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so readers must check it.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
