/*
 * Downloads one URI per queued request to a file path and reports each stage through local
 * broadcasts. onHandleIntent runs on the worker thread: it reads the request's extras, then
 * downloadFile holds a Wi-Fi lock and broadcasts DOWNLOADING while HttpDownloader.download drives
 * a ProgressListener that sends PROGRESS broadcasts. Afterwards onHandleIntent sends CANCELLED,
 * DOWNLOADED or nothing, and an IOException leads to ERROR. onStartCommand handles CANCEL intents
 * on the main thread while a download runs, and it and onDestroy share state with the worker
 * through the cancelled, fromUri and timestamp fields and the current listener. broadcastManager
 * is set in onCreate, and every broadcast depends on it.
 */
package com.mivorio.dev842139.app1074899;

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

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * once the download returns, so it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp extra of the current request, or 0 when the request has none; a CANCEL intent's
     * timestamp is compared against it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /**
     * Listener of the download in progress, replaced on each download; the cancel paths set its
     * flag so its next onProgress sends nothing and returns true.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when fromUri or toPath is null or the download throws
     * IOException. An existing file with overWrite false is returned without downloading and
     * without a DOWNLOADING broadcast.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, boolean overWrite, final Intent sourceIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File f = new File(toPath);
            // if path is a directory, try to guess filename from URI.
            if (f.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    f = new File(f, filename);
                } else {
                    // Thrown out of onHandleIntent, so no ERROR broadcast is sent for this case.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            if (overWrite || !f.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    final String filePath = f.getAbsolutePath();
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sourceIntent != null) {
                        // The request's extras are copied first so receivers can match the
                        // broadcast to their request; FROM_URI and TO_PATH are then written over
                        // them, and TO_PATH becomes the resolved absolute path.
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);

                    // Stored in the field before the blocking download starts so that a cancel
                    // arriving on the main thread can flag it.
                    listener = new ProgressListener(fromUri, new Intent(sourceIntent));
                    HttpDownloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, listener);

                    // Reached only when download returns without an IOException.
                    result = f;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                } finally {
                    // Checking isHeld covers the case where acquire threw, and the finally block
                    // releases the lock on every path.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                result = f;
            }
        }

        return result;
    }

    private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // A cancel request may carry no extras at all.
            intent.putExtras(sourceIntent);
        }
        // Written after the copied extras, so this reports the service's current URI rather than
        // the one in the cancel request.
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        // fromUri can be null here when onHandleIntent rejects a request for lacking it.
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running see the cancel at its next progress
        // callback.
        this.cancelled = true;
        if (this.listener != null) {
            this.listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent sourceIntent) {
        // A cancel was dealt with in onStartCommand and is no download.
        if ("com.mivorio.dev842139.app1074899.FileDownloader.action.CANCEL".equals(sourceIntent.getAction())) {
            return;
        }

        // Stored in fields before the download so that onStartCommand can match cancel requests
        // against the running download.
        this.fromUri = sourceIntent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");
        this.timestamp = sourceIntent.getLongExtra("com.mivorio.dev842139.app1074899.extra.TIMESTAMP", 0);
        String toPath = sourceIntent
                .getStringExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH");
        String acceptHeader = sourceIntent
                .getStringExtra("com.mivorio.dev842139.app1074899.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = sourceIntent
                .getStringArrayListExtra("com.mivorio.dev842139.app1074899.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overWrite = sourceIntent
                .getBooleanExtra("com.mivorio.dev842139.app1074899.extra.OVERWRITE", true);

        // Missing parameters are reported as ERROR and nothing is downloaded.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), sourceIntent);
            return;
        }

        File f = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite, sourceIntent);

        // Checked before the result, so a cancelled download reports CANCELLED even when a file
        // was returned.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, sourceIntent);
            return;
        }

        // f is null after an IOException, and ERROR was already sent in that case, so no
        // DOWNLOADED follows.
        if (f != null) {
            String filePath = f.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", this.fromUri);
            intent.putExtra("com.mivorio.dev842139.app1074899.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts for one download; totalBytes stays 0
     * until setTotalBytes is called.
     */
    final class ProgressListener implements HttpDownloader.Callback {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        ProgressListener(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // For 100 MB (104,857,600 bytes), 5% is 5,242,880, which beats 2,097,152, so chunks
            // are 5 MB. For 10 MB, 5% is 524,288, so the 2 MB floor applies. A total of 0 also
            // gives 2 MB.
            return Math.max((int) (this.totalBytes * .05), 1024 * 1024 * 2); // Minimum of 2 Megs, but larger is based on 5% of total bytes
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled)
                broadcastProgress(
                        this.fromUri,
                        progressBytes,
                        this.totalBytes,
                        this.sourceIntent
                );
            // Returns the flag so the caller learns of a cancel, and no PROGRESS is sent once it
            // is set.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(final String fromUri, final long progressBytes,
                                   final long totalBytes, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1074899.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.PROGRESS_BYTES", progressBytes);
        // This is 0 if setTotalBytes was never called before progress was reported.
        intent.putExtra("com.mivorio.dev842139.app1074899.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting in the queue behind the running download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev842139.app1074899.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev842139.app1074899.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev842139.app1074899.extra.TIMESTAMP", 0);
                    boolean timestampOK = true;
                    // A cancel older than the current request is ignored when both timestamps are
                    // nonzero. A cancel at 100 against a download at 200 gives timestampOK false,
                    // and a 0 on either side skips the check.
                    if (timestamp != 0 && this.timestamp != 0) {
                        if (timestamp < this.timestamp) {
                            timestampOK = false;
                        }
                    }
                    // Stop service if no parameters are provided, or if
                    // the parameters match the file currently downloading
                    if ((fromUri == null) ||
                            (fromUri.length() > 0 && fromUri.equals(this.fromUri)
                                    && timestampOK)) {
                        this.cancelled = true;
                        if (this.listener != null) {
                            this.listener.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        // stopSelf leads to onDestroy, which sets the same cancel flags again.
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent is still handed to super, so it is also queued; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
