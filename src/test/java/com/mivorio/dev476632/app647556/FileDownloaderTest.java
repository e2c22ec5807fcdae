/*
 * Tests the download service end to end against a local HTTP server, checking the ordered
 * broadcast actions it sends, the Accept header the server receives and the bytes left on disk.
 * Before each test, recordBroadcasts registers the five downloader actions and picks a plain
 * target file. Each case builds its intent with request(), serves a body through answer() or a
 * custom handler, runs the queued services and compares actions() with an expected list. Handlers
 * write acceptHeader on the server side and the test thread reads it afterwards. The cancel cases
 * instead build the service with Robolectric and call onStartCommand directly while a response is
 * held half sent.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileDownloaderTest extends AppTestCase {
	/**
	 * One mebibyte, 1048576 bytes; bodies and expected progress offsets are multiples of it.
	 */
	private static final int MIB = 1024 * 1024;
	/**
	 * Volatile because it is written inside HTTP handlers and read by the test methods; null means
	 * no request has reached a handler since it was last cleared.
	 */
	private volatile String acceptHeader;
	/**
	 * A plain file path, not a directory, so a successful download lands at exactly this path.
	 */
	private File target;

	@Before
	public void recordBroadcasts() {
		// Every expected list in the tests is built only from these five actions.
		record(FileDownloader.BROADCAST_ACTION_DOWNLOADING, FileDownloader.BROADCAST_ACTION_PROGRESS, FileDownloader.BROADCAST_ACTION_DOWNLOADED,
				FileDownloader.BROADCAST_ACTION_CANCELLED, FileDownloader.BROADCAST_ACTION_ERROR);
		// The tests expect this file to exist only after a completed download.
		target = new File(app.getFilesDir(), "track.mp3");
	}

	/** Answers with the status, content type and body, recording the request's Accept header. */
	private HttpHandler answer(final int status, final String contentType, final byte[] body) {
		// Each call makes a new handler, so one server can answer different paths differently by
		// delegating to it, as the error test does.
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Read before replying, so the header is captured even for error statuses;
				// getFirst yields null when the request has no Accept header.
				acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
				exchange.getResponseHeaders().add("Content-Type", contentType);
				// Passing body.length sends a fixed Content-Length, which the 5 MiB test expects
				// back as EXTRA_TOTAL_BYTES.
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
	}

	/** The request as AudioCacheService makes it. */
	private Intent request(String url, File to) {
		// OVERWRITE false keeps any existing file at the path, and text/html is listed as
		// unacceptable, which the /page error case relies on.
		return new Intent(app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath())
				.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
				.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis())
				.putExtra(FileDownloader.EXTRA_OVERWRITE, false)
				.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
	}

	@Test
	public void downloadsTheUrlIntoTheFileWithProgress() throws Exception {
		// 5 MiB of one repeated byte; with reports at least 2 MiB apart this gives reports near 2
		// MiB and 4 MiB, then a final one at 5 MiB, three PROGRESS in all.
		final byte[] body = new byte[5 * MIB];
		Arrays.fill(body, (byte) 7);
		final String url = serve(0, answer(200, "audio/mpeg", body)) + "/track.mp3";

		app.startService(request(url, target));
		runStartedServices();

		// The broadcast indexes used below follow this order: 0 DOWNLOADING, 1 to 3 PROGRESS, 4
		// DOWNLOADED.
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
		assertEquals("audio/*", acceptHeader);
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		// Reports are spaced by the reporter's buffer size (2 MiB at least), and the last one comes at the end.
		assertEquals(2 * MIB, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0), 8192);
		// The last report counts all 5242880 bytes, and its total matches the Content-Length sent
		// by answer().
		assertEquals(5 * MIB, broadcasts.get(3).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(5 * MIB, broadcasts.get(3).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		// DOWNLOADED carries the absolute path and the original URL, so a receiver can match it to
		// its request.
		assertEquals(target.getAbsolutePath(), broadcasts.get(4).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertEquals(url, broadcasts.get(4).getStringExtra(FileDownloader.EXTRA_FROM_URI));
	}

	@Test
	public void directoryTargetGetsAGuessedFileNameAndExistingFileIsKept() throws Exception {
		// A three-byte body served at a path whose last segment is a.mp3.
		final String url = serve(0, answer(200, "audio/mpeg", new byte[] { 1, 2, 3 })) + "/a.mp3";
		final File directory = new File(app.getFilesDir(), "music");
		directory.mkdirs();
		// A directory is passed as the destination; the file is expected inside it, named after
		// the URL's last path segment.
		app.startService(request(url, directory));
		runStartedServices();
		// The last broadcast's EXTRA_TO_PATH names the file that was actually written.
		final File guessed = new File(broadcasts.get(broadcasts.size() - 1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertEquals(new File(directory, "a.mp3"), guessed);
		assertEquals(3, guessed.length());

		// OVERWRITE false: the file there is kept and no request is made.
		Files.write(target.toPath(), new byte[] { 9 });
		// Cleared so the null check below proves that no request reached the server.
		acceptHeader = null;
		broadcasts.clear();
		app.startService(request(url, target));
		runStartedServices();
		// An existing target with OVERWRITE false yields DOWNLOADED alone, with no DOWNLOADING or
		// PROGRESS before it.
		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertEquals(null, acceptHeader);
		assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void unacceptableTypeHttpErrorRefusedConnectionAndMissingPathEndInError() throws Exception {
		// One server answers /page with 200 and an HTML type that carries a charset, and every
		// other path with 404 as text/plain.
		final String base = serve(0, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				final boolean page = exchange.getRequestURI().getPath().equals("/page");
				answer(page ? 200 : 404, page ? "text/html; charset=utf-8" : "text/plain", new byte[] { 1 }).handle(exchange);
			}
		});
		// Four failures are queued before anything runs: an unacceptable type, an HTTP 404, a
		// refused connection and an intent with no destination path.
		app.startService(request(base + "/page", target));
		app.startService(request(base + "/missing", target));
		app.startService(request("http://127.0.0.1:1/refused", target));
		final Intent noPath = request(base + "/page", target);
		noPath.removeExtra(FileDownloader.EXTRA_TO_PATH);
		app.startService(noPath);
		runStartedServices();

		// The missing path's ERROR has no DOWNLOADING before it, so that intent is rejected before
		// any connection is opened.
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
		// The charset parameter does not let text/html through, so the type is matched without its
		// parameters.
		assertEquals("Unacceptable content-type.", broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		assertTrue(broadcasts.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
		// For the refused connection the message is only required to be non-empty.
		assertTrue(broadcasts.get(5).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).length() > 0);
		assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(6).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
		// None of the four failures leaves a file at the target.
		assertFalse(target.exists());
	}

	@Test
	public void matchingOrBareCancelStopsTheRunningDownload() throws Exception {
		// First run: a cancel naming another URL, then one naming the running URL.
		cancelRunningDownload(false);
		// A bare cancel, with no extras, stops whatever is running.
		broadcasts.clear();
		cancelRunningDownload(true);

		// The cancel, once its turn in the queue comes, reports nothing.
		broadcasts.clear();
		// Sent through the normal queue with no download running, this cancel produces no
		// broadcast at all.
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:9/a.mp3"));
		runStartedServices();
		assertEquals(Arrays.asList(), actions());
	}

	/**
	 * Starts a download whose server sends 1 MiB and then blocks until cancelled is counted down,
	 * so each cancel arrives while the transfer is still open.
	 */
	private void cancelRunningDownload(boolean bare) throws Exception {
		final CountDownLatch halfSent = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		final String url = serve(0, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of 0 makes HttpServer use chunked encoding, so the client learns no
				// total size up front.
				exchange.sendResponseHeaders(200, 0);
				final OutputStream out = exchange.getResponseBody();
				out.write(new byte[MIB]);
				out.flush();
				halfSent.countDown();
				try {
					// Waits at most 10 seconds; on timeout the 3 MiB write still runs.
					cancelled.await(10, TimeUnit.SECONDS);
					out.write(new byte[3 * MIB]);
				} catch (InterruptedException | IOException e) {
					// the client went away
				}
				exchange.close();
			}
		}) + "/stream";
		final Intent download = request(url, target);
		// Built directly rather than through startService, so the test holds the instance and can
		// call onStartCommand on it while the download runs.
		final ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, download).create();
		controller.startCommand(0, 1);
		// Ensures the download is under way before any cancel is sent.
		assertTrue(halfSent.await(10, TimeUnit.SECONDS));

		if (bare) {
			controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 2);
		} else {
			// A cancel for another URL is ignored; one for the running URL stops it.
			controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url + "/other"), 0, 2);
			controller.get().onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 3);
		}
		// Releases the server so its handler can finish and close the exchange.
		cancelled.countDown();
		// Holds once two distinct CANCELLED entries exist and the first is not at index 0.
		await(() -> actions().lastIndexOf("CANCELLED") > 0 && actions().indexOf("CANCELLED") != actions().lastIndexOf("CANCELLED"));

		// The first CANCELLED names the running URL, not the /other one.
		assertEquals(url, broadcasts.get(actions().indexOf("CANCELLED")).getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertFalse(actions().contains("DOWNLOADED"));
		assertFalse(target.exists());
	}
}
