package id.galvoro.alkahfi0011010;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService; replies
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        try {
            AudioCacheMap map = readMap(filename);
            if (stopped) {
                reply("CANCELLED", intent.getExtras());
            } else {
                AudioCacheService.putCacheMap(filename, map);
                reply("LOADED", intent.getExtras());
            }
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", intent.getExtras());
        } catch (Exception e) {
            reply("ERROR", intent.getExtras());
        }
    }
}
