/*
 * Runnable that opens dialog 2 with info built only from the item's title and details, after
 * blanking the artist, album, year and comment fields.
 */
package id.galvoro.alkahfi0011010;

final class ShowTrackDetails implements Runnable
{
	private final Audioplayer_1587527837_3cd90cf5b9 activity;
	private final AudioItem item;

	ShowTrackDetails(Audioplayer_1587527837_3cd90cf5b9 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);

		Audioplayer_1587527837_3cd90cf5b9.endTrackInfoLookup(this.activity);
		Audioplayer_1587527837_3cd90cf5b9.dropInfoDialog(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoComment = "";
		this.activity.infoDetails = this.item.details;

		// composeInfoText reads the fields just set, so they must be filled before this call.
		Audioplayer_1587527837_3cd90cf5b9.composeInfoText(this.activity);

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
