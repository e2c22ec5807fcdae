/*
 * Reports whether an active network is connected. init must run first, since isConnected reads the
 * stored context and would throw without it. The application context is kept because it outlives
 * any screen.
 */
package com.mivorio.dev476632.app647556;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectivityChecker {
	private static Context context;

	private ConnectivityChecker() {
	}

	static void init(Context context) {
		ConnectivityChecker.context = context.getApplicationContext();
	}

	static boolean isConnected() {
		final NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (network != null) && network.isConnected();
	}
}
