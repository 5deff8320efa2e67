/*
 * Lists the playlist's tracks; tapping one starts its playback, and a long press offers track info
 * or a download. On start it asks the playlist manager to load the saved file. If nothing loads,
 * it expands a fresh playlist from resource arrays and saves it, and the saved reply triggers
 * another load. Loaded and expanded replies replace tracks and refresh the adapter. Track info is
 * read on a worker thread behind progress dialog 3, and the results come back through the static
 * helpers into the info fields and dialog 2.
 */
package id.galvoro.alkahfi0011010;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The app's main screen: lists the playlist's tracks, plays a tapped one through
 * SoundboardService, and offers a long-pressed one's info and its download.
 */
public class Audioplayer_1587527837_3cd90cf5b9 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "al-kahfi";
    /**
     * The playlist manager's extra prefix, for the extras sent to it below.
     */
    private static final String EXTRA = "id.galvoro.alkahfi0011010.PlaylistManager.extra.";

    String lastFailedFile;
    /**
     * infoTitle titles dialog 2; composeInfoText joins the other info fields into its message.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDetails = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo = false;
    private String infoText = "";
    /**
     * Keeps a second lookup from starting while one runs; cleared on error or through
     * endTrackInfoLookup.
     */
    private boolean lookingUpTrackInfo = false;

    /**
     * Empty until a playlist reply arrives, so the adapter can count before then.
     */
    private List<AudioItem> tracks = java.util.Collections.emptyList();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private SlidingPanel panel;
    private Downloader downloader;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's prefix, leaving a name such as "broadcast.PLAYLIST_LOADED".
            String broadcast = intent.getAction().substring(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getActionPrefix().length());
            if (broadcast.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                // Nothing was loaded: a new empty playlist is set, then expanded from the resource
                // arrays and saved under PLAYLIST_FILE.
                Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                startService(new Intent(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                        Audioplayer_1587527837_3cd90cf5b9.this, Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (broadcast.equals("broadcast.PLAYLIST_SAVED")) {
                // Loaded again, so that the screen and AudioService hold the playlist as saved.
                startService(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.createLoadIntent(Audioplayer_1587527837_3cd90cf5b9.this, PLAYLIST_FILE));
            } else if (!broadcast.equals("broadcast.ERROR")) {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED land here; tracks becomes the loaded
                // playlist's own list, so edits to its items show on the screen.
                tracks = Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getLoadedPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        panel = findViewById(R.id.panel);
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback in SoundboardService and hides the now-playing panel.
                startService(new Intent("com.example.audioapp.soundboard.action.STOP", null,
                        Audioplayer_1587527837_3cd90cf5b9.this, SoundboardService.class));
                panel.hide();
            }
        });
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflates one track_item row into an empty ViewHolder subclass, as
                // RecyclerView.ViewHolder is abstract.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each bind sets new listeners on the captured item, so a recycled row acts on the
                // track it now shows.
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
                ((TextView) holder.itemView.findViewById(R.id.details)).setText(item.details);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        play(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        offer(item);
                        // Consumes the long press, so the plain click does not also play the
                        // track.
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView recycler = findViewById(R.id.tracks);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recycler.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // The five manager replies the receiver tells apart, each as prefix, "broadcast." and
        // name.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started below, so no reply can arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        downloader = new Downloader(this);
        // Starts the reply chain the receiver follows: load, and if nothing loads, expand, save
        // and load again.
        startService(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.close();
        super.onDestroy();
    }

    private void play(AudioItem item) {
        startService(new Intent("com.example.audioapp.soundboard.action.PLAY", null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URL, item.url)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
        ((TextView) findViewById(R.id.now_playing)).setText(item.title);
        // Shown with the tapped title as soon as the PLAY is sent, before the service has prepared
        // anything.
        panel.show();
    }

    /**
     * A plain list dialog with two entries for the long-pressed track.
     */
    private void offer(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(new String[] {getString(R.string.track_info), getString(R.string.download)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the info entry and 1 the download, in the order of the items
                        // array.
                        if (which == 0) {
                            lookUpTrackInfo(item);
                        } else {
                            downloader.download(item.url, new TrackDownloadListener(Audioplayer_1587527837_3cd90cf5b9.this, item));
                        }
                    }
                })
                .show();
    }

    /**
     * Reads the track's metadata off the main thread, then shows it in dialog 2.
     */
    private void lookUpTrackInfo(final AudioItem item) {
        if (lookingUpTrackInfo) {
            return;
        }
        lookingUpTrackInfo = true;
        // Progress dialog 3 shows while the worker reads the metadata.
        showDialog(3);
        // Reading metadata can touch the network, so it runs on its own thread and posts results
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // http and https URLs use the overload with an empty header map; anything else
                    // is taken as a local path.
                    if (item.url.startsWith("http")) {
                        retriever.setDataSource(item.url, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(item.url);
                    }
                    final TrackInfo info = new TrackInfo();
                    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // With no artist, album or year, the track goes to ShowTrackDetails instead of
                    // ShowTrackInfo.
                    if (info.artist == null && info.album == null && info.year == null) {
                        runOnUiThread(new ShowTrackDetails(Audioplayer_1587527837_3cd90cf5b9.this, item));
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ShowTrackInfo(Audioplayer_1587527837_3cd90cf5b9.this, item).onTrackInfo(info);
                            }
                        });
                    }
                } catch (RuntimeException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is cleared on the UI thread, where it is read.
                            lookingUpTrackInfo = false;
                            new ReportTrackInfoError(Audioplayer_1587527837_3cd90cf5b9.this).run();
                        }
                    });
                } finally {
                    try {
                        // Released on every path; release is declared to throw IOException, which
                        // is ignored as the lookup is over.
                        retriever.release();
                    } catch (java.io.IOException ignored) {
                    }
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity caches dialogs made here by id, so dialog 2 keeps its first text until
        // removeDialog drops it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.looking_up_track_info));
            return progress;
        }
        if (id == 2) {
            Dialog info = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            info.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return info;
        }
        // Other ids fall to Activity's default.
        return super.onCreateDialog(id);
    }

    /**
     * A finished download: later plays of the track use the downloaded file, and the playlist is
     * saved so that a recreated screen loads it so.
     */
    static void onTrackDownloaded(Audioplayer_1587527837_3cd90cf5b9 activity, AudioItem item, DownloadResult result) {
        // item comes from tracks, the loaded playlist's list, so the row and a later tap now use
        // the file path.
        item.url = result.path;
        activity.startService(new Intent(Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                activity, Audioplayer_1587527837_3cd90cf5b9_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    /**
     * Dialog 2's text, composed from the info fields that are set.
     */
    static void composeInfoText(Audioplayer_1587527837_3cd90cf5b9 activity) {
        StringBuilder text = new StringBuilder();
        // Empty or null fields are skipped and the rest joined by newlines: artist X, no album,
        // year Y and the rest empty give X, a newline, then Y.
        for (String field : new String[] {activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoDetails}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        activity.infoText = text.toString();
    }

    /**
     * The lookup is over, so another may start.
     */
    static void endTrackInfoLookup(Audioplayer_1587527837_3cd90cf5b9 activity) {
        activity.lookingUpTrackInfo = false;
    }

    /**
     * Drops the old dialog 2, so that it is built anew with the new info.
     */
    static void dropInfoDialog(Audioplayer_1587527837_3cd90cf5b9 activity) {
        // Works through the Activity's dialog cache: the next showDialog(2) calls onCreateDialog
        // and reads infoTitle and infoText afresh.
        activity.removeDialog(2);
    }
}
