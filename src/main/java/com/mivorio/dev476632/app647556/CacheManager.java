/*
 * Lists what a client bound to the audio cache through LocalBinder can do: read and set a track's
 * cache item by its URI, find its files, and download or delete the track. Audio173740 calls only
 * download and delete.
 */
package com.mivorio.dev476632.app647556;

import android.app.PendingIntent;

/**
 * What a bound client (through LocalBinder) asks of the audio cache.
 */
public interface CacheManager {

	void setItemPosition(String fromUri, int startPosition);

	void setItemStatusAt(String fromUri, int time, CacheItem.CacheStatus status);

	void setItemStatus(String fromUri, CacheItem.CacheStatus status);

	void setItemFlag(String fromUri, boolean flag);

	boolean containsItem(String fromUri);

	boolean isCached(String fromUri);

	String getTempPath(String fromUri);

	String getFilePath(String fromUri);

	String getCacheDirectory();

	CacheItem getItem(String fromUri);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

	boolean download(String fromUri);

	boolean delete(String fromUri);

	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
	}
}
