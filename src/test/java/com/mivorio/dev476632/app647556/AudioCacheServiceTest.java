/*
 * Tests AudioCacheService and AudioCacheMap against a local HTTP server on a free port, which
 * answers every path with four bytes of audio/mpeg. Each AudioCache broadcast action is recorded.
 * actions() keeps only the part after the last dot, so the tests compare sequences of short names.
 * The tests cover download, skipping a file already cached, delete (also while the service is
 * destroyed), failed delete and no network, saving and loading the cache file, a download reported
 * for another cache file, a merge load, and eviction from a full map.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class AudioCacheServiceTest extends AppTestCase {
	/**
	 * Joined with "AudioCache.action.", "AudioCache.broadcast." or "extra." to form the full
	 * intent action and extra names.
	 */
	private static final String PREFIX = "com.mivorio.dev476632.app647556.";
	private static final byte[] TRACK = { 1, 2, 3, 4 };
	private AudioCacheService service;
	private String url;

	@Before
	public void startService() throws Exception {
		// Port 0 lets the system pick a free port; the handler ignores the path, so url + "?again"
		// and url + "?new" are served too.
		url = serve(0, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, TRACK.length);
				exchange.getResponseBody().write(TRACK);
				exchange.close();
			}
		}) + "/track.mp3";
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		// One receiver per action, so each broadcast is recorded once.
		for (String action : new String[] { "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE" }) {
			record(PREFIX + "AudioCache.broadcast." + action);
		}
	}

	/**
	 * Calls onStartCommand directly with start id 1, then runs any IntentService the command
	 * started, such as the downloader.
	 */
	private void command(String action, String extra, String value) throws Exception {
		service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
		runStartedServices();
	}

	@Test
	public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
		command("DOWNLOAD", "FROM_URI", url);

		// Index 3 is the third STATUS_CHANGE, the one sent after DOWNLOADING, and it carries the
		// DOWNLOADED status.
		assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), actions());
		assertEquals("DOWNLOADED", broadcasts.get(3).getStringExtra(PREFIX + "extra.STATUS"));
		assertTrue(service.isCached(url));
		final File file = new File(service.getFilePath(url));
		assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		// The download notification went when the last download ended.
		assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());

		// Its file is there: no second download.
		broadcasts.clear();
		// The file is cached already, so there is no DOWNLOADING and no new download.
		command("DOWNLOAD", "FROM_URI", url);
		assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
		assertTrue(shadowOf(service).isForegroundStopped());

		command("DELETE", "FROM_URI", url);
		// Deletion finishes off the main thread, so the test waits for its broadcast.
		await(() -> actions().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));

		// A delete still running when the service goes is reported all the same.
		command("DOWNLOAD", "FROM_URI", url);
		// Cleared after the re-download, so the wait below sees only this delete's DELETED, sent
		// after onDestroy.
		broadcasts.clear();
		service.delete(url);
		service.onDestroy();
		await(() -> actions().contains("DELETED"));
	}

	@Test
	public void undeletableFileAndNoConnectionAreReported() throws Exception {
		// Marks the item cached without a file. A non-empty directory is then made at its path, so
		// deleting that path fails.
		service.setItemFlag(url, true);
		final File file = new File(service.getFilePath(url));
		new File(file, "inside").mkdirs();
		command("DELETE", "FROM_URI", url);
		await(() -> actions().contains("ERROR"));
		assertEquals(app.getString(R.string.unable_to_delete_file, file.getAbsolutePath()), broadcasts.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

		// With no active network, download of a new URI returns false and starts neither a
		// foreground notification nor a service.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.download(url + "?again"));
		assertEquals(null, shadowOf(service).getLastForegroundNotification());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void savesTheCacheToItsFileAndLoadsItBack() throws Exception {
		service.setItemFlag(url, true);
		service.setItemPosition(url, 1500);
		command("SAVE_CACHE", "FILENAME", "cache1");
		assertTrue(actions().contains("SAVED"));
		assertTrue(app.getFileStreamPath("cache1").exists());

		// A new process: nothing registered, the map comes from the file.
		AudioCacheService.putCache("cache1", null);
		service.onDestroy();
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		broadcasts.clear();
		command("LOAD_CACHE", "FILENAME", "cache1");
		assertEquals(Arrays.asList("LOADED"), actions());
		assertTrue(service.isCached(url));
		assertEquals(1500, service.getItem(url).position);

		// A missing file and a broken file end in ERROR.
		Files.write(app.getFileStreamPath("broken").toPath(), "{".getBytes());
		command("LOAD_CACHE", "FILENAME", "missing");
		command("LOAD_CACHE", "FILENAME", "broken");
		// The LOADED from before stays because the list was not cleared; the missing file and the
		// broken file each add one ERROR.
		assertEquals(Arrays.asList("LOADED", "ERROR", "ERROR"), actions());
	}

	@Test
	public void downloadOfAnotherCacheFileIsMarkedInThatFile() throws Exception {
		// A DOWNLOADED broadcast that names the cache file "other" is written into that file's map
		// and leaves the service's map without the item.
		final Intent downloaded = new Intent(FileDownloader.BROADCAST_ACTION_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(FileDownloader.EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, "/music/track.mp3")
				.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other");
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		runStartedServices();

		assertEquals(Arrays.asList("DOWNLOADED"), actions());
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("other")).isCached(url));
		assertFalse(service.containsItem(url));
	}

	@Test
	public void mergeLoadFoldsTheFileIntoTheActiveCacheAndDeletesIt() throws Exception {
		// A map with room for 10 items and no delete listener, written to the file "old". The
		// service already holds a queued item that the merge must keep.
		final AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFlag(url, true);
		old.write(app.getFileStreamPath("old"));
		service.setItemStatus(url + "?new", CacheItem.CacheStatus.QUEUED);

		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "old")
				.putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
		runStartedServices();
		// The merged file is deleted off the main thread; once it is gone, wasNotFound reports it
		// and no map stays registered under its name.
		await(() -> !app.getFileStreamPath("old").exists());

		assertTrue(actions().contains("LOADED"));
		assertTrue(service.isCached(url));
		assertTrue(service.containsItem(url + "?new"));
		assertTrue(AudioCacheService.wasNotFound(app, "old"));
		assertEquals(null, AudioCacheService.getCache("old"));
	}

	@Test
	public void fullMapDropsItsOldestItemAndDeletesItsFile() throws Exception {
		final String[] deleted = new String[1];
		// Room for two items; the listener records the URI of a successful delete.
		final AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileDeleteListener() {
			@Override
			public void onDeleteResult(String fromUri, String toPath, boolean success) {
				deleted[0] = success ? fromUri : null;
			}
		});
		// Only "a" gets a real file. Setting "c" makes three items in a map of two, so "a", the
		// oldest, is dropped and its file deleted, which the test then waits for.
		final File first = new File(map.getFilePath("a"));
		first.getParentFile().mkdirs();
		first.createNewFile();
		map.setFlag("a", true);
		map.setFlag("b", true);
		map.setFlag("c", true);
		await(() -> "a".equals(deleted[0]));
		assertFalse(map.containsItem("a"));
		assertFalse(first.exists());
		assertTrue(map.isCached("b") && map.isCached("c"));
	}
}
