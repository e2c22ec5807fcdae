/*
 * Runs an Android service that tracks cached audio items in AudioCacheMap objects keyed by a cache
 * filename. It starts downloads through FileDownloader, and saves or loads maps through
 * AudioCacheSaver and AudioCacheLoader. Requests arrive as start intents or as CacheManager calls.
 * Each outcome comes back as a local broadcast, which one of four inner receivers (registered in
 * onCreate, unregistered in onDestroy) applies to the current map before sending an AudioCache
 * event. Shared state is the current map and its filename, a static filename-to-map registry, the
 * pending URL set, the names of the save and load in flight, and a download counter that keeps the
 * service in the foreground.
 */
package com.mivorio.dev476632.app647556;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Counts downloads started by enqueueDownload that have not finished. Each terminal downloader
     * or updater broadcast for a tracked URI decrements it. A value below 1 is clamped to 0, and
     * at that point changes are saved and the foreground notification is removed.
     */
    private int activeTasks;
    /**
     * Obtained in onCreate. Every receiver registration and every broadcast sent here goes through
     * this local manager, so these broadcasts stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Used to create the notification channel and to post progress updates under the same id as
     * the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. The set is created on the first add and set back to null
     * when its last URI is removed, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Filename of the save in flight, or an empty string when there is none. startSaving refuses a
     * second save of the same name, and the saver receiver reacts only to broadcasts carrying this
     * name.
     */
    private String savingFile;
    /**
     * Filename of the load in flight, or empty. loadFile skips a request for the same name, and
     * loader outcomes other than a merging LOADED are matched against it.
     */
    private String loadingFile;
    /**
     * Set when the saver confirms a save and compared with lastChangeTime by hasPendingChange. For
     * example, a status change at 5000 ms after a save at 4000 ms gives 5000 > 4000, so a change
     * is pending.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change reported by the held map and whenever a loaded map is
     * adopted.
     */
    private long lastChangeTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Key of the map held in cache, empty until switchCache runs. It is the default filename for
     * SAVE_CACHE and LOAD_CACHE, and it tags every download so the result can be routed back.
     */
    String currentFile = "";
    /**
     * A load to run once the current save ends. Each saver outcome that matches savingFile starts
     * it and clears it, and loadFile clears it when that same file is started directly.
     */
    private String pendingLoad = "";
    /**
     * Process-wide registry of maps by filename, created lazily in putCache as a
     * ConcurrentHashMap. Because it is static, it outlives a single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map created or adopted here, so the file deletions a map reports become
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) broadcastDeleted(fromUri, toPath);
            else broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * Built during construction, before onCreate, with 1024 from getDefaultCacheSize as the size
     * argument. onCreate replaces it only when it is null or AudioCacheMap.DEFAULT_CACHE.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    @Override
    public IBinder onBind(Intent intent){
        // Each bind returns a new LocalBinder wrapping this instance, which lets in-process
        // clients call the CacheManager methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for clients that bind again
        // after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any receiver is registered below and before any broadcast method is
        // used.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        // Points the static directory used by AudioCacheMap at an audio folder under the app's
        // private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O onward a notification needs a channel. This creates the audio_cache
        // channel named by getNotificationBuilder, at low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // Hooks the map to internalStatusListener, so each status change stamps lastChangeTime and
        // is broadcast.
        cache.statusListener = internalStatusListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so registration and removal stay paired.
        if (downloaderReceiver == null) {
            // The downloader receiver listens for every download phase: started, progress,
            // finished, cancelled and failed.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev476632.app647556.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev476632.app647556.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev476632.app647556.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev476632.app647556.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev476632.app647556.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // No save is in flight when the saver receiver starts listening.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // No load is in flight when the loader receiver starts listening.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // The updater reports the outcome of recording a download into a map other than the
            // held one; FileDownloaderReceiver is what requests that.
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent carrying an action. START and SET_ITEM only make sure the
        // service is running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev476632.app647556.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev476632.app647556.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
            // An empty or missing filename falls back to currentFile. If both are empty,
            // startSaving gets no usable name and returns without starting the saver.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the last
            // confirmed save.
            if (!onlyIfChanged || hasPendingChange()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev476632.app647556.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            // The loader's LOADED is taken only for currentFile, so another file is switched to first.
            if (filename != null && !filename.equals(currentFile)) switchCache(filename, false);
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev476632.app647556.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev476632.app647556.AudioCache.action.DOWNLOAD")) {
            // Reads the source URI, whether to skip the cached-file check, and an optional
            // PendingIntent to fire once the file is ready. enqueueDownload decides whether
            // anything starts.
            enqueueDownload(intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev476632.app647556.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed after this returns, the system does not
        // recreate the service until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast can reach the cache after it is dropped
        // below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache and currentFile are still set. startSaving registers the map under
        // currentFile in the static registry before it starts the saver.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Fixed value passed as the size argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }


    private void showForeground(Notification notification) {
        // Only a download that is handed to the downloader increments the counter. The terminal
        // downloader and updater broadcasts decrement it, and stopForeground runs only when it
        // drops to zero.
        activeTasks++;
        // Every call reuses R.id.audio_download_notification, so any number of downloads share one
        // foreground notification, which PROGRESS updates in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingUrl(String url) {
        // Created lazily. Being a set, it ignores repeats, so a URI added both by enqueueDownload
        // and by a DOWNLOADING broadcast is held once.
        if (pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    private boolean hasPendingChange() {
        // The comparison is strictly greater, so a change stamped in the same millisecond as the
        // last save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasPendingChange()) {
            // Saves the held map under currentFile. startSaving does nothing while currentFile is
            // empty or while that same file is already saving.
            startSaving(currentFile, cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and shared by the foreground and progress notifications. Callers set text
            // and progress on this shared builder before each build.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Returns the last path segment, accepting both '/' and '\' as separators.
    static String getFilenameFrom(String path) {
        if (path == null) {
            return "";
        }
        // The forward slash is tried first, and a backslash is used only when no forward slash
        // exists. For example, dir\song.mp3 gives song.mp3, a/b\c.mp3 gives b\c.mp3, and a path
        // with no separator comes back unchanged.
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    @Override
    public final void setItemPosition(String fromUri, int startPosition) {
        // These delegating methods do nothing once onDestroy has set cache to null, or they return
        // false, an empty string or an empty item.
        if (cache != null) cache.setPosition(fromUri, startPosition);
    }

    @Override
    public final void setItemStatusAt(String fromUri, int time, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatusAt(fromUri, time, status);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(fromUri, status);
    }

    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cache != null) cache.setFlag(fromUri, flag);
    }

    @Override
    public final boolean containsItem(String fromUri) {
        // containsItem reports whether the map has an entry for the URI. isCached below asks the
        // map whether that entry counts as cached, which is what enqueueDownload and delete check.
        return cache != null && cache.containsItem(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final String getTempPath(String fromUri) {
        return cache != null ? cache.getTempPath(fromUri) : "";
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // When the cache is gone, callers get CacheItem.empty() rather than null from this method.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Starts at most one download per URI: a URI already pending returns true at once. An entry
     * already cached whose file still exists is marked READY and reported as ALREADY_IN_CACHE
     * without downloading. A new download starts only with a cache, a non-empty URI and a
     * connection; every other case returns false, including being offline.
     */
    @Override
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(fromUri)) return true;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String filePath;
            // With overwrite set, the cached-file check is skipped. An entry marked cached whose
            // file has vanished also falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri)) {
                filePath = cache.getFilePath(fromUri);
                File cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyCached(fromUri, filePath);
                    return true;
                }
            }
            // Enqueue new download
            if (ConnectivityChecker.isConnected()) {
                // QUEUED goes through the status listener, so clients see it and lastChangeTime
                // moves before the downloader starts.
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The target directory is created first because the downloader writes into it;
                // mkdirs does nothing if it already exists.
                new File(cache.getDirectory()).mkdirs();
                String tempPath = cache.createTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.FROM_URI", fromUri);
                // The downloader gets the final file path as TO_PATH, while the temp path created
                // above is stored on the map entry.
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY", autoplay);
                // Tags the download with the held map's filename. FileDownloaderReceiver compares
                // this tag with currentFile to decide whether the result belongs to the map now
                // held, and forwards it to AudioCacheUpdater when it does not.
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY_INTENT", playIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev476632.app647556.extra.OVERWRITE", false);
                ArrayList<String> badMimes = new ArrayList<>();
                badMimes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev476632.app647556.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts and activeTasks is raised before the downloader starts, so the
                // counter is up before any downloader broadcast can lower it.
                showForeground(notification);
                startService(downloadIntent);
                // Recorded after starting, so a repeat call for the same URI returns true at the
                // isPending check without a second download.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    @Override
    public final boolean delete(final String fromUri) {
        // Returns true whenever a cache exists, the URI is non-empty, a connection is present and
        // the entry counts as cached, even when the path is empty and nothing is deleted.
        // Otherwise it returns false.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isConnected() &&  cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                // The callback may run after onDestroy has dropped the cache field.
                final AudioCacheMap cacheMap = cache;
                if (filePath != null && filePath.length() > 0) {
                    File cacheFile = new File(filePath);
                    // An existing file is deleted in the background. Only on success is the entry
                    // reset to unflagged READY, followed by DELETED; a failure sends ERROR with a
                    // localized message naming the path.
                    if (cacheFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // When the file is already gone, the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String fromUri) {
        // False for a null URI or when nothing is pending.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Attached to every map this service holds. Each change stamps lastChangeTime so a later
     * saveIfChanged writes it, sends STATUS_CHANGE, and is passed on to clientStatusListener when
     * one is set.
     */
    private CacheManager.StatusListener internalStatusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(fromUri, status);
            }
        }
    };
    private CacheManager.StatusListener clientStatusListener;

    /**
     * Reads the boolean that markNotFound stores under notfound_ plus the filename in the
     * AudioCacheService preferences. It is false when absent or when the filename is empty, and
     * filename must not be null because its length is read first. For example, covers.json is
     * looked up as notfound_covers.json.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final String preferencesKey = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
            if (preferences != null) {
                String key = "notfound_" + filename;
                result = preferences.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Writes true under the same key that wasNotFound reads, and apply commits it in the
     * background. No method here writes false back, so the mark stays once set.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final String preferencesKey = "AudioCacheService";
            SharedPreferences preferences = context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFile is set before starting, so a second call for the same name sends only one
     * request. This happens when LOAD_CACHE runs switchCache, which loads an unregistered file,
     * and then calls loadFile.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev476632.app647556.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingLoad)) pendingLoad = "";
            }
        }
    }

    final void saveFile(String filename) {
        // Saves the map held now under the given name, which need not be currentFile.
        this.startSaving(filename, cache);
    }

    /**
     * The status travels as the enum constant's name, so receivers must compare it against
     * CacheItem.CacheStatus names.
     */
    private void broadcastStatus(String fromUri, CacheItem.CacheStatus status) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.STATUS_CHANGE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.STATUS", status.name());
        result.putExtra("com.mivorio.dev476632.app647556.extra.FILE", fromUri);
        broadcaster.sendBroadcast(result);
    }

    /**
     * This broadcast and the DOWNLOADING, DELETED and DOWNLOADED broadcasts below share one shape:
     * default category, source URI in FROM_URI, local path in TO_PATH.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.ALREADY_IN_CACHE");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev476632.app647556.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(result);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.DOWNLOADING");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev476632.app647556.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(result);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.DELETED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev476632.app647556.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(result);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.DOWNLOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FROM_URI", fromUri);
        result.putExtra("com.mivorio.dev476632.app647556.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(result);
    }

    /**
     * LOADED and CANCELLED carry a cache filename in FILENAME instead of a URI.
     */
    final void broadcastLoaded(String filename) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FILENAME", filename);
        broadcaster.sendBroadcast(result);
    }

    final void broadcastCancelled(String filename) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.CANCELLED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FILENAME", filename);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The generic error carries an empty FILE and no message, whereas broadcastErrorFor below
     * names the URI and includes a message.
     */
    final void broadcastError() {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FILE", "");
        broadcaster.sendBroadcast(result);
    }

    final void broadcastErrorFor(String fromUri, String msg) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev476632.app647556.extra.ERROR_MESSAGE", msg);
        result.putExtra("com.mivorio.dev476632.app647556.extra.FILE", fromUri);
        broadcaster.sendBroadcast(result);
    }

    /**
     * With no map registered under filename, a fresh empty one is created, registered and filled
     * by starting the loader. The loader's LOADED arrives later, after currentFile is updated
     * below, which its receiver requires. A registered map takes this service's listeners and
     * becomes the held map. When merge is set and it is a different object, it first absorbs the
     * held map's entries.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            AudioCacheService.putCache(filename, cache);
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;
            if (merge && cache != null && cacheMap != cache) cacheMap.mergeFrom(cache);
            cache = cacheMap;
        }
        // Set last so the LOADED check in AudioCacheLoaderReceiver, which arrives asynchronously,
        // sees the new name.
        currentFile = filename;
    }

    /**
     * Ignored for a null or empty filename. A null map removes the entry; any other map replaces
     * whatever was registered under that name.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Null for an empty name, before any putCache, or when nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }



    /**
     * Returns without action for an empty name, a null map, or a name already saving. A different
     * name replaces savingFile, so the saver receiver then ignores the earlier file's outcome. The
     * map is registered under the name so getCache can reach it. The saver is started as a
     * foreground service, which from Android O must call startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCache(filename, cacheMap);
        intent.putExtra("com.mivorio.dev476632.app647556.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles the saver's outcome only for the name in savingFile. Each matching outcome clears
     * savingFile and then runs any deferred pendingLoad, so a waiting load starts whether the save
     * succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Taken when the broadcast arrives, so hasPendingChange treats changes stamped
                    // before this moment as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev476632.app647556.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev476632.app647556.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(result);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save is reported with the AudioCache CANCELLED action, the same
                    // action a cancelled load uses.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported with the generic error, which names no file.
                    broadcastError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Works in two modes chosen by MERGE_AND_DELETE. Without it, LOADED is accepted only for
     * currentFile and the loaded map is adopted. With it, a map loaded under another name is
     * folded into the held one, and that other file is deleted and marked not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                // Merge mode applies only to a name other than currentFile that has a map
                // registered under it. Otherwise nothing is adopted and no LOADED is sent.
                if (intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.MERGE_AND_DELETE", false)) {
                    boolean sendBroadcast = false;
                    if (filename != null && filename.length() > 0) {
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = internalStatusListener;
                                if (cacheMap != cache && cache != null) {
                                    // The entries held so far are merged into the loaded map,
                                    // which becomes the held map and is registered under
                                    // currentFile. The loaded name still points at the same object
                                    // until its entry is removed below.
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                // putCache ignores this while currentFile is empty.
                                AudioCacheService.putCache(currentFile, cache);
                                // The merged source is a file in the app's private files
                                // directory. It is deleted in the background now that its entries
                                // live in the held map.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    }).execute(filePath);
                                }
                                // From now on, wasNotFound reports true for this name.
                                markNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry for the merged name, while the same map
                                // stays registered under currentFile.
                                if (cacheMap != null && filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                sendBroadcast = true;
                            }
                        }
                    }
                    if (sendBroadcast) {
                        // Stamping a change makes hasPendingChange true, so the next saveIfChanged
                        // writes the merged entries under currentFile.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // BROADCAST_LOADED
                    AudioCacheService.this.switchCache(filename, true);
                    // The switchCache call above, with merge set, adopts the map registered under
                    // filename. When that map differs from the one held, it first merges in what
                    // the service held meanwhile. The change stamp below makes the combined map
                    // eligible for the next saveIfChanged.
                    if (filename.equals(pendingLoad)) pendingLoad = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared only after adoption, so a repeat request for this file during the
                    // load was skipped by loadFile.
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                // A cancel for a file that is no longer loadingFile is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    // BROADCAST_CANCELLED
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                // In merge mode a missing file is only recorded and no error is sent. Otherwise a
                // missing file for the tracked load ends with the generic error.
                if (intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FILENAME");
                // Errors in merge mode are dropped; only the tracked load reports the generic
                // error.
                if (!intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each downloader broadcast carries the cache filename given at enqueue time. A result is
     * applied to the held map when that tag equals currentFile or the map already has an entry for
     * the URI; otherwise it is ignored here. onDestroy unregisters this receiver before it sets
     * cache to null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheKey != null && cacheKey.equals(currentFile);
            if ("com.mivorio.dev476632.app647556.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.TO_PATH");
                        // A download reported here is added to pendingUrls even if this instance
                        // did not enqueue it.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, path);
                    } // else ignore
                }
            }
            // This is a separate if rather than else-if, but the action strings differ, so at most
            // one branch runs per broadcast.
            if ("com.mivorio.dev476632.app647556.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.TO_PATH");
                        // The entry is flagged and set to DOWNLOADED before the autoplay intent
                        // fires.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent carried through the
                        // downloader is fired. If its creator has cancelled it, nothing happens.
                        if (intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Only a tracked download releases a counted task; when the last one ends,
                        // changes are saved and the foreground notification is removed. For
                        // example, with two downloads counted, the first completion leaves 1 and
                        // keeps the notification, and the second reaches 0 and stops foreground.
                        // Untracked downloads are only reported as DOWNLOADED.
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            broadcastDownloaded(fromUri, path);
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            broadcastDownloaded(fromUri, path);
                        }
                    } // else ignore
                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with the original extras plus the target filename, KEY and PATH, so that
                    // file's map records it. The reply arrives in AudioCacheUpdaterReceiver. This
                    // runs even when the held map also had the URI.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.TO_PATH");
                        // Forwarding needs a non-empty tag, URI and path, so a download tagged
                        // with an empty filename is not forwarded.
                        if (cacheKey != null && !cacheKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            // ACTION_SET_DOWNLOADED
                            Intent downloadedIntent = new Intent("com.mivorio.dev476632.app647556.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            downloadedIntent.putExtra("com.mivorio.dev476632.app647556.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            downloadedIntent.putExtra("com.mivorio.dev476632.app647556.extra.KEY", fromUri);
                            downloadedIntent.putExtra("com.mivorio.dev476632.app647556.extra.PATH", path);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app647556.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        // Missing byte counts default to 0, and both longs are narrowed to int for
                        // setProgress.
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app647556.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev476632.app647556.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.TO_PATH");
                        if (path == null) path = "";
                        // Only the last path segment is shown as the notification text.
                        path = getFilenameFrom(path);
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that one
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev476632.app647556.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        // CANCELLED reaches clients only through the status listener; no separate
                        // broadcast is sent. A tracked download then releases its counted task, as
                        // in the DOWNLOADED branch.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } // else ignore
                }
            } else if ("com.mivorio.dev476632.app647556.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.containsItem(fromUri)) {
                        // The status is set to ERROR before reporting, so STATUS_CHANGE is sent
                        // before the error broadcast.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty downloader message is forwarded with the URI as FILE;
                            // otherwise the generic error with an empty FILE is sent.
                            broadcastErrorFor(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // As with a cancel, a failed tracked download releases its counted task.
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } // else ignore
                }
            }
        }
    }

    /**
     * Receives the outcome from AudioCacheUpdater, which FileDownloaderReceiver starts for
     * downloads tagged with another cache file. The URI comes back in KEY and the path in PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.PATH");
                    // The extras copied from the downloader broadcast still carry AUTOPLAY and its
                    // PendingIntent, so playback can be requested from here.
                    if (intent.getBooleanExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app647556.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }
                    }
                    // A tracked URI finishes its counted task here, with the same save-and-stop at
                    // zero. An untracked URI is only reported as DOWNLOADED.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.KEY");
                // Cancel and error release a counted task only for a tracked URI, and nothing is
                // broadcast for them here.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeTasks--;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev476632.app647556.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev476632.app647556.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeTasks--;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
