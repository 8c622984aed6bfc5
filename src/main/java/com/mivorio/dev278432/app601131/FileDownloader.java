package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads files in the background and reports the progress and result
 * with local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Handled in onStartCommand on the main thread. A cancel only queued behind the running
     * download would arrive after that download had finished.
     */
    static final String INTENT_ACTION_CANCEL =
            "com.mivorio.dev278432.app601131.FileDownloader.action.CANCEL";

    static final String INTENT_BROADCAST_DOWNLOADED =
            "com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED";
    static final String INTENT_BROADCAST_ERROR =
            "com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR";
    static final String INTENT_BROADCAST_PROGRESS =
            "com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS";
    static final String INTENT_BROADCAST_DOWNLOADING =
            "com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADING";
    static final String INTENT_BROADCAST_CANCELLED =
            "com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED";

    /**
     * Uri to download.
     */
    static final String INTENT_EXTRA_FROM_URI = "com.mivorio.dev278432.app601131.extra.FROM_URI";

    /**
     * Target path to save file.
     */
    static final String INTENT_EXTRA_TO_PATH = "com.mivorio.dev278432.app601131.extra.TO_PATH";

    /**
     * http Accept header.
     */
    static final String INTENT_EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev278432.app601131.extra.ACCEPT_HEADER";

    /**
     * Accept overwriting existing files.
     */
    static final String INTENT_EXTRA_OVERWRITE = "com.mivorio.dev278432.app601131.extra.OVERWRITE";

    static final String INTENT_EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE";

    static final String INTENT_EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES";

    static final String INTENT_EXTRA_TOTAL_BYTES =
            "com.mivorio.dev278432.app601131.extra.TOTAL_BYTES";

    /**
     * Unacceptable mime types
     */
    static final String INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev278432.app601131.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Timestamp of the download.
     */
    static final String INTENT_EXTRA_TIMESTAMP = "com.mivorio.dev278432.app601131.extra.TIMESTAMP";

    // Local broadcasts received by objects inside this app.
    private LocalBroadcastManager broadcastManager;
    // Indicates that the download was cancelled.
    private volatile boolean cancelled;
    /**
     * URI of the current download. A cancel request must name this URI unless it gives none.
     */
    private volatile String fromUri;
    // Timestamp of the current download.
    // A cancel request older than this timestamp is ignored.
    private volatile long timestamp;
    // Download progress callback.
    BroadcastProgressListener listener;

    /**
     * Default constructor.
     */
    public FileDownloader() {
        // Name of the worker thread that runs onHandleIntent, one intent at a time.
        super("FileDownloader");
    }

    // Downloads the file specified by the given fromUri. Writes the downloaded file to the
    // specified local path. If the path indicates a directory, the downloaded file is saved
    // to a location under that directory. The name of the file is determined by the url.
    // Returns null if the download failed.
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {

        // onHandleIntent checks these first, so this guard only matters for other callers.
        if (fromUri == null || toPath == null) {
            return null;
        }

        {
            // Determine the file path to write the downloaded file to.
            File file = new File(toPath);
            if (file.isDirectory()) {
                // Get the file name of the file to save.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                // This exception leaves downloadFile uncaught, so no ERROR broadcast is sent for
                // it.
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            // Don't download the file if it already exists.
            if (!overwrite && file.exists()) {
                // An existing file counts as success. No DOWNLOADING broadcast is sent, but
                // onHandleIntent still broadcasts DOWNLOADED for it.
                return file;
            }

            Context context = getApplicationContext();

            // Hold a wifi lock while downloading.
            final int lockType = WifiManager.WIFI_MODE_FULL;
            final String lockTag = "Mivorio-FileDownloader";
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(lockType, lockTag);

            // The finally block releases the lock on every exit, including return null and runtime
            // exceptions.
            try {
                // A single release frees the lock.
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails, the download still goes ahead, just without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                try {
                    // Notify starting the download.
                    final String toPathValue = file.getAbsolutePath();

                    {
                        Intent fileDownloadingIntent = new Intent();
                        fileDownloadingIntent.setAction(INTENT_BROADCAST_DOWNLOADING);
                        fileDownloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            // Caller extras are copied first, so the FROM_URI and TO_PATH put
                            // below replace any caller values. TO_PATH becomes the resolved path,
                            // including a guessed file name.
                            fileDownloadingIntent.putExtras(intent.getExtras());
                        }
                        fileDownloadingIntent.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                        fileDownloadingIntent.putExtra(INTENT_EXTRA_TO_PATH, toPathValue);
                        broadcastManager.sendBroadcast(fileDownloadingIntent);
                    }

                    // Download the file now.
                    listener = new BroadcastProgressListener(fromUri, new Intent(intent));
                    DownloadHelper.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
                } catch (final IOException ex) {
                    ex.printStackTrace();

                    final String errorMessage = ex.getMessage();

                    // Notify the error.
                    broadcastError(fromUri, errorMessage, intent);
                    // null tells onHandleIntent the download failed; the error has already been
                    // broadcast. If a cancel also came in, CANCELLED is sent as well.
                    return null;
                }
            } finally {
                // Release wifi lock.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }

            return file;
        }
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent intentPrototype = new Intent();
        intentPrototype.setAction(INTENT_BROADCAST_CANCELLED);
        intentPrototype.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            intentPrototype.putExtras(intent.getExtras());
        }
        intentPrototype.putExtra(INTENT_EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intentPrototype);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent intentPrototype = new Intent();
        intentPrototype.setAction(INTENT_BROADCAST_ERROR);
        intentPrototype.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            intentPrototype.putExtras(intent.getExtras());
        }
        intentPrototype.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
        intentPrototype.putExtra(INTENT_EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intentPrototype);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The running download stops at its next progress callback, when onProgress returns true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand; it is not a download.
        if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Retrieve parameters. If the required parameters are missing, report an error.
        fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
        // 0 means no timestamp. The cancel check then accepts a request of any age.
        timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(INTENT_EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(INTENT_EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(INTENT_EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(INTENT_EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            // fromUri may be null in this error broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Execute the download.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Broadcast the result.
        if (cancelled) {
            // Cancellation takes precedence, even if downloadFile returned a file.
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            String toPathValue = file.getAbsolutePath();

            // Broadcast the operation if it succeeded
            {
                Intent intentPrototype = new Intent();
                intentPrototype.setAction(INTENT_BROADCAST_DOWNLOADED);
                intentPrototype.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    intentPrototype.putExtras(intent.getExtras());
                }
                intentPrototype.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                intentPrototype.putExtra(INTENT_EXTRA_TO_PATH, toPathValue);

                broadcastManager.sendBroadcast(intentPrototype);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a download
        // already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(INTENT_ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(INTENT_EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(INTENT_EXTRA_TIMESTAMP, 0);
                // A cancel older than the current download is stale. Cancel 100 against current
                // 200 is ignored; 250 is accepted. Either value being 0 always passes.
                final boolean timestampOk = timestamp == 0 || this.timestamp == 0
                        || timestamp >= this.timestamp;

                // A null URI cancels whatever is running. An empty URI never cancels. Otherwise
                // the URI must match the current download and the timestamp must pass.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents also go on to the base class, so they are queued like any other intent
        // (onHandleIntent skips them) and the service still stops itself after the last one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports progress as PROGRESS broadcasts carrying the original request's extras.
     */
    private final class BroadcastProgressListener implements DownloadHelper.DownloadCallback {
        private Intent extras;
        private String fromUri;
        /**
         * Set from the service on cancel or destroy, and read on each progress call.
         */
        boolean cancelled;
        private long totalBytes;

        BroadcastProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.extras = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total, but at least 2 MiB. Examples: 100 MiB gives 5 MiB; 10 MiB or an
            // unknown total of 0 gives 2 MiB. Java's double-to-int cast saturates at
            // Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intentPrototype = new Intent();
                intentPrototype.setAction(INTENT_BROADCAST_PROGRESS);
                intentPrototype.addCategory(Intent.CATEGORY_DEFAULT);
                if (extras != null) {
                    intentPrototype.putExtras(extras.getExtras());
                }
                intentPrototype.putExtra(INTENT_EXTRA_FROM_URI, fromUri);
                intentPrototype.putExtra(INTENT_EXTRA_PROGRESS_BYTES, progressBytes);
                // This is 0 if setTotalBytes has not been called yet.
                intentPrototype.putExtra(INTENT_EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(intentPrototype);
            }

            // Returning true stops the download.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long value) {
            totalBytes = value;
        }
    }
}
