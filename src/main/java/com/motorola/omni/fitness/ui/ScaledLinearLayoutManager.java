package com.motorola.omni.fitness.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical list layout for the round screen: a row is shown at full size in the middle of the list
 * and shrinks toward the top and bottom edges, down to MIN_SCALE at an edge.
 */
public class ScaledLinearLayoutManager extends LinearLayoutManager {
    private static final float MIN_SCALE = 0.7f;

    public ScaledLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren();
        return scrolled;
    }

    private void scaleChildren() {
        float center = getHeight() / 2.0f;
        if (center <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCenter = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2.0f;
            float distance = Math.min(1.0f, Math.abs(center - childCenter) / center);
            float scale = 1.0f - (1.0f - MIN_SCALE) * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
