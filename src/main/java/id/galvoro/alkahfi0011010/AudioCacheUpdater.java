package id.galvoro.alkahfi0011010;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the open one; replies SAVED, CANCELLED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends AudioCacheTask {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"id.galvoro.alkahfi0011010.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            if (stopped) {
                reply("CANCELLED", intent.getExtras());
                return;
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            writeMap(filename, map);
            reply("SAVED", intent.getExtras());
        } catch (Exception e) {
            reply("ERROR", intent.getExtras());
        }
    }
}
