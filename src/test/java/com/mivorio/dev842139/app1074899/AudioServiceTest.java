/*
 * Robolectric tests of AudioService and SoundboardService, sent commands through onStartCommand
 * and binder methods, with each broadcast checked as a short string. setUp builds a two-asset
 * playlist and a four-track playlist from parallel resource arrays. It tells ShadowMediaPlayer
 * what each data source holds: assets last 5000 ms, the stream an hour, and UNREACHABLE throws. A
 * receiver turns each player broadcast into "ACTION extra…" text in events. Playback time passes
 * only when idle advances the main-looper clock, so completion, repeat and position reports follow
 * the durations set here.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's jobs, each through AudioService's or SoundboardService's own intents and binder calls. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev842139.app1074899.";
    /**
     * ShadowMediaPlayer throws an IOException for this source.
     */
    private static final String UNREACHABLE = "http://localhost:9/none";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each broadcast as its action name followed by any of five extras, e.g. "TRACK_CHANGED 1".
     */
    private final List<String> events = new ArrayList<>();
    private Playlist assets;
    private Playlist tracks;

    @Before
    public void setUp() throws IOException {
        Resources res = context.getResources();
        // Four parallel arrays of files, titles, descriptions and types; index i of each describes
        // track i.
        String[][] a = {res.getStringArray(R.array.Audio628940_track_files), res.getStringArray(R.array.Audio628940_track_titles),
                res.getStringArray(R.array.Audio628940_track_descriptions), res.getStringArray(R.array.Audio628940_track_types)};
        // Bell and Chime (assets), Morning Tone (file), Live Tone Stream; the first two alone make the asset list.
        tracks = new Playlist.PlaylistExpander("tracks", "Tracks").expand(a[0], a[1], a[2], a[3]).build();
        // Arrays.copyOf with length 2 keeps tracks 0 and 1 of every array, so both lists share
        // those entries.
        assets = new Playlist.PlaylistExpander("assets", "Assets").expand(Arrays.copyOf(a[0], 2),
                Arrays.copyOf(a[1], 2), Arrays.copyOf(a[2], 2), Arrays.copyOf(a[3], 2)).build();
        // The host's part: what its MediaPlayer finds at each data source.
        for (int i = 0; i < 2; i++) {
            try (AssetFileDescriptor afd = context.getAssets().openFd("audio/" + a[0][i])) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 0));
            }
        }
        // Track 3 is registered by its string with an hour-long duration, though the stream test
        // expects getDuration to return -1.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a[0][3]), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(UNREACHABLE), new IOException("unreachable"));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five actions are recorded; others are missed.
        for (String b : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips P and the ten characters of "broadcast.", e.g. P +
                // "broadcast.STATE_CHANGED" becomes "STATE_CHANGED"; extras are appended in the
                // fixed order below.
                String event = intent.getAction().substring(P.length() + 10);
                for (String extra : new String[]{"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "TRACK_INDEX", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        event += " " + intent.getExtras().get(P + "extra." + extra);
                    }
                }
                events.add(event);
            }
        }, filter);
    }

    private <T extends AudioService> T start(Class<T> type, Playlist playlist) {
        // The service is created and given its playlist directly; no start command has run yet.
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * track is sent as TRACK_INDEX; callers pass -1 when the action ignores it. idle(0) then runs
     * the work it posted.
     */
    private void send(AudioService service, String action, int track) {
        Intent intent = new Intent(P + action, null, context, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Advances the main-looper clock by millis and runs everything that falls due, including
        // media completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("STATE_CHANGED ")) {
                // Drops the 14 characters of "STATE_CHANGED ", leaving the state name.
                states.add(event.substring(14));
            }
        }
        return states;
    }

    private String last() {
        // Throws if no event has arrived.
        return events.get(events.size() - 1);
    }

    @Test
    public void playPausePlayStop() {
        AudioService service = start(AudioService.class, assets);
        send(service, "audio.action.PLAY", 1);
        // Index 1 is Chime, so the track change and its title come before preparing and playing.
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Chime",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertSame(assets.getItem(1), service.getCurrentItem());
        assertEquals(5000, service.getDuration());
        send(service, "audio.action.PAUSE", -1);
        send(service, "audio.action.PLAY", 1);
        send(service, "audio.action.STOP", -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void skipRewindAndRepeatAtTheEnd() {
        AudioService service = start(AudioService.class, assets);
        send(service, "audio.action.PLAY", 0);
        // From track 0, SKIP moves to 1 and REWIND back to 0; the later SKIPs land on the last
        // track.
        send(service, "audio.action.SKIP", -1);
        assertSame(assets.getItem(1), service.getCurrentItem());
        send(service, "audio.action.REWIND", -1);
        assertSame(assets.getItem(0), service.getCurrentItem());
        send(service, "audio.action.SKIP", -1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // 5100 ms passes the 5000 ms track end; with ALL_TRACKS the last track wraps to index 0.
        idle(5100);
        assertSame(assets.getItem(0), service.getCurrentItem());
        send(service, "audio.action.SKIP", -1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        // Under ONE_TRACK the end of track 1 replays it, giving TRACK_CHANGED 1 again while still
        // playing.
        idle(5100);
        assertTrue(events.contains("TRACK_CHANGED 1"));
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(5100);
        assertEquals("Stopped", service.getState().name());
    }

    @Test
    public void playOfAListThatCannotBeLoadedIsAnError() throws Exception {
        AudioService service = start(AudioService.class, assets);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYLIST_ID", "unsaved").putExtra(P + "extra.TITLE", "Noon Tone")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio628942_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio628942_PlaylistManager.createLoadIntent(context, "never_saved.json"), 0));
        service.onStartCommand(play, 0, 1);
        // Takes the load intent that the service fired from the PendingIntent; the test then runs
        // the manager on it.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Audio628942_PlaylistManager manager = Robolectric.buildService(Audio628942_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
        idle(0);
        // never_saved.json was never written, so the load fails and the error names the given
        // title.
        assertEquals("ERROR Unable to load the playlist of Noon Tone", last());
    }

    @Test
    public void seekToMovesTheReportedPosition() {
        AudioService service = start(AudioService.class, assets);
        send(service, "audio.action.PLAY", 0);
        service.seekTo(2000);
        idle(0);
        // The seek is reported at once; a further second of clock time reports 3000, so the
        // position follows playback time.
        assertEquals("POSITION_CHANGED 2000", last());
        idle(1000);
        assertEquals("POSITION_CHANGED 3000", last());
    }

    @Test
    public void downloadedFilePlaysFromTheCache() {
        // Marks track 2 downloaded and gives its cached path a 1234 ms duration; getDuration
        // returning 1234 shows the player opened the cached file.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        String url = tracks.getItem(2).uri;
        cache.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(1234, 0));
        try {
            AudioService service = start(AudioService.class, tracks);
            send(service, "audio.action.PLAY", 2);
            assertEquals(1234, service.getDuration());
        } finally {
            // Unregistered in finally, so no later test sees this map.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void liveStreamPlaysAndUnreachableUrlFails() {
        AudioService service = start(AudioService.class, tracks);
        send(service, "audio.action.PLAY", 3);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // A live stream reports -1 even though its source was registered with a duration.
        assertEquals(-1, service.getDuration());
        // The URL action carries its address as the intent data; failing to open it stops the
        // service and broadcasts the error.
        service.onStartCommand(new Intent(P + "audio.action.URL", Uri.parse(UNREACHABLE), context, AudioService.class), 0, 2);
        idle(0);
        assertEquals("ERROR Unable to play " + UNREACHABLE, last());
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardRestartsPausesWhenNoisyAndTakesOnlyItsOwnActions() {
        SoundboardService service = start(SoundboardService.class, assets);
        send(service, "audio.action.PLAY", 0);
        // The soundboard ignores audio.action.PLAY and stays stopped.
        assertTrue(service.isStopped());
        send(service, "soundboard.action.PLAY", 0);
        idle(1500);
        assertTrue(service.getCurrentPosition() >= 1500);
        send(service, "soundboard.action.PLAY", 0);
        // A second soundboard PLAY of the same track restarts it from position 0.
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        // A global broadcast, not a local one; the soundboard answers it by pausing.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
        send(service, "soundboard.action.STOP", -1);
        assertTrue(service.isStopped());
        // STOP also releases the prepared state.
        assertFalse(service.isPrepared());
    }
}
