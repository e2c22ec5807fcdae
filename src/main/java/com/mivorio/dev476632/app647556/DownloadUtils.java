package com.mivorio.dev476632.app647556;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers of the file downloader: opening a connection, checking its content type and
 * copying its body into a file with progress reports.
 */
final class DownloadUtils {

	private DownloadUtils() {
	}

	/**
	 * Receives the progress of downloadToFile.
	 */
	interface ProgressCallback {
		// Bytes between two progress reports
		int getBufferSize();

		// Returns true to stop the transfer
		boolean reportProgress(long progress);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Connects to the URI; null when it is not an HTTP URI. An HTTP error status throws an
	 * IOException that names it.
	 */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		final URLConnection connection = new URL(uri).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			// A URI of another scheme, such as file:, gives null instead of a connection.
			return null;
		}
		final HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		// getResponseCode sends the request, so the timeouts and headers must be set before this
		// line.
		final int status = conn.getResponseCode();
		// Any status of 400 or above fails. Statuses below 400 go back to the caller.
		if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
			conn.disconnect();
			throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
		}
		return conn;
	}

	/**
	 * True when the response's media type, without its parameters, is one of the given types.
	 */
	static boolean hasContentType(HttpURLConnection conn, Collection<String> contentTypes) {
		String contentType = conn.getContentType();
		if (contentType == null) {
			return false;
		}
		// For example, "Audio/MPEG ; foo=1" is compared as "audio/mpeg", so the given types must
		// be lower case.
		final int parameters = contentType.indexOf(';');
		if (parameters >= 0) {
			contentType = contentType.substring(0, parameters);
		}
		return contentTypes.contains(contentType.trim().toLowerCase(Locale.ROOT));
	}

	/**
	 * Copies the response body into the file, reporting progress each time another buffer size
	 * of bytes has arrived, and once at the end. A stop asked by the callback deletes the partial
	 * file.
	 */
	static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
		// This is -1 when the server sends no length.
		callback.setTotalBytes(conn.getContentLengthLong());
		final File parent = file.getParentFile();
		if (parent != null) {
			// The result is not checked. A directory that is still missing makes FileOutputStream
			// fail.
			parent.mkdirs();
		}
		boolean stopped = false;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			long progress = 0;
			long reported = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progress += count;
				// With a buffer size of 8192 and reads of 5000 bytes, reports come at 10000 and
				// 20000, then once more at the end for the rest.
				if (progress - reported >= callback.getBufferSize()) {
					reported = progress;
					if (callback.reportProgress(progress)) {
						stopped = true;
						break;
					}
				}
			}
			// The final report is made only for bytes not yet reported, and only if the transfer
			// was not stopped.
			if (!stopped && (progress != reported)) {
				stopped = callback.reportProgress(progress);
			}
		} finally {
			// Disconnects on every path, including a failed read or write.
			conn.disconnect();
		}
		if (stopped) {
			// The partial file is deleted only on a stop. After an IOException it is left in
			// place.
			file.delete();
		}
	}
}
