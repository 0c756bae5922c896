/*
 * Shows or hides a whole secondary card by resizing the card itself instead of an inner holder.
 * The expanded height comes from a dimension resource or from the caller, and the margin always
 * comes from resources. Collapsing takes the height to 0 and then sets the card to GONE. Expanding
 * makes the card visible first and then sets or animates its height. Every height change passes
 * through setValueHolderHeight, which also drops or restores the vertical margins at the two end
 * heights.
 */
package com.taltanex.sportler.fragments.cards.utils;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.R;

public class SecondaryCardTransitionUtils {

    private final CardView cardView;
    /**
     * Target height in pixels; margins are restored only when a height exactly equal to this is
     * applied.
     */
    private final int expandedCardHeight;
    private final int cardMargin;
    
    public SecondaryCardTransitionUtils(CardView mCardView) {
        expandedCardHeight = mCardView.getResources().getDimensionPixelSize(R.dimen.secondary_card_expanded_height);
        cardMargin = mCardView.getResources().getDimensionPixelSize(R.dimen.card_margin);
        cardView = mCardView;
    }

    /**
     * Lets the caller give the expanded height in pixels instead of the resource value.
     */
    public SecondaryCardTransitionUtils(CardView mCardView, int mExpandedCardHeight) {
        expandedCardHeight = mExpandedCardHeight;
        cardMargin = mCardView.getResources().getDimensionPixelSize(R.dimen.card_margin);
        cardView = mCardView;
    }

    /**
     * An already hidden card is left alone, so repeated calls do nothing.
     */
    public void collapse() {
        if (cardView.getVisibility() == View.VISIBLE) {
            setValueHolderHeight(0);
            cardView.setVisibility(View.GONE);
        }
    }

    /**
     * The card is set to GONE on the frame where the animated value reaches 0, which happens at
     * the end of the animation.
     */
    public void collapse(long startDelay, long duration) {
        ValueAnimator collapse = ValueAnimator.ofInt(cardView.getMeasuredHeight(), 0);
        collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                setValueHolderHeight(val);
                if (val == 0) {
                    cardView.setVisibility(View.GONE);
                }
            }

        });
        collapse.setStartDelay(startDelay);
        collapse.setDuration(duration);
        collapse.start();
    }

    public void expand() {
        cardView.setVisibility(View.VISIBLE);
        setValueHolderHeight(expandedCardHeight);
    }

    public void expand(long startDelay, long duration) {
        // The card is made visible before the animation so that its growth from 0 can be seen.
        cardView.setVisibility(View.VISIBLE);
        ValueAnimator expand = ValueAnimator.ofInt(0, expandedCardHeight);
        expand.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                setValueHolderHeight(val);
            }

        });
        expand.setStartDelay(startDelay);
        expand.setDuration(duration);
        expand.start();
    }

    /**
     * The card must sit in a LinearLayout, since its params are cast to LinearLayout.LayoutParams.
     * Heights between the two ends keep whatever margins were last set. For example, with an
     * expanded height of 200, an animation from 0 to 200 keeps the margins at 0 until the frame
     * that reaches 200.
     */
    private void setValueHolderHeight(int val) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        params.height = val;
        cardView.setLayoutParams(params);
        // Margins are dropped when fully collapsed and restored when fully expanded
        if (val == 0) {
            params.bottomMargin = 0;
            params.topMargin = 0;
        } else if (val == expandedCardHeight) {
            params.bottomMargin = cardMargin;
            params.topMargin = cardMargin;
        }
    }
    
}
