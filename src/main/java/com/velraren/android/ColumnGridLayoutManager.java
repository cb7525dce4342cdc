/*
 * Picks a grid column count from the attached RecyclerView's width, so that in portrait each
 * column's width comes closest to the screen width divided by the current span count. The view is
 * held through a weak reference that is set on attach and cleared on detach, and the count is
 * computed on attach. If the view has no width yet, a one-shot global layout listener repeats the
 * computation after layout; in landscape the current count is kept.
 */
package com.velraren.android;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Mirrors the value last passed to setSpanCount, so each recomputation starts from the current
     * count.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries at most nine counts, from the current one upward, and keeps the one whose column width
     * (view width / count, integer division) is closest to screen width / current count. For
     * example, a 1080 screen and a count of 2 give a target of 540; a 1000 px view gives 500 (off
     * by 40) for 2 and 333 (off by 207) for 3, and because 207 is more than the previous 40 the
     * loop stops and returns 2.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        int columnCount = currentSpanCount;

        RecyclerView recyclerView =
                recyclerViewRef.get();
        if (recyclerView != null) {
            int totalSpace;
            if(recyclerView.getWidth() == 0) {
                //not laid out yet, recompute once the layout is known
                LayoutListener listener = new LayoutListener(recyclerView);
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                return columnCount;
            }
            Context context = recyclerView.getContext();
            if (ScreenUtils.isPortrait(context)) {
                totalSpace = recyclerView.getWidth();
            } else {
                totalSpace = recyclerView.getWidth();
                return columnCount;
            }

            int desiredColumnSize = ScreenUtils.getScreenWidth(context) / columnCount;
            int bestColumnCount=columnCount,leastRemaining=Integer.MAX_VALUE,lastRemaining=Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) { //try up to 9 column counts, starting at the current one
                int newAcross = columnCount + i;
                int remaining = Math.abs(totalSpace / newAcross - desiredColumnSize);
                if (remaining < leastRemaining) {
                    leastRemaining = remaining;
                    bestColumnCount = newAcross;
                } else if (remaining>lastRemaining) {
                    break; //no point calulating beyond noticing the minimal difference
                }
                lastRemaining = remaining;
            }
            return bestColumnCount;
        }
        return columnCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // Stored before the computation so that computeSpanCount can reach the view.
        recyclerViewRef =
                new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef =
                new WeakReference<RecyclerView>(null);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount=spanCount;
    }
    /**
     * Removes itself on the first layout pass so it fires only once, then applies a fresh count;
     * if the width is still 0, computeSpanCount registers a new listener.
     */
    protected final class LayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView=recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view=this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so older versions
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(
                        this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this);
            }

            GridLayoutManager layoutManager =
                (GridLayoutManager)this.recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));

        }
    }
}
