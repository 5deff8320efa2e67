package id.galvoro.alkahfi0011010;

/**
 * Told by an AudioCacheMap when an entry's status changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
