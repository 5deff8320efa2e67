package id.galvoro.alkahfi0011010;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist's header (id, title and the rest) and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artworkUri;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist as one JSON object in an app-private file: the header's fields,
     * the time it was saved ("timestamp", in ms) and its "tracks".
     */
    static class PlaylistLoader {
        enum LoadCancelMode { NONE, CANCEL }

        volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean running = false;
        private volatile boolean done = false;
        private volatile boolean failed = false;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelMode == LoadCancelMode.CANCEL;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Not started, or opened and waiting for readPlaylist.
         */
        boolean isPending() {
            return !running && !done;
        }

        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is no such
         * file, and IOException when it can't be read as a playlist.
         */
        void open(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(readText(in));
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                failed = true;
                done = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * The whole stream as UTF-8 text; AudioCacheTask reads its map files with it too.
         */
        static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }

        /**
         * The playlist of the opened file; null when it was cancelled or nothing was opened.
         */
        Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled() || json == null) {
                return null;
            }
            try {
                playlist = new Playlist(json.optString("id", null), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.album = json.optString("album", null);
                playlist.artist = json.optString("artist", null);
                playlist.artworkUri = json.optString("artworkUri", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.getString("url"), track.getString("title"),
                            track.getString("details"), track.getString("type")));
                }
                return playlist;
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e);
            } finally {
                done = true;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        void save(Context context, String filename) throws IOException {
            running = true;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("details", item.details).put("type", item.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("album", playlist.album).put("artist", playlist.artist)
                        .put("artworkUri", playlist.artworkUri).put("tracks", tracks);
                out.write(saved.toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                failed = true;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }
    }

    /**
     * Builds a playlist from a header and the parallel arrays of its tracks' files, titles,
     * descriptions and types.
     */
    static class PlaylistExpander {
        String title;
        String description;
        String album;
        String artist;
        String artworkUri;
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled = false;
        private volatile boolean running = false;
        private volatile boolean done = false;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.title = name;
        }

        /**
         * One track per file; a title, description or type missing from its array is empty.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /**
         * A new playlist with the header's fields and the tracks added; null once cancelled.
         */
        Playlist build() {
            done = true;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artworkUri = artworkUri;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        boolean isPending() {
            return !running && !done;
        }
    }
}
