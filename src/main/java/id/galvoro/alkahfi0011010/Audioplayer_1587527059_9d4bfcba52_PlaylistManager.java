/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a field
 * and to SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. A static current playlist links the actions: a successful load or expand replaces it,
 * and expand and save read it, so one of those must have set it first (or setCurrentPlaylist). A
 * cancel intent is acted on in onStartCommand on the main thread and sets flags that the worker
 * checks after its blocking steps.
 */
package id.galvoro.alkahfi0011010;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public  class Audioplayer_1587527059_9d4bfcba52_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every send* method uses it, so they can only run after onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * its name also goes into EXTRA_STATUS of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with callers; set by
	 * sendLoadedBroadcast, sendExpandedBroadcast and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * One field serves both loading and saving, because savePlaylist replaces it; onDestroy tells
	 * the two apart only through status.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a cancel intent and never reset here, so later loads and expands handled by the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1587527059_9d4bfcba52_PlaylistManager()
	{
		// The name given to IntentService becomes the name of its worker thread.
		super("Audioplayer_1587527059_9d4bfcba52_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending loader is marked for cancel unless a save is under way, so a save
		// in progress is not flagged.
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistFile != null &&
				(this.playlistFile.isRunning() || this.playlistFile.isPending()))
		{
			this.playlistFile.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		}

		if (this.playlistBuilder != null &&
				(this.playlistBuilder.isRunning() || this.playlistBuilder.isPending()))
		{
			this.playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Prefix for action and broadcast names only; the EXTRA_ keys use their own, shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "id.galvoro.alkahfi0011010.Audioplayer_1587527059_9d4bfcba52.PlaylistManager.";
	}

	/**
	 * Load, expand and save run in onHandleIntent; cancel takes effect in onStartCommand.
	 */
	static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_STATUS = "id.galvoro.alkahfi0011010.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "id.galvoro.alkahfi0011010.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "id.galvoro.alkahfi0011010.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "id.galvoro.alkahfi0011010.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "id.galvoro.alkahfi0011010.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "id.galvoro.alkahfi0011010.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "id.galvoro.alkahfi0011010.PlaylistManager.extra.FILENAME";
	/**
	 * Only createLoadIntent sets it, to 0, which turns off the age check; a load intent without it
	 * gets one day.
	 */
	static private final String EXTRA_MAX_AGE_MILLISECS = "id.galvoro.alkahfi0011010.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "id.galvoro.alkahfi0011010.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file that keeps the last status under PREF_STATUS, written by saveStatus and read
	 * by readStatus.
	 */
	static final String PREFS_NAME= "id.galvoro.alkahfi0011010.Audioplayer_1587527059_9d4bfcba52.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * The 0 max age means a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Audioplayer_1587527059_9d4bfcba52_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1587527059_9d4bfcba52_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1587527059_9d4bfcba52_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored text must be a PlaylistStatus
	 * constant name, as saveStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts here as loading, and isSaving counts it as saving as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running instead of waiting behind it; the intent still goes to super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
		{
			this.cancelled = true;

			if (this.playlistFile != null)
			{
				this.playlistFile.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			}

			if (this.playlistBuilder != null)
			{
				this.playlistBuilder.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loadPlaylist returns, so a cancel overrides whatever status it
					// set; a cancelled builder left over from an earlier expand also counts.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
							(this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null)
					{
						// This call also makes the loaded playlist the current one.
						sendLoadedBroadcast(playlist, filename);
					}
					else
					{
						// status still holds the reason loadPlaylist set, such as STALE or
						// NOT_FOUND, and the broadcast carries it.
						sendNotLoadedBroadcast(filename);
					}
				}
				else
				{
					// A null or empty filename ends the load at once, with no loader created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a setCurrentPlaylist call during the expand does not
				// change the playlist being worked on.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					String id = originalPlaylist.id;
					// Each resource id defaults to 0, which names no resource, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;

					// A save only happens when a non-empty filename was supplied and the flag is
					// set.
					if (null != filename && !"".equals(filename))
					{
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylist.id);
						return;
					}
					else
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The new builder gets the original id and title, and the artist,
							// description and artwork are copied onto it below.
							this.playlistBuilder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

							if (this.playlistBuilder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);

								this.playlistBuilder.title = originalPlaylist.title;
								this.playlistBuilder.artist = originalPlaylist.artist;
								this.playlistBuilder.description = originalPlaylist.description;
								this.playlistBuilder.artworkUri = originalPlaylist.artworkUri;

								// The four arrays are handed to addTracks together, side by side.
								expandedPlaylist = this.playlistBuilder.addTracks(
										files, titles, descs, types).build();
							}
						}
					}

					// A cancelled builder wins even if build returned a playlist, so a cancel is
					// reported rather than success.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					}
					else if (expandedPlaylist != null)
					{
						// Order: status, then AudioService, then the broadcast that makes the
						// expanded playlist current, then the optional save with its own status
						// and broadcasts.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						sendExpandedBroadcast(expandedPlaylist);

						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist turns a null playlist or empty
				// filename into ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_PLAYLIST.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens, is not cancelled or failed, and passes the
	 * age check; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null)
		{
			try
			{
				// Taken before open, so age is measured from the start of the request.
				long now = System.currentTimeMillis();

				this.playlistFile.open(this, filename);

				// A loader that is cancelled but not failed sets no status here; the caller's
				// cancel check then reports CANCELLED_LOADING.
				if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed())
				{
					long age = now - this.playlistFile.timestamp; // in ms

					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
					// age exceeds the limit, so the result is STALE and null. A timestamp in the
					// future gives a negative age and is stale too; a max age of 0 skips the
					// check.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.playlistFile.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught before IOException, since FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// A new loader wrapping the playlist replaces any earlier one, so cancel requests and
			// onDestroy now act on the save.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null)
			{
				try
				{
					this.playlistFile.save(this, filename);

					success = true;
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					success = false;
				}
			}
		}

		// A bad argument or an IOException both end here, with ERROR_SAVING and an error broadcast
		// that carries the filename.
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field and the stored preference are always updated together, so readStatus from other
	 * components matches status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void sendLoadedBroadcast(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent;
			intent = new Intent();
			intent.setAction(BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			this.broadcastManager.sendBroadcast(intent);

		}
	}

	private void sendNotLoadedBroadcast(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent;
			intent = new Intent();
			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and id are optional: load and save errors pass the filename, expand errors pass the
	 * playlist id when there is one.
	 */
	private void sendErrorBroadcast(String filename, String id)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status can be read
				// once setStatus returns.
				editor.commit();
			}
		}
	}
}
