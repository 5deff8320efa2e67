package id.galvoro.alkahfi0011010;

/**
 * A finished download: the URL it came from and the file it is in.
 */
public class DownloadResult {
    public final String url;
    public final String path;

    public DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
