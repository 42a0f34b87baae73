/*
 * Exercises the Audio628942 "Podcast" screen through Robolectric, one user task per test. The
 * tasks cover playback, modes, sharing, track info, setting sounds and cache downloads, each
 * checked through views, toasts, started intents, dialogs, RingtoneManager and the state of
 * host.audio and host.cache. setUp makes AsyncTask work run inline, mounts storage, points
 * java.io.tmpdir at the app's cache directory, builds the activity and runs the services it
 * started. tearDown destroys the activity and every running service, and restores tmpdir. Most
 * helpers call host.runStartedServices after acting, so results can be asserted at once without
 * polling. The exception is pick, which leaves started services queued.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/** The jobs of Audio628942, each done on the screen as a person does it. */
@RunWith(RobolectricTestRunner.class)
public class Audio628942Test {
    ScreenHost host;
    ActivityController<Audio628942> controller;
    Audio628942 screen;
    /**
     * Holds the previous java.io.tmpdir value, for tearDown to put back.
     */
    String tmpDir;

    @Before
    public void setUp() throws Exception {
        // AsyncTask bodies run synchronously on the calling thread, so lookups finish within the
        // step that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost();
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        tmpDir = System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
        controller = Robolectric.buildActivity(Audio628942.class).setup();
        screen = controller.get();
        host.runStartedServices();
    }

    @After
    public void tearDown() {
        // The running AudioService is static (AudioService.instance): end it as Android would.
        controller.destroy();
        // Every service still in host.running gets onDestroy, so no instance carries over into the
        // next test.
        for (Service service : host.running.values()) {
            service.onDestroy();
        }
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs started services after the click, so the effects of any intents it sent are in
        // place before the caller asserts.
        host.runStartedServices();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Returns null, and so throws here, for a position the RecyclerView has not laid out.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) throws Exception {
        row(position).performClick();
        host.runStartedServices();
    }

