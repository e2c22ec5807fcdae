package com.mivorio.dev476632.app647556;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks a track's server for its info (the response headers, ICY ones among them) in the
 * background, and hands the result or an error to its listener on the main thread.
 */
final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
	// The connection failed
	static final int ERROR_CONNECTION = -1;
	// The location is not an HTTP URL
	static final int ERROR_NOT_HTTP = -2;
	// The server answered with an error status
	static final int ERROR_HTTP_STATUS = -3;

	interface Listener {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String message, int error);
	}

	private final Listener listener;
	private String errorMessage;
	private int error;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... locations) {
		try {
			// Only the first location is used. A malformed URL throws MalformedURLException, an
			// IOException, so it is reported as ERROR_CONNECTION.
			final URLConnection connection = new URL(locations[0]).openConnection();
			// HTTPS connections pass this check too; file: and other schemes do not.
			if (!(connection instanceof HttpURLConnection)) {
				return fail("Not an HTTP location: " + locations[0], ERROR_NOT_HTTP);
			}
			final HttpURLConnection conn = (HttpURLConnection) connection;
			try {
				// 15000 ms gives 15 seconds each for connecting and for reading.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				// The ICY request header; the icy-name, icy-genre and icy-br response headers are
				// read below.
				conn.setRequestProperty("Icy-MetaData", "1");
				final int status = conn.getResponseCode();
				// Any status below 400 counts as an answer and its headers are read.
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					return fail("HTTP " + status + " " + conn.getResponseMessage(), ERROR_HTTP_STATUS);
				}
				return new TrackInfo(conn.getHeaderField("icy-name"), conn.getHeaderField("icy-genre"),
						conn.getHeaderFieldInt("icy-br", 0), conn.getContentType());
			} finally {
				// Runs on every path, the error status included.
				conn.disconnect();
			}
		} catch (IOException e) {
			// A null exception message becomes the text "null" instead of a null.
			return fail(String.valueOf(e.getMessage()), ERROR_CONNECTION);
		}
	}

	/**
	 * Returns null so that onPostExecute reports the stored message and code through onError.
	 */
	private TrackInfo fail(String message, int error) {
		this.errorMessage = message;
		this.error = error;
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (trackInfo != null) {
			listener.onTrackInfo(trackInfo);
		} else {
			listener.onError(errorMessage, error);
		}
	}
}
