/*
 * Runnable that removes the activity's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package id.galvoro.alkahfi0011010;

import android.widget.Toast;

final class ReportTrackInfoError implements Runnable
{
	private final Audioplayer_1587527837_3cd90cf5b9 activity;

	ReportTrackInfoError(Audioplayer_1587527837_3cd90cf5b9 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