    /** Long-presses the row and picks the context entry with this title. */
    void pick(int position, String title) {
        // On this screen a long press opens an AlertDialog whose adapter holds MenuItems; the
        // entry is matched by its title.
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        Adapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                // Clicks the entry and idles but runs no started services; entry does that. pick
                // alone keeps a started download pending.
                menu.clickOnItem(i);
                ScreenHost.idle();
                return;
            }
        }
        throw new AssertionError("no context entry " + title);
    }

    void entry(int position, String title) throws Exception {
        pick(position, title);
        host.runStartedServices();
    }

    @Test
    public void opensWithItsList() {
        assertEquals("Podcast", screen.getTitle().toString());
        String[] titles = {"Bell", "Noon Tone", "Evening Tone", "Live Tone Stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void tapARowToPlayIt() throws Exception {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Noon Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // Noon Tone lasts five seconds; after host.advance(2000) the current time reads 0:02.
        assertEquals("0:05", text(R.id.time_total));
        host.advance(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void transportButtonsAndSeek() throws Exception {
        tap(1);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Noon Tone", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.runStartedServices();
        // Integer division accepts any position within the third second, not only exactly 3000.
        assertEquals(3, host.audio.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertTrue(shown(R.id.play));
        // After stop the title is empty, not the "No track" shown on opening.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev842139.app1074899.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Rebuilds the options menu, so the checked item must come from the mode kept by the
        // screen.
        screen.invalidateOptionsMenu();
        host.runStartedServices();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void itsFixedListOffersNoRefreshAndIsNotSaved() throws Exception {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        // After pause and stop, every started service intent is drained; none may target a class
        // ending in PlaylistManager, so this fixed list is never saved.
        controller.pause().stop();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(i.getComponent().getClassName(), i.getComponent().getClassName().endsWith("PlaylistManager"));
        }
    }

    @Test
    public void shareByMenuAndContextEntry() throws Exception {
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Bell", send.getStringExtra(Intent.EXTRA_TEXT));
        entry(2, "Share");
        // Row 2's share text ends with its remote URL.
        assertEquals("Listening to Evening Tone http://localhost:18642/files/tone880.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** The track info dialog's text of a field, or null when the field is hidden. */
    String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Null for a hidden field, so assertNull below means the field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Robolectric's showDialog prepares a managed dialog only when it creates it, so each test
    // opens the track info dialog once.
    @Test
    public void trackInfoOfAnAsset() throws Exception {
        entry(0, "Track info");
        assertEquals("Bell", info(R.id.title_text));
        assertEquals("A bell packaged with the app.", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFile() throws Exception {
        entry(1, "Track info");
        assertEquals("Noon Tone", info(R.id.title_text));
        assertEquals("A 660 Hz tone from the content server.", info(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        entry(3, "Track info");
        String status = info(R.id.shoutcast_text);
        // The status has an online line, then listener figures, ending with the maximum listeners
        // and the bitrate.
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.endsWith("Maximum listeners: 100\nBitrate: 128 kbps"));
        assertTrue(info(R.id.title_text).startsWith("Live Tone Stream\n\n"));
    }

    @Test
    public void stopAfterTheServiceDisconnectedUnbindsIt() {
        ServiceConnection audio = shadowOf(host.app).getBoundServiceConnections().get(0);
        audio.onServiceDisconnected(null);
        controller.stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(audio));
    }

    @Test
    public void failedLookupsShowAToastAndABadStreamIsNotAskedAgain() throws Exception {
        // Row 1's lookup fails for this data source, so its track info ends in a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18642/files/tone660.wav",
                new HashMap<String, String>()), new IllegalArgumentException("no tags"));
        entry(1, "Track info");
        assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
        // The stream's server goes away.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri =
                "http://localhost:9/stream";
        // Cleared so the next assertion can only pass on a new toast, this time from the stream.
        ShadowToast.reset();
        entry(3, "Track info");
        assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
        // The screen keeps the failed stream's uri in lastBadHtml.
        assertEquals("http://localhost:9/stream", screen.lastBadHtml);
        entry(3, "Track info");
        // A second request for the same stream shows only its title, with no status field.
        assertEquals("Live Tone Stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
    }

    /** Lets the app write system settings (the user's switch on the settings screen) or not. */
    void allowWriteSettings(boolean allowed) {
        // The op is set by its int constant for this uid and package; MODE_ERRORED is the denied
        // state.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenForStorage() throws Exception {
        allowWriteSettings(false);
        entry(0, "Set as ringtone");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The screen's question uses the write_settings_permission_request string.
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runStartedServices();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // Allowed before the result arrives, so the screen goes on to ask for storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code and permissions are echoed from the recorded request, with a granted
        // result.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        // A default ringtone URI exists only once both grants have let the sound be set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withPermissionsANotificationSoundIsSetAndALiveStreamRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        entry(0, "Set as notification sound");
        // Both grants were given up front, so the notification sound is set at once.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        entry(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // The alarm default stays unset, because the stream was refused.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void whileStoppedNextAndPreviousChooseTheTrackPlayPlays() throws Exception {
        // Starting from row 0 while stopped: next gives 1, next gives 2, prev gives 1, so play
        // starts Noon Tone.
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Noon Tone", text(R.id.track_title));
    }

    /**
     * Row 1's remote file, Noon Tone.
     */
    static final String NOON = "http://localhost:18642/files/tone660.wav";

    @Test
    public void cacheEntriesDownloadCancelAndDelete() throws Exception {
        entry(1, "Download");
        // A download pins the cache record.
        assertTrue(host.cache.getCacheItem(NOON).pinned);
        assertEquals("Downloaded", rowStatus(1));
        File file = new File(host.cache.getFilePath(NOON));
        // More than 1000 bytes shows the file holds real content.
        assertTrue(file.length() > 1000);
        entry(1, "Delete download");
        assertFalse(host.cache.getCacheItem(NOON).pinned);
        // Empty means the status view is hidden.
        assertEquals("", rowStatus(1));
        assertFalse(file.exists());
        // pick rather than entry leaves the download service queued and unrun, so Cancel download
        // is still offered.
        pick(2, "Download");
        pick(2, "Cancel download");
        // Discards the download's own start intent, so the next one is the cancel.
        shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev842139.app1074899.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel names row 2's URL in the FROM_URI extra, under the ScreenHost.P prefix.
        assertEquals("http://localhost:18642/files/tone880.wav", cancel.getStringExtra(ScreenHost.P + "extra.FROM_URI"));
    }

    String rowStatus(int position) {
        TextView status = (TextView) row(position).findViewById(R.id.row_status);
        // Returns the empty string when the status view is hidden.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    @Test
    public void downloadOfATrackAlreadyInTheCacheLeavesNoNotification() throws Exception {
        entry(1, "Download");
        // Back on a mobile network the screen unpins the download; its file stays in the cache.
        controller.pause().stop().restart();
        host.runStartedServices();
        entry(1, "Download");
        // The second download finds the file in the cache: the record goes READY and the service
        // leaves the foreground.
        assertEquals(CacheItem.ItemStatus.READY, host.cache.getCacheItem(NOON).status);
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void cacheEntriesDownloadAndPlayThenRestart() throws Exception {
        entry(1, "Download and play");
        assertTrue(host.cache.getCacheItem(NOON).pinned);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Noon Tone", text(R.id.track_title));
        host.advance(2000);
        entry(1, "Play from the start");
        assertEquals(0, host.audio.getCurrentPosition() / 1000);
    }

    @Test
    public void recreationKeepsPlaybackAndTrackInfo() throws Exception {
        tap(1);
        entry(0, "Track info");
        controller.recreate();
        screen = controller.get();
        host.runStartedServices();
        assertEquals("Noon Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(screen.showingTrackInfo);
        assertEquals("Bell", screen.trackInfoTitle);
    }

    @Test
    public void comingBackReconcilesTheCacheRecords() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network makes the first restart keep the pin, as the check after it
        // shows.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        entry(1, "Download");
        controller.pause().stop().restart();
        host.runStartedServices();
        assertTrue(host.cache.getCacheItem(NOON).pinned);
        // The file goes behind the app's back.
        assertTrue(new File(host.cache.getFilePath(NOON)).delete());
        controller.pause().stop().restart();
        host.runStartedServices();
        // On the next return the screen finds the file missing and unpins the record.
        assertFalse(host.cache.getCacheItem(NOON).pinned);
    }
}
