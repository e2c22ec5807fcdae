package com.mivorio.dev476632.app647556;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file (getFileStreamPath(filename)) and registers it under the
 * filename with AudioCacheService.putCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The filename names the file that is read and is also the key the map is registered
		// under.
		final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// A missing file is reported apart from other read errors, and no map is registered
			// for it.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Every outcome is broadcast, and the broadcast carries the request's extras back.
		AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + result, intent);
	}
}
