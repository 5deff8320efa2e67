/*
 * Starts the launcher activity with AudioCacheService bound through Robolectric and the other
 * services run by HostServices, then drives the screen with taps, long-press menus and recreation.
 * setUp clears the static loaded playlist and gives every playlist file a media duration so the
 * shadow player can prepare it. start() then waits until the playlist has loaded and the third row
 * is bound. Tests observe the static loaded playlist, the player service's state and title, and
 * the activity's views. tearDown takes the activity through pause, stop and destroy before it
 * destroys the services.
 */
package id.galvoro.alkahfi0011010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the app's launcher activity with the services it starts and binds, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final HostServices host = new HostServices();
    private ActivityController<Audioplayer_1587527837_3cd90cf5b9> controller;
    private Audioplayer_1587527837_3cd90cf5b9 activity;
    private String[] files;

    @Before
    public void setUp() throws Exception {
        // Drops any playlist left over from an earlier test, so the activity has to load or expand
        // it again.
        Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(null);
        files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_files);
        for (String file : files) {
            // MediaInfo(60000, 0) gives each file a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        AudioCacheService cache = host.get(AudioCacheService.class);
        // Binding to AudioCacheService hands back the binder of the instance HostServices created,
        // so the activity and the test share one cache.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(cache, AudioCacheService.class), cache.onBind(new Intent()));
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroyAll();
    }

    private void start() throws Exception {
        AtomicBoolean loaded = new AtomicBoolean();
        IntentFilter filter = new IntentFilter(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver removes itself after the first PLAYLIST_LOADED, so later loads in the same
        // test leave the flag alone.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.set(true);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }, filter);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Audioplayer_1587527837_3cd90cf5b9.class).setup();
        activity = controller.get();
        // LOAD finds no file, so EXPAND fills the playlist from the arrays and saves it; LOAD reads it back.
        host.await(() -> loaded.get() && track(2) != null);
    }

    /**
     * Returns null while the row at that position is not bound, which the waits treat as not ready
     * yet.
     */
    private View track(int position) {
        RecyclerView.ViewHolder holder = ((RecyclerView) activity.findViewById(R.id.tracks)).findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Long-presses a row and clicks the given item in the dialog it opens; the tests use 0 for
     * track info and 1 for download.
     */
    private void choose(int position, int option) {
        track(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    /**
     * Read each time because a reload replaces the static playlist, and the tests compare list
     * references to detect that.
     */
    private List<AudioItem> tracks() {
        return Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist().tracks;
    }

    @Test
    public void startListsThePlaylistAndATapPlaysATrackThroughThePanel() throws Exception {
        assertEquals("Al-Kahfi 11-20", ((TextView) track(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Verses 11 to 20", ((TextView) track(1).findViewById(R.id.details)).getText().toString());

        track(0).performClick();
        // The tap makes the activity start the player, and HostServices returns that same running
        // instance.
        SoundboardService player = host.get(SoundboardService.class);
        host.await(() -> player.state == PlaybackState.Playing);
        assertEquals("Al-Kahfi 1-10", player.getTitle());
        assertEquals("Al-Kahfi 1-10", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());

        // The reloaded playlist is the one SKIP moves through.
        activity.startService(new Intent("com.example.audioapp.soundboard.action.SKIP", null, activity, SoundboardService.class));
        host.await(() -> "Al-Kahfi 11-20".equals(player.getTitle()) && player.state == PlaybackState.Playing);

        // The panel keeps showing across a recreated activity, and hides with its fade on stop.
        controller.recreate();
        // recreate() builds a new activity instance, so the field is refreshed before views are
        // looked up.
        activity = controller.get();
        View panel = activity.findViewById(R.id.panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Al-Kahfi 1-10", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
        activity.findViewById(R.id.stop).performClick();
        host.await(() -> player.state == PlaybackState.Stopped);
        // Advancing the clock by a second lets the fade finish before GONE is checked.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void trackInfoShowsWhatTheMetadataHoldsOrSaysItCannot() throws Exception {
        // Artist and year for the first file; the dialog message joins them with the row's
        // details, one per line.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Reading the third file's metadata throws, and the screen reports that with a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException());

        choose(0, 0);
        // showingTrackInfo becomes true once the dialog is up, which can be after the metadata has
        // been read.
        host.await(() -> activity.showingTrackInfo);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reciter\n2020\nVerses 1 to 10", shadowOf(info).getMessage().toString());
        info.dismiss();

        // Nothing to read: the title and details alone.
        choose(1, 0);
        host.await(() -> activity.showingTrackInfo);
        info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Al-Kahfi 11-20", shadowOf(info).getTitle().toString());
        assertEquals("Verses 11 to 20", shadowOf(info).getMessage().toString());
        info.dismiss();

        choose(2, 0);
        host.await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadMakesLaterPlaysUseTheFileAndAFailureIsRemembered() throws Exception {
        // A local server where only /018-001.mp3 returns 1000 bytes of audio and every other path
        // gets a 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/018-001.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 1000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1000]);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Points the first two tracks at the server, so one download succeeds and one fails.
            tracks().get(0).url = base + "/018-001.mp3";
            tracks().get(1).url = base + "/missing.mp3";

            choose(0, 1);
            // A successful download changes the track's url to a local path whose file holds the
            // 1000 bytes.
            host.await(() -> new File(tracks().get(0).url).length() == 1000);
            String path = tracks().get(0).url;
            List<AudioItem> downloaded = tracks();

            choose(1, 1);
            // A failed download is kept in lastFailedFile as its url, and the track keeps its http
            // url.
            host.await(() -> (base + "/missing.mp3").equals(activity.lastFailedFile));
            assertTrue(tracks().get(1).url.startsWith("http"));

            // The playlist is saved and loaded again, and a recreated screen loads the file too.
            host.await(() -> tracks() != downloaded);
            // The save and reload give a new list object; after recreation the screen loads once
            // more and its first url is still the local path.
            List<AudioItem> reloaded = tracks();
            controller.recreate();
            activity = controller.get();
            host.await(() -> tracks() != reloaded && path.equals(tracks().get(0).url));
        } finally {
            // Stops the server even when a wait times out.
            server.stop(0);
        }
    }
}
