package id.galvoro.alkahfi0011010;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The IntentServices that do AudioCacheService's work. Each replies with local broadcasts named
 * "id.galvoro.alkahfi0011010.<its class name>.broadcast.<reply>", and work still to do once it is
 * stopped ends CANCELLED.
 */
abstract class AudioCacheTask extends IntentService {
    static final String EXTRA = "id.galvoro.alkahfi0011010.extra.";
    private static final int FOREGROUND_ID = 3;

    volatile boolean stopped = false;
    private final boolean foreground;

    /**
     * A foreground task is one started with startForegroundService: it shows a notification on
     * AudioCacheService's channel.
     */
    AudioCacheTask(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(FOREGROUND_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    void reply(String reply, Bundle extras) {
        Intent intent = new Intent("id.galvoro.alkahfi0011010." + getClass().getSimpleName() + ".broadcast." + reply);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Throws FileNotFoundException when there is no such private file.
     */
    AudioCacheMap readMap(String filename) throws IOException, JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
            map.readJson(Playlist.PlaylistLoader.readText(in));
        }
        return map;
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException, JSONException {
        try (FileOutputStream out = new FileOutputStream(getFileStreamPath(filename))) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }
}
