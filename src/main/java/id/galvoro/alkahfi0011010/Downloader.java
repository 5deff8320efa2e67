/*
 * Binds to AudioCacheService as soon as it is made and keeps the service's AudioCacheControl while
 * connected. download registers a receiver on the local broadcasts, asks the control for the URL,
 * and calls the listener when the download ends. It unregisters the receiver before each listener
 * call. close ends the binding made by the constructor.
 */
package id.galvoro.alkahfi0011010;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads a track into the audio cache through a bound AudioCacheService and tells a listener
 * how it ended, from the service's local broadcasts for that URL.
 */
public class Downloader implements ServiceConnection {
    public interface DownloadListener {
        void onDownloadComplete(DownloadResult downloadResult);

        void onDownloadError(String filename, int errorCode);
    }

    /** The download started and failed. */
    static final int ERROR_FAILED = -1;
    /** The download was cancelled. */
    static final int ERROR_CANCELLED = -2;
    /** The download could not start: the cache is not bound, or there is no network. */
    static final int ERROR_NOT_STARTED = -3;

    private static final String BROADCAST = "id.galvoro.alkahfi0011010.AudioCache.broadcast.";
    private static final String EXTRA = "id.galvoro.alkahfi0011010.extra.";

    private final Context context;
    private AudioCacheControl control;

    Downloader(Context context) {
        this.context = context;
        // Binding is asynchronous, so control stays null until onServiceConnected. A download
        // asked for before then fails with ERROR_NOT_STARTED.
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    void close() {
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only when the service's onBind returns a ServiceBinder wrapping an
        // AudioCacheControl in this process.
        control = (AudioCacheControl) ((ServiceBinder<?>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        control = null;
    }

    void download(final String url, final DownloadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any broadcast whose FROM_URI is this URL counts as finished, whatever its
                // action. One whose FILE is this URL is read as a status change. Broadcasts for
                // other URLs are ignored.
                if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onDownloadComplete(new DownloadResult(url, intent.getStringExtra(EXTRA + "TO_PATH")));
                } else if (url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    // Only ERROR and CANCELLED end the wait. QUEUED, DOWNLOADING and the other
                    // statuses leave the receiver registered.
                    if (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onDownloadError(url, CacheItem.Status.ERROR.name().equals(status) ? ERROR_FAILED : ERROR_CANCELLED);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the request is made, so a reply sent during
        // requestDownload, such as ALREADY_IN_CACHE, has a receiver waiting.
        broadcastManager.registerReceiver(receiver, filter);
        if (control == null || !control.requestDownload(url, false, false, null)) {
            // The receiver is dropped first because no broadcast will come for a request that
            // never started.
            broadcastManager.unregisterReceiver(receiver);
            listener.onDownloadError(url, ERROR_NOT_STARTED);
        }
    }
}
