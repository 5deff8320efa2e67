/*
 * Plays soundboard audio as a subclass of AudioService, mapping the action strings of start
 * intents to the base class's playback methods. Audio focus goes through focusManager, using a
 * lazily built AudioFocusRequest on Android O and later and the stream-based call before that,
 * while focusState records success so repeated requests and releases are skipped. A receiver
 * registered in onCreate turns the audio-becoming-noisy broadcast into a PAUSE intent routed back
 * through onStartCommand. Once the MediaPlayer is prepared, the state becomes Playing and a
 * notification is shown.
 */
package id.galvoro.alkahfi0011010;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getForegroundId() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    protected final void onUrlChanged(String url) {
    }

    @Override
    protected final void onDurationKnown(String url, long duration) {
    }

    /**
     * Each action string returned here must equal the one tested in onStartCommand, or intents
     * built from it fall through unhandled.
     */
    @Override
    public final String getPlayAction() {
        return "com.example.audioapp.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.audioapp.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.audioapp.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.audioapp.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.audioapp.soundboard.action.REWIND";
    }

    /**
     * Gets the audio focus request object, initializing it when first called.
     */
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so releaseAudioFocus hands abandonFocus the same request object
        // that requestFocus received.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState changes only when focusManager reports success; a null manager or a
            // refused request leaves it unchanged, so the next call tries again.
            if (focusState != AudioFocusState.FOCUSED && focusManager != null
                    && focusManager.requestFocus(getAudioFocusRequest())) {
                focusState = AudioFocusState.FOCUSED;
            }
        } else {
            if (focusState != AudioFocusState.FOCUSED && focusManager != null
                    && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioFocusState.FOCUSED;
            }
        }
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Release is attempted only while focus is held, and focusState is cleared only if
            // abandoning succeeds.
            if (focusState == AudioFocusState.FOCUSED && focusManager != null && focusManager.abandonFocus(getAudioFocusRequest())) {
                focusState = AudioFocusState.UNFOCUSED;
            }
        } else {
            if (focusState == AudioFocusState.FOCUSED && focusManager != null && focusManager.abandonFocus()) {
                focusState = AudioFocusState.UNFOCUSED;
            }
        }
    }

    @Override
    final void handlePlay(Intent intent) {
        // Playing again while already Playing restarts the clip from the start when the player can
        // seek; for example, a play intent two seconds into a sound jumps back to 0 before the
        // base class handles it.
        if(state == PlaybackState.Playing && player != null && player.supports(PlayerCapability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.handlePlay(intent);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause is handed straight to onStartCommand in this instance, with an extra
                // asking that it be ignored when playback is already stopped.
                Intent i = new Intent("com.example.audioapp.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.example.audioapp.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered and later unregistered on the application context so both calls use the
            // same context; any failure here is swallowed.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation finishing means playback has begun, so the state, notification text and
        // notification are updated together.
        setState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action leaves playback untouched.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audioapp.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.example.audioapp.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.audioapp.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.audioapp.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.audioapp.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.audioapp.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.example.audioapp.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.audioapp.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }
}
