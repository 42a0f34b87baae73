/*
 * Robolectric tests that drive the audio cache service through its start intents and its
 * binder-reached methods, then check the broadcasts, the files and the cache entries that result.
 * Before each test, setUp points java.io.tmpdir at the app cache directory, makes AsyncTask work
 * run inline, resets LocalBroadcastManager and registers a receiver that records every cache
 * broadcast. The service starts worker services but does not run them. runStarted drains the
 * started-service queue and runs each of the four workers synchronously, in start order, so a test
 * can decide exactly when queued work happens.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache jobs, each started with AudioCacheService's own intents or methods. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, extra and broadcast name built in these tests.
     */
    static final String P = "com.mivorio.dev842139.app1074899.";
    /**
     * The download tests expect this address to yield a file of more than 1000 bytes.
     */
    static final String URL = "http://localhost:18642/files/tone440.wav";
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services other than the four workers, such as the autoplay target, kept in start
     * order.
     */
    final List<Intent> otherStarts = new ArrayList<>();
    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService svc;
    /**
     * Holds the previous java.io.tmpdir value that setProperty returns, so tearDown can put it
     * back.
     */
    String tmpDir;

    @Before
    public void setUp() throws Exception {
        ContentServer.shared();
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Runs each AsyncTask body on the calling thread, so its result exists before the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // LocalBroadcastManager is a static singleton; drop the receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // A cache broadcast whose action is left out here would never reach the list and would
        // count as zero.
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // Lets broadcasts that carry the default category still match, since every category of an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        newService();
    }

    /** A created service, reached through its binder as the screens reach it. */
    void newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder exposes the service through serviceRef; svc is the same instance that the
        // controller creates and destroys.
        svc = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(null)).serviceRef.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** Runs the services the code started, in order, as Android would; others are kept. */
    void runStarted() {
        // Idles the main looper before each poll, so posted work can start services; workers
        // started by one run are picked up by later passes until the queue is empty.
        for (Intent i; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null) return;
            String c = i.getComponent().getClassName();
            // onHandleIntent is called on the test thread, so the worker's whole job finishes
            // before the loop polls again.
            if (c.equals(FileDownloader.class.getName())) Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            else if (c.equals(AudioCacheSaver.class.getName())) Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            else if (c.equals(AudioCacheLoader.class.getName())) Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
            else if (c.equals(AudioCacheUpdater.class.getName())) Robolectric.buildService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
            else otherStarts.add(i);
        }
    }

    Intent action(String name, String extra, String value) {
        // Explicit intent to AudioCacheService carrying one string extra, e.g. name DELETE gives
        // action P + "AudioCache.action.DELETE".
        Intent intent = new Intent(P + "AudioCache.action." + name, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        return intent;
    }

    void start(Intent intent) {
        // Start id 1 for every command; the workers the command queued run straight after.
        svc.onStartCommand(intent, 0, 1);
        runStarted();
    }

    List<String> received(String name) {
        List<String> out = new ArrayList<>();
        for (Intent b : broadcasts) {
            if (b.getAction().equals(P + "AudioCache.broadcast." + name)) {
                String status = b.getStringExtra(P + "extra.STATUS");
                // Uses STATUS when present, otherwise FILENAME; String.valueOf turns a missing one
                // into "null".
                out.add(status != null ? status : String.valueOf(b.getStringExtra(P + "extra.FILENAME")));
            }
        }
        return out;
    }

    /** Saves the current map under name, then forgets it, as a new process would. */
    void saveAndForget(String name) {
        start(action("SAVE_CACHE", "FILENAME", name));
        assertEquals("[" + name + "]", received("SAVED").toString());
        // Clearing the registered map under this name forces the next service to read the file
        // from disk.
        AudioCacheService.registerCache(name, null);
        controller.destroy();
        newService();
    }

    @Test
    public void downloadFetchesPinsAndAutoplays() {
        // test.Player has no service behind it, so runStarted only records this start in
        // otherStarts; that record is how autoplay is observed.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY").setClassName(app, "test.Player"), 0);
        Intent download = action("DOWNLOAD", "FROM_URI", URL).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        svc.onStartCommand(download, 0, 1);
        // Checked before any worker runs: the download command alone puts the service in the
        // foreground, and the last assertion shows it leaves afterwards.
        assertEquals(R.id.audio_download_notification, shadowOf(svc).getLastForegroundNotificationId());
        runStarted();
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", received("STATUS_CHANGE").toString());
        assertEquals(1, received("DOWNLOADED").size());
        assertTrue(svc.getCacheItem(URL).pinned);
        assertTrue(new File(svc.getFilePath(URL)).length() > 1000);
        assertEquals("test.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void downloadAgainIsAlreadyInCache() {
        start(action("DOWNLOAD", "FROM_URI", URL));
        // The second request for a cached URL yields one ALREADY_IN_CACHE broadcast and leaves the
        // entry READY.
        start(action("DOWNLOAD", "FROM_URI", URL));
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.ItemStatus.READY, svc.getCacheItem(URL).status);
    }

    @Test
    public void deleteRemovesFileAndUnpins() {
        start(action("DOWNLOAD", "FROM_URI", URL));
        start(action("DELETE", "FROM_URI", URL));
        assertFalse(new File(svc.getFilePath(URL)).exists());
        assertFalse(svc.getCacheItem(URL).pinned);
        assertEquals(1, received("DELETED").size());
    }

    @Test
    public void deleteThatEndsAfterTheServiceStillReportsIt() {
        start(action("DOWNLOAD", "FROM_URI", URL));
        String path = svc.getFilePath(URL);
        // The delete is requested and the service destroyed before runStarted, yet the file must
        // be gone and DELETED broadcast.
        svc.deleteCached(URL);
        controller.destroy();
        assertFalse(new File(path).exists());
        assertEquals(1, received("DELETED").size());
    }

    @Test
    public void aChangeWhileTheSaverWritesIsSavedAgain() throws Exception {
        svc.setCurrentFile("c.dat");
        runStarted();
        svc.onStartCommand(action("SAVE_CACHE", "FILENAME", "c.dat"), 0, 1);
        // Makes the status change fall strictly later in clock time than the save request.
        Thread.sleep(5);
        svc.setStatus(URL, CacheItem.ItemStatus.QUEUED);
        runStarted();
        assertEquals("[c.dat]", received("SAVED").toString());
        controller.destroy();
        // After destroy the next queued start is another AudioCacheSaver, so the change made
        // during the first save is written again.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void entriesFromBeforeTheFirstCacheFileAreKept() {
        // The entry is set before any cache file is chosen; loading first.dat must not discard it.
        svc.setStatus(URL, CacheItem.ItemStatus.QUEUED);
        svc.setCurrentFile("first.dat");
        runStarted();
        assertEquals(CacheItem.ItemStatus.QUEUED, svc.getCacheItem(URL).status);
    }

    @Test
    public void savedCacheLoadsInNewService() {
        svc.setPinned(URL, true);
        svc.setStatus(URL, CacheItem.ItemStatus.DOWNLOADED);
        saveAndForget("saved.dat");
        svc.onStartCommand(action("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
        // Both the load command and the file switch come before the workers run; the LOADED
        // broadcast carries the file name.
        svc.setCurrentFile("saved.dat");
        runStarted();
        assertEquals("[saved.dat]", received("LOADED").toString());
        assertTrue(svc.getCacheItem(URL).pinned);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, svc.getCacheItem(URL).status);
    }

    @Test
    public void mergeAndDeleteJoinsOtherFile() {
        svc.setStatus(URL, CacheItem.ItemStatus.DOWNLOADED);
        saveAndForget("old.dat");
        svc.setCurrentFile("cur.dat");
        // Present only in the current map, so its survival shows the merge adds old.dat's entries
        // instead of replacing the map.
        svc.setStatus("http://localhost:18642/files/tone660.wav", CacheItem.ItemStatus.QUEUED);
        svc.mergeAndDelete("old.dat");
        runStarted();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, svc.getCacheItem(URL).status);
        assertTrue(svc.containsItem("http://localhost:18642/files/tone660.wav"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void downloadForOtherCacheFileIsRecordedThere() throws Exception {
        svc.setCurrentFile("other.dat");
        svc.onStartCommand(action("DOWNLOAD", "FROM_URI", URL), 0, 1);
        // Switching files before the download worker runs shows the result goes to the file that
        // was current when it was requested.
        svc.setCurrentFile("cur2.dat");
        runStarted();
        assertFalse(svc.containsItem(URL));
        assertEquals(1, received("DOWNLOADED").size());
        // Reads other.dat straight from disk to confirm that the download was recorded there.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("other.dat")).isDownloaded(URL));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void unreachableDownloadIsError() {
        // Nothing is expected to answer on port 1, so the entry ends in ERROR with one ERROR
        // broadcast.
        start(action("DOWNLOAD", "FROM_URI", "http://localhost:1/tone.wav"));
        assertEquals(CacheItem.ItemStatus.ERROR, svc.getCacheItem("http://localhost:1/tone.wav").status);
        assertEquals(1, received("ERROR").size());
    }
}
