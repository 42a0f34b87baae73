/*
 * Drives FileDownloader by calling onHandleIntent and onStartCommand directly, and checks the
 * local broadcasts it sends. A receiver registered in setUp records them in arrival order, and
 * actions() turns them into their suffixes. Each request carries a source URL, a target directory
 * and a request number that the broadcasts must carry back. The cancel test starts its own socket
 * server, which sends only the headers and a few bytes of the body, so the download is still
 * blocked on reading when the cancel arrives.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix shared by this service's action names and extra names.
     */
    private static final String P = "com.mivorio.dev842139.app1074899.";
    /**
     * Filled on the main looper and read by tests through fixed indexes, so the order of
     * broadcasts matters.
     */
    private final List<Intent> received = new ArrayList<>();
    private FileDownloader service;
    private File dir;

    @Before
    public void setUp() throws Exception {
        ContentServer.shared();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if every one of its categories is in the filter, so the filter
        // adds DEFAULT to let broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + b);
        }
        // The receiver is registered before the service is built, so no broadcast of the service
        // can be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only created, never started: tests call onHandleIntent themselves, so a download runs to
        // its end on the calling thread.
        service = Robolectric.buildService(FileDownloader.class).create().get();
        dir = new File(context.getCacheDir(), "dl");
        dir.mkdirs();
    }

    private Intent request(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // A null url leaves FROM_URI out entirely, which is the missing-source case.
        if (url != null) intent.putExtra(P + "extra.FROM_URI", url);
        // A directory: the DOWNLOADED broadcast reports the file's full path, for example dir plus
        // "tone440.wav" taken from the URL's last segment.
        intent.putExtra(P + "extra.TO_PATH", dir.getPath());
        // An unrelated extra that the finished broadcast must still carry, checked as 7 below.
        intent.putExtra("request", 7);
        return intent;
    }

    private List<String> actions() {
        // LocalBroadcastManager delivers through the main looper, so its queue must be drained
        // before received is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>();
        // Keeps only the part after the broadcast prefix, for example P +
        // "FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
        for (Intent i : received) result.add(i.getAction().substring((P + "FileDownloader.broadcast.").length()));
        return result;
    }

    @Test
    public void downloadsToDirectoryWithProgressAndRequestExtras() {
        service.onHandleIntent(request("http://localhost:18642/files/tone440.wav"));

        // Exactly one PROGRESS broadcast is expected for this file.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent done = received.get(2);
        File file = new File(dir, "tone440.wav");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(7, done.getIntExtra("request", 0));
        // The total on the PROGRESS broadcast must equal the bytes that were written.
        assertEquals(file.length(), received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Guards against a file that exists but received only a few bytes.
        assertTrue(file.length() > 8000);
    }

    @Test
    public void unacceptableTypeAndHttpErrorsBroadcastErrorAndLeaveNoFile() {
        Intent html = request("http://localhost:18642/");
        // Here TO_PATH names a file rather than a directory, so the test can check that no such
        // file is left behind.
        html.putExtra(P + "extra.TO_PATH", new File(dir, "page").getPath());
        html.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        service.onHandleIntent(html);
        service.onHandleIntent(request("http://localhost:18642/files/missing.wav"));

        // Each failing request still sends DOWNLOADING first, so both refusals happen after the
        // connection has started.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertTrue(received.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(received.get(3).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(dir, "page").exists());
        assertFalse(new File(dir, "missing.wav").exists());
    }

    @Test
    public void missingSourceIsAnInvalidParameterError() {
        // No DOWNLOADING comes first: the missing source is refused before any connection is made.
        service.onHandleIntent(request(null));

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(service.getString(R.string.error_invalid_parameters),
                received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aCancelWithoutExtrasStopsAndACancelIsNoDownload() {
        service.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        // A cancel for no running download, as the queue hands it on.
        service.onHandleIntent(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", "http://localhost:18642/files/tone660.wav"));
        // Across the two cancels exactly one CANCELLED is expected, and nothing reports a
        // download.
        assertEquals(Arrays.asList("CANCELLED"), actions());
    }

    @Test
    public void cancelOfTheRunningDownloadBroadcastsCancelled() throws Exception {
        // Port 0 picks a free port, and the server is driven by hand so the test controls when
        // bytes arrive.
        try (ServerSocket slow = new ServerSocket(0)) {
            String url = "http://localhost:" + slow.getLocalPort() + "/long.wav";
            // On a separate thread because onHandleIntent blocks while it reads the body.
            Thread worker = new Thread(() -> service.onHandleIntent(request(url)));
            worker.start();
            try (Socket client = slow.accept()) {
                OutputStream out = client.getOutputStream();
                // Declares 100000 bytes but sends four, so the reader waits for more data until
                // the cancel.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nContent-Length: 100000\r\n\r\nRIFF".getBytes());
                out.flush();
                // Polls for up to 250 × 20 ms = 5 s. actions() drains the main looper on each
                // pass, so DOWNLOADING can show up.
                for (int i = 0; i < 250 && !actions().contains("DOWNLOADING"); i++) Thread.sleep(20);

                Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
                cancel.putExtra(P + "extra.FROM_URI", url);
                // Sent through onStartCommand from the test thread while onHandleIntent is still
                // blocked on the worker thread.
                service.onStartCommand(cancel, 0, 1);
                // The cancel intent is queued for onHandleIntent too, which skips it.
                assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions().subList(0, 2));
                // CANCELLED names the source of the download it stopped.
                assertEquals(url, received.get(1).getStringExtra(P + "extra.FROM_URI"));
            }
            // The timeout keeps a stuck worker from hanging the run. After it, the partly written
            // file must be gone.
            worker.join(5000);
            assertFalse(new File(dir, "long.wav").exists());
        }
    }
}
