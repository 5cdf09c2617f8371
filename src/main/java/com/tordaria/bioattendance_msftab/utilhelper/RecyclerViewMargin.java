/*
 * Item decoration that spaces a grid of the given column count evenly. Every item gets a right and
 * bottom margin, and only the edge items add a top or left margin.
 */
package com.tordaria.bioattendance_msftab.utilhelper;

import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewMargin extends RecyclerView.ItemDecoration {
    private final int columns;
    private int margin;

    public RecyclerViewMargin(@IntRange(from = 0) int margin, @IntRange(from = 0) int columns) {
        this.margin = margin;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        outRect.right = margin;
        outRect.bottom = margin;

        // add top margin only for the first row to avoid double space between items
        if (position < columns)
            outRect.top = margin;

        // Position modulo columns is 0 in the first column; with 3 columns, positions 0, 3 and 6
        // get the left margin.
        if (position % columns == 0)
            outRect.left = margin;
    }
}
