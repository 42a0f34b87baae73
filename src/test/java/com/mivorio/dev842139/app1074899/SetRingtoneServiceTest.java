/*
 * Drives SetRingtoneService under Robolectric by building the service and calling onHandleIntent
 * directly with an audio item, the "audio" folder and a ringtone type, then reads the outcome from
 * its local broadcasts. A receiver registered before each test records every RINGTONE_SET or ERROR
 * broadcast as a short string, so tests assert on values such as "RINGTONE_SET null". Success is
 * then checked through RingtoneManager's default URI and the MediaStore row it points to. A file
 * track is tried once without and once with a pinned cache entry.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String S = "com.mivorio.dev842139.app1074899.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cutting off S's length turns the full action into just "ERROR" or
                // "RINGTONE_SET". A missing message extra concatenates as "null", which is why a
                // success reads "RINGTONE_SET null".
                replies.add(intent.getAction().substring(S.length()) + " " + intent.getStringExtra(S + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * The intent is handed straight to onHandleIntent instead of being started, so the work runs
     * on the test thread. Idling the main looper afterwards delivers the local broadcasts queued
     * on it, so replies fill in call order.
     */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "audio").putExtra(S + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultNotificationSound() throws Exception {
        set(new AudioItem("Chime", "", "chime.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        // Exactly one reply with no error message means the asset was copied and registered.
        assertEquals("RINGTONE_SET null", replies.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor entry = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            File file = new File(entry.getString(0));
            // MediaStore names the copy (the host's store adds a number to the name).
            assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                    file.getParentFile());
            // Matching the copy's size to the asset descriptor's length shows the whole asset was
            // written.
            assertEquals(context.getAssets().openFd("audio/chime.wav").getLength(), file.length());
            // The row must be flagged as a notification and not as a ringtone, matching
            // TYPE_NOTIFICATION.
            assertEquals(1, entry.getInt(1));
            assertEquals(0, entry.getInt(2));
        }
    }

    @Test
    public void aDownloadedFileIsCopiedFromTheCache() throws Exception {
        String url = "http://localhost:18642/files/tone660.wav";
        AudioItem item = new AudioItem("Noon Tone", "", url, AudioItem.TrackType.FILE);
        set(item, RingtoneManager.TYPE_RINGTONE);
        // Registering under "audio_cache.dat" lets the service find this cache. The test writes a
        // one-second 660 Hz tone at the path the cache assigns the URL, then pins the entry.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        File cached = new File(cache.getFilePath(url));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), ContentServer.tone(660, 1));
        cache.setPinned(url, true);
        set(item, RingtoneManager.TYPE_RINGTONE);
        // The first set ran before any cache was registered and must fail. The second, with the
        // pinned copy present, must succeed.
        assertTrue(replies.get(0), replies.get(0).startsWith("ERROR "));
        assertEquals("RINGTONE_SET null", replies.get(1));
        // Unregistering and deleting the file keep this cache out of later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cached.delete();
    }

    @Test
    public void liveStreamOrMissingAssetIsAnError() {
        set(new AudioItem("Live", "", "http://localhost:18642/stream", AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);
        set(new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(2, replies.size());
        // The live-stream message is built from the alarm-sound name, so the ringtone type picks
        // the wording.
        assertEquals("ERROR " + context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)),
                replies.get(0));
        assertTrue(replies.get(1), replies.get(1).startsWith("ERROR "));
        // Neither failure may leave a default alarm sound behind.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
