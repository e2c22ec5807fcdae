/*
 * Shows the audio screen's playlist as a list and opens the info or the details of a chosen track.
 * onCreate binds the audio cache service and starts the playlist manager's load. The load's
 * broadcast leads to an expand request, and the PLAYLIST_EXPANDED broadcast that follows fills the
 * list adapter. A long press shows progress dialog 3 while a metadata reader runs. Its callbacks
 * are static nested classes that hold the screen; they fill the detail fields, close dialog 3 and
 * show dialog 2, whose buttons send the track's location to the bound CacheManager.
 */
package com.mivorio.dev476632.app647556;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The audio screen: lists the tracks of its playlist, which Audio173740_PlaylistManager loads,
 * expands from this screen's track arrays and saves. A tap shows a track's info, a long press its
 * details (dialog 2), from where the track is downloaded to or deleted from the audio cache.
 */
public class Audio173740 extends MivorioActivity {
	// The playlist's file in the app's files
	static final String PLAYLIST_FILENAME = "Audio173740.playlist";

	/**
	 * Actions of the playlist manager's broadcasts that playlistReceiver listens for.
	 */
	private static final String BROADCAST_PREFIX = Audio173740_PlaylistManager.getNamePrefix() + "broadcast.";
	/**
	 * Keys of the extras that the expand request in expandPlaylist carries.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev476632.app647556.PlaylistManager.extra.";

	/**
	 * Shared by every instance of the screen; with the network "none", isAdEnabled returns false.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	// The last track info error, shown in the details dialog
	String trackInfoError;

	// What the details dialog 2 shows, set before it is created
	String detailTitle;
	String detailArtist;
	String detailAlbum;
	String detailYear;
	String detailComment;
	String detailLocation;
	/**
	 * Set true when a details callback shows dialog 2, and false when that dialog is dismissed.
	 */
	boolean showTrackDetails;

