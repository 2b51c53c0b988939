/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED as in-process broadcasts that carry the
 * request's extras plus the source URI. onHandleIntent reads the request, and downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the work to DownloadHelper with a
 * DownloadProgressListener that turns progress callbacks into broadcasts. Cancel requests arrive
 * through onStartCommand on the main thread, which sets the service's and the listener's cancelled
 * flags while the worker may still be downloading. The URI and timestamp of the running request
 * are kept in fields so that a cancel can be matched to it.
 */
package com.welrano.bandams;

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

// Downloads a file in the background and reports its state and progress through local broadcasts
public class FileDownloader extends IntentService {
    /**
     * The name passed to super is used for the service's worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    // Forwards download progress as broadcasts and tells the downloader when to stop
    final class DownloadProgressListener implements DownloadHelper.ProgressListener {
        /**
         * The total starts at 0, so any progress reported before setTotalBytes is broadcast with a
         * TOTAL_BYTES of 0.
         */
        DownloadProgressListener(String fromUri, Intent originalIntent) {
            totalBytes = 0;
            cancelled = false;
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }
        // Returns true when the download should stop
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the returned true is
            // handed back to DownloadHelper on each callback.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        @Override
        public final int getUpdateInterval() {
            // The interval is in bytes. A 100 MB total gives 5 MB, while a 10 MB total gives 512
            // KB, so the 2 MB floor applies, as it also does while the total is still 0.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024); // send updates every 5% or 2 MB, whichever is larger
        }
        private long totalBytes;
        /**
         * Written by the service from onStartCommand and onDestroy while onProgress reads it on
         * the worker thread.
         */
        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
    }
    /**
     * Replaced by each downloadFile call and null until the first download starts.
     */
    DownloadProgressListener progressListener;

    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Nothing in this class sets it back to false once it is true.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets an in-flight download see true from onProgress, since the worker thread can still
        // be inside DownloadHelper.download.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> ignoreMimeTypes, boolean overwrite, Intent originalIntent) {
        File to = null;
        if (fromUri != null && toPath != null) {
            to = new File(toPath);
            // For a directory target the file name is guessed from the URI, so a URI ending in
            // song.mp3 with target dir gives dir/song.mp3.
            if (to.isDirectory()) {
                final String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFilename != null) {
                    to = new File(to, guessedFilename);
                } else {
                    // This exception is not caught here or in onHandleIntent, so no ERROR
                    // broadcast is sent for it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false, an existing file is returned untouched, and onHandleIntent
            // still broadcasts DOWNLOADED for it.
            if (overwrite || !to.exists()) {
                final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    // Keep the Wi-Fi radio awake while the download runs
                    if (wl != null) {
                        // Without reference counting, the single release in finally frees the
                        // lock.
                        wl.setReferenceCounted(false);
                        try {
                            // If acquire fails, it is only logged and the download runs without
                            // the lock.
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toFilename = to.getAbsolutePath();

                    // Broadcast event to notify listeners
                    Intent intent = new Intent();
                    intent.setAction("com.welrano.bandams.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request's extras lets receivers tell which request the broadcast
                    // belongs to, and FROM_URI and TO_PATH are put afterwards so they override any
                    // copied values.
                    if (originalIntent != null)
                        intent.putExtras(originalIntent.getExtras());
                    intent.putExtra("com.welrano.bandams.extra.FROM_URI", fromUri);
                    intent.putExtra("com.welrano.bandams.extra.TO_PATH", toFilename);
                    broadcastManager.sendBroadcast(intent);
                    // The field is assigned before download starts, so a cancel that arrives
                    // during the download can reach this listener.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    DownloadHelper.download(fromUri, to, acceptHeader, ignoreMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    to = null;
                } finally {
                    // The isHeld check covers a lock whose acquire threw.
                    if (wl != null && wl.isHeld())
                        wl.release();
                }
            }
        }

        return to;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welrano.bandams.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.welrano.bandams.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welrano.bandams.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("com.welrano.bandams.extra.FROM_URI", fromUri);
        intent.putExtra("com.welrano.bandams.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on the worker thread through the listener, with both byte counts sent as long extras.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.welrano.bandams.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.welrano.bandams.extra.FROM_URI", fromUri);
        intent.putExtra("com.welrano.bandams.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.welrano.bandams.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    // Handle a request to download a file
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand
        if ("com.welrano.bandams.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A missing TIMESTAMP is stored as 0, which turns off the timestamp comparison in
        // onStartCommand.
        fromUri = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.welrano.bandams.extra.TIMESTAMP", 0);
        String toUri = intent.getStringExtra("com.welrano.bandams.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.welrano.bandams.extra.ACCEPT_HEADER");
        ArrayList<String> ignoreMimeTypes = intent.getStringArrayListExtra("com.welrano.bandams.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so existing files are replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.welrano.bandams.extra.OVERWRITE", true);
        // A request missing either path gets an ERROR broadcast and no download.
        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File t = downloadFile(fromUri, toUri, acceptHeader, ignoreMimeTypes, overwrite, intent);
            // The cancel flag is checked first, so a download cancelled midway reports CANCELLED
            // here as well as in onStartCommand. A null file without a cancel means an ERROR was
            // already broadcast.
            if (cancelled)
                broadcastCancelled(fromUri, intent);
            else if (t != null) {
                String toFilename = t.getAbsolutePath();
                Intent downloaded = new Intent();
                downloaded.setAction("com.welrano.bandams.FileDownloader.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    downloaded.putExtras(intent.getExtras());
                downloaded.putExtra("com.welrano.bandams.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.welrano.bandams.extra.TO_PATH", toFilename);
                broadcastManager.sendBroadcast(downloaded);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.welrano.bandams.FileDownloader.action.CANCEL")) {
                // Check to make sure the request to cancel matches the request to download
                String fromUri = intent.getStringExtra("com.welrano.bandams.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.welrano.bandams.extra.TIMESTAMP", 0);
                // A cancel matches unless both timestamps are non-zero and the cancel's is older.
                // For example, 100 against a running 200 is ignored, while 200 against 100, or a 0
                // on either side, matches.
                boolean match = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                // A cancel without FROM_URI stops whatever is running, while one with a URI needs
                // a non-empty URI equal to the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // CANCELLED carries the running download's URI rather than the cancel
                    // request's, and stopSelf then ends the service.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are passed on too, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
}
