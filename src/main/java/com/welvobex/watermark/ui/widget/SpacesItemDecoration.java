/*
 * Pads a horizontal RecyclerView list at both ends: getItemOffsets gives the first adapter
 * position a left inset of space and position count - 1 a right inset, and every other item none.
 */
package com.welvobex.watermark.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves `space` pixels before the first of `count` items and after the last one.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int count;

    public SpacesItemDecoration(int space, int count) {
        this.space = space;
        this.count = count;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.left = space;
        }
        // count has to match the adapter's item count; with count 1 the single item gets both
        // insets.
        if (position == count - 1) {
            outRect.right = space;
        }
    }
}
