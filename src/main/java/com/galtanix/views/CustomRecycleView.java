/*
 * A RecyclerView that lets its adapter decide whether it handles touches: events reach the normal
 * RecyclerView handling only when the adapter is a TouchGateAdapter whose isTouchEnabled returns
 * true, and otherwise the view reports them as not consumed.
 */
package com.galtanix.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomRecycleView extends RecyclerView {

    public CustomRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecycleView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        RecyclerView.Adapter adapter = getAdapter();

        // Touches are handled only while a gating adapter allows them
        if (adapter != null && adapter instanceof TouchGateAdapter) {
            TouchGateAdapter tga = (TouchGateAdapter) adapter;
            // The && short-circuits, so while touch is disabled super.onTouchEvent never sees the
            // event and RecyclerView's scroll state is not updated by it.
            return tga.isTouchEnabled() && super.onTouchEvent(e);
        }
        return false;
    }
}
