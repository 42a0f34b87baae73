/*
 * Specialises AudioService for a soundboard. It supplies the action strings, the audio usage and
 * content type, and an audio-focus request, and onStartCommand routes each known action to the
 * base class's process methods. A play request while already Playing seeks to 0 first, so the
 * sound restarts. onCreate registers a receiver that turns "audio becoming noisy" into a PAUSE
 * handled right here, and onDestroy unregisters it. Focus is requested and given up through
 * audioFocusHelper, with audioFocus recording the outcome. onPrepared marks the state Playing,
 * updates the notification and then starts playback.
 */
package com.mivorio.dev842139.app1074899;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily by getAudioFocusRequest and then reused, so requesting and abandoning focus on
     * Android O and later use the same request object, as AudioManager requires.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    //BroadcastReceiver that pauses playback when the audio output becomes noisy.
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //pause audio on ACTION_AUDIO_BECOMING_NOISY
            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev842139.app1074899.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev842139.app1074899.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // Calling onStartCommand directly runs the pause synchronously in this service
                // instead of sending a new start request; flags and startId of 0 are not used by
                // the dispatch.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev842139.app1074899.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev842139.app1074899.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev842139.app1074899.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev842139.app1074899.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev842139.app1074899.soundboard.action.REWIND";
    }

    /**
     * The URL and playback-state callbacks from the base class are no-ops here, so the service
     * adds nothing on those events.
     */
    @Override
    protected final void onUrlChanged(String url) {

    }

    @Override
    protected final void updatePlaybackState(String state, long time) {

    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // Transient focus that may duck, with delayed gain allowed;
            // setWillPauseWhenDucked(true) stops the system from ducking on its own and sends the
            // loss to audioFocusHelper instead.
            audioFocusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getAudioAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(audioFocusHelper)
                            .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void processPlayRequest(Intent intent) {
        //SOUNDBOARD:
        //With the soundboard, a play request while a sound is already playing
        //restarts that sound from the beginning

        if (playbackState == PlaybackState.Playing) {
            if (player != null) {
                // Players that can't seek simply go on without the restart.
                if (player.supportsAction(Controls.PlayerAction.SEEK_TO)) {
                    player.seekTo(0);
                }
            }
        }

        // The base class still handles the play request after the rewind.
        super.processPlayRequest(intent);
    }

    @Override
    final void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == FocusState.Focused) {
                // audioFocus becomes NoFocus only when the helper reports success, so a failed
                // abandon keeps it Focused and a later call tries again.
                if (audioFocusHelper != null && audioFocusHelper.abandonAudioFocusRequest(getAudioFocusRequest())) {
                    audioFocus = FocusState.NoFocus;
                }
            }
        } else {
            if (audioFocus == FocusState.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.abandonAudioFocus()) {
                        audioFocus = FocusState.NoFocus;
                    }
                }
            }
        }
    }

    @Override
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Already holding focus means no new request is made.
            if (audioFocus != FocusState.Focused) {
                if (audioFocusHelper != null && audioFocusHelper.requestAudioFocus(getAudioFocusRequest())) {
                    audioFocus = FocusState.Focused;
                }
            }
        } else {
            if (audioFocus != FocusState.Focused) {
                // Before Android O, focus is requested for the music stream rather than with a
                // request object.
                if (audioFocusHelper != null && audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = FocusState.Focused;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(SoundboardService.this);
    }

    //==============================================================================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and any action not listed below fall through without effect.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1074899.soundboard.action.PLAY".equals(action)) {
                this.processPlayRequest(intent);
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.PAUSE".equals(action)) {
                this.processPauseRequest(true);
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.SKIP".equals(action)) {
                this.processSkipRequest();
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.STOP".equals(action)) {
                this.processStopRequest();
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.REWIND".equals(action)) {
                this.processRewindRequest();
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.URL".equals(action)) {
                this.processUrlRequest(intent);
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.processPauseIfPlayingRequest();
            } else if ("com.mivorio.dev842139.app1074899.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.processPlayIfPausedRequest(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //connect to BroadcastReceiver for becoming noisy
        try {
            // Registered on the application context; the same context must be used to unregister
            // it in onDestroy. A failure here is swallowed, and the service still starts.
            getApplicationContext().registerReceiver(
                    becomingNoisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
            //probably already registered
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //disconnect from BroadcastReceiver for becoming noisy
        try {
            // Any exception, such as the receiver not being registered, is swallowed so that
            // destroy always completes.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception ex) {
            //probably not registered
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state is set to Playing before the notification text and the playback start, so both
        // already see the new state.
        this.setPlaybackState(PlaybackState.Playing);

        this.updateNotification(this.getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        this.startPlayback();
    }
}
