/*
 * Download callback tied to one activity and track: a completed download goes to the activity's
 * static onTrackDownloaded, and an error only records the failing filename.
 */
package id.galvoro.alkahfi0011010;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	private final Audioplayer_1587527837_3cd90cf5b9 activity;
	private final AudioItem item;

	TrackDownloadListener(Audioplayer_1587527837_3cd90cf5b9 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult)
	{
		// The stored item goes along so the handler knows which track the result belongs to.
		Audioplayer_1587527837_3cd90cf5b9.onTrackDownloaded(this.activity, this.item, downloadResult);
	}

	@Override
	public final void onDownloadError(String filename, int errorCode)
	{
		// Only these two codes record the filename. Any other code leaves lastFailedFile
		// unchanged.
		if (errorCode == Downloader.ERROR_NOT_STARTED || errorCode == Downloader.ERROR_FAILED)
		{
			this.activity.lastFailedFile = filename;
		}
	}
}
