package com.mivorio.dev476632.app647556;

/**
 * One track of a playlist.
 */
final class AudioItem {
	/**
	 * The track's URI. It is what track info and details read, and the key the details dialog
	 * passes to the cache.
	 */
	final String location;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String location, String title, String description, String trackType) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	// The track list shows the title.
	@Override
	public String toString() {
		return title;
	}
}
