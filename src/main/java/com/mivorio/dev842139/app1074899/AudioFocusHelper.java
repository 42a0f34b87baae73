/*
 * Wraps AudioManager's two focus APIs: the stream-based request used before API 26, and the
 * AudioFocusRequest form that AudioService builds with this helper as its listener on API 26 and
 * later. In both forms the helper is the listener, so focus changes arrive at onAudioFocusChange.
 * They are then turned into the service's onGainedAudioFocus and onLostAudioFocus calls.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons audio focus for AudioService and passes focus changes on to it. Each call
 * returns true when the AudioManager granted it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /**
     * Before API 26: focus for the whole stream, gained for an unknown time.
     */
    boolean requestAudioFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestAudioFocus(AudioFocusRequest request) {
        // Before API 26 the request form always returns false without calling AudioManager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonAudioFocus() {
        // Abandons the stream-form request, which is matched by the listener this helper
        // registered.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonAudioFocusRequest(AudioFocusRequest request) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Each loss maps to the pair (canDuck, transient): LOSS_TRANSIENT_CAN_DUCK gives (true,
        // true), LOSS_TRANSIENT gives (false, true) and LOSS gives (false, false); other codes are
        // ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.onLostAudioFocus(true, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.onLostAudioFocus(false, true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.onLostAudioFocus(false, false);
                break;
            default:
                break;
        }
    }
}
