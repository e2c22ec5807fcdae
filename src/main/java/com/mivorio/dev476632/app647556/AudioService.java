package com.mivorio.dev476632.app647556;

/**
 * The audio player's hooks for the playlist manager: it keeps the playlist handed to it. Nothing
 * in the app plays audio.
 */
final class AudioService {
	/**
	 * Volatile, so a playlist set on any thread is seen by every other thread.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
