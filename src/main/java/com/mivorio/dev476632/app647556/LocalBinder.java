package com.mivorio.dev476632.app647556;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	LocalBinder(T service) {
		this.service = service;
	}

	/**
	 * The service object itself, usable only by clients in the same process.
	 */
	T getService() {
		return service;
	}
}
