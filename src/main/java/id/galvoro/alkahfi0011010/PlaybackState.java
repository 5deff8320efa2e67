package id.galvoro.alkahfi0011010;

/**
 * Where AudioService's player is: AudioService.setState moves the player between these.
 */
public enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
}
