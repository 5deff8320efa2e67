package id.galvoro.alkahfi0011010;

/**
 * Fallback that shows dialog 2 with only the item's title and details.
 */
final class ShowTrackDetails implements Runnable
{
	private final Audioplayer_1587527837_3cd90cf5b9 outer;
	private final AudioItem item;

	ShowTrackDetails(Audioplayer_1587527837_3cd90cf5b9 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);

		Audioplayer_1587527837_3cd90cf5b9.endTrackInfoLookup(this.outer);
		Audioplayer_1587527837_3cd90cf5b9.dropInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		// These fields live on the activity and are reused, so they are blanked here to avoid
		// showing another track's values.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoDetails = this.item.details;

		Audioplayer_1587527837_3cd90cf5b9.composeInfoText(this.outer);

		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
