/*
 * Owns one MediaPlayer for its whole life and reopens it for each item through reset,
 * setDataSource and prepareAsync. The prepared flag is set by the prepared callback and cleared by
 * open, stop, release and errors. It gates the queries, so position and duration read -1 and
 * isPlaying false until preparation finishes. Completion and seek callbacks go straight to the
 * service; the prepared and error callbacks update the flag first.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The player behind AudioService.player: one MediaPlayer, reset for each item it opens. It
 * prepares asynchronously and reports to the service; a live stream can't be paused or sought.
 */
final class AudioPlayer implements Controls {
    private final MediaPlayer mediaPlayer;
    private boolean liveStream;
    private boolean prepared;

    AudioPlayer(Context context, final AudioService service) {
        mediaPlayer = new MediaPlayer();
        // Keeps the CPU awake while playing with the screen off.
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the service is told, so the service's onPrepared already sees
                // isPrepared true.
                prepared = true;
                service.onPrepared(mp);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Cleared before the service handles the error, so queries made meanwhile treat
                // the player as unprepared.
                prepared = false;
                return service.onError(mp, what, extra);
            }
        });
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    /**
     * Opens an asset (a path in assets/), a local file path or a URL and starts preparing it.
     */
    void open(Context context, String source, boolean asset, boolean isLiveStream) throws IOException {
        // MediaPlayer takes a data source only when idle, so the previous item is dropped first;
        // reset also abandons a preparation still in progress.
        mediaPlayer.reset();
        prepared = false;
        liveStream = isLiveStream;
        if (asset) {
            AssetFileDescriptor afd = context.getAssets().openFd(source);
            try {
                // setDataSource(AssetFileDescriptor) exists only from API 24; older versions pass
                // the descriptor with the asset's offset and length inside the package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaPlayer.setDataSource(afd);
                } else {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                // The descriptor may be closed as soon as setDataSource returns.
                afd.close();
            }
        } else {
            mediaPlayer.setDataSource(source);
        }
        // Returns at once; the outcome arrives later through onPrepared or onError.
        mediaPlayer.prepareAsync();
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        // Guarded by prepared, so the MediaPlayer is not asked while idle or preparing.
        return prepared && mediaPlayer.isPlaying();
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    /**
     * Drops the open item; the player can open another.
     */
    void stop() {
        prepared = false;
        mediaPlayer.reset();
    }

    void release() {
        prepared = false;
        // A released player can't open again; AudioService drops its reference and builds a new
        // one on the next open.
        mediaPlayer.release();
    }

    void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /**
     * -1 while nothing is prepared.
     */
    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * -1 while nothing is prepared, and for a live stream, which has no end.
     */
    int getDuration() {
        return (prepared && !liveStream) ? mediaPlayer.getDuration() : -1;
    }

    @Override
    public boolean supportsAction(PlayerAction action) {
        // Only pause and seek can be supported, and only for a prepared item that is not a live
        // stream; every other action returns false.
        switch (action) {
            case PAUSE:
            case SEEK_TO:
                return prepared && !liveStream;
            default:
                return false;
        }
    }

    @Override
    public void seekTo(int positionMillis) {
        mediaPlayer.seekTo(positionMillis);
    }
}
