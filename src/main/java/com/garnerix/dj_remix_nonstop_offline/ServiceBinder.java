/*
 * Lets a client in the same process reach the service object directly through the binder it
 * receives on binding.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.os.Binder;

/** A local Binder that hands its service over to the client that bound it. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
