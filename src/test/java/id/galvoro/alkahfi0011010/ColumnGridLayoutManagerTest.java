/*
 * Lays out a RecyclerView 2000 px wide under two device configurations and checks the span count
 * that ColumnGridLayoutManager chooses once layout is done. With the xlarge landscape qualifiers
 * the count changes from the 3 given to the constructor, and with the normal portrait phone
 * qualifiers it stays at 3.
 */
package id.galvoro.alkahfi0011010;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a 2000 px wide RecyclerView managed with 3 columns and returns its span count. */
    private int laidOutSpanCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(2000, 500));
        // Idling the main looper runs the pending layout pass, so the width and the span count are
        // final when read.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms that the view got the requested 2000 px width, which the expected counts depend
        // on.
        assertEquals(2000, recycler.getWidth());
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void tabletPicksTheSpanCountClosestToTheScreensColumnWidth() {
        // A 1200 px screen over 3 columns aims at 400 px: 2000 / 5 = 400.
        assertEquals(5, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port-mdpi")
    public void phoneKeepsTheSpanCount() {
        assertEquals(3, laidOutSpanCount());
    }
}
