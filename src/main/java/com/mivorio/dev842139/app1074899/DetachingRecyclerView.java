package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter once it has been detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {
    /**
     * Each constructor only forwards to the matching RecyclerView constructor, so inflation from
     * XML with or without a default style works as usual.
     */
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls super.onDetachedFromWindow, then sets the adapter to null.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super so the normal detach finishes first; passing true also removes and
        // recycles the current item views.
        swapAdapter(null, true);
    }
}
