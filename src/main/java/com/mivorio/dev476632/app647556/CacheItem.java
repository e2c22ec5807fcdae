package com.mivorio.dev476632.app647556;

/**
 * One track of the audio cache: its status, its playing position and whether its file is cached.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * New and unknown items start READY and not cached, with an empty temp path.
	 */
	CacheStatus status = CacheStatus.READY;
	// Playing position in milliseconds
	int position;
	// Time of the last status change, as the caller gives it
	int time;
	// Set when the track's file is in the cache
	boolean cached;
	String tempPath = "";

	static CacheItem empty() {
		return new CacheItem();
	}
}
