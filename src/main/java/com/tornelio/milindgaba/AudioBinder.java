/*
 * Clients reach the service through serviceRef.get(), which returns null once the service object
 * has been collected.
 */
package com.tornelio.milindgaba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand to their clients: a weak reference to the
 * service itself, for calls within this process.
 */
public class AudioBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public AudioBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
