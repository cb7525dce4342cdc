/*
 * Drops the adapter whenever this RecyclerView leaves its window, so a detached view keeps no
 * adapter reference.
 */
package com.velraren.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} that automatically clears its adapter when detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass detach; passing true also removes and recycles the item views
        // built by the old adapter.
        swapAdapter(null, true);
    }

}
