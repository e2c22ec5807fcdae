/*
 * Holds an immutable snapshot of a playlist's tracks and player position, built by one of two
 * mutable helpers. PlaylistLoader reads and writes the snapshot as a JSON file in the app's
 * private files. PlaylistExpander builds the track list from parallel arrays. Both pass their
 * fields to the private constructor, which copies the tracks into an unmodifiable list. Each
 * helper keeps a volatile state that other threads can read. load and save set it to RUNNING first
 * and to DONE on success, and load sets FAILED when it throws.
 */
package com.mivorio.dev476632.app647556;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A playlist: its tracks and where the player stands in it.
 */
final class Playlist {
	/**
	 * A loader that never read a file supplies a random UUID here, so such a playlist still has a
	 * unique id.
	 */
	final String id;
	final String name;
	final int currentTrack;
	final boolean shuffle;
	// Position in the current track, in milliseconds
	final int trackPosition;
	final boolean repeat;
	final List<AudioItem> tracks;

	/**
	 * The tracks are copied and then wrapped, so later changes to the caller's list do not reach
	 * this playlist; the expander clears and refills its own list on each expand.
	 */
	private Playlist(String id, String name, int currentTrack, boolean shuffle, int trackPosition, boolean repeat, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.currentTrack = currentTrack;
		this.shuffle = shuffle;
		this.trackPosition = trackPosition;
		this.repeat = repeat;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Takes the loader's fields as they stand, so call it after load; otherwise it gets the
	 * defaults: a new id, an empty name and no tracks.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this(loader.id, loader.name, loader.currentTrack, loader.shuffle, loader.trackPosition, loader.repeat, loader.tracks);
	}

	/**
	 * Reads and writes a playlist file (JSON) in the app's files. A new loader holds an empty
	 * playlist with a new id.
	 */
	static final class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, because load and save may run on a worker thread while other threads read the
		 * state.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		// When the playlist was saved, in milliseconds since the epoch
		long timestamp;
		private String id = UUID.randomUUID().toString();
		private String name = "";
		private int currentTrack;
		private boolean shuffle;
		private int trackPosition;
		private boolean repeat;
		private List<AudioItem> tracks = new ArrayList<>();

		PlaylistLoader() {
		}

		/**
		 * Shares the playlist's unmodifiable list; save only iterates it, and load replaces it
		 * rather than adding to it.
		 */
		PlaylistLoader(Playlist playlist) {
			this.id = playlist.id;
			this.name = playlist.name;
			this.currentTrack = playlist.currentTrack;
			this.shuffle = playlist.shuffle;
			this.trackPosition = playlist.trackPosition;
			this.repeat = playlist.repeat;
			this.tracks = playlist.tracks;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file.
		 */
		void load(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				// Every key is required: org.json getters throw JSONException on a missing or
				// mistyped key, and that becomes the IOException thrown below. Fields read before
				// the failing key keep their new values.
				final JSONObject json = new JSONObject(new String(AudioCacheMap.readAll(in), StandardCharsets.UTF_8));
				id = json.getString("id");
				name = json.getString("name");
				currentTrack = json.getInt("currentTrack");
				shuffle = json.getBoolean("shuffle");
				trackPosition = json.getInt("trackPosition");
				repeat = json.getBoolean("repeat");
				timestamp = json.getLong("timestamp");
				final JSONArray array = json.getJSONArray("tracks");
				// A new list, not clear(): after PlaylistLoader(Playlist) the old list is
				// unmodifiable and clear() would throw.
				tracks = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					final JSONObject track = array.getJSONObject(i);
					tracks.add(new AudioItem(track.getString("location"), track.getString("title"), track.getString("description"), track.getString("trackType")));
				}
			} catch (JSONException | IOException e) {
				state = LoaderState.FAILED;
				// FileNotFoundException passes through unwrapped, so callers can tell a missing
				// file from a broken one.
				throw (e instanceof IOException) ? (IOException) e : new IOException(e);
			}
			// A state set to CANCELLED during the read stays CANCELLED, although the fields hold
			// the loaded values.
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			// Stamped before the JSON is built, so the file and this loader carry the same
			// timestamp.
			timestamp = System.currentTimeMillis();
			final JSONObject json = new JSONObject();
			try {
				final JSONArray array = new JSONArray();
				for (AudioItem track : tracks) {
					array.put(new JSONObject().put("location", track.location).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				json.put("id", id).put("name", name).put("currentTrack", currentTrack).put("shuffle", shuffle)
						.put("trackPosition", trackPosition).put("repeat", repeat).put("timestamp", timestamp).put("tracks", array);
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			state = LoaderState.DONE;
		}
	}

	/**
	 * Builds a playlist's tracks from the arrays of track files, titles, descriptions and types,
	 * one track per entry, keeping where the player stood.
	 */
	static final class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		/**
		 * Plain fields that the caller sets before toPlaylist; until then they are 0 and false.
		 */
		int currentTrack;
		boolean shuffle;
		int trackPosition;
		boolean repeat;
		private final String id;
		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * The four arrays are parallel: files.length sets the count, and each other array must be
		 * at least that long. A cancel is checked before each track, so if it comes after the
		 * first of three files, one track remains and the state stays CANCELLED.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = ExpanderState.RUNNING;
			// Cleared so that a second expand replaces the tracks rather than appending to them.
			tracks.clear();
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			// Returns this so a call can chain into toPlaylist.
			return this;
		}

		Playlist toPlaylist() {
			return new Playlist(id, name, currentTrack, shuffle, trackPosition, repeat, tracks);
		}
	}
}
