/*
 * Drives Audio628937 end to end under Robolectric. Each test builds the activity, then lets
 * ScreenHost run the services the screen started and advance playback time before it checks views,
 * preferences, toasts, dialogs and the AudioService and cache state that host holds. Rows are
 * reached through the RecyclerView's holders. Context entries are found by group id and handed to
 * onContextItemSelected, the path a long press takes. Started services run only when
 * runStartedServices is called, so the helpers call it after every click or pick, and waitFor
 * covers work that finishes later.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio628937's jobs, each through the screen as a person uses it, with ScreenHost as Android.
 * Its list: Chime (asset), Morning/Noon/Evening Tone (files from list.m3u), Live Tone Stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio628937Test {

    private static final String P = ScreenHost.P;
    /**
     * Its audio and cache fields are the running services that the assertions read.
     */
    private ScreenHost host;
    /**
     * Kept so tests can pause, stop, destroy or recreate the activity; screen must be read again
     * after recreate.
     */
    private ActivityController<Audio628937> controller;
    private Audio628937 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        open();
    }

    private void open() throws Exception {
        // setup takes the activity through create, start and resume, so it has bound its services
        // and laid out its rows before a test begins.
        controller = Robolectric.buildActivity(Audio628937.class).setup();
        screen = controller.get();
        // Handles the intents the screen started while opening.
        host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The position must be laid out on screen; rows scrolled out of view have no holder.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    /** Long-presses the row and picks the context entry of the group; null when it is not offered. */
    private MenuItem contextEntry(int position, int group) throws Exception {
        // createContextMenu fills the builder through the row's OnCreateContextMenuListener, so
        // both the adapter's state entries and the screen's own entries are present.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The first entry of the group is returned; the adapter adds at most one entry per group
        // for a row.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void pick(int position, int group) throws Exception {
        // Callers pick only groups the row offers, since contextEntry gives null otherwise.
        screen.onContextItemSelected(contextEntry(position, group));
        host.runStartedServices();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each time so
        // posted results arrive; the last assertTrue fails the test if the condition never held.
        for (int i = 0; (i < 250) && !condition.call(); i++) {
            Thread.sleep(20);
            ScreenHost.idle();
        }
        assertTrue(condition.call());
    }

    private static String dialogText(int id) {
        // Reads the latest dialog shown, so it sees the track-info dialog only when no other
        // dialog opened after it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListNoTrackAndZeroTimes() {
        assertEquals("Tones", screen.getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        String[] titles = {"Chime", "Morning Tone", "Noon Tone", "Evening Tone", "Live Tone Stream"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void tapOnARowPlaysItAndTheButtonsPausePlayAndStop() throws Exception {
        row(1).performClick();
        host.advance(2100);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:05", text(R.id.time_total));
        // 2100 ms of playback shows as 0:02, because TimeFormatter truncates to whole seconds.
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // After stop the title is empty, unlike the "No track" text shown before anything played.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndSeekBarDrag() throws Exception {
        row(1).performClick();
        host.advance(100);
        click(R.id.next);
        host.advance(100);
        assertEquals("Noon Tone", host.audio.getCurrentItem().title);
        click(R.id.prev);
        host.advance(100);
        assertEquals("Morning Tone", host.audio.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the screen then seeks
        // to 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        ScreenHost.idle();
        // Allows 100 ms either way, since playback may move on after the seek.
        assertEquals(3000, host.audio.getCurrentPosition(), 100);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() throws Exception {
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Kept to show that the icon is tinted while repeat is on and loses the tint when it is
        // turned off.
        Object offFilter = repeat.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Modes are stored by enum name in the screen's preferences, which prefs reads.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertTrue(((BitmapDrawable) screen.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp))
                .getBitmap().sameAs(((BitmapDrawable) repeat.getDrawable()).getBitmap()));
        assertFalse(offFilter.equals(repeat.getColorFilter()));
        // The menu changes the same setting as the indicator, and the service follows it.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(offFilter, repeat.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
    }

    private android.content.SharedPreferences prefs() {
        return screen.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void refreshExpandsTheListAgainAndTheSavedListLoadsNextTime() throws Exception {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action view stays expanded while the list expands and collapses once the EXPAND
        // service has run.
        assertTrue(refresh.isActionViewExpanded());
        // peekNextStartedService leaves the intent queued, so runStartedServices still handles it.
        Intent expand = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(P + "Audio628937.PlaylistManager.action.EXPAND", expand.getAction());
        host.runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(new File(screen.getFilesDir(), "Audio628937_playlist.json").exists());
        // A full teardown and a new activity show that the saved JSON file, not memory, supplies
        // the list, with status SAVED.
        controller.pause().stop().destroy();
        open();
        assertEquals(PlaylistStatus.SAVED, Audio628937_PlaylistManager.getStatus(screen));
        assertEquals("Evening Tone", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void shareMenuAndShareEntrySendTheListeningToText() throws Exception {
        row(0).performClick();
        host.advance(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The entry shares row 2, which is not the playing track, and its text also carries the
        // track's uri.
        pick(2, 4);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Noon Tone http://localhost:18642/files/tone660.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // The screen opens its own descriptor: the host keys descriptors by offset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = screen.getAssets().openFd("audio/chime.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Tags are registered on the asset's data source, so a retriever that the screen sets on
        // the same asset finds the artist.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        pick(0, 6);
        // The lookup finishes later, so the test waits for the dialog flag.
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("Generator", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndRecordsAFailedLookup() throws Exception {
        pick(4, 6);
        waitFor(() -> screen.showingTrackInfo);
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        // Robolectric prepares a managed dialog only when it creates it: drop it as the host.
        screen.removeDialog(2);
        // Clearing the flag lets the second waitFor see the new lookup finish.
        screen.showingTrackInfo = false;
        String unreachable = "http://localhost:9/stream";
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(4).uri = unreachable;
        pick(4, 6);
        waitFor(() -> screen.showingTrackInfo);
        assertEquals(unreachable, screen.lastBadHtml);
        // After a failed lookup the stream status text is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsNotificationSoundWithThePermissions() throws Exception {
        // Mounted storage and both permissions let SetRingtoneService write the copy and set the
        // default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        pick(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheConfirmDialogShows() throws Exception {
        // With the write-settings app-op denied, the screen asks for it instead of setting the
        // sound.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(0, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aLiveStreamCantBeASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        pick(4, 3);
        // The ERROR message reaches the user as a toast that names the sound type.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopAfterTheServiceDisconnectedUnbindsIt() {
        // The test treats the first bound connection as the audio service's.
        ServiceConnection audio = shadowOf(host.app).getBoundServiceConnections().get(0);
        audio.onServiceDisconnected(null);
        controller.stop();
        // Even after the service dropped, stop still unbinds the connection.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(audio));
    }

    @Test
    public void cacheEntriesDownloadDeleteAndDownloadAndPlay() throws Exception {
        // GROUP_DOWNLOAD on row 1; running the started services finishes the download and pins the
        // item.
        pick(1, 12);
        String uri = "http://localhost:18642/files/tone440.wav";
        assertTrue(host.cache.getCacheItem(uri).pinned);
        pick(1, 19);
        // The delete finishes later, so the test waits until the item is unpinned; then no delete
        // entry is offered.
        waitFor(() -> !host.cache.getCacheItem(uri).pinned);
        assertNull(contextEntry(1, 19));
        // GROUP_DOWNLOAD_AND_PLAY both caches the track and starts it.
        pick(1, 11);
        host.advance(100);
        assertTrue(host.cache.getCacheItem(uri).pinned);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Morning Tone", host.audio.getCurrentItem().title);
    }

    @Test
    public void cancelEntryWhileQueuedAndRestartOfThePlayingTrack() throws Exception {
        // Picked without running services, so the download is still queued when
        // GROUP_CANCEL_DOWNLOAD is offered.
        screen.onContextItemSelected(contextEntry(2, 12));
        screen.onContextItemSelected(contextEntry(2, 13));
        Intent cancel = null;
        // Drains the started services and keeps the last, which must be the downloader's cancel.
        for (Intent i; (i = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
            cancel = i;
        }
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals("http://localhost:18642/files/tone660.wav", cancel.getStringExtra(P + "extra.FROM_URI"));
        row(0).performClick();
        host.advance(2000);
        // At about 2000 ms in, GROUP_RESTART takes the playing track back to about 0.
        pick(0, 18);
        assertEquals(0, host.audio.getCurrentPosition(), 100);
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void goToCurrentTrackToastAndRecreationKeepsTheDialogAndListPosition() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        pick(0, 6);
        waitFor(() -> screen.showingTrackInfo);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(4);
        ScreenHost.idle();
        int first = ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // recreate makes a new activity, so screen is read again and its started services run.
        controller.recreate();
        screen = controller.get();
        host.runStartedServices();
        // The open dialog, with its content, and the list position both survive the recreation.
        assertTrue(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Chime", dialogText(R.id.title_text));
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
