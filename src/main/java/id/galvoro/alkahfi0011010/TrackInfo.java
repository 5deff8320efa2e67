package id.galvoro.alkahfi0011010;

/**
 * What a track's metadata tells of it.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
