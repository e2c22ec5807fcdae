/*
 * Robolectric tests of the Audio173740 screen against a local HTTP server that stands in for the
 * track locations in its settings. Only /track1.mp3 answers 200. Every path gets the same ICY
 * headers and a three-byte body. Before each test, the screen's bind to AudioCacheService is
 * routed to an instance the test holds, the screen is started, and the services it started are
 * run. The tests then cover the list and playlist save, the track info shown on a tap, the details
 * dialog shown on a long press, and its download and delete buttons.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

public class Audio173740Test extends AppTestCase {
	// The track locations of the screen's settings (R.array.Audio173740_files)
	private static final String TRACK1 = "http://127.0.0.1:8765/track1.mp3";
	/**
	 * The server answers this path with 404.
	 */
	private static final String TRACK2 = "http://127.0.0.1:8765/track2.mp3";
	private AudioCacheService cacheService;
	private Audio173740 screen;
	private ListView list;

	@Before
	public void startScreen() throws Exception {
		serve(8765, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				final boolean found = exchange.getRequestURI().getPath().equals("/track1.mp3");
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				exchange.getResponseHeaders().add("icy-name", "Radio One");
				exchange.getResponseHeaders().add("icy-genre", "Jazz");
				exchange.getResponseHeaders().add("icy-br", "128");
				// The declared length of 3 matches the body written next; the 404 answer for
				// track2 sends the same headers and body.
				exchange.sendResponseHeaders(found ? 200 : 404, 3);
				exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
				exchange.close();
			}
		});
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Binding to AudioCacheService now yields this instance's binder, so the screen and the
		// assertions use the same cache.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		screen = Robolectric.buildActivity(Audio173740.class).setup().get();
		// Runs the IntentServices the screen started, so its playlist work is done before any test
		// asserts.
		runStartedServices();
		list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void screenListsItsTracksAndSavesItsPlaylist() throws Exception {
		assertEquals("Audio", screen.getTitle().toString());
		assertEquals(2, list.getCount());
		assertEquals("Track 2", list.getItemAtPosition(1).toString());
		assertEquals(PlaylistStatus.SAVED, Audio173740_PlaylistManager.getStatus(screen));
		assertEquals(2, AudioService.playlist.tracks.size());

		// The next start loads the saved playlist.
		final Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		// Reads the file directly to learn the saved id.
		saved.load(app, Audio173740.PLAYLIST_FILENAME);
		final String id = new Playlist(saved, app).id;
		// Clears the in-memory playlist, so the second screen's playlist id is compared with the
		// id read from the file.
		Audio173740_PlaylistManager.setLoadedPlaylist(null);
		final Audio173740 again = Robolectric.buildActivity(Audio173740.class).setup().get();
		runStartedServices();
		assertEquals(id, Audio173740_PlaylistManager.getLoadedPlaylist().id);
		assertEquals(2, ((ListView) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getCount());
	}

	@Test
	public void tapShowsTheTrackInfoAndKeepsItsErrors() throws Exception {
		list.performItemClick(null, 0, 0);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		// TrackInfo.toString joins "Radio One", "Jazz", icy-br 128 as "128 kbps", and the content
		// type with ", ", after the track title.
		assertEquals("Track 1: Radio One, Jazz, 128 kbps, audio/mpeg", ShadowToast.getTextOfLatestToast());

		list.performItemClick(null, 1, 1);
		await(() -> screen.trackInfoError != null);
		// TrackInfoTask builds this as "HTTP " plus the 404 status plus the server's "Not Found"
		// message.
		assertEquals("HTTP 404 Not Found", screen.trackInfoError);

		// A location that is not HTTP is not an error that the screen keeps.
		new TrackInfoTask(new Audio173740.TrackInfoForwarder(screen, null)).execute("file:///sdcard/track.mp3").get();
		// get() only waits for the background work; onPostExecute runs on the main looper, so it
		// needs this idle. A file: URL opens a connection that is not HTTP, which gives
		// ERROR_NOT_HTTP.
		idle();
		assertEquals("HTTP 404 Not Found", screen.trackInfoError);
	}

	/**
	 * Flushes pending main-thread work first. It then waits for either the details or a toast, so
	 * on the failure path the dialog it returns may be an older one.
	 */
	private AlertDialog longPress(int position) throws Exception {
		idle();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		await(() -> screen.showTrackDetails || ShadowToast.getTextOfLatestToast() != null);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void longPressShowsTheTrackDetails() throws Exception {
		// No album is registered, so it comes back null and the details show it empty.
		ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AlertDialog details = longPress(0);
		assertTrue(details.isShowing());
		assertEquals("Title: Track 1\nArtist: The Band\nAlbum: \nYear: 1999\nComment: \nLocation: " + TRACK1, shadowOf(details).getMessage());

		// No metadata: the details show the title and location alone.
		details.dismiss();
		// Set by hand so the details add a "Track info:" line with this text.
		screen.trackInfoError = "HTTP 500";
		details = longPress(1);
		// No metadata is registered for TRACK2, so the reader returns null and the noMetadata path
		// builds the details.
		assertEquals("Title: Track 2\nArtist: \nAlbum: \nYear: \nComment: \nLocation: " + TRACK2 + "\nTrack info: HTTP 500", shadowOf(details).getMessage());

		// A track that can't be read: the progress dialog goes and a toast tells.
		details.dismiss();
		// setDataSource now throws IllegalArgumentException, a RuntimeException, so the reader
		// marks itself failed and runs its failure callback.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK1), new IllegalArgumentException("unreadable"));
		longPress(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getDialogById(3));
		assertFalse(screen.showTrackDetails);
	}

	@Test
	public void detailsDownloadTheTrackIntoTheCacheAndDeleteIt() throws Exception {
		final AlertDialog details = longPress(0);
		// The positive button starts a download, which the next call runs; the cached file has the
		// server's three bytes.
		details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runStartedServices();
		assertTrue(cacheService.isCached(TRACK1));
		final File file = new File(cacheService.getFilePath(TRACK1));
		assertEquals(3, file.length());

		// The negative button deletes the cached file, which happens off the main thread, so the
		// test waits for the file to go.
		longPress(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(() -> !file.exists());
		assertFalse(cacheService.isCached(TRACK1));
	}
}
