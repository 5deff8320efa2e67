package id.galvoro.alkahfi0011010;

/**
 * One track of a playlist: the file or URL it plays from, its title, details and type.
 */
public class AudioItem {
    public String url;
    public String title;
    public String details;
    public String type;

    public AudioItem(String url, String title, String details, String type) {
        this.url = url;
        this.title = title;
        this.details = details;
        this.type = type;
    }
}
