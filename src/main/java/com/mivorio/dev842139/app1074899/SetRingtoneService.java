/*
 * Runs on the IntentService worker thread, one intent at a time. openSource opens the asset or
 * cached file, and copy streams it into the target, closing the output. From Android Q on the row
 * is inserted first and MediaStore's stream is filled; before Q the file is written first and then
 * registered by path. Any IOException or RuntimeException on the way becomes the ERROR broadcast
 * with its message, so the screen learns of failures only through the local broadcast.
 */
package com.mivorio.dev842139.app1074899;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager type): copies the item's file (an asset below AUDIO_FOLDER, or its cached file)
 * to the public directory of that type on external storage, registers the copy in MediaStore and
 * makes it the default of that type. Replies with RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // The name and the directory fall back to the ringtone ones for any type other than
        // notification or alarm.
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        try {
            // typeName is already resolved here, so each error message below can say which sound
            // failed.
            if (item == null || item.uri == null) {
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            if (item.type.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, typeName));
            }
            // The copy keeps the last segment of the uri as its name; the MIME type is guessed
            // from that name's extension and is null for an unknown extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = openSource(item, folder, typeName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for each known type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri ringtoneUri;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore makes the file in the directory and hands out a stream to fill it.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // insert returns null when MediaStore refuses the row; nothing is copied then,
                    // and the null is reported below.
                    ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (ringtoneUri != null) {
                        copy(in, getContentResolver().openOutputStream(ringtoneUri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is not checked; a directory that could not be made
                    // shows up as a FileNotFoundException from FileOutputStream.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    // DATA and SIZE are set after the copy, so the recorded length is that of the
                    // finished file.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                    ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(
                            file.getAbsolutePath()), values);
                }
            } finally {
                // Closes the source on every path, including a failed copy or insert; copy has
                // already closed the output.
                in.close();
            }
            if (ringtoneUri == null) {
                throw new IOException(getString(R.string.unable_to_set_not_registered, typeName));
            }
            // Throws a SecurityException when the app may not write system settings; the
            // RuntimeException branch turns it into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.mivorio.dev842139.app1074899.SetRingtoneService.RINGTONE_SET"));
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException too means bad extras, MediaStore or settings failures
            // still reach the screen as ERROR rather than ending the process.
            e.printStackTrace();
            Intent error = new Intent("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR");
            // getMessage can be null, so a receiver may get ERROR without text.
            error.putExtra("com.mivorio.dev842139.app1074899.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * An asset is read below its folder, for example folder "audio" and uri "a.wav" give
     * "audio/a.wav"; any other item from its cached file.
     */
    private InputStream openSource(AudioItem item, String folder, String typeName) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the uri from the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The screens keep their downloads in the cache file "audio_cache.dat".
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // Fails when there is no cache or the cache does not report the item as downloaded.
        if (cache == null || !cache.isDownloaded(item.uri)) {
            throw new IOException(getString(R.string.unable_to_set_not_cached, typeName));
        }
        return new FileInputStream(cache.getFilePath(item.uri));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream; each chunk of up to 8192 bytes is
            // written as read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading fails; the input is left for the caller to
            // close.
            out.close();
        }
    }
}
