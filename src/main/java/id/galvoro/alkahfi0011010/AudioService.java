/*
 * Drives one MediaPlayer through the service's states. play builds and prepares a fresh player;
 * setState starts, pauses or releases it; and end tears down player, focus and notifications
 * together. Handlers such as handlePlay, skip and rewind act on the current URL and state, while a
 * subclass supplies the actions, notification ids and focus calls. A focus loss pauses with
 * pausedByFocusLoss set, and the next focus gain resumes only while that flag holds. The playlist
 * is static, so it can be handed over from any thread.
 */
package id.galvoro.alkahfi0011010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with a MediaPlayer, shows a notification with buttons for the
 * subclass's actions, and keeps the playlist that SKIP moves through. PLAY and URL intents carry
 * the track's URL and title in EXTRA_URL and EXTRA_TITLE.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Keys for the track URL and title, shared with the screen that starts playback.
     */
    static final String EXTRA_URL = "com.example.audioapp.extra.URL";
    static final String EXTRA_TITLE = "com.example.audioapp.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * Handed on by the playlist managers from their worker threads.
     */
    private static volatile Playlist playlist = null;

    /**
     * Preparing is set directly by play, not through setState, so no start or pause is sent to an
     * unprepared player.
     */
    PlaybackState state = PlaybackState.Stopped;
    AudioFocusState focusState = AudioFocusState.UNFOCUSED;
    AudioFocusManager focusManager;
    AudioPlayer player;

    private String url;
    private String title = "";
    private String notificationText = "";
    private String textBeforePause = "";
    private boolean pausedByFocusLoss = false;
    private NotificationManager notificationManager;

    abstract int getForegroundId();

    abstract int getNotificationId();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onUrlChanged(String url);

    protected abstract void onDurationKnown(String url, long duration);

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackError();

    protected abstract void onPlaybackResumed();

    /**
     * Static, so the playlist can be replaced even when no service instance exists; the last call
     * of either method wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Handed the expanded playlist, whose tracks SKIP then moves through.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new AudioFocusManager(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        setState(PlaybackState.Stopped);
        releaseAudioFocus();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /**
     * Moves the player: Playing starts it, Paused pauses it, Stopped releases it.
     */
    void setState(PlaybackState newState) {
        // Without a player only the field changes. Stopped releases the player and drops the
        // reference, since a released MediaPlayer can no longer be used.
        if (player != null) {
            if (newState == PlaybackState.Playing) {
                player.mediaPlayer.start();
            } else if (newState == PlaybackState.Paused && state == PlaybackState.Playing) {
                player.mediaPlayer.pause();
            } else if (newState == PlaybackState.Stopped) {
                player.mediaPlayer.release();
                player = null;
            }
        }
        state = newState;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    String getTitle() {
        return title;
    }

    /**
     * In the foreground while playing; otherwise a plain notification under getNotificationId.
     */
    void showNotification() {
        // The middle button follows the state: Pause while playing, Play otherwise.
        boolean playing = state == PlaybackState.Playing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_rew, "Rewind", actionIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, "Skip", actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", actionIntent(getStopAction()));
        Notification notification = builder.build();
        if (playing) {
            // Only one of the two notifications shows: the plain one is cancelled before going
            // foreground, and the foreground one is removed before the plain one is posted.
            notificationManager.cancel(getNotificationId());
            startForeground(getForegroundId(), notification);
        } else {
            stopForeground(true);
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A URL other than the current one is prepared and played once prepared. Without a URL, or
     * with the current one, a paused track resumes and a stopped one starts again.
     */
    void handlePlay(Intent intent) {
        String newUrl = intent.getStringExtra(EXTRA_URL);
        // With track A paused, a PLAY naming B starts B, and one naming A or none resumes A; with
        // A stopped, either of the latter restarts A.
        if (newUrl != null && !newUrl.equals(url)) {
            play(newUrl, intent.getStringExtra(EXTRA_TITLE));
        } else if (state == PlaybackState.Paused) {
            resume();
        } else if (state == PlaybackState.Stopped && url != null) {
            play(url, title);
        }
    }

    /**
     * Makes the intent's URL and title the current track; a different track stops the old one.
     */
    void handleUrl(Intent intent) {
        String newUrl = intent.getStringExtra(EXTRA_URL);
        if (newUrl != null && !newUrl.equals(url)) {
            // Stops and clears what the old track held, but starts nothing; a PLAY is still
            // needed.
            end();
            setTrack(newUrl, intent.getStringExtra(EXTRA_TITLE));
        }
    }

    private void setTrack(String newUrl, String newTitle) {
        url = newUrl;
        title = newTitle != null ? newTitle : "";
        onUrlChanged(newUrl);
    }

    private void play(String newUrl, String newTitle) {
        // Releases any old player first; onUrlChanged fires only on a new URL, so restarting the
        // current track does not report it.
        setState(PlaybackState.Stopped);
        if (!newUrl.equals(url)) {
            setTrack(newUrl, newTitle);
        }
        requestAudioFocus();
        final AudioPlayer preparing = new AudioPlayer();
        // Stored before preparing, so that end, setState and rewind act on this player while it
        // prepares.
        player = preparing;
        state = PlaybackState.Preparing;
        preparing.mediaPlayer.setAudioAttributes(getAudioAttributes());
        preparing.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Allows seeking from now on; onDurationKnown gets the current URL, and
                // MediaPlayer gives -1 for a stream with no known length.
                preparing.prepared = true;
                onDurationKnown(url, mp.getDuration());
                // Then comes the subclass's own onPrepared, as this abstract class declares the
                // listener but does not implement it.
                AudioService.this.onPrepared(mp);
            }
        });
        preparing.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                end();
                onPlaybackCompleted();
            }
        });
        preparing.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                end();
                onPlaybackError();
                // True marks the error handled, so MediaPlayer does not also call the completion
                // listener.
                return true;
            }
        });
        try {
            preparing.mediaPlayer.setDataSource(newUrl);
            preparing.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set or prepared ends playback and is reported like a player
            // error.
            end();
            onPlaybackError();
        }
    }

    /**
     * By the user, or by a focus loss, which a focus gain then undoes.
     */
    void pause(boolean byUser) {
        if (byUser) {
            // Cleared even when not playing, so a user pause during a focus-loss pause keeps the
            // next focus gain from resuming.
            pausedByFocusLoss = false;
        }
        if (state == PlaybackState.Playing) {
            setState(PlaybackState.Paused);
            pausedByFocusLoss = !byUser;
            // The text is kept for resume, and the title is shown while paused.
            textBeforePause = notificationText;
            setNotificationText(getTitle());
            showNotification();
        }
    }

    private void resume() {
        pausedByFocusLoss = false;
        // Focus is asked for again, since end or a focus loss may have left it unheld.
        requestAudioFocus();
        setState(PlaybackState.Playing);
        setNotificationText(textBeforePause);
        showNotification();
        onPlaybackResumed();
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Resumes a paused track, unless the intent names another one.
     */
    void playIfPaused(Intent intent) {
        String newUrl = intent.getStringExtra(EXTRA_URL);
        // A PLAY naming the paused track, or none, resumes it; one naming another track is ignored
        // here.
        if (state == PlaybackState.Paused && (newUrl == null || newUrl.equals(url))) {
            resume();
        }
    }

    /**
     * Plays the track after the current one in the playlist, if there is one.
     */
    void skip() {
        Playlist current = playlist;
        if (current != null) {
            // With tracks A, B, C, playing B plays C; playing C, or a URL not in the list, does
            // nothing, as the loop stops before the last index.
            for (int i = 0; i + 1 < current.tracks.size(); i++) {
                if (current.tracks.get(i).url.equals(url)) {
                    AudioItem next = current.tracks.get(i + 1);
                    play(next.url, next.title);
                    return;
                }
            }
        }
    }

    /**
     * Back to the start of the track.
     */
    void rewind() {
        if (player != null && player.supports(PlayerCapability.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    void stop() {
        end();
        onPlaybackStopped();
        // onDestroy then runs setState and releaseAudioFocus again, with no player left to
        // release.
        stopSelf();
    }

    /**
     * Shared by stop, completion, errors and track changes; it does not call onPlaybackStopped.
     */
    private void end() {
        setState(PlaybackState.Stopped);
        releaseAudioFocus();
        pausedByFocusLoss = false;
        stopForeground(true);
        notificationManager.cancel(getNotificationId());
    }

    void onFocusLost() {
        focusState = AudioFocusState.UNFOCUSED;
        // pause(false) does nothing unless playing, so the flag is set only for a track that was
        // actually playing.
        pause(false);
    }

    void onFocusGained() {
        focusState = AudioFocusState.FOCUSED;
        if (pausedByFocusLoss && state == PlaybackState.Paused) {
            resume();
        }
    }
}
