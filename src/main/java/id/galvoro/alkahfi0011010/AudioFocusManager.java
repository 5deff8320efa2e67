/*
 * Wraps the system AudioManager for AudioService. Focus requests and releases report true only
 * when granted, and focus changes delivered to this listener become the service's onFocusGained or
 * onFocusLost.
 */
package id.galvoro.alkahfi0011010;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for the audio focus on AudioService's behalf and tells the service when
 * the focus is lost or gained again.
 */
class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusManager(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The AudioFocusRequest form carries its own listener; the stream-type form registers this
     * object and is released with the no-argument abandonFocus.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Other positive values, such as the transient gains, are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.onFocusGained();
        } else if (focusChange < 0) {
            // AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT and ..._CAN_DUCK are all negative.
            service.onFocusLost();
        }
    }
}
