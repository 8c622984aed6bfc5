/*
 * A RecyclerView that, once its base class has handled detaching from the window, swaps its
 * adapter for null and removes and recycles the existing views. The adapter is let go whenever the
 * view leaves a window, and the constructors only pass through to RecyclerView.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter and recycle its views once the view leaves the window.
        swapAdapter(null, true);
    }
}
