/*
 * Keeps one in-memory audio cache map as the current cache, named by a cache filename, and drives
 * separate worker services that load, save and update cache files and download audio. Work is
 * started by sending intents to those services. Their replies come back through four
 * local-broadcast receivers that are registered in onCreate, and each receiver updates the shared
 * state (savingFilename, loadingFilename, queuedFilename, pendingDownloads, activeDownloads) and
 * then re-broadcasts the outcome under AudioCache.broadcast actions. Each download the service
 * starts raises activeDownloads and shows the foreground notification. When the counter falls back
 * to zero, the cache is saved if it changed and foreground mode ends. A static registry of named
 * cache maps lets code elsewhere in the process fetch a map by its filename.
 */
package id.galvoro.alkahfi0011010;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves bound clients through ServiceBinder, which lets them call the AudioCacheControl methods
 * directly. It also accepts started commands in onStartCommand. All its state lives on the main
 * thread, where the receivers and listeners deliver their callbacks.
 */
public class AudioCacheService
    extends Service
    implements AudioCacheControl
{
    /**
     * Capacity handed to every AudioCacheMap that this service creates.
     */
    static int getDefaultCapacity() { return 1024; }

    /**
     * Static, so it outlives a single service instance. It stays null until the first putCacheMap,
     * which creates it as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Handles replies from the saver service. A reply only counts when its FILENAME equals
     * savingFilename, so a reply for a save that has since been superseded is dropped. Every
     * outcome clears savingFilename, which allows the next save, and then starts any load that was
     * waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,Intent intent)
        {
            final String action = intent.getAction();

            if ("id.galvoro.alkahfi0011010.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // Only a successful save moves lastSaveMillis. After a cancel or an error,
                        // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                        lastSaveMillis = System.currentTimeMillis();
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            // loadFile itself clears queuedFilename when the name matches, so the
                            // reset on the next line is a second guard.
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // The error broadcast carries an empty FILE, so listeners cannot tell
                        // which cache file failed to save.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            loadFile(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a finished download in a cache file
     * that is no longer current. KEY is the download URI and PATH is the local file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,Intent intent)
        {
            final String action = intent.getAction();
            String key = null;

            if ("id.galvoro.alkahfi0011010.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.KEY");
                final String path = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY",false);
                if (key != null && key.length() > 0) {
                    // The autoplay PendingIntent is fired before the bookkeeping below. If its
                    // creator has cancelled it, send throws CanceledException, which is ignored.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // A key counts against activeDownloads only if it is still in
                    // pendingDownloads. Otherwise the DOWNLOADED broadcast goes out without
                    // touching the counter.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // pendingDownloads goes back to null when it empties, and this is why
                            // every reader checks it for null.
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key,path);
                        // The counter is clamped at zero. Reaching zero writes any unsaved changes
                        // and removes the foreground notification.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key,path);
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader, which works in two modes chosen by MERGE_AND_DELETE.
     * In merge mode, started by mergeFile, the loaded file is folded into the current cache. In
     * plain mode, started by loadFile, a switch to the current file is completed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,Intent intent)
        {
            final String action = intent.getAction();
            if ("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteFile = false;
                    boolean merge = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.MERGE_AND_DELETE",false);
                    if (merge) {
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // Adopt the loaded cache under the current name, merged with
                                // the current entries, and delete the loaded cache's file.
                                final AudioCacheMap otherCache = getCacheMap(filename);
                                if (otherCache != null) {
                                    otherCache.deleteListener = deleteListener;
                                    otherCache.statusListener = broadcastStatusListener;
                                    // The entries of the in-memory cache are merged into the
                                    // loaded map, and the loaded map then becomes the current
                                    // cache. The identity check skips merging a map into itself.
                                    if (otherCache != cache && cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                    cache = otherCache;
                                    // The merged map is registered under the current name, so
                                    // later lookups of currentFilename return it instead of the
                                    // old map.
                                    putCacheMap(currentFilename,cache);
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The loaded file's storage is deleted asynchronously, and
                                        // the delete result is ignored.
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override public void onDeleteResult(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // Marking the name as not found stops mergeFile from loading
                                    // it again. Removing it from the registry drops the stale map.
                                    markNotFound(AudioCacheService.this,filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    deleteFile = true;
                                }
                            }
                        }
                    } else {
                        // Only a reply for the file that is still current is applied. A reply for
                        // a file the service has switched away from is ignored.
                        if (filename.equals(currentFilename)) {
                            // Looks the name up again in the registry. If the registry holds a
                            // different map object than cache, the in-memory entries are merged
                            // into that map and it becomes current.
                            setCurrentFile(filename,true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Marks the loaded state as changed, so the next saveIfChanged writes
                            // it back.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing the name lets loadFile start another load of the same file.
                            loadingFilename = "";
                        }
                    }
                    // After a merge, the change time moves so that the merged map gets saved under
                    // the current name. LOADED is broadcast with the name of the file that was
                    // merged in.
                    if (deleteFile) {
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                // A cancel matters only for the file being loaded right now.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.MERGE_AND_DELETE",false);
                // In merge mode, a missing file is only remembered as not found, so later
                // mergeFile calls skip it. No broadcast is sent.
                if (merge) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.MERGE_AND_DELETE",false);
                // Merge-mode errors are dropped without marking the file, so a later mergeFile
                // call can try it again.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. AUDIO_CACHE_FILENAME names the cache file that was current
     * when the download was requested. An event is applied to the in-memory cache if that file is
     * still current or if the current cache tracks the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context,Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.AUDIO_CACHE_FILENAME");
            // A missing filename counts as not current.
            final boolean current = filename != null ? filename.equals(currentFilename) : false;
            boolean active = false;

            // DOWNLOADING adds the key to pendingDownloads but leaves activeDownloads unchanged.
            // The counter was already raised when the download was requested.
            if ("id.galvoro.alkahfi0011010.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        final String path = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.TO_PATH");
                        cache.setStatus(key,CacheItem.Status.DOWNLOADING);
                        trackDownload(key);
                        broadcastDownloading(key,path);
                    }
                }
            }

            // This is a separate if rather than an else-if. The actions are distinct strings, so
            // at most one branch runs for each broadcast.
            if ("id.galvoro.alkahfi0011010.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        final String path = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.TO_PATH");
                        cache.setFlag(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // active is computed before the key is removed, because removing it makes
                        // isPending false.
                        active = current || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The short circuit decrements only for an active download. For example,
                        // with activeDownloads at 1 and the file still current, the counter drops
                        // to 0, which saves the cache and leaves foreground mode.
                        if (active && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // This also runs when the current cache happened to track the key. The
                    // requesting file gets its own record through AudioCacheUpdater, whose reply
                    // arrives in AudioCacheUpdaterReceiver.
                    if (!current) {
                        // Record in other cache
                        final String path = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.TO_PATH");
                        // Send Intent to AudioCacheUpdater to record the download
                        // in the cache file it came from.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent(
                                "id.galvoro.alkahfi0011010.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first. The three explicit puts that
                                // follow overwrite their keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("id.galvoro.alkahfi0011010.extra.AUDIO_CACHE_FILENAME",filename);
                            updaterIntent.putExtra("id.galvoro.alkahfi0011010.extra.KEY",key);
                            updaterIntent.putExtra("id.galvoro.alkahfi0011010.extra.PATH",path);
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        // Both values default to 0 when the downloader omits them.
                        long progressBytes = intent.getLongExtra("id.galvoro.alkahfi0011010.extra.PROGRESS_BYTES",0);
                        long totalBytes = intent.getLongExtra("id.galvoro.alkahfi0011010.extra.TOTAL_BYTES",0);
                        final String path = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = path;
                            // Takes the last path segment as the display name. For example,
                            // "/files/audio/a.mp3" gives "a.mp3". A backslash is tried only when
                            // there is no slash, and a path with neither separator is shown whole.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = path.substring(slash + 1);
                            }
                        }
                        final Notification notification =
                            getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        // When the file is current, the counter is decremented even if the key was
                        // never added to pendingDownloads.
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("id.galvoro.alkahfi0011010.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || cache.isTracked(key)) {
                        cache.setStatus(key,CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // The message goes out in the ERROR_MESSAGE extra. broadcastError
                            // sends an empty FILE when the downloader gave no message.
                            broadcastErrorMessage(key,error);
                        } else {
                            broadcastError();
                        }
                        // This is the same bookkeeping as for a cancel. The error broadcasts above
                        // have already gone out, whatever the state of the counter.
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. All receivers and outgoing broadcasts use it, so it must exist before any
     * of them runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty string means no cache file has been chosen yet. switchCacheFile treats that case as
     * the first switch.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save is in flight, or "" when there is none. While it is set, a
     * second save of the same name is skipped.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, or "" when there is none. loadFile refuses to
     * start a second load of that name.
     */
    private String loadingFilename;
    /**
     * A load that should start once the save in flight reports back. The saver receiver starts it
     * and then resets the field to "".
     */
    private String queuedFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener statusListener;
    /**
     * Count of downloads this service started that have not yet reported a final outcome.
     * showForegroundNotification raises it, and the receivers lower it and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Keys requested here or reported as downloading. The set is null when empty, and a second
     * request for a listed key returns early in requestDownload.
     */
    private Set<String> pendingDownloads;
    private long lastSaveMillis;
    /**
     * Any status change or load moves this time forward. Unsaved work exists while it is later
     * than lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Attached to every map the service adopts. It turns each delete result from the map into a
     * DELETED broadcast or an error broadcast with a localized message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override public void onCacheDelete(String key,String filename,boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filename));
            }
        }
    };

    /**
     * Created together with the service, before onCreate attaches the status listener. It is null
     * after onDestroy, which is why the public methods check it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(),deleteListener);

    /**
     * Null or empty names are ignored. A null map removes the entry, so putCacheMap(name, null)
     * unregisters that name.
     */
    public static void putCacheMap(String name,AudioCacheMap map)
    {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name,map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String name)
    {
        if (name != null && name.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(name);
            }
        }
        return null;
    }

    /**
     * Stores the flag "notfound_" + filename in the private preferences file "AudioCacheService".
     * apply writes it asynchronously. Once the flag is set, mergeFile skips that name.
     */
    private static void markNotFound(Context context,String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, because the saver is handed
     * only the filename. A save of a different name replaces savingFilename, so the reply for the
     * earlier save no longer matches and is ignored.
     */
    private void saveCache(String filename,AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFilename)) {
                    final Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename,cache);
                    intent.putExtra("id.galvoro.alkahfi0011010.extra.FILENAME",filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this,intent);
                }
            }
        }
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused on every call. It posts to the "audio_cache" channel, which onCreate
     * creates on API 26 and later. Callers' setContentText and setProgress values stay on the
     * shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the counter by one. startForeground with the same id replaces the
     * notification that is already shown.
     */
    private void showForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Adding a key that is already present has no effect.
     */
    private void trackDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Attached to every adopted map. Each status change marks the cache as changed, re-broadcasts
     * the change and forwards it to statusListener when that is set.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override public void onStatusChanged(String key,CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChange(key,status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key,status);
            }
        }
    };

    /**
     * If no map is registered under the name, a fresh empty map is registered and a load is
     * started, and the loader's plain LOADED reply finishes the job later. If a map exists, it
     * gets this service's listeners and, when merge is true, the current entries. Either way
     * currentFilename changes at once, before any load completes.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap other = getCacheMap(filename);
        if (other == null) {
            cache = new AudioCacheMap(getDefaultCapacity(),deleteListener);
            cache.statusListener = broadcastStatusListener;
            putCacheMap(filename,cache);
            loadFile(filename);
        } else {
            other.deleteListener = deleteListener;
            other.statusListener = broadcastStatusListener;
            if (merge && cache != null && other != cache) {
                other.mergeFrom(cache);
            }
            cache = other;
        }
        currentFilename = filename;
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename,cache);
        }
    }

    /**
     * Each bind gets a new binder that wraps this service.
     */
    @Override public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.setContext(getApplicationContext());
        // The static directory for audio files is set before any map works out a download path.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on API 26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The check runs again because onDestroy nulls the field, and EMPTY_MAP is replaced so
        // that a real map is always current.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(getDefaultCapacity(),deleteListener);
        }
        cache.statusListener = broadcastStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.galvoro.alkahfi0011010.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.galvoro.alkahfi0011010.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.galvoro.alkahfi0011010.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.galvoro.alkahfi0011010.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.galvoro.alkahfi0011010.FileDownloader.broadcast.ERROR");
            // Every category of an incoming intent must appear in the filter. So senders that add
            // CATEGORY_DEFAULT, as this class does for its own broadcasts, still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.galvoro.alkahfi0011010.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight marker is reset only when the receiver that clears it is
                // registered.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.galvoro.alkahfi0011010.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.galvoro.alkahfi0011010.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered before saveIfChanged runs, so the reply to this final save is
     * never handled. Afterwards the listeners are detached and cache becomes null, and the public
     * methods then fall back to their defaults.
     */
    @Override public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Always saves the current in-memory map, even under a name other than currentFilename. For
     * example, SAVE_CACHE with FILENAME "b" writes the current entries as "b" and registers the
     * map under "b".
     */
    private void saveCacheFor(String filename)
    {
        if (filename != null && filename.length() > 0) {
            saveCache(filename,cache);
        }
    }
    private void broadcastSaved(String filename)
    {
        Intent intent;
        intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles a null key and a null set, returning false for either.
     */
    final boolean isPending(final String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Reads the action without a null check, so every start intent must carry an action. The four
     * checks compare against distinct constants, and START_NOT_STICKY means the service is not
     * restarted after the system kills it.
     */
    @Override public int onStartCommand(Intent intent,int flags,int startId)
    {
        final String action = intent.getAction();

        final String ACTION_SAVE_CACHE = "id.galvoro.alkahfi0011010.AudioCache.action.SAVE_CACHE";
        if (action.equals(ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
            // A missing FILENAME falls back to the current file. If both are empty, saveCacheFor
            // does nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null)
                && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeMillis is later than
            // lastSaveMillis.
            final boolean changed = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.ONLY_IF_CHANGED",false);
            if (!changed || hasUnsavedChanges()) {
                saveCacheFor(filename);
            }
        }

        final String ACTION_LOAD_CACHE = "id.galvoro.alkahfi0011010.AudioCache.action.LOAD_CACHE";
        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null)
                && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Does not change currentFilename. The loader's LOADED reply is applied only if this
            // name is already current.
            loadFile(filename);
        }

        final String ACTION_DOWNLOAD = "id.galvoro.alkahfi0011010.AudioCache.action.DOWNLOAD";
        if (action.equals(ACTION_DOWNLOAD)) {
            final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded. Callers learn the outcome from the broadcasts.
            requestDownload(key,overwrite,autoplay,autoplayIntent);
        }

        final String ACTION_DELETE = "id.galvoro.alkahfi0011010.AudioCache.action.DELETE";
        if (action.equals(ACTION_DELETE)) {
            final String key = intent.getStringExtra("id.galvoro.alkahfi0011010.extra.FROM_URI");
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    final void broadcastDeleted(String fromUri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FROM_URI",fromUri);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The key travels in the FILE extra, which is the same extra that broadcastError leaves empty.
     */
    final void broadcastErrorMessage(String file, String error)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.ERROR_MESSAGE",error);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FILE",file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FROM_URI",fromUri);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FROM_URI",fromUri);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FROM_URI",fromUri);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.TO_PATH",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string.
        intent.putExtra("id.galvoro.alkahfi0011010.extra.STATUS",status.name());
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FILE",key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("id.galvoro.alkahfi0011010.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A strict comparison, so a change and a save stamped in the same millisecond count as saved.
     * For example, a change at 1000 and a save at 1000 give false.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    //
    // AudioCacheControl (public methods)
    //

    @Override public final void switchCacheFile(String name)
    {
        // name must not be null. A switch to the current name is a no-op.
        if (name.length() > 0) {
            if (cache != null) {
                if (name.equals(currentFilename)) {
                    return;
                }
                // On the first switch, the entries gathered before any file was chosen are merged
                // into the named map.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(name,true);
                    return;
                }
                // The outgoing map is registered and saved under its own name. The switch then
                // happens without merging, so the two files stay separate.
                putCacheMap(currentFilename,cache);
                saveCacheFor(currentFilename);
            }
            setCurrentFile(name,false);
        }
    }

    /**
     * Starts a merge-mode load unless the file is current or was earlier marked not found. The
     * result arrives through AudioCacheLoaderReceiver, which merges and deletes the file.
     */
    @Override public final void mergeFile(String filename)
    {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename,false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("id.galvoro.alkahfi0011010.extra.FILENAME", filename);
                intent.putExtra("id.galvoro.alkahfi0011010.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override public final boolean download(String url)
    {
        return requestDownload(url,false,false,null);
    }

    /**
     * Checks run in order: already pending, missing cache or URL, already cached with its file
     * present, then network. Only a request that passes all of them is sent to FileDownloader. A
     * cached entry whose file has disappeared falls through and is downloaded again.
     */
    @Override public final boolean requestDownload(String url,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent)
    {
        if (isPending(url)) {
            return true; // Assume it's already downloading
        }

        // The shared builder's content text is reset here, before the early returns, so it happens
        // even when no download starts.
        final NotificationCompat.Builder builder = getNotificationBuilder();
        final Notification notification =
            builder
                .setContentText("")
                .build();

        if (cache == null || url == null || url.length() == 0) {
            return false;
        }
        if (!overwrite && cache.isCached(url)) {
            final String path = cache.getPath(url);
            // An existing file ends the request with READY and ALREADY_IN_CACHE, and no network is
            // needed.
            if (new File(path).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url,path);
                return true;
            }
        }
        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }
        // Runs after the checks, so only a request that reaches the downloader raises
        // activeDownloads and shows the notification; the downloader's reply lowers it again.
        showForegroundNotification(notification);
        cache.setStatus(url, CacheItem.Status.QUEUED);
        // mkdirs makes sure the audio directory exists before the downloader writes into it. It
        // does nothing when the directory is already there.
        new File(cache.getDirectory()).mkdirs();
        final String path = cache.getDownloadPath(url);
        cache.setPath(url,path);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.FROM_URI", url);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("id.galvoro.alkahfi0011010.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver later compares this name with currentFilename to decide whether
        // the result belongs to the current cache.
        intent.putExtra("id.galvoro.alkahfi0011010.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("id.galvoro.alkahfi0011010.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("id.galvoro.alkahfi0011010.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("id.galvoro.alkahfi0011010.extra.OVERWRITE", false);
        // The downloader is told that a text/html response is not acceptable for this request.
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("id.galvoro.alkahfi0011010.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        startService(intent);
        // Tracking after the start makes a repeat request for the same URL return true at the
        // first check.
        trackDownload(url);
        return true;
    }

    @Override public final void cancelDownload(String key)
    {
        // A cancel is sent only for QUEUED or DOWNLOADING items. The status changes only when the
        // downloader's CANCELLED broadcast arrives.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("id.galvoro.alkahfi0011010.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.galvoro.alkahfi0011010.extra.FROM_URI", key);
                intent.putExtra("id.galvoro.alkahfi0011010.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.galvoro.alkahfi0011010.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * For any cached key it returns true before the asynchronous delete finishes, and the outcome
     * arrives as a DELETED or error broadcast. If the file is already gone, the entry is reset
     * without a broadcast.
     */
    @Override public final boolean deleteCache(String key)
    {
        if (cache == null || key == null || key.length() == 0) {
            return false;
        }
        if (cache.isCached(key)) {
            final String path = cache.getPath(key);
            // A cached entry with an empty path is left untouched, and the method still returns
            // true.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override public void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setFlag(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override public final CacheItem getCacheItem(String key)
    {
        // Returns CacheItem.empty() instead of null once onDestroy has cleared the cache.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override public final String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * This and the query methods below delegate to the current map and return false or "" when no
     * cache exists.
     */
    @Override public final boolean isItemTracked(String key)
    {
        if (cache != null) {
            return cache.isTracked(key);
        }
        return false;
    }

    @Override public final boolean isItemCached(String key)
    {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override public final String getItemPath(String key)
    {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override public final String getItemFilename(String key)
    {
        if (cache != null) {
            return cache.getFilename(key);
        }
        return "";
    }

    /**
     * These setters do nothing once onDestroy has cleared the cache.
     */
    @Override public final void setItemFlag(String key,boolean flag)
    {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    @Override public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override public final void setItemProgress(String key, int percent)
    {
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    @Override public final void updateItem(String key, int percent,CacheItem.Status status)
    {
        if (cache != null) {
            cache.updateItem(key, percent, status);
        }
    }

    final void loadFile(String filename)
    {
        // Refuses a second load of a name that is already loading. loadingFilename is set before
        // the loader starts and is cleared by the loader's reply.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("id.galvoro.alkahfi0011010.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }
}
