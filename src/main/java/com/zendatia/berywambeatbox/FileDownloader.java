/*
 * Downloads one URL to a file for each queued request on the IntentService worker thread and
 * reports each stage through local broadcasts. onHandleIntent records the current URL and
 * timestamp. downloadFile then resolves the target path, holds a wifi lock, sends DOWNLOADING and
 * hands a ProgressReporter to Downloader.download, which turns progress into PROGRESS broadcasts.
 * onStartCommand runs on the main thread, so a cancel request can set the shared cancelled flags
 * while a download is still running. Each outgoing broadcast carries the request's extras plus the
 * source URI, so receivers can match it to their request.
 */
package com.zendatia.berywambeatbox;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    
    private static final String ACTION_CANCEL = "com.zendatia.berywambeatbox.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.zendatia.berywambeatbox.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.zendatia.berywambeatbox.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.zendatia.berywambeatbox.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.zendatia.berywambeatbox.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.zendatia.berywambeatbox.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.zendatia.berywambeatbox.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.zendatia.berywambeatbox.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.zendatia.berywambeatbox.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.zendatia.berywambeatbox.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zendatia.berywambeatbox.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.zendatia.berywambeatbox.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES = "com.zendatia.berywambeatbox.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.zendatia.berywambeatbox.extra.PROGRESS_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.zendatia.berywambeatbox.extra.ERROR_MESSAGE";

    /**
     * These are written by the worker thread in onHandleIntent and read by onStartCommand on the
     * main thread to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;
    
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread see the cancel
        // through ProgressReporter.reportProgress.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side matches anything. Otherwise the cancel applies
                // only if it is not older than the current request: with a current value of 100, a
                // cancel of 90 is ignored, while 100 or 120 matches.
                boolean isCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running, while a given URI must be non-empty and
                // equal to the current download's URI.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrent)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // The CANCELLED broadcast names the current download's URI but carries the
                    // cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The super call still queues the intent, cancel intents included, and onHandleIntent then
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // These are recorded before downloading so that cancel requests arriving meanwhile are
        // compared against this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra defaults to true, so an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimes, overwrite, intent);
            // Once the flag is set, no DOWNLOADED is sent even if a file came back. A null file
            // without a cancel means downloadFile already broadcast an error, so nothing more is
            // sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_DOWNLOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras are copied first, so the resolved absolute path written next
                // replaces the requested EXTRA_TO_PATH; for example, a directory becomes the file
                // inside it.
                msg.putExtras(intent.getExtras());
                msg.putExtra(EXTRA_FROM_URI, fromUri);
                msg.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(msg);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the downloaded file, the existing file when not overwriting, or null if the
     * download fails.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target, the file name is guessed from the URL and the file is placed
            // inside that directory. A null guess throws IllegalArgumentException, which is not
            // caught here.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    toFile = new File(toFile, filename);
                }
            }
            // With overwrite off and the file already present, the existing file is returned
            // without any download or DOWNLOADING broadcast.
            if (overwrite || !toFile.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // The lock is not reference counted, so the single release in finally
                        // frees it. A failed acquire is logged and the download proceeds without
                        // the lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_DOWNLOADING);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) {
                        msg.putExtras(requestIntent.getExtras());
                    }
                    msg.putExtra(EXTRA_FROM_URI, fromUri);
                    msg.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(msg);
                    // A new reporter is made for each download with its own copy of the request
                    // intent. onStartCommand and onDestroy reach it through this field to stop
                    // progress reports.
                    progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // result stays null, which tells onHandleIntent not to send DOWNLOADED.
                    broadcastError(fromUri, e.getMessage(), requestIntent);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = toFile;
            }
        }
        return result;
    }

    /**
     * Turns Downloader's progress callbacks into PROGRESS broadcasts and keeps its own cancel
     * flag, which the main thread sets.
     */
    final class ProgressReporter implements Downloader.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getChunkSize() {
            // Reports at least every 2 MiB, or every 5% of the total when that is larger: a 100
            // MiB file gives 5 MiB chunks and a 10 MiB file gives 2 MiB. totalBytes stays 0 until
            // setTotalBytes is called, which yields the 2 MiB floor.
            return Math.max((int) (totalBytes * 0.05d), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcast is sent.
            if (!cancelled) {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PROGRESS);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    msg.putExtras(requestIntent.getExtras());
                }
                msg.putExtra(EXTRA_FROM_URI, fromUri);
                msg.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                msg.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(msg);
            }
            // Returns the cancel flag, so a true result tells the caller that cancellation was
            // requested.
            return cancelled;
        }
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_CANCELLED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            msg.putExtras(requestIntent.getExtras());
        }
        msg.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Sent both for missing request extras and for an IOException during the download; in the
     * second case the message is the exception's message, which can be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            msg.putExtras(requestIntent.getExtras());
        }
        msg.putExtra(EXTRA_FROM_URI, fromUri);
        msg.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(msg);
    }
}
