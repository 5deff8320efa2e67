/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling queued intents
 * one at a time and reporting each outcome as a local broadcast. onHandleIntent dispatches on the
 * LOAD, EXPAND and SAVE actions. LOAD reads a file through a PlaylistLoader into the static
 * loadedPlaylist. EXPAND builds a larger playlist from four string-array resources on top of
 * loadedPlaylist and may then save it, and SAVE writes loadedPlaylist to a file. Every stage
 * passes through setStatus, which keeps the status both in a volatile field and in private
 * SharedPreferences, so the static readStatus/is* helpers can query progress without a service
 * instance. A CANCEL intent is acted on in onStartCommand, while work may still be running, and
 * the worker checks for it after loading or expanding.
 */
package id.galvoro.alkahfi0011010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587527837_3cd90cf5b9_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance and is shared with
     * getLoadedPlaylist/setLoadedPlaylist. EXPAND and SAVE work on whatever it holds, and it is
     * replaced only after a successful load or expansion.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * sendError and the PLAYLIST_NOT_LOADED broadcast read this field, so it must be set before
     * they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared by anything shown. Once it is set, later LOAD and
     * EXPAND intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Assigned in onCreate. Every broadcast method depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1587527837_3cd90cf5b9_PlaylistManager() {
        super("Audioplayer_1587527837_3cd90cf5b9_PlaylistManager");

    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, so this intent never yields
     * STALE. Without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.class);
        loadIntent.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. When
     * cancelled, status is not changed here and stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before opening, so the age is measured from the start of the
                // load rather than after file I/O.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a file timestamp 5000 ms before now and a max age of 86400000,
                    // ageMS is 5000 and the file is read. A timestamp in the future gives a
                    // negative age, which is rejected as STALE whenever the max age is positive.
                    long ageMS = now - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMS <= 0 || (ageMS >= 0 && ageMS <= maxAgeMS)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores loadedPlaylist and
                        // broadcasts. It is told even if a cancel check afterwards turns the
                        // result into CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so a status written by a service that has since stopped is still
     * reported. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pl_prefs = cw.getSharedPreferences("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager", MODE_PRIVATE);
        if (pl_prefs != null && pl_prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pl_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.";
    }
    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Invalid input ends in ERROR_SAVING plus an error broadcast. Otherwise the status goes
     * SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // Storing the saver in the shared loader field exposes it to onStartCommand's cancel.
            // onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set before the preference so that a following sendError reports the new status.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatusPref("STATUS", s);
    }

    private void sendPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void putStatusPref(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, s.name());
                // commit writes synchronously on the worker thread, so readStatus from other
                // components sees the value as soon as this returns.
                edit.commit();
            }
        }
    }

    /**
     * The filename and playlist-id extras are added only when non-null, so receivers must allow
     * for either being absent. The status extra is always present.
     */
    private void sendError(String filename, String playlistID) {

        Intent error = new Intent();
        error.setAction("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            error.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without
     * binding to the service.
     */
    static boolean isExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding (ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before any intent is handled, because all broadcasts go through this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running or pending load is cancelled on destruction, but a save in progress is left
        // alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file is opened, so isLoadingOrExpanding reports
                // true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty filename ends immediately with ERROR_LOADING, and the error
                // broadcast then carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                // This check comes after loadPlaylist returns, so a cancel during the read wins
                // even when a playlist was read. An expander cancelled earlier on this instance
                // also counts.
                if ( cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }


                if (playlist != null) {
                    if (playlist != null) {

                        Intent loaded = new Intent();
                        loaded.setAction("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so receivers calling
                        // getLoadedPlaylist already see the new playlist.
                        loadedPlaylist = playlist;

                        loaded.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else {
                    Intent loaded = new Intent();
                    loaded.setAction("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    loaded.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.STATUS", status.name());
                    loaded.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(loaded);
                }
            } else if ("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field, so a concurrent setLoadedPlaylist does
                // not change the playlist mid-expansion.
                final Playlist playlist = loadedPlaylist;
                Playlist expanded = null;

                if (playlist != null) {
                    final String id = playlist.id;
                    // All four ids default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id with no string-array resource, so
                    // callers must supply every one.
                    final int filesID = intent.getIntExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesID = intent.getIntExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsID = intent.getIntExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesID = intent.getIntExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME");
                    // Without a filename nothing is saved.
                    final boolean save = filename != null && (!"".equals(filename)) && intent.getBooleanExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started skips the resource work
                    // entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four arrays are passed to addTracks in this order. The new
                                // playlist keeps the loaded playlist's id and title and copies its
                                // description, album, artist and artwork.
                                String files[] = resources.getStringArray(filesID);
                                String titles[] = resources.getStringArray(titlesID);
                                String descriptions[] = resources.getStringArray(descriptionsID);
                                String trackTypes[] = resources.getStringArray(trackTypesID);

                                expander.description = playlist.description;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.artworkUri = playlist.artworkUri;

                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel delivered through expander.cancel() while addTracks or
                    // build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, id);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before loadedPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expanded;

                            expandedIntent.putExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // A save after expansion writes the expanded playlist, so the persisted
                        // status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, id);
                    }

                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist validates its arguments. savePlaylist then
                // overwrites it with ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME"));

            } else if ("id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags,int startId) {
        // onStartCommand runs on the main thread when the intent is delivered, before it is
        // queued, so a cancel reaches a running load or expansion immediately instead of waiting
        // behind it.
        if (intent != null && "id.galvoro.alkahfi0011010.Audioplayer_1587527837_3cd90cf5b9.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
            // checks. The CANCEL intent itself is still queued by super.onStartCommand, and
            // onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
