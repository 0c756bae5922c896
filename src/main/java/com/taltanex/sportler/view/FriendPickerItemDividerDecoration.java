/*
 * Draws a drawable divider between the visible rows of a RecyclerView and reserves space for it
 * above each row, with a separate top margin for the first row.
 */
package com.taltanex.sportler.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FriendPickerItemDividerDecoration extends RecyclerView.ItemDecoration {

    private final int topMargin;
    private final Drawable divider;

    public FriendPickerItemDividerDecoration(int topMargin, Drawable divider) {
        this.topMargin = topMargin;
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State drawingState) {
        int position = parent.getChildAdapterPosition(view);

        // Every row after the first reserves the divider's intrinsic height above it, which is the
        // gap the divider is drawn into beneath the previous row.
        if (position == 0) { // top item (added top margin)
            outRect.top = topMargin;
        } else {
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State drawingState) {
        drawVerticalDividers(canvas, parent);
    }

    private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Stops one short of the child count, so no divider is drawn under the last visible row.
        // Each divider spans the parent's width minus its horizontal padding.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
