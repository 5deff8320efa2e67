package id.galvoro.alkahfi0011010;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to the private file of that name; replies SAVED,
 * CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheTask {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (stopped) {
                reply("CANCELLED", intent.getExtras());
            } else {
                writeMap(filename, map);
                reply("SAVED", intent.getExtras());
            }
        } catch (Exception e) {
            reply("ERROR", intent.getExtras());
        }
    }
}
