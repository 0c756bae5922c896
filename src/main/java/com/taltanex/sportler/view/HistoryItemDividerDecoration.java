package com.taltanex.sportler.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for the history list, as the card lists have it: a gap of the divider height above
 * every item, in which the list background shows between the cards, and below the bottom item
 * the divider gap plus a margin as tall as the bottom bar, so the last card can scroll clear of
 * it. The history list uses a reversed layout, where adapter position 0 is drawn at the bottom.
 */
public class HistoryItemDividerDecoration extends RecyclerView.ItemDecoration {
    private static final String TAG = "HistoryItemDividerDecoration";

    private final int dividerHeight;
    private final int bottomMargin;

    public HistoryItemDividerDecoration(int dividerHeight, int bottomMargin) {
        this.dividerHeight = dividerHeight;
        this.bottomMargin = bottomMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = dividerHeight;

        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.bottom = dividerHeight + bottomMargin;
        }
    }
}
