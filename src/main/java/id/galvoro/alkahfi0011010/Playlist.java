package id.galvoro.alkahfi0011010;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's header (id, title and the rest) and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artworkUri;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
