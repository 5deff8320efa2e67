/*
 * Robolectric tests that drive SoundboardService through start-command intents and check its
 * playback state, the shadow MediaPlayer's state, the foreground notification text, audio focus
 * and self-stopping. setUp registers the two test URLs with the shadow player and creates a fresh
 * service for each test. Each command goes through send, which delivers the intent and then idles
 * the main looper, so work the service posts has run before the assertions. Helpers read the
 * shadows of the service, its player and its AudioManager.
 */
package id.galvoro.alkahfi0011010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * send appends the command name to this prefix, so "PLAY" becomes the action ending in
     * ".PLAY".
     */
    private static final String ACTION = "com.example.audioapp.soundboard.action.";
    private static final String FIRST = "http://127.0.0.1/18-001.mp3";
    private static final String SECOND = "http://127.0.0.1/18-002.mp3";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String url : new String[] {FIRST, SECOND}) {
            // Each URL gets a 60000 ms duration and a 0 ms preparation delay, because the shadow
            // player by default fails on a data source it has no media info for.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // create() runs only onCreate, and every command afterwards arrives through startCommand.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private void send(String action, String url, String title) {
        Intent intent = new Intent(ACTION + action);
        // A title is sent only together with a URL, so commands such as PAUSE or SKIP carry only
        // their action.
        if (url != null) {
            intent.putExtra("com.example.audioapp.extra.URL", url);
            intent.putExtra("com.example.audioapp.extra.TITLE", title);
        }
        controller.withIntent(intent).startCommand(0, 0);
        // Running the queued main-looper work lets posted steps, such as the zero-delay prepare
        // completion, finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String foregroundText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // This throws NullPointerException if the service never called startForeground, so call it
        // only after a PLAY.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ShadowMediaPlayer.State playerState() {
        // This reads the service's player field directly, so it cannot be used after STOP, when
        // the player is null.
        return shadowOf(service.player.mediaPlayer).getState();
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // This returns the listener from the most recent focus request, so a PLAY must come first.
        return shadowOf(audioManager).getLastAudioFocusRequest().listener;
    }

    @Test
    public void playPauseResumeAndStop() {
        send("PLAY", FIRST, "Al-Kahfi 1");
        assertEquals(PlaybackState.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertEquals("Al-Kahfi 1 (playing)", foregroundText());
        assertEquals(AudioFocusState.FOCUSED, service.focusState);

        send("PAUSE", null, null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        // Pausing takes the service out of the foreground without stopping it.
        assertTrue(shadowOf(service).isForegroundStopped());

        send("PLAY_IF_PAUSED", null, null);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertEquals("Al-Kahfi 1 (playing)", foregroundText());

        send("PAUSE_IF_PLAYING", null, null);
        assertEquals(PlaybackState.Paused, service.state);

        send("STOP", null, null);
        assertEquals(PlaybackState.Stopped, service.state);
        // STOP drops the player, abandons focus, clears all notifications and stops the service
        // itself.
        assertNull(service.player);
        assertEquals(AudioFocusState.UNFOCUSED, service.focusState);
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playWhilePlayingAndRewindGoBackToTheStart() {
        send("PLAY", FIRST, "Al-Kahfi 1");
        // idleFor advances the shadow clock, and the started player's position moves with it: 5
        // seconds gives 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(5000, service.player.mediaPlayer.getCurrentPosition());

        // A PLAY for the URL already playing restarts from 0 rather than continuing from 5000.
        send("PLAY", FIRST, "Al-Kahfi 1");
        assertEquals(0, service.player.mediaPlayer.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());

        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // After 3 more seconds the position is about 3000 ms, and REWIND must bring it back to 0.
        send("REWIND", null, null);
        assertEquals(0, service.player.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void skipPlaysTheNextTrackOfThePlaylistAndUrlNamesTheTrackToPlay() {
        Playlist playlist = new Playlist("kahfi", "Al-Kahfi");
        playlist.tracks.add(new AudioItem(FIRST, "Al-Kahfi 1", "", "audio"));
        playlist.tracks.add(new AudioItem(SECOND, "Al-Kahfi 2", "", "audio"));
        // Handing the playlist to AudioService gives SKIP an order of tracks, in which the URL
        // marks the current one.
        AudioService.onPlaylistLoaded(playlist);

        // URL only selects a track, so the state stays Stopped until a PLAY without a URL starts
        // it.
        send("URL", FIRST, "Al-Kahfi 1");
        assertEquals(PlaybackState.Stopped, service.state);
        send("PLAY", null, null);
        assertEquals("Al-Kahfi 1 (playing)", foregroundText());

        // Another track stops this one, leaving no notification and no focus.
        send("URL", SECOND, "Al-Kahfi 2");
        assertEquals(PlaybackState.Stopped, service.state);
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(AudioFocusState.UNFOCUSED, service.focusState);
        send("URL", FIRST, "Al-Kahfi 1");
        send("PLAY", null, null);

        send("SKIP", null, null);
        assertEquals("Al-Kahfi 2 (playing)", foregroundText());
        // SKIP moved the player's data source from FIRST to SECOND as well as updating the title.
        assertEquals(DataSource.toDataSource(SECOND), shadowOf(service.player.mediaPlayer).getDataSource());

        // The last track has no next one.
        send("SKIP", null, null);
        // SKIP on the last track leaves the title and the Playing state as they were.
        assertEquals("Al-Kahfi 2", service.getTitle());
        assertEquals(PlaybackState.Playing, service.state);
    }

    @Test
    public void focusLossAndNoiseInterruptPlayback() {
        send("PLAY", FIRST, "Al-Kahfi 1");
        AudioManager.OnAudioFocusChangeListener listener = focusListener();
        // The focus listener is the service's own focusManager field, so calling it directly
        // exercises the service's focus handling.
        assertSame(service.focusManager, listener);

        // A transient loss pauses playback, and the following gain resumes only a pause that the
        // loss caused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.state);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.state);

        // A pause by the user during a focus loss is kept when the focus comes back.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send("PAUSE", null, null);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.state);
        send("PLAY", null, null);

        // Unplugged headphones pause, and a later focus gain does not undo a pause it did not make.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast reaches the receiver through the main looper, hence the idle before
        // checking the state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, service.state);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.state);
    }

    @Test
    public void ignoredIntentsChangeNothingAndABoundClientGetsTheService() {
        send("PLAY", FIRST, "Al-Kahfi 1");
        // A null intent, like the unknown action below, must leave the current playback untouched.
        service.onStartCommand(null, 0, 0);
        send("UNKNOWN", FIRST, "Al-Kahfi 1");
        assertEquals(PlaybackState.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());

        // onBind hands back a ServiceBinder whose getService returns the very instance the
        // controller built.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        assertSame(service, binder.getService());
    }
}
