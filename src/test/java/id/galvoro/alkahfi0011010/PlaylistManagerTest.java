/*
 * Tests the playlist manager services by calling onHandleIntent on the test thread, then idling
 * the main looper so their local broadcasts reach a receiver that collects them. Each case builds
 * LOAD, EXPAND, SAVE or CANCEL intents under a manager's action prefix. It checks the broadcasts
 * with their STATUS or PLAYLIST_ID extras, the static playlist, and the status helpers. Expanded
 * playlists are also checked through SoundboardService, which skips from the first track to the
 * second title. The last case repeats expand and load on the second manager class, whose static
 * current playlist keeps artist and artwork. setUp clears both static playlists so that no case
 * sees another's.
 */
package id.galvoro.alkahfi0011010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix, then "action." or "broadcast.", then a name.
     */
    private static final String PREFIX = Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "id.galvoro.alkahfi0011010.PlaylistManager.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<Audioplayer_1587527837_3cd90cf5b9_PlaylistManager> controller;
    private Audioplayer_1587527837_3cd90cf5b9_PlaylistManager manager;

    @Before
    public void setUp() {
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1587527059_9d4bfcba52_PlaylistManager.setCurrentPlaylist(null);
        // The service is only created; the tests pass intents to onHandleIntent themselves.
        controller = Robolectric.buildService(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.class).create();
        manager = controller.get();
    }

    /**
     * Collects the five broadcast names under the given prefix, so the second manager's broadcasts
     * can be heard too.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the work as the worker thread would and returns the broadcast it sent last. */
    private Intent handle(Runnable work) {
        // Clearing first makes the returned intent belong to this work; if the work sends nothing,
        // get(-1) throws IndexOutOfBoundsException.
        broadcasts.clear();
        work.run();
        // Idling delivers the broadcasts queued on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent handle(Intent intent) {
        return handle(() -> manager.onHandleIntent(intent));
    }

    private Intent handle(String action, String filename) {
        return handle(new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename));
    }

    /**
     * Builds an EXPAND that names the four resource arrays to fill the playlist from and the file
     * to save to, and asks for a save afterwards.
     */
    private static Intent expandIntent(String prefix, String filename) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Checks the track count and then only the second track, field by field, against the arrays'
     * strings.
     */
    private static void assertTracksAsInTheArrays(Playlist playlist) {
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).url);
        assertEquals("Al-Kahfi 11-20", playlist.tracks.get(1).title);
        assertEquals("Verses 11 to 20", playlist.tracks.get(1).details);
        assertEquals("audio/mpeg", playlist.tracks.get(1).type);
    }

    /** Plays the arrays' first track and skips, as a user would once the playlist is expanded. */
    private static String titleAfterSkippingTheFirstTrack() {
        String first = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files)[0];
        // Every data source gets a 60 s duration, so prepare succeeds for any url.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class).create();
        String action = "com.example.audioapp.soundboard.action.";
        // PLAY the first file, then SKIP; the title after the skip shows which playlist the player
        // moves through.
        player.withIntent(new Intent(action + "PLAY").putExtra("com.example.audioapp.extra.URL", first)).startCommand(0, 0);
        player.withIntent(new Intent(action + "SKIP")).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return player.get().getTitle();
    }

    /**
     * Saves a one-track playlist under the file name, then clears the static playlist so a later
     * load has to read the file.
     */
    private void saveAPlaylist(String filename) {
        Playlist playlist = new Playlist("kahfi", "Al-Kahfi");
        playlist.tracks.add(new AudioItem("http://127.0.0.1:8080/018-001.mp3", "Al-Kahfi 1-10", "Verses 1 to 10", "audio/mpeg"));
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(playlist);
        listen(PREFIX);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle("SAVE", filename).getAction());
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void loadReadsASavedPlaylist() {
        saveAPlaylist("kahfi.json");
        Intent loaded = handle(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.createLoadIntent(manager, "kahfi.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("kahfi", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A playlist loaded through createLoadIntent reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.readStatus(manager));
        Playlist playlist = Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist();
        assertEquals("Al-Kahfi", playlist.title);
        assertEquals("Verses 1 to 10", playlist.tracks.get(0).details);
    }

    @Test
    public void expandFromTheArraysSavesAndALaterLoadReadsItBack() {
        // EXPAND needs a loaded playlist to fill; here it is an empty one with only an id and a
        // title.
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(new Playlist("kahfi", "Al-Kahfi"));
        listen(PREFIX);

        handle(expandIntent(PREFIX, "kahfi.json"));
        // Two broadcasts arrive, EXPANDED and then SAVED, because SAVE_AFTER_EXPANDING is set.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.readStatus(manager));
        // Once the save is done the manager no longer reports saving or expanding.
        assertFalse(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.isSavingOrExpanding(manager));
        assertTracksAsInTheArrays(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist());
        assertEquals("Al-Kahfi 11-20", titleAfterSkippingTheFirstTrack());

        // Clearing the static playlist makes LOAD read the file that the expand wrote.
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle("LOAD", "kahfi.json").getAction());
        assertTracksAsInTheArrays(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void failuresAreReportedWithTheirStatus() {
        listen(PREFIX);
        // A file that does not exist gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty file
        // name gives ERROR with ERROR_LOADING.
        Intent missing = handle("LOAD", "missing.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Intent empty = handle("LOAD", "");
        assertEquals(PREFIX + "broadcast.ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA + "STATUS"));

        // setUp left no playlist loaded, so EXPAND ends with ERROR_EXPANDING and the static stays
        // null.
        Intent nothingLoaded = handle(expandIntent(PREFIX, "kahfi.json"));
        assertEquals("ERROR_EXPANDING", nothingLoaded.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void aPlaylistOlderThanADayIsStaleUnlessLoadedWithCreateLoadIntent() throws Exception {
        // A timestamp two days back: a plain LOAD reports STALE and loads nothing, while the
        // intent from createLoadIntent loads it.
        long twoDaysAgo = System.currentTimeMillis() - Duration.ofDays(2).toMillis();
        try (java.io.OutputStream out = manager.openFileOutput("kahfi.json", Context.MODE_PRIVATE)) {
            // Minimal JSON with a timestamp in epoch milliseconds, an id and an empty track list.
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"kahfi\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        listen(PREFIX);

        Intent stale = handle("LOAD", "kahfi.json");
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist());

        Intent anyAge = handle(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.createLoadIntent(manager, "kahfi.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", anyAge.getAction());
    }

    @Test
    public void cancelBeforeLoadOrExpandEndsThemCancelled() {
        saveAPlaylist("kahfi.json");
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(new Playlist("kahfi", "Al-Kahfi"));
        // CANCEL goes through startCommand rather than onHandleIntent, and both intents handled
        // after it end as cancelled.
        controller.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 0);

        Intent load = handle("LOAD", "kahfi.json");
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        handle(expandIntent(PREFIX, "kahfi.json"));
        // The cancelled expand sends a single broadcast with CANCELLED_EXPANDING and the playlist
        // id, and the loaded playlist keeps zero tracks.
        Intent expand = broadcasts.get(0);
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        assertEquals("kahfi", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist().tracks.isEmpty());
    }

    @Test
    public void theOtherManagerServesTheSameIntentsUnderItsOwnPrefix() {
        String prefix = Audioplayer_1587527059_9d4bfcba52_PlaylistManager.getActionPrefix();
        Audioplayer_1587527059_9d4bfcba52_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1587527059_9d4bfcba52_PlaylistManager.class).create().get();
        // The artist and artworkUri set here have to survive the expand, the save and the load.
        Playlist header = new Playlist("kahfi", "Al-Kahfi");
        header.artist = "Reciter";
        header.artworkUri = "content://art/kahfi";
        Audioplayer_1587527059_9d4bfcba52_PlaylistManager.setCurrentPlaylist(header);
        listen(prefix);

        handle(() -> other.onHandleIntent(expandIntent(prefix, "other.json")));
        // The second broadcast, after the expand's own, is SAVED.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertFalse(Audioplayer_1587527059_9d4bfcba52_PlaylistManager.isSaving(other));
        assertEquals("Al-Kahfi 11-20", titleAfterSkippingTheFirstTrack());

        // Cleared so that createLoadIntent has to load other.json from the file.
        Audioplayer_1587527059_9d4bfcba52_PlaylistManager.setCurrentPlaylist(null);
        handle(() -> other.onHandleIntent(Audioplayer_1587527059_9d4bfcba52_PlaylistManager.createLoadIntent(other, "other.json")));
        Playlist loaded = Audioplayer_1587527059_9d4bfcba52_PlaylistManager.getCurrentPlaylist();
        assertEquals("Al-Kahfi", loaded.title);
        assertEquals("Reciter", loaded.artist);
        assertEquals("content://art/kahfi", loaded.artworkUri);
        assertTracksAsInTheArrays(loaded);
    }
}
