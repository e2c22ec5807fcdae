/*
 * Tests the playlist service by building an instance with Robolectric, passing intents straight to
 * onHandleIntent and reading the broadcasts and STATUS extras it sends. Action and broadcast names
 * come from the service's name prefix, while extra keys are written out in full. writePlaylist
 * puts a small JSON playlist in the app's files with a chosen timestamp, so freshness, staleness
 * and the fields that survive expanding and saving can be checked. Loaded playlists are set
 * through static methods, so later cases clear or replace them explicitly.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.Arrays;

public class PlaylistManagerTest extends AppTestCase {
	/**
	 * Actions are this prefix plus "action." and broadcasts this prefix plus "broadcast.".
	 */
	private static final String PREFIX = Audio173740_PlaylistManager.getNamePrefix();
	/**
	 * Extra keys are spelled out rather than taken from the service, so renaming an extra in the
	 * service makes these tests fail.
	 */
	private static final String EXTRA = "com.mivorio.dev476632.app647556.PlaylistManager.extra.";
	private Audio173740_PlaylistManager manager;

	@Before
	public void createManager() {
		// Registers the five result broadcasts that actions() is compared against.
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			record(PREFIX + "broadcast." + action);
		}
		// create() runs onCreate without starting the service; handle() then feeds intents to
		// onHandleIntent.
		manager = Robolectric.buildService(Audio173740_PlaylistManager.class).create().get();
	}

	private void writePlaylist(String filename, long timestamp) throws Exception {
		// currentTrack 1, shuffle, repeat and position 30000 are later checked to survive
		// expanding and saving; the track list starts empty.
		Files.write(app.getFileStreamPath(filename).toPath(), ("{\"id\":\"p1\",\"name\":\"Mine\",\"currentTrack\":1,\"shuffle\":true,"
				+ "\"trackPosition\":30000,\"repeat\":true,\"timestamp\":" + timestamp + ",\"tracks\":[]}").getBytes());
	}

	private void handle(Intent intent) {
		manager.onHandleIntent(intent);
		// Called after each intent so the assertions see the broadcasts that intent produced.
		idle();
	}

	private String status() {
		// STATUS of the latest broadcast, so broadcasts must not be empty when this is called.
		return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandKeepsWhereThePlayerStoodAndSaves() throws Exception {
		writePlaylist("list", System.currentTimeMillis());
		// A playlist written just now loads as FRESH.
		handle(Audio173740_PlaylistManager.createLoadIntent(app, "list"));
		assertEquals(PlaylistStatus.FRESH, Audio173740_PlaylistManager.getStatus(manager));
		assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

		// Expansion fills the tracks from four array resources, then writes the result back to the
		// same file because SAVE_AFTER_EXPANDING is true.
		handle(new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio173740_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio173740_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio173740_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio173740_track_types)
				.putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());

		final Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		// Re-reading the saved file shows the player's fields kept and track 1 filled from the
		// resources.
		saved.load(app, "list");
		final Playlist playlist = new Playlist(saved, app);
		assertEquals("p1", playlist.id);
		assertEquals(1, playlist.currentTrack);
		assertEquals(30000, playlist.trackPosition);
		assertTrue(playlist.shuffle && playlist.repeat);
		assertEquals("http://127.0.0.1:8765/track2.mp3", playlist.tracks.get(1).location);
		assertEquals("The second track", playlist.tracks.get(1).description);
	}

	@Test
	public void staleMissingAndBrokenPlaylistsAreNotLoaded() throws Exception {
		final Intent load = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "list");
		// A timestamp 25 hours old: 25 × 3600 × 1000 = 90000000 ms in the past.
		writePlaylist("list", System.currentTimeMillis() - 25L * 3600L * 1000L);
		handle(load);
		assertEquals("STALE", status());
		// A timestamp in the future is stale too; a max age of zero takes any age.
		writePlaylist("list", System.currentTimeMillis() + 60000L);
		handle(load);
		assertEquals("STALE", status());
		// createLoadIntent accepts the future-dated file that the plain LOAD rejected, so it is
		// the third action.
		handle(Audio173740_PlaylistManager.createLoadIntent(app, "list"));
		assertEquals("PLAYLIST_LOADED", actions().get(2));

		handle(Audio173740_PlaylistManager.createLoadIntent(app, "missing"));
		assertEquals("NOT_FOUND", status());
		// Truncated JSON, which ends in ERROR_LOADING rather than NOT_FOUND.
		Files.write(app.getFileStreamPath("broken").toPath(), "{\"id\":".getBytes());
		handle(Audio173740_PlaylistManager.createLoadIntent(app, "broken"));
		assertEquals("ERROR_LOADING", status());
		// An empty file name broadcasts ERROR instead of PLAYLIST_NOT_LOADED, with the same
		// ERROR_LOADING status as the broken file.
		handle(Audio173740_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), actions());
		assertEquals("ERROR_LOADING", status());
		// After failed and stale loads the service reports no work in progress.
		assertFalse(Audio173740_PlaylistManager.isLoadingOrExpanding(manager));
	}

	@Test
	public void cancelledRunsAndMissingPlaylistsEndInError() throws Exception {
		writePlaylist("list", System.currentTimeMillis());
		// A cancel given before any work marks the next load as cancelled.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		handle(Audio173740_PlaylistManager.createLoadIntent(app, "list"));
		assertEquals("CANCELLED_LOADING", status());
		// A playlist is loaded so EXPAND has something to work on; it is still cancelled, so the
		// one cancel also stops this run.
		Audio173740_PlaylistManager.setLoadedPlaylist(new Playlist(new Playlist.PlaylistLoader(), app));
		handle(new Intent(PREFIX + "action.EXPAND"));
		assertEquals("CANCELLED_EXPANDING", status());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio173740_PlaylistManager.getStatus(manager));

		// A fresh instance drops the earlier cancel, while the static loaded playlist has to be
		// cleared separately.
		manager = Robolectric.buildService(Audio173740_PlaylistManager.class).create().get();
		Audio173740_PlaylistManager.setLoadedPlaylist(null);
		handle(new Intent(PREFIX + "action.EXPAND"));
		assertEquals("ERROR_EXPANDING", status());
		handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "list"));
		assertEquals("ERROR_SAVING", status());
		// Cancelled and failed runs all broadcast under ERROR, so the four results share that
		// action.
		assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR", "ERROR"), actions());
	}
}
