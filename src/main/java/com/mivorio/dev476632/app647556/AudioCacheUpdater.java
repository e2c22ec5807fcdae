package com.mivorio.dev476632.app647556;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download that belongs to another cache file than AudioCacheService's current one: the
 * track (KEY) is set downloaded in that file's map (the registered one, else the one in the file)
 * and the file saved. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev476632.app647556.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and no broadcast is sent.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.KEY");
		boolean saved = false;
		try {
			final File file = getFileStreamPath(filename);
			// The registered map comes first, so changes held in memory are kept. Otherwise the
			// file's map is used, or a new empty map when there is no file.
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// Both the flag and the status are set before the whole map is written back to the
			// same file.
			cacheMap.setFlag(key, true);
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.write(file);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast(this, BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"), intent);
	}
}
