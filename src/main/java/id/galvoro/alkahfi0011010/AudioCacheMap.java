/*
 * Holds download entries in insertion order under a size cap. Once the cap is passed it evicts the
 * first-added entry, deleting that entry's file only if it is flagged and has a path. Entries are
 * got or created by key under the map's lock, and status listeners are called after the lock is
 * released. toJson and readJson keep entry order across a save and a load.
 */
package id.galvoro.alkahfi0011010;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloaded audio keyed by URL, oldest entry first. Past its capacity the oldest entry goes,
 * its downloaded file is deleted and deleteListener told. Saved and loaded as JSON by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    /**
     * Told the evicted key, the path it tried to delete, and whether File.delete returned true.
     */
    public interface CacheDeleteListener {
        void onCacheDelete(String key, String filename, boolean success);
    }

    /**
     * Capacity 0 makes every put evict the entry just added, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Where downloads go: a folder of the app's storage, set by AudioCacheService, which has the
     * Context that the map has not.
     */
    static String directory = "";

    /**
     * Both listeners are read once into a local before use, so a swap to null between the check
     * and the call cannot reach the call.
     */
    volatile CacheDeleteListener deleteListener;
    volatile StatusListener statusListener;
    /**
     * Insertion-ordered, so putting an existing key again keeps its place; only new keys go to the
     * end and push the first one out.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion: with capacity 2, a third key makes size 3, so the
                // first-added entry is removed.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.flag && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onCacheDelete(eldest.getKey(), item.path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes the other map's entries, except where this map's entry is downloaded and the other's
     * is not.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other, so neither changes while entries are copied; the same
        // CacheItem objects are put, not copies, so later edits through one map show in the other.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Keeps a downloaded entry of ours only against an undownloaded one; when both are
                // downloaded, theirs wins.
                if (mine == null || !mine.flag || entry.getValue().flag) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // The comparison and the write share the lock; the listener is called outside it, and
            // only on a real change.
            changed = item.status != status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getFilename(String key) {
        String path = getPath(key);
        // The last path segment, so "/d/a.mp3" gives "a.mp3"; an empty path gives an empty name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    public void updateItem(String key, int percent, CacheItem.Status status) {
        // The two steps take the lock separately, so another thread can see the new progress
        // before the new status.
        setProgress(key, percent);
        setStatus(key, status);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file in the directory named after the whole URL, so that two URLs never share one.
     */
    public String getDownloadPath(String url) {
        try {
            return new File(directory, URLEncoder.encode(url, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                    .put("flag", item.flag).put("status", item.status.name()).put("progress", item.progress));
        }
        return array.toString();
    }

    synchronized void readJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Goes through item, so a key already present keeps its place and is overwritten, and
            // new keys may evict older ones. A missing field or an unknown status name throws,
            // leaving the entries read before it in place.
            CacheItem item = item(entry.getString("key"));
            item.path = entry.getString("path");
            item.flag = entry.getBoolean("flag");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
        }
    }
}
