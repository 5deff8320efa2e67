/*
 * Runs download requests one after another on a worker thread. It streams each response into a
 * ".part" file beside TO_PATH and renames it into place only when it is complete. A CANCEL marks
 * its URI in a concurrent set as soon as it arrives, and the running download checks that set
 * between chunks. The same CANCEL, handled later in queue order, clears the mark. Every failure
 * deletes the partial file.
 */
package id.galvoro.alkahfi0011010;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending ACCEPT_HEADER and
 * refusing a response of one of the UNACCEPTABLE_MIME_TYPES. Replies DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the
 * request's extras. CANCEL stops the download of its FROM_URI, running or queued before it.
 */
public class FileDownloader extends AudioCacheTask {
    static final String ACTION_CANCEL = "id.galvoro.alkahfi0011010.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs with a pending cancel. The set is written on the main thread and read on the worker
     * thread.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader", false);
    }

    /**
     * A CANCEL is marked here, on the main thread, so that it reaches the download running on the
     * worker thread; it is then queued behind the downloads it may stop, and clears its mark.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // The mark is cleared here even when no download used it. Otherwise a later request for
        // the same URI would be cancelled at once.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(uri);
            return;
        }
        Bundle extras = intent.getExtras();
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to the ".part" file means TO_PATH only ever holds a finished download.
        File part = new File(to.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            reply("DOWNLOADING", extras);
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an ERROR reply carrying the code and message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lower-cased and without parameters: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". The refused entries therefore have to be
            // lower-case.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReply = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check comes before the write, so the chunk read when a stop is seen is
                    // dropped.
                    if (stopped || cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // Progress replies are throttled to at most one per 250 ms. With a chunk every
                    // 10 ms, about every 25th chunk sends one. lastReply starting at 0 lets the
                    // first chunk reply.
                    if (SystemClock.uptimeMillis() - lastReply >= PROGRESS_INTERVAL_MILLIS) {
                        lastReply = SystemClock.uptimeMillis();
                        replyProgress(extras, progress, total);
                    }
                }
            }
            // remove both tests the mark and clears it. When stopped is true, the mark stays until
            // the queued CANCEL clears it.
            if (stopped || cancelled.remove(uri)) {
                part.delete();
                reply("CANCELLED", extras);
                return;
            }
            // A final progress reply is sent so the last count is reported even when throttling
            // skipped it.
            replyProgress(extras, progress, total);
            // A failed rename goes through the catch block, so the part file is deleted and an
            // ERROR reply is sent.
            if (!part.renameTo(to)) {
                throw new IOException("Unable to write " + to);
            }
            reply("DOWNLOADED", extras);
        } catch (IOException | RuntimeException e) {
            part.delete();
            extras.putString(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            reply("ERROR", extras);
        } finally {
            // The connection is disconnected on every path, including the cancelled return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void replyProgress(Bundle extras, long progress, long total) {
        // The progress keys go into a copy, so the later DOWNLOADED or ERROR reply, built from
        // extras, does not carry them.
        Bundle progressExtras = new Bundle(extras);
        progressExtras.putLong(EXTRA + "PROGRESS_BYTES", progress);
        progressExtras.putLong(EXTRA + "TOTAL_BYTES", total);
        reply("PROGRESS", progressExtras);
    }
}
