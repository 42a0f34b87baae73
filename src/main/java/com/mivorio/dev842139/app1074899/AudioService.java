/*
 * Plays a playlist's items, or a single URL outside any playlist, through one AudioPlayer, moving
 * between Preparing, Playing, Paused and Stopped. Requests arrive as action intents to
 * onStartCommand or as binder calls. Player callbacks and focus changes from AudioFocusHelper move
 * the state on, and each change goes out as a local broadcast. A play request naming a playlist
 * the service doesn't hold is parked in pendingPlayIntent while its PendingIntent starts a load;
 * the static onPlaylistLoaded then hands the playlist over through instance.
 */
package com.mivorio.dev842139.app1074899;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist, or a single URL, with one MediaPlayer. Clients start it with
 * action intents, call it through its binder and follow its local broadcasts. While something
 * plays it runs in the foreground with a notification that shows the title.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setPlaybackState also copies the value into the playlist, so a reloaded copy of the playlist
     * takes it over.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    /**
     * CanDuck: another app holds focus for a while, and this one may go on quietly.
     */
    enum FocusState {
        /**
         * NoFocus makes startPlayback keep the player paused, CanDuck plays at DUCK_VOLUME and
         * Focused plays at full volume.
         */
        NoFocus,
        CanDuck,
        Focused
    }

    private static final String ACTION = "com.mivorio.dev842139.app1074899.audio.action.";
    static final String ACTION_START = ACTION + "START";
    static final String ACTION_PLAY = ACTION + "PLAY";
    static final String ACTION_PAUSE = ACTION + "PAUSE";
    static final String ACTION_STOP = ACTION + "STOP";
    static final String ACTION_SKIP = ACTION + "SKIP";
    static final String ACTION_REWIND = ACTION + "REWIND";
    static final String ACTION_URL = ACTION + "URL";
    static final String ACTION_PAUSE_IF_PLAYING = ACTION + "PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = ACTION + "PLAY_IF_PAUSED";

    private static final String EXTRA = "com.mivorio.dev842139.app1074899.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = EXTRA + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = EXTRA + "IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = EXTRA + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "com.mivorio.dev842139.app1074899.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    private static final String CHANNEL_ID = "audio_player";
    /**
     * retryCount goes 0, 1, 2, 3 over three reopens; a fourth error finds 3 < 3 false and stops
     * with an error.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * A tenth of full volume, applied to both channels.
     */
    private static final float DUCK_VOLUME = 0.1f;
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance, or null. */
    static volatile AudioService instance;

    /**
     * Written by the playlist managers' threads through onPlaylistLoaded.
     */
    volatile Playlist playlist;

    /**
     * Changed only through setPlaybackState, which also broadcasts it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState audioFocus = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    AudioPlayer player;

    /**
     * How often the current live stream was reopened after an error. A new track, and every
     * client request, starts it again at 0.
     */
    int retryCount;

    /**
     * Set when a transient focus loss paused playback, so that regaining focus resumes it.
     * Clients clear it with every request they make.
     */
    private boolean resumePlayback;
    /**
     * Read by onPrepared: true ends preparation in Playing, false in Paused.
     */
    private boolean playWhenPrepared;
    /**
     * Set only by playTrack and cleared by a URL request.
     */
    private AudioItem currentItem;
    /**
     * Non-null while a URL request's track is current; this turns off skip, rewind, playlist
     * advance, live-stream retries and storing positions in the playlist.
     */
    private String currentUrl;
    /**
     * Also the title of a URL track, through getCurrentTitle.
     */
    private String nowPlayingText = "";
    /**
     * Kept across requests that lack PLAYER_TYPE and sent with every STATE_CHANGED.
     */
    private int playerType;
    /**
     * The play request waiting for its playlist to load; a newer play request, a failed load or
     * the loaded playlist clears it.
     */
    private Intent pendingPlayIntent;
    private BroadcastReceiver playlistManagerReceiver;
    private AudioFocusRequest playerFocusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * False until the first notification, which must go through startForeground; later ones only
     * update it, and a stop resets it.
     */
    private boolean foreground;
    private Handler handler;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain of posts ends at the first run that finds the state no longer Playing.
            if (playbackState == PlaybackState.Playing && player != null) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Action names. SoundboardService gives its own.

    public String getPlayAction() {
        // onStartCommand matches through these getters, so an override changes which actions this
        // service obeys; START, URL and the two conditional actions are matched directly.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // ---------------------------------------------------------------------------------------------
    // Life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so runnables posted from the playlist managers' threads run on the main
        // thread with the request handlers.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; creating one again with an existing id only updates
            // its name.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Set last, after the focus helper exists, since static callers reach the service through
        // it.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only records the player type; nothing is opened.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getPlayAction().equals(action)) {
                processPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        // A service the system kills is not restarted on its own; the next action intent starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a late onDestroy of an older service leaves
        // a newer service's reference in place.
        if (instance == this) {
            instance = null;
        }
        // The position updater is removed first because it reads the player released below.
        handler.removeCallbacks(positionUpdater);
        unregisterPlaylistManagerReceiver();
        if (player != null) {
            player.release();
            player = null;
        }
        giveUpAudioFocus();
        // Also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /**
     * Plays TRACK_INDEX of the playlist held, or resumes or goes on with the track it holds. A
     * PLAYLIST_ID other than the held playlist's first has the playlist loaded.
     */
    void processPlayRequest(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without PLAYLIST_ID always uses the held playlist; one naming another playlist
        // is parked until that playlist loads.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent);
            return;
        }
        // A request that reaches here replaces any play still waiting for a playlist.
        pendingPlayIntent = null;
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used; an index outside the list, say
        // 7 in a list of five, plays item 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Asked for before starting; if it is refused, the state still becomes Playing and
        // startPlayback waits for onGainedAudioFocus.
        tryToGetAudioFocus();
        // Counts as the same track only for a playlist item, not a URL. The same track resumes
        // when Paused, is left alone while Preparing or Playing, and reopens when Stopped; a
        // different item always opens afresh.
        boolean sameTrack = currentUrl == null && currentItem != null && AudioItem.areSame(playlist.getItem(index), currentItem);
        if (sameTrack && playbackState == PlaybackState.Paused) {
            resume();
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    /**
     * A live stream, which can't hold its place, is stopped. While preparing, the track is held
     * paused once prepared. A stopped player, unless ignoreIfStopped, prepares its track and holds
     * it paused.
     */
    void processPauseRequest(boolean ignoreIfStopped) {
        switch (playbackState) {
            case Playing:
                // Also false for an unprepared player, and in either case the track is stopped
                // rather than paused.
                if (player.supportsAction(Controls.PlayerAction.PAUSE)) {
                    player.pause();
                    setPlaybackState(PlaybackState.Paused);
                    onPlaybackPaused();
                    updatePlaybackState(getString(R.string.audio_notification_paused), player.getCurrentPosition());
                } else {
                    processStopRequest();
                }
                break;
            case Preparing:
                // onPrepared will then see playWhenPrepared false and leave the item Paused; a
                // resume before that puts it back to Preparing with play on.
                playWhenPrepared = false;
                setPlaybackState(PlaybackState.Paused);
                break;
            case Stopped:
                // Loads the last track without starting it, ending Paused once prepared; if
                // nothing was ever opened there is nothing to do.
                if (!ignoreIfStopped && (currentItem != null || currentUrl != null)) {
                    openCurrent(false);
                }
                break;
            default:
                break;
        }
    }

    void processPauseIfPlayingRequest() {
        if (playbackState == PlaybackState.Playing) {
            // Only the Playing case is reached, so the flag has no effect here.
            processPauseRequest(true);
        }
    }

    void processPlayIfPausedRequest(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Forwards the whole intent, so its TRACK_INDEX and PLAYLIST_ID still apply.
            processPlayRequest(intent);
        }
    }

    void processStopRequest() {
        // Cleared first; the reset below also abandons a preparation in progress.
        playWhenPrepared = false;
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            // Reset rather than released, so the next request reuses the same player.
            player.stop();
        }
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        giveUpAudioFocus();
        stopForeground(true);
        foreground = false;
        // The service ends only once no client is bound; while bound it stays alive and keeps its
        // state and player.
        stopSelf();
    }

    void processSkipRequest() {
        // Ignored while a URL plays; the playlist's next picks the index.
        if (playlist != null && currentUrl == null) {
            playOrSelect(playlist.next(Playlist.AdvanceType.MANUAL));
        }
    }

    void processRewindRequest() {
        if (playlist != null && currentUrl == null) {
            // Like skip, but with the playlist's previous index.
            playOrSelect(playlist.previous());
        }
    }

    /**
     * Plays the URL in the intent's data, outside the playlist; TITLE names it.
     */
    void processUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Compared before currentUrl is overwritten, so the same URL sent again reopens
            // without a TRACK_CHANGED.
            boolean changed = !url.equals(currentUrl);
            currentUrl = url;
            // With no item, isLiveStream is false, so errors on a URL track are never retried.
            currentItem = null;
            retryCount = 0;
            tryToGetAudioFocus();
            // An empty or missing TITLE shows the URL itself.
            setNowPlayingText(title != null && title.length() > 0 ? title : url);
            if (changed) {
                onUrlChanged(url);
            }
            openCurrent(true);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Hooks SoundboardService empties

    /**
     * A URL request named another URL than before: its clients learn of the new track.
     */
    protected void onUrlChanged(String url) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // Index -1 tells clients the track is outside the playlist.
        intent.putExtra(EXTRA_TRACK_INDEX, -1);
        broadcast(intent);
    }

    /**
     * Shows the state in the notification; while playing its clock counts the track's time from
     * the position given.
     */
    protected void updatePlaybackState(String state, long time) {
        // The text reads as the title followed by the state in parentheses; only Playing passes
        // the position on for the clock, and every other state passes -1, which shows no clock.
        showNotification(getCurrentTitle() + " (" + state + ")", playbackState == PlaybackState.Playing ? time : -1);
    }

    /**
     * POSITION_CHANGED goes out every second while playing.
     */
    protected void onPlaybackStarted() {
        // Removed first so repeated starts never run two chains; the first broadcast comes after
        // one interval.
        handler.removeCallbacks(positionUpdater);
        handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
    }

    protected void onPlaybackPaused() {
        handler.removeCallbacks(positionUpdater);
        // Reports where the pause left the track; this is reached only from the Playing case of a
        // pause, where player is set.
        broadcastPosition(player.getCurrentPosition());
    }

    protected void onPlaybackStopped() {
        handler.removeCallbacks(positionUpdater);
        // For a playlist track, this also stores 0 as the playlist's position.
        broadcastPosition(0);
    }

    protected void onPlaybackCompleted() {
        handler.removeCallbacks(positionUpdater);
        // The track's full length, or -1 for a live stream; clients receive -1, but the playlist
        // does not store it.
        broadcastPosition(getDuration());
    }

    // ---------------------------------------------------------------------------------------------
    // Audio focus

    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getAudioUsage())
                .setContentType(getAudioContentType())
                .build();
    }

    /**
     * Built once, so giveUpAudioFocus abandons the request tryToGetAudioFocus made.
     */
    AudioFocusRequest getAudioFocusRequest() {
        // Called only on API 26 and later; the helper is the listener and forwards changes to this
        // service.
        if (playerFocusRequest == null) {
            playerFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return playerFocusRequest;
    }

    void tryToGetAudioFocus() {
        // CanDuck counts as not focused, so after a duck a fresh request is made; a refusal leaves
        // the state as it was.
        if (audioFocus != FocusState.Focused && audioFocusHelper != null) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = audioFocusHelper.requestAudioFocus(getAudioFocusRequest());
            } else {
                granted = audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC);
            }
            if (granted) {
                audioFocus = FocusState.Focused;
            }
        }
    }

    void giveUpAudioFocus() {
        if (audioFocus != FocusState.NoFocus && audioFocusHelper != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = audioFocusHelper.abandonAudioFocusRequest(getAudioFocusRequest());
            } else {
                abandoned = audioFocusHelper.abandonAudioFocus();
            }
            // If abandoning fails, the state stays and the next call tries again.
            if (abandoned) {
                audioFocus = FocusState.NoFocus;
            }
        }
    }

    void onGainedAudioFocus() {
        audioFocus = FocusState.Focused;
        // Playing covers both a ducked player, brought back to full volume, and one that was
        // waiting for focus to start.
        if (playbackState == PlaybackState.Playing) {
            startPlayback();
        } else if (playbackState == PlaybackState.Paused && resumePlayback) {
            resumePlayback = false;
            resume();
        }
    }

    /**
     * With canDuck the player goes on quietly; otherwise it pauses, and resumes on regaining
     * focus when the loss was transient.
     */
    void onLostAudioFocus(boolean canDuck, boolean transientLoss) {
        audioFocus = canDuck ? FocusState.CanDuck : FocusState.NoFocus;
        if (playbackState == PlaybackState.Playing) {
            if (canDuck) {
                // Ducked playback keeps going, and startPlayback lowers its volume.
                startPlayback();
            } else {
                // A live stream is stopped rather than paused, so regaining focus finds it Stopped
                // and doesn't resume it even with resumePlayback set.
                processPauseRequest(true);
                resumePlayback = transientLoss;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Player callbacks

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts only if focus allows; the notification gets the position for its clock.
        if (playWhenPrepared) {
            setPlaybackState(PlaybackState.Playing);
            startPlayback();
            updatePlaybackState(getString(R.string.audio_notification_playing), player.getCurrentPosition());
        } else {
            setPlaybackState(PlaybackState.Paused);
            updatePlaybackState(getString(R.string.audio_notification_paused), 0);
        }
    }

    /**
     * Goes on with the track the playlist's modes choose, or stops at the end.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The position jumps to the track's end before the next track is chosen.
        onPlaybackCompleted();
        if (playlist != null && currentUrl == null) {
            // playOrStop stops when the automatic advance gives an index outside the playlist.
            playOrStop(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        } else {
            processStopRequest();
        }
    }

    /**
     * A live stream is reopened up to MAX_RETRIES times; any other failure stops the player and is
     * broadcast as ERROR.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Only a live stream from the playlist is retried; URL tracks and file tracks fail at the
        // first error.
        if (isLiveStream() && retryCount < MAX_RETRIES) {
            retryCount++;
            openCurrent(true);
        } else {
            playbackFailed();
        }
        // True tells MediaPlayer the error is handled, so it doesn't also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (player != null) {
            // Clients get the position the seek actually reached.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playing

    /**
     * While stopped, the move only selects the track, which play then plays; a move to no valid
     * index leaves the selection as it is.
     */
    private void playOrSelect(int index) {
        // While Playing, Paused or Preparing, the new index plays, or playback stops when the
        // index is outside the list.
        if (playbackState != PlaybackState.Stopped) {
            playOrStop(index);
        } else if (playlist.isValidIndex(index)) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(intent);
        }
    }

    private void playOrStop(int index) {
        if (playlist.isValidIndex(index)) {
            playTrack(index);
        } else {
            processStopRequest();
        }
    }

    private void playTrack(int index) {
        // The index and item are set before TRACK_CHANGED and the title go out, and retries
        // restart at 0 for the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        currentUrl = null;
        retryCount = 0;
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(intent);
        setNowPlayingText(getCurrentTitle());
        openCurrent(true);
    }

    /**
     * Opens the current item or URL; it starts once prepared when play is true, else it is held
     * paused.
     */
    private void openCurrent(boolean play) {
        // Created on the first open and reused for every later item.
        if (player == null) {
            player = new AudioPlayer(this, this);
        }
        // The old item's position chain stops; it starts again when the new item starts playing.
        handler.removeCallbacks(positionUpdater);
        playWhenPrepared = play;
        setPlaybackState(PlaybackState.Preparing);
        // The notification goes up before opening, so the service is already in the foreground
        // while preparing.
        updatePlaybackState(getString(R.string.audio_notification_preparing), 0);
        try {
            if (currentUrl != null) {
                player.open(this, currentUrl, false, false);
            } else {
                player.open(this, getSource(currentItem), currentItem.isAsset(), isLiveStream());
            }
        } catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    /**
     * An asset's path below the playlist's folder, else the cached file of a downloaded item,
     * else the item's file path or URL.
     */
    private String getSource(AudioItem item) {
        String source = item.uri;
        // Null when no cache is registered under that name, and remote items then play from their
        // uri.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0) {
            // Example: folder "rock" and uri "song.mp3" give "rock/song.mp3" under assets; an
            // empty folder leaves the uri as it is.
            source = playlist.folder + "/" + source;
        } else if (!item.isAsset() && cache != null && cache.isDownloaded(item.uri)) {
            // A remote item counts as downloaded when the cache holds it pinned or DOWNLOADED, and
            // the player then reads the cache file.
            source = cache.getFilePath(item.uri);
        }
        return source;
    }

    private boolean isLiveStream() {
        // URL tracks never count, whatever they stream.
        return currentUrl == null && currentItem != null && currentItem.type.isLiveStream();
    }

    private void resume() {
        tryToGetAudioFocus();
        // An unprepared player is set to play once prepared instead, and the state is Preparing
        // until onPrepared.
        if (player != null && player.isPrepared()) {
            setPlaybackState(PlaybackState.Playing);
            startPlayback();
            updatePlaybackState(getString(R.string.audio_notification_playing), player.getCurrentPosition());
        } else {
            playWhenPrepared = true;
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /**
     * Starts the prepared player at the volume focus allows. Without focus it waits, and
     * onGainedAudioFocus starts it.
     */
    void startPlayback() {
        if (player == null) {
            return;
        }
        // Without focus the state is left as it is, and the player waits paused for
        // onGainedAudioFocus.
        if (audioFocus == FocusState.NoFocus) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        // Set on every call, so regaining full focus after a duck restores volume 1.0.
        player.setVolume(audioFocus == FocusState.CanDuck ? DUCK_VOLUME : 1.0f);
        // If the player is already playing, only the volume changes, and the position chain keeps
        // running.
        if (!player.isPlaying()) {
            player.start();
            onPlaybackStarted();
        }
    }

    private void playbackFailed() {
        // The message is built first from the current title; clients then see STATE_CHANGED
        // Stopped before the ERROR broadcast.
        String message = getString(R.string.error_unable_to_play, getCurrentTitle());
        processStopRequest();
        broadcastError(message);
    }

    // ---------------------------------------------------------------------------------------------
    // Playlist loading

    /**
     * Holds the play request, sends PLAYLIST_LOAD_INTENT and plays once the manager hands the
     * playlist to onPlaylistLoaded; the manager's PLAYLIST_NOT_LOADED drops the request.
     */
    private void requestPlaylist(Intent intent) {
        String title = intent.getStringExtra(EXTRA_TITLE);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The title shows while the playlist loads, before any track does.
        if (title != null && title.length() > 0) {
            setNowPlayingText(title);
        }
        pendingPlayIntent = intent;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no failure broadcast is awaited; the request then waits until a
        // matching playlist loads or another play replaces it.
        if (prefix != null) {
            // Only one load is watched at a time; a newer request replaces the earlier receiver.
            unregisterPlaylistManagerReceiver();
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    // One-shot: the receiver removes itself on the first failure it hears.
                    unregisterPlaylistManagerReceiver();
                    // Already null when a later play replaced the request or the playlist arrived,
                    // and then no error is sent.
                    if (pendingPlayIntent != null) {
                        String pendingTitle = pendingPlayIntent.getStringExtra(EXTRA_TITLE);
                        pendingPlayIntent = null;
                        broadcastError(getString(R.string.error_playlist_not_loaded,
                                pendingTitle != null ? pendingTitle : ""));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            if (loadIntent == null) {
                // A missing load intent takes the same failure path as a cancelled one.
                throw new PendingIntent.CanceledException();
            }
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A failed send drops the request and its receiver at once and reports the error with
            // the requested title.
            pendingPlayIntent = null;
            unregisterPlaylistManagerReceiver();
            broadcastError(getString(R.string.error_playlist_not_loaded, title != null ? title : ""));
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * A freshly loaded copy of the playlist the running service holds replaces it. The copy goes
     * on from the service's track (looked up as an item, then by uri) and keeps the service's
     * modes and player state. A play request waiting for this playlist plays from it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Read once, since instance can change while this runs on a manager's thread.
        AudioService service = instance;
        if (service != null && loaded != null) {
            // A waiting play request is handled first, posted to the main thread, whatever
            // playlist the service holds now.
            service.playWhenLoaded(loaded);
        }
        Playlist current = service != null ? service.playlist : null;
        // Nothing is adopted when no service or playlist is held, when the object is already the
        // held one, or when it is a different playlist.
        if (loaded == null || current == null || current == loaded || !current.isSamePlaylist(loaded)) {
            return;
        }
        AudioItem item = current.getCurrentItem();
        if (item != null) {
            // indexOf is tried first, then indexOfUri. If the held track is found at 4 in the
            // loaded list, say because a track was inserted before it, the copy goes on at 4 from
            // the held position.
            int index = loaded.indexOf(item);
            if (index == -1) {
                index = loaded.indexOfUri(item.uri);
            }
            // If neither lookup finds the track, the loaded copy keeps its own index and position.
            if (loaded.isValidIndex(index)) {
                loaded.currentIndex = index;
                loaded.position = current.position;
            }
        }
        // Modes and player state always come from the held playlist, overriding what the load
        // produced.
        loaded.shuffleMode = current.shuffleMode;
        loaded.repeatMode = current.repeatMode;
        loaded.playerState = current.playerState;
        // A play request that takes this playlist may set it again later on the main thread.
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
            // True only for a change into SHUFFLE: SEQUENTIAL to SHUFFLE draws a new order, while
            // SHUFFLE to SHUFFLE keeps the current one.
            boolean shuffleOn = current.shuffleMode != Playlist.ShuffleMode.SHUFFLE
                    && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE;
            current.shuffleMode = playlist.shuffleMode;
            current.repeatMode = playlist.repeatMode;
            if (shuffleOn) {
                current.shuffle();
            }
        }
    }

    /**
     * On the main thread: the play request waiting for this playlist (by PLAYLIST_ID) takes it.
     */
    private void playWhenLoaded(final Playlist loaded) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, so the pending request is checked again here; it
                // may have been cleared or replaced meanwhile.
                if (pendingPlayIntent != null && loaded.id != null
                        && loaded.id.equals(pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    unregisterPlaylistManagerReceiver();
                    // Set before processPlayRequest, which then finds the id matching and plays
                    // instead of requesting the playlist again.
                    playlist = loaded;
                    processPlayRequest(pendingPlayIntent);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Notification and broadcasts

    void updateNotification(String text) {
        // Shows no clock, whatever the state.
        showNotification(text, -1);
    }

    private void showNotification(String text, long time) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (time >= 0) {
            // A clock that started time ms ago: at 30000 ms, when is now minus 30 s, so the
            // chronometer reads 0:30 and counts on.
            builder.setWhen(System.currentTimeMillis() - time).setUsesChronometer(true);
        } else {
            builder.setShowWhen(false);
        }
        Notification notification = builder.build();
        // notify with the same id replaces the foreground notification's content.
        if (foreground) {
            notificationManager.notify(R.id.audio_player_notification, notification);
        } else {
            startForeground(R.id.audio_player_notification, notification);
            foreground = true;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // Read once into a local, since onPlaylistLoaded may swap the volatile field meanwhile.
        Playlist list = playlist;
        if (list != null) {
            list.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Playlist list = playlist;
        // Only real positions of playlist tracks are stored; a -1 from an unprepared player and
        // URL positions are broadcast but not kept.
        if (list != null && currentUrl == null && position >= 0) {
            list.position = position;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /**
     * The screens' receivers filter on CATEGORY_DEFAULT.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Binder calls

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    /**
     * True while the current item comes over the network rather than from assets or a file.
     */
    boolean isStreaming() {
        return playbackState != PlaybackState.Stopped
                && (currentUrl != null || (currentItem != null && currentItem.isShareableUrl()));
    }

    /**
     * -1 while nothing is prepared.
     */
    int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 while nothing is prepared, and for a live stream.
     */
    int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // Ignored for a live stream and before preparation.
        if (player != null && player.supportsAction(Controls.PlayerAction.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the list without changing the item the player holds or its state.
        this.playlist = playlist;
    }

    /**
     * The item the player holds; null before the first track and while a URL plays.
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The current item's title, else its source; the URL's title for a URL.
     */
    String getCurrentTitle() {
        if (currentItem != null) {
            // An empty title falls back to the uri; for a URL track the text is whatever
            // setNowPlayingText last set, the TITLE or the URL.
            return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        }
        return nowPlayingText;
    }

    void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
