/*
 * Holds a service through a WeakReference, so the binder does not keep it alive; serviceRef.get()
 * returns null once it is collected.
 */
package com.velraren.android;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service: the bound client reads the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
