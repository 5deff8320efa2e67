/*
 * Adjusts a GridLayoutManager's span count to the width of its RecyclerView on tablets and keeps
 * the requested count on other devices. The span is recomputed when the manager is attached to a
 * window. If the view has not been laid out yet, a one-shot global layout listener recomputes it
 * after layout. setSpanCount stores each span in columnCount, and the next computation starts from
 * that value.
 */
package id.galvoro.alkahfi0011010;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} implementation that adapts its span count to the width of the
 * attached {@link RecyclerView}.
 *
 * <p>When initialized with a column count C, it picks, with a best-effort approach, a span count
 * between C and C + 8 whose column width is as close as possible to the screen width divided
 * by C.</p>
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Holds the span last passed to setSpanCount, including one this class computed itself, and
     * serves as the base for the next computeSpanCount call.
     */
    protected int columnCount;
    /**
     * A weak reference so the manager does not keep a detached view alive. While it is empty,
     * computeSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int span) {
        super(context, span);
    }

        protected final int computeSpanCount(int spanCount)
        {
            RecyclerView recycler = recyclerRef.get();
            if(recycler == null)
                return spanCount;

            // A width of 0 means layout has not happened yet. A listener is registered to
            // recompute later, and the input is returned for now.
            if(recycler.getWidth() == 0)
            {
                ViewTreeObserver viewTreeObserver = recycler.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
                return spanCount;
            }
            Context context = recycler.getContext();
            if(DisplayUtils.isTablet(context)) {
                int width = recycler.getWidth();
                // The target width comes from the screen, while the candidate widths come from the
                // RecyclerView, so a view narrower than the screen is pushed toward fewer columns.
                int expectedColumnWidth = (DisplayUtils.getScreenWidth(context) / spanCount);
                int minSpanCount = spanCount;
                int minDistance = Integer.MAX_VALUE;
                int dist = Integer.MAX_VALUE;
                // Stops once the distance starts growing. Example: screen 1200 and spanCount 3
                // give a target of 400. With a view width of 2000, spans 3, 4, 5 and 6 give widths
                // 666, 500, 400 and 333, so distances fall to 0 at span 5 and rise to 67 at span
                // 6, and 5 is returned. Equal distances keep the earlier, smaller span.
                for(int j = 0; j < 9; j++) {
                    int newSpanCount = spanCount + j;
                    int newColumnWidth = width / newSpanCount;

                    int newDist = Math.abs(newColumnWidth - expectedColumnWidth);

                    if(newDist < minDistance) {
                        minDistance = newDist;
                        minSpanCount = newSpanCount;
                    } else if(newDist > dist)
                        return minSpanCount;
                    dist = newDist;
                }

                return minSpanCount;

            }

            return spanCount;
        }

        @Override
        public void onAttachedToWindow(RecyclerView view)
        {
            super.onAttachedToWindow(view);
            // Stored before computing, because computeSpanCount reads the view from this
            // reference.
            recyclerRef = new WeakReference<RecyclerView>(view);
            setSpanCount(computeSpanCount(columnCount));
        }

        @Override
        public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
        {
            super.onDetachedFromWindow(view, recycler);
            // Cleared so a computation after detaching returns its input instead of measuring a
            // stale view.
            recyclerRef = new WeakReference<RecyclerView>(null);
        }

        @Override
        public void setSpanCount(int span)
        {
            super.setSpanCount(span);
            columnCount = span;
        }

    protected final class SpanUpdateListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public final void onGlobalLayout() {
            // Removes itself first, so it fires only once. The removeGlobalOnLayoutListener name
            // is needed before Jelly Bean.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Uses whichever manager the view holds at that moment, with the span computed by the
            // enclosing instance.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerview)
        {
            recyclerView = recyclerview;
        }
    }
}