	private ArrayAdapter<AudioItem> tracks;
	// The details read under way, cancelled when the screen goes
	private TrackMetadataReader detailsReader;
	/**
	 * Null until cacheConnection connects and again after it disconnects; while it is null, dialog
	 * 2's buttons do nothing.
	 */
	CacheManager cacheManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
				// Clearing first keeps the tracks from being listed twice when the playlist is
				// expanded again.
				tracks.clear();
				tracks.addAll(Audio173740_PlaylistManager.getLoadedPlaylist().tracks);
			} else {
				// Without a saved playlist, a new one is expanded and saved.
				if ((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
					Audio173740_PlaylistManager.setLoadedPlaylist(new Playlist(new Playlist.PlaylistLoader(), context));
				}
				// PLAYLIST_LOADED also ends here, so a loaded playlist is expanded from the track
				// arrays too before the list is filled.
				expandPlaylist();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only a LocalBinder carries the service object; any other binder leaves cacheManager
			// null.
			if (binder instanceof LocalBinder) {
				cacheManager = (CacheManager) ((LocalBinder<?>) binder).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheManager = null;
		}
	};

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityName() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio173740_activity_title);
	}

	@Override
	protected final boolean isAdEnabled() {
		return adHelper.isAdEnabled(this, "none");
	}

	@Override
	protected final void initLayout() {
		// MivorioActivity.onCreate calls this before onCreate here registers the receiver, so the
		// tracks adapter exists when a playlist broadcast arrives.
		final ListView list = new ListView(this);
		tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(tracks);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final AudioItem item = tracks.getItem(position);
				// The forwarder shows the info as a toast, or records a connection or HTTP status
				// error in trackInfoError for the next details dialog.
				new TrackInfoTask(new TrackInfoForwarder(Audio173740.this, item)).execute(item.location);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final AudioItem item = tracks.getItem(position);
				// The progress dialog stays up until one of the three callbacks removes dialog 3.
				showDialog(3);
				detailsReader = new TrackMetadataReader(new TrackDetailsListener(Audio173740.this, item),
						new TrackDetailsFallback(Audio173740.this, item), new TrackDetailsFailure(Audio173740.this));
				detailsReader.execute(item.location);
				return true;
			}
		});
		setContentView(list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The load answers with LOADED or NOT_LOADED and the expand answers with EXPANDED, and all
		// three come to playlistReceiver.
		final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Binding completes later: cacheManager is set only when cacheConnection is called back.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The load starts after the receiver is registered, so its answer cannot arrive unheard.
		startService(Audio173740_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	public void onDestroy() {
		// Undoes what onCreate and a long press started, before the screen goes.
		if (detailsReader != null) {
			detailsReader.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void expandPlaylist() {
		final Intent intent = new Intent(Audio173740_PlaylistManager.getNamePrefix() + "action.EXPAND", null, this, Audio173740_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio173740_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio173740_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio173740_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio173740_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		// Saves the expanded playlist to the same file that the load in onCreate reads.
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps each id's dialog once built, so these builders run again only after
		// removeDialog drops that id.
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.reading_track_details));
			return progress;
		}
		if (id == 2) {
			// The text is built from the detail fields as they are at creation, and a later change
			// shows only after removeDialog(2). A recorded trackInfoError is added below it.
			String message = getString(R.string.track_details, detailTitle, detailArtist, detailAlbum, detailYear, detailComment, detailLocation);
			if (trackInfoError != null) {
				message += "\n" + getString(R.string.track_info_error, trackInfoError);
			}
			// Copied, so that the buttons act on the track this dialog was built for.
			final String location = detailLocation;
			final DialogInterface.OnClickListener cacheHandler = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (cacheManager == null) {
						return;
					}
					// Download is the positive button; any other button, here only Delete, deletes
					// the track from the cache.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						cacheManager.download(location);
					} else {
						cacheManager.delete(location);
					}
				}
			};
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(detailTitle)
					.setMessage(message)
					.setPositiveButton(R.string.download, cacheHandler)
					.setNegativeButton(R.string.delete, cacheHandler)
					.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					showTrackDetails = false;
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	// Shows a track's info from TrackInfoTask.
	static void showTrackInfo(Audio173740 owner, AudioItem item, TrackInfo trackInfo) {
		// The toast's text comes from TrackInfo's string form.
		Toast.makeText(owner, item.title + ": " + trackInfo, Toast.LENGTH_LONG).show();
	}

	// Tags the track does not carry show as blanks.
	static void blankMissingTags(Audio173740 owner) {
		// Replaces nulls that metadata may give, so that the formatted details show empty text
		// rather than "null".
		owner.detailArtist = (owner.detailArtist != null) ? owner.detailArtist : "";
		owner.detailAlbum = (owner.detailAlbum != null) ? owner.detailAlbum : "";
		owner.detailYear = (owner.detailYear != null) ? owner.detailYear : "";
	}

	// Drops the last details dialog, so that showDialog(2) builds one from the new fields.
	static void removeDetailsDialog(Audio173740 owner) {
		owner.removeDialog(2);
	}

	// The details read is over.
	static void clearDetailsReader(Audio173740 owner) {
		owner.detailsReader = null;
	}

	/**
	 * Forwards track info results to the owner. Only connection and HTTP status errors are recorded;
	 * every other error is silently dropped.
	 */
	static final class TrackInfoForwarder implements TrackInfoTask.Listener {
		final Audio173740 owner;
		final AudioItem item;

		TrackInfoForwarder(final Audio173740 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			showTrackInfo(this.owner, this.item, trackInfo);
		}

		@Override
		public final void onError(String message, int error) {
			if ((error == TrackInfoTask.ERROR_HTTP_STATUS) || (error == TrackInfoTask.ERROR_CONNECTION)) {
				this.owner.trackInfoError = message;
			}
		}
	}

	/**
	 * Fills the detail fields from the read metadata and the track, then shows dialog 2 in place
	 * of the progress dialog.
	 */
	static final class TrackDetailsListener implements TrackMetadataListener {
		final Audio173740 owner;
		final AudioItem item;

		TrackDetailsListener(final Audio173740 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			// Both dialogs are removed first: 3 closes the progress, and 2 is rebuilt from the
			// fields set below.
			this.owner.removeDialog(3);
			removeDetailsDialog(this.owner);
			this.owner.detailTitle = this.item.title;
			// A null result still opens the dialog, with every tag blank.
			if (metadata != null) {
				this.owner.detailArtist = metadata.artist;
				this.owner.detailAlbum = metadata.album;
				this.owner.detailYear = metadata.year;
			}
			else {
				this.owner.detailArtist = "";
				this.owner.detailAlbum = "";
				this.owner.detailYear = "";
			}
			// No comment is taken from the metadata, so it always shows blank.
			this.owner.detailComment = "";
			this.owner.detailLocation = this.item.location;
			blankMissingTags(this.owner);
			this.owner.showTrackDetails = true;
			clearDetailsReader(this.owner);
			this.owner.showDialog(2);
		}
	}

	/**
	 * Opens the same dialog 2 as TrackDetailsListener does for null metadata: the track's title
	 * and location, with every tag blank.
	 */
	static final class TrackDetailsFallback implements Runnable {
		final Audio173740 owner;
		final AudioItem item;

		TrackDetailsFallback(final Audio173740 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			removeDetailsDialog(this.owner);
			clearDetailsReader(this.owner);
			this.owner.detailTitle = this.item.title;
			this.owner.detailArtist = "";
			this.owner.detailAlbum = "";
			this.owner.detailYear = "";
			this.owner.detailComment = "";
			this.owner.detailLocation = this.item.location;
			blankMissingTags(this.owner);
			this.owner.showTrackDetails = true;
			this.owner.showDialog(2);
		}
	}

	/**
	 * Failure path: closes the progress dialog and shows a long toast.
	 */
	static final class TrackDetailsFailure implements Runnable {
		/**
		 * Unlike the other two callbacks, it leaves dialog 2 and detailsReader as they are.
		 */
		final Audio173740 owner;

		TrackDetailsFailure(final Audio173740 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
