/*
 * Runs one suite against four playlist manager IntentServices. They share extra names but each has
 * its own action prefix and its own names for the status and state queries. Each parameter string
 * is split on spaces into the class, the status query, the loading query, the saving query and the
 * playlist holder, which is used with "get" and "set". call() finds methods by name and argument
 * count, so these differences do not matter. Broadcasts are recorded as an action suffix followed
 * by whichever extras are present.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** LOAD, EXPAND, SAVE and CANCEL through each playlist manager's own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one prefix for every manager, while actions use the prefix built from each
     * class's name.
     */
    private static final String EXTRA = "com.mivorio.dev842139.app1074899.PlaylistManager.extra.";

    /** Each manager's class, then the names of its status query, loading and saving queries and playlist holder. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // One space-separated string per case, so that the name pattern {0} shows the whole case.
        return Arrays.asList(new Object[][]{
                {"Audio628931_PlaylistManager readStatus isLoadingOrExpanding isSavingOrExpanding CurrentPlaylist"},
                {"Audio628937_PlaylistManager getStatus isLoadingOrExpanding isSavingOrExpanding CurrentPlaylist"},
                {"Audio628940_PlaylistManager getStatus isLoading isSaving CurrentPlaylist"},
                {"Audio628942_PlaylistManager readStatus isLoadingOrExpanding isSavingOrExpanding LoadedPlaylist"}});
    }

    private final String[] names;
    private final Class<?> type;
    private String prefix;
    private IntentService manager;
    private final List<String> received = new ArrayList<>();

    public PlaylistManagerTest(String names) throws ClassNotFoundException {
        // Indexes: 0 class, 1 status query, 2 loading query, 3 saving query, 4 holder name.
        this.names = names.split(" ");
        type = Class.forName(getClass().getPackage().getName() + "." + this.names[0]);
    }

    @Before
    public void setUp() throws Exception {
        ContentServer.shared();
        // Underscores become dots, for example "Audio628937_PlaylistManager" gives
        // "com.mivorio.dev842139.app1074899.Audio628937.PlaylistManager.".
        prefix = "com.mivorio.dev842139.app1074899." + type.getSimpleName().replace('_', '.') + ".";
        // asSubclass fails at once if a listed class is not an IntentService.
        manager = Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The 10 skips "broadcast.", leaving a suffix such as "PLAYLIST_LOADED".
                StringBuilder event = new StringBuilder(intent.getAction().substring(prefix.length() + 10));
                // A fixed order, so that an event reads, for example, "PLAYLIST_LOADED p.json
                // list/1".
                for (String extra : new String[]{"STATUS", "FILENAME", "PLAYLIST_ID"}) {
                    if (intent.hasExtra(EXTRA + extra)) {
                        event.append(' ').append(intent.getStringExtra(EXTRA + extra));
                    }
                }
                received.add(event.toString());
            }
        }, filter);
    }

    private Object call(String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            // Only methods declared on the class itself are searched. The first one with a
            // matching name and argument count is used, and types are never compared.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(manager, args);
            }
        }
        // Reached when no declared method matches, which fails the test.
        throw new NoSuchMethodException(name);
    }

    private void run(Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection and runs on this thread.
        // Idling afterwards delivers its broadcasts.
        call("onHandleIntent", intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action);
        // A null filename leaves the extra out, which is the no-filename case.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    private Intent expandIntent(String filename) {
        // Every manager expands from Audio628937's resource arrays. Saving after expanding is
        // asked for only when a filename is given.
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio628937_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio628937_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio628937_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio628937_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", filename != null);
    }

    private static Playlist playlist() {
        // Two items, an asset and a file URL, with ALL_TRACKS repeat, so the save test can check
        // these values after a round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list/1", "List");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.expand(new String[]{"chime.wav", "http://localhost:18642/files/tone440.wav"},
                new String[]{"Chime", "Morning Tone"}, new String[]{"", ""}, new String[]{"asset", "file"}).build();
    }

    private Playlist read(String filename) throws IOException {
        // Reads through a separate loader, not through the manager, so the check does not depend
        // on the manager's own state.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(manager, filename);
        return loader.createPlaylist(manager);
    }

    private Object status() throws Exception {
        // Every status query takes a Context, here the manager itself.
        return call(names[1], manager);
    }

    @Test
    public void loadFreshFileSetsCurrentPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist()).write(manager, "p.json");
        run(intent("LOAD", "p.json"));
        assertEquals(PlaylistStatus.FRESH, status());
        // A successful LOAD carries the filename and the playlist id but no STATUS extra.
        assertEquals(Collections.singletonList("PLAYLIST_LOADED p.json list/1"), received);
        Playlist current = (Playlist) call("get" + names[4]);
        assertEquals(Arrays.asList("list/1", "Morning Tone"), Arrays.asList(current.id, current.getItem(1).title));
    }

    @Test
    public void loadStaleMissingOrUnreadableFileOrNoFilename() throws Exception {
        new Playlist.PlaylistLoader(playlist()).write(manager, "p.json");
        // Sleeps so the file is older than the 10 ms MAX_AGE below, which makes the LOAD report
        // STALE.
        Thread.sleep(20);
        run(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        run(intent("LOAD", "missing.json"));
        // Mode 0 is MODE_PRIVATE. The content does not parse as a playlist, which gives
        // ERROR_LOADING.
        try (OutputStream out = manager.openFileOutput("bad.json", 0)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        run(intent("LOAD", "bad.json"));
        // After the last failed load, the status stays ERROR_LOADING and the loading query is
        // false again.
        assertEquals(Arrays.asList(PlaylistStatus.ERROR_LOADING, false), Arrays.asList(status(), call(names[2], manager)));
        // With no filename the manager sends an ERROR with only a status.
        run(intent("LOAD", null));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE p.json", "PLAYLIST_NOT_LOADED NOT_FOUND missing.json",
                "PLAYLIST_NOT_LOADED ERROR_LOADING bad.json", "ERROR ERROR_LOADING"), received);
    }

    @Test
    public void expandDownloadsTheM3uEntriesThenSaves() throws Exception {
        // Expanding starts from an empty playlist with id "screen/1" placed in the holder.
        call("set" + names[4], new Playlist.PlaylistExpander("screen/1", "Screen").build());
        run(expandIntent(null));
        assertEquals(PlaylistStatus.EXPANDED, status());
        Playlist expanded = (Playlist) call("get" + names[4]);
        assertEquals(Arrays.asList("Chime", "Morning Tone", "Noon Tone", "Evening Tone", "Live Tone Stream"), titles(expanded));
        // The third item must point at the tone660 file on the content server.
        assertEquals("http://localhost:18642/files/tone660.wav", expanded.getItemUri(2));
        // The second expand also saves: it adds one more PLAYLIST_EXPANDED and then PLAYLIST_SAVED
        // e.json.
        run(expandIntent("e.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED screen/1", "PLAYLIST_EXPANDED screen/1", "PLAYLIST_SAVED e.json"), received);
        assertEquals(titles(expanded), titles(read("e.json")));
    }

    @Test
    public void saveWritesWhatReadsBackEqual() throws Exception {
        Playlist playlist = playlist();
        // A current index other than 0, so that restoring the index is tested too.
        playlist.setCurrentIndex(1);
        call("set" + names[4], playlist);
        run(intent("SAVE", "s.json"));
        // SAVE without a filename must fail with ERROR_SAVING and leave s.json as it was.
        run(intent("SAVE", null));
        assertEquals(Arrays.asList("PLAYLIST_SAVED s.json", "ERROR ERROR_SAVING"), received);
        Playlist back = read("s.json");
        // Compares id, titles, second URI, current index, repeat mode and track type as one list,
        // so a failure shows every value at once.
        assertEquals(Arrays.asList(playlist.id, titles(playlist), playlist.getItemUri(1), 1, Playlist.RepeatMode.ALL_TRACKS, AudioItem.TrackType.FILE),
                Arrays.asList(back.id, titles(back), back.getItemUri(1), back.getCurrentIndex(), back.repeatMode, back.getItem(1).type));
    }

    /** The download of the M3U list waits in a proxy selector until the CANCEL has come in. */
    @Test
    public void cancelWhileExpanding() throws Exception {
        // downloading opens when the download asks for a proxy. cancelled holds that download back
        // until CANCEL has been sent.
        CountDownLatch downloading = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        ProxySelector previous = ProxySelector.getDefault();
        // URL connections ask the default ProxySelector before connecting, so the worker stops
        // here, inside the expand, with its state fixed.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                downloading.countDown();
                try {
                    // The timeout keeps the worker from waiting forever if the test fails before
                    // it releases the latch.
                    cancelled.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, because catching InterruptedException clears
                    // it.
                    Thread.currentThread().interrupt();
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            call("set" + names[4], new Playlist.PlaylistExpander("screen/1", "Screen").build());
            // onHandleIntent blocks in the proxy selector, so it needs its own thread. Checked
            // exceptions are wrapped to fit the Runnable.
            Thread worker = new Thread(() -> {
                try {
                    call("onHandleIntent", expandIntent(null));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            assertTrue(downloading.await(10, TimeUnit.SECONDS));
            // While expanding, the status is EXPANDING and the expanding, loading and saving
            // queries are all true. This holds for the plain isLoading and isSaving names too.
            assertEquals(Arrays.asList(PlaylistStatus.EXPANDING, true, true, true),
                    Arrays.asList(status(), call("isExpanding", manager), call(names[2], manager), call(names[3], manager)));
            // Delivered through onStartCommand from the test thread while onHandleIntent is still
            // blocked on the worker thread.
            manager.onStartCommand(intent("CANCEL", null), 0, 1);
            // The latch is released only after the cancel, so the download resumes after the
            // cancel has arrived.
            cancelled.countDown();
            worker.join(10000);
        } finally {
            // Restores the default selector even on failure, so later tests connect normally.
            ProxySelector.setDefault(previous);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // A cancelled expand sends only an ERROR with CANCELLED_EXPANDING and the playlist id, and
        // no PLAYLIST_EXPANDED.
        assertEquals(Collections.singletonList("ERROR CANCELLED_EXPANDING screen/1"), received);
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
