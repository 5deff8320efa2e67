package id.galvoro.alkahfi0011010;

/**
 * One entry of an AudioCacheMap: where the audio of a URL is downloaded to, whether it is there
 * (the flag), its download status and progress.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean flag = false;
    public Status status = Status.READY;
    public int progress = 0;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
