/*
 * Declares the calls a client bound to the audio cache can make: pointing it at another cache file
 * or merging one in, requesting and cancelling URL downloads, deleting an entry, and reading or
 * setting one entry's path, flag, status and progress by its key.
 */
package id.galvoro.alkahfi0011010;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client.
 */
public interface AudioCacheControl {
    void switchCacheFile(String name);

    void mergeFile(String filename);

    boolean download(String url);

    boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getCacheItem(String key);

    String getCacheDirectory();

    boolean isItemTracked(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFilename(String key);

    void setItemFlag(String key, boolean flag);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int percent);

    void updateItem(String key, int percent, CacheItem.Status status);
}
