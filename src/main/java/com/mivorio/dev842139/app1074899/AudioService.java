package com.mivorio.dev842139.app1074899;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. The playlist managers hand it loaded and expanded playlists through the
 * static onPlaylistLoaded and onPlaylistExpanded, on their worker threads.
 */
public class AudioService extends Service {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /** The running instance, or null. */
    static volatile AudioService instance;

    volatile Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A freshly loaded copy of the playlist the running service holds replaces it. The copy goes
     * on from the service's track (looked up as an item, then by uri) and keeps the service's
     * modes and player state.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        Playlist current = service != null ? service.playlist : null;
        if (loaded == null || current == null || current == loaded || !current.isSamePlaylist(loaded)) {
            return;
        }
        AudioItem item = current.getCurrentItem();
        if (item != null) {
            int index = loaded.indexOf(item);
            if (index == -1) {
                index = loaded.indexOfUri(item.uri);
            }
            if (loaded.isValidIndex(index)) {
                loaded.currentIndex = index;
                loaded.position = current.position;
            }
        }
        loaded.shuffleMode = current.shuffleMode;
        loaded.repeatMode = current.repeatMode;
        loaded.playerState = current.playerState;
        service.playlist = loaded;
    }

    /**
     * The managers pass the playlist as it was before expanding, with the modes the screen that
     * asked for the expansion has set. A running service holding that playlist takes over those
     * modes (a switch to SHUFFLE draws a play order); the expanded items reach it when the screen
     * hands the new list over.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = instance;
        Playlist current = service != null ? service.playlist : null;
        if (playlist != null && current != null && current.isSamePlaylist(playlist)) {
            boolean shuffleOn = current.shuffleMode != Playlist.ShuffleMode.SHUFFLE
                    && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            current.shuffleMode = playlist.shuffleMode;
            current.repeatMode = playlist.repeatMode;
            if (shuffleOn) {
                current.shuffle();
            }
        }
    }
}
