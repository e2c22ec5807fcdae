/*
 * Runs playlist work on the single worker thread of an IntentService: loading a playlist file,
 * expanding the loaded playlist's tracks from string-array resources, and saving a playlist back
 * to a file. Each step records its progress as a PlaylistStatus, both in a field and in a private
 * preferences file, so the static helpers such as getStatus can report it from any ContextWrapper,
 * and it announces the outcome with a local broadcast. The result of a load or expansion is kept
 * in a static field that other code reads through getLoadedPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread so that they can reach work already running on the worker
 * thread.
 */
package com.mivorio.dev476632.app647556;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Message service class for loading and delivering playlists in background threads.
 */
public class Audio173740_PlaylistManager extends IntentService {

	// Playlist actions
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.action.EXPAND";
	
	// Playlist broadcasts
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager.broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev476632.app647556.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev476632.app647556.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev476632.app647556.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev476632.app647556.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev476632.app647556.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev476632.app647556.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev476632.app647556.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev476632.app647556.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev476632.app647556.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Max playlist age (in milliseconds)
	private static final long MAX_PLAYLIST_AGE = 24L * 3600L * 1000L;
	
	// Shared preferences file
	private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Returns the prefix that begins every action and broadcast name; the extras use a shorter
	 * prefix without the Audio173740 part, and the preferences file name is this prefix without
	 * its final dot.
	 */
	public static String getNamePrefix() { return "com.mivorio.dev476632.app647556.Audio173740.PlaylistManager."; }
	
	// The last playlist loaded
	private static Playlist loadedPlaylist = null;

	// The current state
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// An object to do the loading
	private volatile Playlist.PlaylistLoader loader = null;
	
	// An object to do the expanding
	private volatile Playlist.PlaylistExpander expander = null;
	
	// Set when cancelled
	private volatile boolean cancelled = false;
	
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager = null;
	
	// Get the instance of playlist loaded from a file
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	// Make the playlist that is loaded from a file available
	static void setLoadedPlaylist(final Playlist loaded) { loadedPlaylist = loaded; }

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is, whereas a load
	 * intent lacking this extra falls back to MAX_PLAYLIST_AGE, 86,400,000 ms.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio173740_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Get the preference status
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
			// The stored string must be the name of a PlaylistStatus constant for valueOf to
			// succeed, which putStatus meets by always writing status.name(); a missing key leaves
			// the result UNKNOWN.
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
	
	public Audio173740_PlaylistManager() {
	  super("Audio173740_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onHandleIntent only runs after onCreate,
		// so it is set before any broadcast is sent.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress, unless a save is under way
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
			((this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
			// savePlaylist reuses the loader field for saving, so the SAVING check leaves a save's
			// loader alone; the loader is cancelled by writing its state directly, while the
			// expander has a cancel method.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// The status is set before any work and written to preferences, so
				// isLoadingOrExpanding reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);
				if ((filename != null) && (!"".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A load counts as cancelled if the cancel flag is set or either worker object
					// reports cancellation, and then a CANCELLED_LOADING error is broadcast
					// instead of the result.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null /*playlistID*/);
					}
					else if (playlist != null) {
						// Broadcast that the playlist was loaded
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Storing the playlist before sending lets a receiver that calls
						// getLoadedPlaylist find this playlist.
						setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Broadcast that the playlist did not load
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader ended in its FAILED state.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename skips loading entirely and is reported as
					// ERROR_LOADING.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null /*playlistId*/);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expansion stored.
				final Playlist loadedPlaylist = Audio173740_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					final String playlistID = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent; 0 is not a valid
					// resource id, so getStringArray throws Resources.NotFoundException unless all
					// four extras are given.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string check, so the flag alone decides;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null /*filename*/, loadedPlaylist.id);
					}
					// Start expanding the tracks
					else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (this.expander != null) {
								// Extract the track arrays
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Set some properties on the expander before we expand
								this.expander.currentTrack = loadedPlaylist.currentTrack;
								this.expander.shuffle = loadedPlaylist.shuffle;
								this.expander.trackPosition = loadedPlaylist.trackPosition;
								this.expander.repeat = loadedPlaylist.repeat;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					if (this.cancelled) {
						// Already reported as CANCELLED_EXPANDING above
					} else if ((this.expander != null) && (this.expander.isCancelled())) {
						// An expander cancelled during expand, by onStartCommand or onDestroy, is
						// reported as CANCELLED_EXPANDING with the id of the playlist being
						// expanded.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null /*filename*/, playlistID);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast that the playlist was expanded
				    		final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Replacing the stored playlist with the expanded one means a later
			    			// ACTION_SAVE_PLAYLIST saves the expanded tracks.
			    			setLoadedPlaylist(expandedPlaylist);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs straight after on the same thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							// Save the playlist in the worker thread of this IntentService
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null /*filename*/, playlistID);
					}
				}
				else {
					// With no loaded playlist there is no id to report, so the error carries
					// neither filename nor playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null /*filename*/, null /*playlistID*/);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist in the worker thread of this IntentService
				this.savePlaylist(Audio173740_PlaylistManager.getLoadedPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker thread is still inside onHandleIntent rather than waiting behind
		// it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Cancel the task
			this.cancelled = true;
			if (this.loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				expander.cancel();
			}
			// Stop the service as soon as possible
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued, and reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		try {
			// The time is taken before loading, so age is measured from the start of the load; for
			// example, maxAge 86,400,000 with a timestamp ten hours old gives age 36,000,000 and
			// FRESH, while a timestamp later than time makes age negative and STALE unless maxAge
			// is 0 or less.
			long time = System.currentTimeMillis();
			this.loader.load(this, filename);
			// When the loader ends in FAILED, the status stays LOADING and null is returned.
			if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
				final long age = time - this.loader.timestamp;
				if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
					playlist = new Playlist(this.loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException fnf) {
			// FileNotFoundException is a subclass of IOException, so catching it first gives
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException io) {
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
    /**
     * The field serves this instance's own checks and broadcasts, while the preferences copy lets
     * getStatus see the status from other contexts.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	this.putStatus(PREF_STATUS, status);
    }
	
	private void putStatus(final String key, final PlaylistStatus status) {
		// Get the preferences object
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
    		// Get the editor
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, because the broadcast carries the current status
		// name as the reason.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			// Save the playlist here
			this.setStatus(PlaylistStatus.SAVING);
			// The loader is rebuilt from the playlist to do the writing, which is why onDestroy
			// leaves the loader alone while SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			}
			catch (IOException io) {
				io.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException, because the
		// successful path returns early.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null /*playlistID*/);
	}
	
	private void broadcastSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
		
	}
}
