// A stand-in for com.leochuan's ScaleLayoutManager (a RecyclerView layout-manager library),
// used because that library is not served here.
package com.leochuan;

import android.content.Context;
import android.view.View;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A linear list (orientation from the builder) whose items shrink with their distance from the
 * list's centre: full size at the centre, the minimum scale at one item-length away or more.
 */
public class ScaleLayoutManager extends LinearLayoutManager {
    private final float minScale;

    public ScaleLayoutManager(Builder builder) {
        super(builder.context, builder.orientation, false);
        minScale = builder.minScale;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren();
        return scrolled;
    }

    private void scaleChildren() {
        boolean horizontal = getOrientation() == HORIZONTAL;
        float centre = horizontal ? (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f
                : (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float start = horizontal ? getDecoratedLeft(child) : getDecoratedTop(child);
            float end = horizontal ? getDecoratedRight(child) : getDecoratedBottom(child);
            float size = Math.max(1f, end - start);
            float distance = Math.min(1f, Math.abs((start + end) / 2f - centre) / size);
            float scale = 1f - (1f - minScale) * distance;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    public static class Builder {
        private final Context context;
        private float minScale = 0.8f;
        private int orientation = HORIZONTAL;

        /** The item space (the library's gap between items) is not applied: items sit edge to edge. */
        public Builder(Context context, int itemSpace) {
            this.context = context;
        }

        public Builder setMinScale(float minScale) {
            this.minScale = minScale;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }
    }
}
