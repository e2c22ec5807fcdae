package com.mivorio.dev476632.app647556;

import android.net.Uri;

/**
 * Tells what kind of link a URI is, and how to show it to the user.
 */
final class UriInspector {

	// The app's own URI scheme
	private static final String APP_SCHEME = "mivorio";

	// Longest text shown for a URI; longer ones are cut and end in an ellipsis.
	private static final int MAX_DISPLAY_LENGTH = 64;

	private UriInspector() {
	}

	static boolean isAppUri(Uri uri) {
		// A URI with no scheme gives null here, which does not match.
		return APP_SCHEME.equals(uri.getScheme());
	}

	static String getDisplayString(Uri uri) {
		// Percent escapes are decoded for display, so %20 shows as a space.
		return Uri.decode(uri.toString());
	}

	static String formatForDisplay(String text) {
		// Text longer than 64 characters keeps 63 and ends in the ellipsis: 100 characters become
		// 64.
		return (text.length() <= MAX_DISPLAY_LENGTH) ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/**
	 * tel:123 and tel://123 both give tel:123.
	 */
	static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//")) {
			number = number.substring(2);
		}
		return Uri.fromParts("tel", number, null);
	}

	/**
	 * Web pages, local files and blank pages load in the WebView; every other scheme belongs to
	 * another app.
	 */
	static boolean shouldLoadInWebView(Uri uri) {
		final String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
	}
}
