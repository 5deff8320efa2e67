package id.galvoro.alkahfi0011010;

import android.media.MediaPlayer;

/**
 * The MediaPlayer that AudioService plays a track through, with what it can do at the moment.
 */
class AudioPlayer {
    final MediaPlayer mediaPlayer = new MediaPlayer();
    boolean prepared = false;

    /**
     * Seeking needs prepared media with a known length; a live stream has none.
     */
    boolean supports(PlayerCapability capability) {
        return capability == PlayerCapability.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
