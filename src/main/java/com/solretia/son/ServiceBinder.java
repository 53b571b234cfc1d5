/*
 * Wraps a local service in a Binder so that a bound client can reach the service object directly.
 */
package com.solretia.son;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so get() may yield
 * null once the service is gone.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * Clients must check get() for null on each use rather than keep the result.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
