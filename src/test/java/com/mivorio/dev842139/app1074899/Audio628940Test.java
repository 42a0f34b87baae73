/*
 * Drives the Audio628940 screen through Robolectric as a user would: tapping rows, transport
 * buttons, options-menu items and context-menu entries. After each action it checks the views,
 * toasts, started intents, dialogs and the state of host.audio and host.cache. openScreen creates
 * a ScreenHost, builds and sets up the activity, then runs the services the screen started.
 * Helpers turn a list position and a context-menu group id into a selected entry: row lays out and
 * finds the row, longPress collects its menu, and choose selects the first entry of the group.
 * Results that arrive later are awaited with waitFor, which polls between idles.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio628940 (the "Radio" list: two assets, a remote file, a live stream) as a person uses it,
 * with ScreenHost as the host that binds and runs its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio628940Test {

    /**
     * Row 2 (Morning Tone) points at this address, as the share text shows. It is also the key for
     * cache lookups and for the metadata failure registered in
     * failedLookupsToastAndAFailedStreamIsNotAskedAgain.
     */
    private static final String FILE_URL = "http://localhost:18642/files/tone440.wav";
    /**
     * Prefix of the extra names on the intent the screen starts to set a sound; tests append
     * AUDIO_ITEM and RINGTONE_TYPE to it.
     */
    private static final String RINGTONE = "com.mivorio.dev842139.app1074899.SetRingtoneService.";

    private ScreenHost host;
    private ActivityController<Audio628940> controller;
    private Audio628940 screen;

    @Before
    public void openScreen() throws Exception {
        // A fresh host for every test, created before the activity is built.
        host = new ScreenHost();
        controller = Robolectric.buildActivity(Audio628940.class).setup();
        screen = controller.get();
        // Runs whatever the screen started during setup, so every test begins with its services
        // running.
        host.runStartedServices();
    }

    @Test
    public void opensWithItsList() {
        assertEquals("Radio", screen.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        String[] titles = {"Bell", "Chime", "Morning Tone", "Live Tone Stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapOnARowPlaysIt() throws Exception {
        // Row 1 is Chime; the title and the play/pause swap are checked after host.advance(100).
        row(1).performClick();
        host.advance(100);
        assertTrue(host.audio.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void transportButtonsAndSeek() throws Exception {
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bell", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; progress 3000 reads
        // back as position 3000 and shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ScreenHost.idle();
        assertEquals(3000, host.audio.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // Menu items set absolute modes, undoing what the two indicator buttons turned on.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        // The choices are kept for the next start of the screen.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev842139.app1074899.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void fixedListOffersNoRefreshAndTakesTheManagersListWhenNoneIsSaved() throws Exception {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
        // The load intent the screen hands the player: with no saved list, the screen has the
        // manager build and save it, and shows the manager's list.
        screen.startService(Audio628940_PlaylistManager.createLoadIntent(screen, "Audio628940_playlist.json"));
        // Runs the started load intent so the manager writes the file and publishes its playlist.
        host.runStartedServices();
        assertTrue(new File(screen.getFilesDir(), "Audio628940_playlist.json").exists());
        // Identity (==), not equality: the adapter must hold the very item object of the manager's
        // current playlist.
        assertTrue(adapter().getItem(3) == Audio628940_PlaylistManager.getCurrentPlaylist().getItem(3));
    }

    @Test
    public void shareByMenuAndContextEntry() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell", sharedText());
        // Group 4 is the context share entry; for the remote file the text ends with its URL,
        // while the menu share of the asset has none.
        choose(longPress(2), 4);
        assertEquals("Listening to Morning Tone " + FILE_URL, sharedText());
    }

    // Robolectric's Activity.showDialog prepares a managed dialog only when it creates it, so
    // each test asks for one track's info.
    @Test
    public void trackInfoForAnAsset() throws Exception {
        // trackInfo uses group 6; row 0 is the asset Bell, whose dialog hides the stream status
        // field.
        assertEquals("Bell", trackInfo(0).getText().toString());
        assertEquals("A bell packaged with the app.", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoForAStreamShowsItsStatus() throws Exception {
        String title = trackInfo(3).getText().toString();
        // The stream's title holds its name, a blank line, then text ending in " Tone"; the title
        // itself is the failure message.
        assertTrue(title, title.startsWith("Live Tone Stream\n\n") && title.endsWith(" Tone"));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoForARemoteFile() throws Exception {
        assertEquals("Morning Tone", trackInfo(2).getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void failedLookupsToastAndAFailedStreamIsNotAskedAgain() throws Exception {
        // The exception fires only for a data source equal to this one, built from FILE_URL with
        // an empty header map, so the remote row's lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL, new HashMap<String, String>()),
                new IllegalArgumentException("no tags"));
        choose(longPress(2), 6);
        // Group 6 again; the failure arrives as a toast rather than a dialog, so the test polls
        // for it.
        waitFor(() -> "Unable to get track information".equals(ShadowToast.getTextOfLatestToast()));
        // A stream whose status page can't be read is recorded, so the next request shows
        // its title without asking.
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 gets a free port; closing it leaves a port with nothing listening, so
        // reading the stream's status fails.
        closed.close();
        adapter().getItem(3).uri = "http://localhost:" + closed.getLocalPort() + "/stream";
        choose(longPress(3), 6);
        // Two toasts: the first from the remote file, the second from the unreachable stream.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The third request opens the dialog with the bare title and no status, because the stream
        // was recorded as failed.
        assertEquals("Live Tone Stream", trackInfo(3).getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneAsksForSettingsAndStorageAccessFirst() throws Exception {
        // External storage must be mounted for the ringtone path to go on to the storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        // Group 1 is the ringtone entry; with write-settings denied, the screen first shows an
        // AlertDialog whose positive button leads on.
        choose(longPress(0), 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result is delivered, so the screen's check on return passes and it
        // moves to the storage permission.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The screen asks for storage with request code 1, which the next line answers.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The callback is invoked directly with a granted result, after the shadow app has been
        // granted the permission.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("Bell", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        // Group 1 sends type 1; notificationAndAlarmSoundsButNoLiveStream shows group 2 sending
        // type 2.
        assertEquals(1, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
    }

    @Test
    public void notificationAndAlarmSoundsButNoLiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions granted up front, so group 2 starts the service at once, with no
        // dialog.
        choose(longPress(1), 2);
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals(2, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        choose(longPress(3), 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Group 3 (alarm) on the live stream only toasts; no service intent is left queued.
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());
    }

    @Test
    public void cacheEntriesDownloadDeleteAndDownloadAndPlay() throws Exception {
        // Context groups on the remote row: 12 downloads, 19 deletes, 11 downloads and plays, 16
        // pauses, 17 stops.
        choose(longPress(2), 12);
        host.advance(100);
        assertTrue(host.cache.isDownloaded(FILE_URL));
        choose(longPress(2), 19);
        // Deletion completes later than the idle in choose, so the test polls for it.
        waitFor(() -> !host.cache.isDownloaded(FILE_URL));
        choose(longPress(2), 11);
        host.advance(100);
        assertTrue(host.cache.isDownloaded(FILE_URL));
        assertTrue(host.audio.isPlaying());
        assertEquals("Morning Tone", text(R.id.track_title));
        choose(longPress(2), 16);
        host.advance(100);
        assertTrue(host.audio.isPaused());
        choose(longPress(2), 17);
        host.advance(100);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void reopeningTheScreenReconcilesTheCacheWithThePlayer() throws Exception {
        // The record says PLAYING while the player is not playing; stopping and starting the
        // screen must set it back to STOPPED.
        host.cache.setStatus(FILE_URL, CacheItem.ItemStatus.PLAYING);
        controller.stop();
        controller.start();
        host.runStartedServices();
        waitFor(() -> host.cache.getCacheItem(FILE_URL).status == CacheItem.ItemStatus.STOPPED);
    }

    @Test
    public void goToCurrentTrack() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheTrackAndTheOpenTrackInfo() throws Exception {
        row(1).performClick();
        host.advance(100);
        // Opens Bell's info while Chime plays, so recreation must restore both the track and the
        // open dialog.
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        host.runStartedServices();
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());
        assertEquals("Bell", dialogText(R.id.title_text));
    }

    @Test
    public void autoPlayTrackPlaysOnOpeningButNotAgainOnRecreation() throws Exception {
        // Ends the activity from openScreen, so a second one can be built with a launch intent.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio628940.class,
                new Intent(host.app, Audio628940.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        host.advance(100);
        assertEquals("Chime", text(R.id.track_title));
        click(R.id.stop);
        controller.recreate();
        screen = controller.get();
        host.advance(100);
        // Still stopped after recreation, so the extra is not acted on a second time.
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void stopAfterTheServiceDisconnectedUnbindsIt() {
        // The first bound connection is taken to be the audio service's.
        ServiceConnection audio = shadowOf(host.app).getBoundServiceConnections().get(0);
        // Simulates the service going away; stop must still unbind this connection.
        audio.onServiceDisconnected(null);
        controller.stop();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(audio));
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this uid and package; MODE_ERRORED is the denied
        // state.
        shadowOf((AppOpsManager) screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Every click is followed by host.advance(100), so callers assert straight after.
        host.advance(100);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(int position) {
        // Idles first so pending layout is done; findViewHolderForAdapterPosition returns null for
        // a position not laid out, and this line would then throw.
        ScreenHost.idle();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu, as a long press opens it. */
    private ContextMenu longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder through the row's context-menu creation, without showing any menu.
        row(position).createContextMenu(menu);
        return menu;
    }

    private void choose(ContextMenu menu, int group) throws Exception {
        // The first entry with the group id wins; it goes straight to onContextItemSelected,
        // followed by an idle.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                ScreenHost.idle();
                return;
            }
        }
        // Fails the test when the row offers no entry of that group.
        throw new AssertionError("no entry of group " + group);
    }

    private String sharedText() {
        // Consumes the next started activity, so each call reads a new intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for the row's track info and returns the title view of the dialog that opens. */
    private TextView trackInfo(int position) throws Exception {
        // Waits until the latest dialog is a support AlertDialog and showing; the lookup may
        // finish after the idle in choose.
        choose(longPress(position), 6);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 checks 10 ms apart, about five seconds, idling between them.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            ScreenHost.idle();
        }
        // Evaluates the condition once more, so a timeout fails here with an assertion.
        assertTrue(condition.call());
    }
}
