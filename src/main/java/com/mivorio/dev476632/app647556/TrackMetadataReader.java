package com.mivorio.dev476632.app647556;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever in the background. On the
 * main thread it then hands them to the listener, or runs noMetadata when the track carries none,
 * or failure when the track can't be read.
 */
final class TrackMetadataReader extends AsyncTask<String, Void, TrackMetadata> {
	private final TrackMetadataListener listener;
	private final Runnable noMetadata;
	private final Runnable failure;
	private boolean failed;

	TrackMetadataReader(TrackMetadataListener listener, Runnable noMetadata, Runnable failure) {
		this.listener = listener;
		this.noMetadata = noMetadata;
		this.failure = failure;
	}

	@Override
	protected TrackMetadata doInBackground(String... locations) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with a header map takes network locations as well as file paths.
			retriever.setDataSource(locations[0], new HashMap<String, String>());
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// With all three tags null the result is null, so noMetadata runs instead of the
			// listener.
			return ((artist == null) && (album == null) && (year == null)) ? null : new TrackMetadata(artist, album, year);
		} catch (RuntimeException e) {
			// A failure also returns null, so this flag is what tells it apart from a track with
			// no tags.
			failed = true;
			return null;
		} finally {
			try {
				// Runs on every path; the catch is for the IOException that release declares.
				retriever.release();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Checked first, because a failed read also comes back as null.
		if (failed) {
			failure.run();
		} else if (metadata == null) {
			noMetadata.run();
		} else {
			listener.onMetadata(metadata);
		}
	}
}
