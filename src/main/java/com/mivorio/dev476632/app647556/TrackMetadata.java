package com.mivorio.dev476632.app647556;

/**
 * A track's tags; each may be null when the track does not carry it.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	/**
	 * Any field may be null, but the reader never builds one with all three null.
	 */
	TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
