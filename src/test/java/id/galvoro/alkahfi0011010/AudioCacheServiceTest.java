/*
 * Drives AudioCacheService end to end against an HTTP server on a free loopback port, and checks
 * the files, item statuses, broadcasts and notification progress that these operations leave
 * behind: downloads, deletes, saves, loads, switches, merges, cancellations and failed requests.
 * setUp starts the server and registers two local broadcast receivers. One collects the cache's
 * broadcasts into a list that awaitBroadcast polls and then empties; the other records the
 * progress value the download notification shows. HostServices creates the service and starts any
 * service it asks for, and its await loop idles the main looper until a condition holds. tearDown
 * destroys the services before it releases the held slow response and stops the server.
 */
package id.galvoro.alkahfi0011010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Runs AudioCacheService with the services it starts, as the host would, against an HTTP server
 * on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Each broadcast the tests wait for has an action made of this prefix and a name such as
     * DOWNLOADED.
     */
    static final String BROADCAST = "id.galvoro.alkahfi0011010.AudioCache.broadcast.";
    static final String EXTRA = "id.galvoro.alkahfi0011010.extra.";
    /**
     * Every body the server sends is this long, and the assertions compare file lengths and the
     * last notification progress with it.
     */
    static final int AUDIO_BYTES = 100000;

    private HttpServer server;
    /**
     * Holds back the second half of /slow.mp3 until counted down, so a download can be caught
     * while it is in progress.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final HostServices host = new HostServices();
    /**
     * Starts at -1 and is overwritten from the posted notification each time a progress broadcast
     * arrives.
     */
    private int progressShown = -1;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on a pool thread, so a held /slow.mp3 response does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Any path under /audio/ and /slow.mp3 serve audio/mpeg, /page.html serves the same bytes
        // as text/html, and every other path gets a 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/audio/")) {
                respond(exchange, "audio/mpeg", false);
            } else if (path.equals("/slow.mp3")) {
                respond(exchange, "audio/mpeg", true);
            } else if (path.equals("/page.html")) {
                respond(exchange, "text/html", false);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Only these seven actions reach the list; a broadcast under any other name is never
        // recorded.
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = host.get(AudioCacheService.class);
        IntentFilter progress = new IntentFilter("id.galvoro.alkahfi0011010.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's own receiver, so it sees the notification it posted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Reads the notification posted under the download notification id, whose
                // EXTRA_PROGRESS the first test compares with AUDIO_BYTES.
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressShown = shown.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, progress);
    }

    @After
    public void tearDown() {
        // Services go first so their receivers leave the shared broadcast manager; then the latch
        // frees any handler still holding /slow.mp3, and stop(0) closes the server without
        // waiting.
        host.destroyAll();
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Declares the full length before writing, then writes half and flushes so the client receives
     * bytes; with slow set it waits on the latch before the rest, e.g. 100000 bytes go out as
     * 50000 then 50000.
     */
    private void respond(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, AUDIO_BYTES);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[AUDIO_BYTES / 2]);
            out.flush();
            if (slow) {
                slowRelease.await();
            }
            out.write(new byte[AUDIO_BYTES - AUDIO_BYTES / 2]);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits through host.await so that requested services run and the looper drains, then returns
     * the first match and clears the whole list, so a later wait for the same name needs a new
     * broadcast.
     */
    Intent awaitBroadcast(String name) throws Exception {
        host.await(() -> broadcasts.stream().anyMatch(b -> b.getAction().equals(BROADCAST + name)));
        Intent found = broadcasts.stream().filter(b -> b.getAction().equals(BROADCAST + name)).findFirst().get();
        broadcasts.clear();
        return found;
    }

    private void download(String url) throws Exception {
        // True only says the request was accepted; completion is known from the DOWNLOADED
        // broadcast.
        assertTrue(cache.requestDownload(url, false, false, null));
        awaitBroadcast("DOWNLOADED");
    }

    @Test
    public void aDownloadFillsTheCacheAndASecondRequestFindsIt() throws Exception {
        String url = url("/audio/018-001.mp3");
        // Started by intent as another component would start it; HostServices delivers the intent
        // to the instance it already created.
        app.startService(new Intent("id.galvoro.alkahfi0011010.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        Intent downloaded = awaitBroadcast("DOWNLOADED");

        String path = cache.getItemPath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory(), cache.getItemFilename(url)).getPath(), path);
        assertEquals(AUDIO_BYTES, new File(path).length());
        assertTrue(cache.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        // The last progress the notification showed equals the full byte count.
        assertEquals(AUDIO_BYTES, progressShown);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a cached url answers ALREADY_IN_CACHE with the same path and leaves
        // the foreground stopped.
        assertTrue(cache.requestDownload(url, false, false, null));
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = url("/audio/018-002.mp3");
        download(url);
        String path = cache.getItemPath(url);

        // A local file is deleted with no network too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.startService(new Intent("id.galvoro.alkahfi0011010.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(url));
        // After the delete the entry is still tracked, now with status READY.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void theMapIsSavedAndLoadedBackInANewService() throws Exception {
        String url = url("/audio/018-003.mp3");
        cache.switchCacheFile("saved.cache");
        download(url);
        app.startService(new Intent("id.galvoro.alkahfi0011010.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // SAVE_CACHE writes the current map and names the file in the SAVED broadcast.
        assertEquals("saved.cache", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        host.destroy(AudioCacheService.class);

        // A new process knows no map until it loads one.
        AudioCacheService.putCacheMap("saved.cache", null);
        // The new instance has to read saved.cache from disk, and LOADED reports the file name.
        AudioCacheService fresh = host.get(AudioCacheService.class);
        fresh.switchCacheFile("saved.cache");
        assertEquals("saved.cache", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isItemCached(url));
        assertEquals(AUDIO_BYTES, new File(fresh.getItemPath(url)).length());
    }

    @Test
    public void switchKeepsEachFilesEntriesAndMergeFoldsOneIntoTheOther() throws Exception {
        String url = url("/audio/018-004.mp3");
        cache.switchCacheFile("first.cache");
        download(url);
        // The download under first.cache is followed by a SAVED broadcast, so that map is on disk
        // before the switch.
        awaitBroadcast("SAVED");

        // Switching saves again, and the new map does not track the url.
        cache.switchCacheFile("second.cache");
        awaitBroadcast("SAVED");
        assertFalse(cache.isItemTracked(url));

        // Merging loads first.cache into the current map, deletes the first.cache file, and leaves
        // the entry in the map kept under second.cache.
        cache.mergeFile("first.cache");
        assertEquals("first.cache", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isItemCached(url));
        assertFalse(cache.getFileStreamPath("first.cache").exists());
        assertTrue(AudioCacheService.getCacheMap("second.cache").isCached(url));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        String url = url("/slow.mp3");
        cache.switchCacheFile("before.cache");
        assertTrue(cache.requestDownload(url, false, false, null));
        // DOWNLOADING arrives while the slow response is held at half its length.
        awaitBroadcast("DOWNLOADING");

        // The switch happens while the transfer is held; after release the result goes to
        // before.cache's map and file, not to the current map.
        cache.switchCacheFile("after.cache");
        slowRelease.countDown();
        assertEquals(url, awaitBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isItemTracked(url));
        assertTrue(AudioCacheService.getCacheMap("before.cache").isCached(url));
        assertTrue(new String(java.nio.file.Files.readAllBytes(cache.getFileStreamPath("before.cache").toPath()), "UTF-8")
                .contains("DOWNLOADED"));
        // The foreground stop can come after DOWNLOADED, so it is awaited rather than asserted at
        // once.
        host.await(() -> shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedMissingAndCancelledDownloadsLeaveNoFile() throws Exception {
        String page = url("/page.html");
        assertTrue(cache.requestDownload(page, false, false, null));
        // A text/html response is refused, and the error message names the content type.
        assertTrue(awaitBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getItemPath(page)).exists());

        String missing = url("/missing.mp3");
        assertTrue(cache.requestDownload(missing, false, false, null));
        // A 404 ends as an ERROR whose message carries the code.
        assertTrue(awaitBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);

        String slow = url("/slow.mp3");
        assertTrue(cache.requestDownload(slow, false, false, null));
        awaitBroadcast("DOWNLOADING");
        cache.cancelDownload(slow);
        // Delivers any service start requested so far before the latch frees the response, so the
        // cancel is handled while the transfer is still held.
        host.startRequested();
        slowRelease.countDown();
        host.await(() -> cache.getCacheItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertFalse(cache.isItemCached(slow));
        // A cancelled item keeps its path even though no file is there.
        assertNotNull(cache.getItemPath(slow));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestEntryAndItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        // A map with capacity 1 whose listener records the key and the success flag of each
        // removal.
        AudioCacheMap map = new AudioCacheMap(1, (key, filename, success) -> told.add(key + " " + success));
        File file = new File(cache.getFilesDir(), "old.mp3");
        assertTrue(file.createNewFile());
        map.setPath("old", file.getPath());
        map.setFlag("old", true);

        // Adding a second key evicts "old", deletes its file and calls the listener once with
        // success true.
        map.setStatus("new", CacheItem.Status.QUEUED);
        assertFalse(map.isTracked("old"));
        assertFalse(file.exists());
        assertEquals("[old true]", told.toString());
    }
}
