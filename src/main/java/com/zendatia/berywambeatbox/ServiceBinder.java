/*
 * Lets a bound client reach a same-process service object directly, typed as T, so no cast is
 * needed.
 */
package com.zendatia.berywambeatbox;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind; a bound caller gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
