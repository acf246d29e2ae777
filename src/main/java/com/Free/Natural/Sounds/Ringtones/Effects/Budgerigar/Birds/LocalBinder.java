package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.os.Binder;

/**
 * Hands a service running in this process to a caller that bound to it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
