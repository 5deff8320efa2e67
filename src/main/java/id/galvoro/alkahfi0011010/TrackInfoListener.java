package id.galvoro.alkahfi0011010;

/**
 * Told, on the main thread, what a track's metadata holds.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
