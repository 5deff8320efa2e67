package id.galvoro.alkahfi0011010;

/**
 * Fills the activity's info fields from the looked-up track info, then shows dialog 2.
 */
final class ShowTrackInfo implements TrackInfoListener
{
	private final Audioplayer_1587527837_3cd90cf5b9 outer;
	private final AudioItem item;

	ShowTrackInfo(Audioplayer_1587527837_3cd90cf5b9 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);

		Audioplayer_1587527837_3cd90cf5b9.endTrackInfoLookup(this.outer);
		this.outer.infoTitle = this.item.title;

		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null)
		{
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDetails = this.item.details;

		Audioplayer_1587527837_3cd90cf5b9.composeInfoText(this.outer);

		// The flag and every info field are set before showDialog(2).
		this.outer.showingTrackInfo = true;

		Audioplayer_1587527837_3cd90cf5b9.dropInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
}
