/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as in-app
 * local broadcasts. onHandleIntent reads the request extras and calls downloadFile, which fetches
 * the URL under a Wi-Fi lock. ProgressReporter relays DownloadUtils progress as broadcasts. A
 * cancel intent is handled in onStartCommand on the main thread by setting volatile flags shared
 * with the running download, and the worker checks them when downloadFile returns. Broadcasts
 * carry the request's extras plus the source URI, so receivers can match them to their request.
 */
package com.mivorio.dev476632.app647556;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_DATA_PREFIX = "com.mivorio.dev476632.app647556.FileDownloader.";
    public static final String ACTION_CANCEL = ACTION_DATA_PREFIX + "action.CANCEL";

    public static final String EXTRA_DATA_PREFIX = "com.mivorio.dev476632.app647556.extra.";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_DATA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = EXTRA_DATA_PREFIX + "FROM_URI";
    public static final String EXTRA_OVERWRITE = EXTRA_DATA_PREFIX + "OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_DATA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = EXTRA_DATA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_TO_PATH = EXTRA_DATA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_DATA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_DATA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_DATA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String BROADCAST_ACTION_DATA_PREFIX = ACTION_DATA_PREFIX + "broadcast.";
    public static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_DATA_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_DATA_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_DATA_PREFIX + "CANCELLED";
    public static final String BROADCAST_ACTION_PROGRESS = BROADCAST_ACTION_DATA_PREFIX + "PROGRESS";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_DATA_PREFIX + "ERROR";
    /**
     * Assigned in onCreate, so it is set before any intent is handled.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Replaced for each download and kept in a field so onStartCommand and onDestroy can flag the
     * running transfer from another thread.
     */
    ProgressReporter progressListener;
    /**
     * Timestamp and URL of the request being handled; cancel requests are compared against them.
     */
    private volatile long timestamp;
    private volatile String url;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file when the file already exists and overwrite is false, or when the
     * download step ends without an IOException. Returns null when uri or targetFile is null, or
     * after an IOException has been sent as an error broadcast.
     */
    private File downloadFile(String uri, final String targetFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File output = null;
        HttpURLConnection conn;

        if ((uri != null) && (targetFile != null)) {
            File target = new File(targetFile);
            // A directory target gets a file name guessed from the download URL, so the file is
            // created inside that directory.
            if (target.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(uri, null, null);
                if (guessedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                target = new File(target, guessedFilename);
            }
            // With overwrite false and the file present, nothing is fetched and no DOWNLOADING
            // broadcast is sent.
            if (overwrite || (!target.exists())) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so one release frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // A failed acquire is only logged, and the download continues without
                            // the lock.
                            e.printStackTrace();
                        }
                    }

                    final File outputFile = target;
                    // Announces the resolved path, which includes any file name guessed for a
                    // directory target.
                    sendBroadcast(BROADCAST_ACTION_DOWNLOADING, uri, new IntentExtender() {
                        @Override
                        public void extend(Intent intent) {
                            intent.putExtra(EXTRA_TO_PATH, outputFile.getAbsolutePath());
                        }
                    }, sourceIntent);
                    // The reporter gets its own copy of the request intent.
                    progressListener = new ProgressReporter(uri, new Intent(sourceIntent));
                    conn = DownloadUtils.openConnection(uri, acceptHeader, null, 30000, 60000);
                    if (conn != null) {
                        // A rejected type closes the connection and throws FileNotFoundException,
                        // an IOException, so the catch below sends an error broadcast with the
                        // message "Unacceptable content-type.".
                        if ((unacceptableMimeTypes == null) || (!DownloadUtils.hasContentType(conn, unacceptableMimeTypes))) {
                            DownloadUtils.downloadToFile(conn, target, progressListener);
                        } else {
                            conn.disconnect();
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    output = target;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(uri, e.getMessage(), sourceIntent);
                } finally {
                    // Released only if held, because acquire may have thrown.
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            } else {
                output = target;
            }
        }
        return output;
    }

    private void sendBroadcast(String action, String fromUri, IntentExtender extender, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((sourceIntent != null) && (sourceIntent.getExtras() != null)) {
            // Every extra of the request, if it has any, is copied into the broadcast, so
            // receivers can match it to their request.
            intent.putExtras(sourceIntent.getExtras());
        }
        // Added after the copied extras, so the source URI and the extender's values replace any
        // same-named extras from the request.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        if (extender != null) {
            extender.extend(intent);
        }
        // Goes through LocalBroadcastManager, so only receivers in this app's process get it.
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
        sendBroadcast(BROADCAST_ACTION_CANCELLED, fromUri, null, sourceIntent);
    }

    private void sendErrorBroadcast(String fromUri, final String error, Intent sourceIntent) {
        sendBroadcast(BROADCAST_ACTION_ERROR, fromUri, new IntentExtender() {
            @Override
            public void extend(Intent intent) {
                intent.putExtra(EXTRA_ERROR_MESSAGE, error);
            }
        }, sourceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled when the service is destroyed, for example after
        // stopSelf in the cancel path.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in volatile fields, because onStartCommand reads them on the main thread while
        // this method runs on the worker thread.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is overwritten.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URL gives an error broadcast whose source URI is null.
        if ((url == null) || (targetFile == null)) {
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(url, targetFile, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled download reports CANCELLED and never
        // DOWNLOADED. A null result without cancellation sends nothing here, because downloadFile
        // has already sent any error.
        if (cancelled) {
            sendCancelledBroadcast(url, intent);
        } else if (downloadedFile != null) {
            sendBroadcast(BROADCAST_ACTION_DOWNLOADED, url, new IntentExtender() {
                @Override
                public void extend(Intent intent) {
                    intent.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
                }
            }, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals(ACTION_CANCEL))) {
                boolean validCancelRequest;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download is ignored
                if ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp)) {
                    validCancelRequest = true;
                } else {
                    validCancelRequest = false;
                }
                boolean correctRequest;
                // A null source URI cancels whatever is running. An empty one never matches.
                // Otherwise the URI must equal the current url and pass the age check. Example: a
                // cancel stamped 100 against a current download stamped 200 is ignored. A stamp of
                // 0 on either side passes.
                if ((fromUri == null) || ((fromUri.length() > 0) && (fromUri.equals(this.url) && validCancelRequest))) {
                    correctRequest = true;
                } else {
                    correctRequest = false;
                }
                if (correctRequest) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the current url rather than the cancel request's URI, and carries
                    // the cancel intent's extras.
                    sendCancelledBroadcast(url, intent);
                    stopSelf();
                }
            }
        }

        // Cancel intents still reach the base class, so they are queued; onHandleIntent then
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback that adds action-specific extras after sendBroadcast has set the common ones.
     */
    static interface IntentExtender {
        void extend(Intent intent);
    }

    /**
     * Forwards DownloadUtils progress callbacks as PROGRESS broadcasts. Its cancelled flag is set
     * from the main thread by the cancel path.
     */
    final class ProgressReporter implements DownloadUtils.ProgressCallback {

        volatile boolean cancelled;
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but never below 2097152. Example: a total of 100000000 gives
            // 5000000, while a total of 10000000 gives 500000, so 2097152 is used. Before
            // setTotalBytes is called the total is 0, which also gives 2097152.
            return Math.max((int) (0.05d * this.totalBytes), 2097152);
        }

        @Override
        public final boolean reportProgress(long progress) {
            // Once cancelled, no more progress broadcasts are sent, and the flag is returned to
            // the caller.
            if (!this.cancelled) {
                sendBroadcast(BROADCAST_ACTION_PROGRESS, this.fromUri, new IntentExtender() {
                    @Override
                    public void extend(Intent intent) {
                        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);

                        // totalBytes is read when the broadcast is built, and is 0 if
                        // setTotalBytes has not been called.
                        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    }
                }, this.sourceIntent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Also changes the size returned by getBufferSize from here on.
            this.totalBytes = totalBytes;
        }
    }
}
