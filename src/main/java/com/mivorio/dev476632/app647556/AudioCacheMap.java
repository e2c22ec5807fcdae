package com.mivorio.dev476632.app647556;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI, in the order they were added. Past its size the oldest item is
 * dropped and its file deleted, with the result given to deleteListener. Status changes go to
 * statusListener.
 */
public class AudioCacheMap {

	/**
	 * Told whether the file of a dropped item could be deleted.
	 */
	interface FileDeleteListener {
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/**
	 * The shared default map has no delete listener, so its dropped files are deleted without any
	 * report.
	 */
	static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

	// Directory of the cached files, handed in by AudioCacheService.onCreate
	static volatile String directory = "";

	/**
	 * This is the most items kept. With maxSize 2, adding a, b and c leaves b and c, and a's file
	 * is deleted.
	 */
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	volatile CacheManager.StatusListener statusListener;
	volatile FileDeleteListener deleteListener;

	AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * The item of the URI, added (and the oldest dropped past the size) when it is new.
	 */
	private synchronized CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
			if (items.size() > maxSize) {
				// LinkedHashMap iterates in insertion order and get() does not reorder, so the
				// first entry is the one added first.
				final Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
				dropFile(eldest.next().getKey());
				eldest.remove();
			}
		}
		return item;
	}

	/**
	 * Deletes in the background, and only when the file exists. Nothing is reported for a missing
	 * file.
	 */
	private void dropFile(final String fromUri) {
		final String path = getFilePath(fromUri);
		if (new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					// Read once into a local, because the volatile listener can change on another
					// thread.
					final FileDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(fromUri, path, success);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Like every setter here, this adds a new URI first, which can drop the oldest item.
	 */
	void setPosition(String fromUri, int position) {
		itemFor(fromUri).position = position;
	}

	/**
	 * The time is set before the status, so the status listener sees the new time.
	 */
	void setStatusAt(String fromUri, int time, CacheItem.CacheStatus status) {
		itemFor(fromUri).time = time;
		setStatus(fromUri, status);
	}

	/**
	 * The listener is called outside the map's lock, on the caller's thread.
	 */
	void setStatus(String fromUri, CacheItem.CacheStatus status) {
		itemFor(fromUri).status = status;
		final CacheManager.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	void setFlag(String fromUri, boolean flag) {
		itemFor(fromUri).cached = flag;
	}

	void setTempPath(String fromUri, String tempPath) {
		itemFor(fromUri).tempPath = tempPath;
	}

	synchronized boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	synchronized boolean isCached(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return (item != null) && item.cached;
	}

	/**
	 * An unknown URI gives a fresh empty item that is not added, so changes made to it are lost.
	 */
	synchronized CacheItem getItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	String getTempPath(String fromUri) {
		return getItem(fromUri).tempPath;
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * The URI's file in the directory: its hash keeps two URIs with the same file name apart.
	 */
	String getFilePath(String fromUri) {
		// If a URI's hashCode is 255 and its file name is song.mp3, the path is
		// directory/ff-song.mp3. A negative hash gives eight hex digits.
		return new File(directory, Integer.toHexString(fromUri.hashCode()) + "-" + AudioCacheService.getFilenameFrom(fromUri)).getAbsolutePath();
	}

	String createTempPath(String fromUri) {
		return getFilePath(fromUri) + ".tmp";
	}

	/**
	 * Takes the other map's items, which replace this map's items of the same URI.
	 */
	void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock and added under this one, so the two locks
		// are never held together.
		final Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// A URI already here keeps its place in the order, and new URIs go to the end.
			items.putAll(copy);
		}
	}

	/**
	 * Each item is written as uri, status, position, time, cached and tempPath, and read()
	 * requires all six.
	 */
	synchronized void write(File file) throws IOException {
		final JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
						.put("position", item.position).put("time", item.time).put("cached", item.cached)
						.put("tempPath", item.tempPath));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Replaces the whole file, written as UTF-8.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Throws FileNotFoundException when the file is missing, and IOException when it can't be read
	 * as a map.
	 */
	static AudioCacheMap read(File file) throws IOException {
		// A map that is read gets the default size and no listeners.
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (InputStream in = new FileInputStream(file)) {
			final JSONArray array = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
			for (int i = 0; i < array.length(); i++) {
				final JSONObject json = array.getJSONObject(i);
				// Goes through itemFor, so a file with more items than the size keeps only the
				// last ones.
				final CacheItem item = map.itemFor(json.getString("uri"));
				// An unknown status name throws IllegalArgumentException, which becomes an
				// IOException below.
				item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
				item.position = json.getInt("position");
				item.time = json.getInt("time");
				item.cached = json.getBoolean("cached");
				item.tempPath = json.getString("tempPath");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Reads to the end of the stream. The caller closes it.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}
}
