package com.mivorio.dev476632.app647556;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a filename to that file
 * (getFileStreamPath(filename)), then broadcasts SAVED or ERROR with the request's extras.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * The value names both the map's file and the key AudioCacheService holds the map under.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev476632.app647556.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass run its worker thread under its own name.
	 */
	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it enters the foreground at once, on the
		// channel that AudioCacheService made.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.status_downloading))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// If no map is registered under the filename, nothing is written and ERROR is sent.
		final AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		boolean saved = false;
		if (cacheMap != null) {
			try {
				cacheMap.write(getFileStreamPath(filename));
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, BROADCAST_PREFIX + (saved ? "SAVED" : "ERROR"), intent);
	}

	/**
	 * Broadcasts the action locally with every extra of the request.
	 */
	static void broadcast(Context context, String action, Intent request) {
		final Intent result = new Intent(action);
		// The category is added so receivers whose filters list CATEGORY_DEFAULT match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(result);
	}
}
