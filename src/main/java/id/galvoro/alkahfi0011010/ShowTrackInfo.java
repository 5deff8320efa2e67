/*
 * Track-info callback that fills the activity's info fields from the item and the returned
 * TrackInfo, then composes the text and shows dialog 2.
 */
package id.galvoro.alkahfi0011010;

final class ShowTrackInfo implements TrackInfoListener
{
	private final Audioplayer_1587527837_3cd90cf5b9 activity;
	private final AudioItem item;

	ShowTrackInfo(Audioplayer_1587527837_3cd90cf5b9 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);

		Audioplayer_1587527837_3cd90cf5b9.endTrackInfoLookup(this.activity);
		this.activity.infoTitle = this.item.title;

		// A null trackInfo blanks artist, album and year, so the dialog still opens with the title
		// and details.
		if (trackInfo != null)
		{
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}
		else
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		this.activity.infoComment = "";
		this.activity.infoDetails = this.item.details;

		Audioplayer_1587527837_3cd90cf5b9.composeInfoText(this.activity);

		this.activity.showingTrackInfo = true;

		// Here the old info dialog is dropped after the text is composed, just before dialog 2 is
		// shown.
		Audioplayer_1587527837_3cd90cf5b9.dropInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
