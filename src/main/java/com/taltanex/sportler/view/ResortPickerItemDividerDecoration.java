/*
 * An item decoration for a RecyclerView list. It reserves space above each row: a fixed top margin
 * above adapter position 0, and the divider's intrinsic height above every other row. It then
 * draws the divider into that space below each visible child except the last.
 */
package com.taltanex.sportler.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ResortPickerItemDividerDecoration extends RecyclerView.ItemDecoration{
    private final Drawable divider;
    private final int topMargin;

    public ResortPickerItemDividerDecoration(int mTopMargin, Drawable mDivider){
        topMargin = mTopMargin;
        divider = mDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
        // Only adapter position 0 gets the top margin. Any other position, including NO_POSITION
        // for a view being removed, gets the divider's height.
        if(parent.getChildAdapterPosition(view) == 0){
            outRect.top = topMargin;
        }else{
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state){
        drawVerticalDividers(c, parent);
    }

    private void drawVerticalDividers(Canvas canvas, RecyclerView parent){
        // The divider spans the list's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        //skip last item, no divider required
        for(int i = 0; i < childCount - 1; i++){
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The strip starts below the child's bottom margin and is exactly the divider's
            // height. For example, a child bottom of 200, a margin of 8 and a height of 2 give
            // bounds from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
