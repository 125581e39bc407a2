package com.obrevik.kumpulanlagufilmindia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services that run in the app's own process: it hands the bound client the service
 * object itself. The reference is weak so a client cannot keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
