package com.mivorio.dev476632.app647556;

import android.net.Uri;

/**
 * Turns a link into the URI handed to another app.
 */
final class UriHelper {

	private UriHelper() {
	}

	/**
	 * Nothing tells what the code selects, so the URI is handed on as it is.
	 */
	static Uri rewriteUri(Uri uri, int code) {
		return uri;
	}

	/**
	 * Hands the URI on unchanged.
	 */
	static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
