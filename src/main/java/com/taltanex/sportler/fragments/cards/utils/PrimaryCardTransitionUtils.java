/*
 * Switches a primary card between two states. When collapsed, the value area has zero height and a
 * tall header shows a summary value with its unit. When expanded, the header shrinks and the value
 * area gets its full height. The constructor looks up the views and dimension resources once. The
 * collapse and expand methods without arguments apply the heights at once, while the timed
 * versions drive ValueAnimators that rewrite layout params on every frame. Both holders must sit
 * in a LinearLayout, because their layout params are cast to LinearLayout.LayoutParams.
 */
package com.taltanex.sportler.fragments.cards.utils;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.R;

public class PrimaryCardTransitionUtils {
       
    /**
     * Found on the outer view group, while the header views are found inside the child with id
     * card.
     */
    private RelativeLayout valueHolder;
    private RelativeLayout headerHolder;
    /**
     * Full height of the value area in pixels, taken from a dimension resource; it is the target
     * of both expand methods.
     */
    private int expandedValuesHolderHeight;
    /**
     * The header moves between these two heights: the minimum while expanded, the maximum while
     * collapsed.
     */
    private int minHeaderHolderHeight;
    private int maxHeaderHolderHeight;
    private LinearLayout headerValueHolder;
    private TextView cardHeaderLabelText;
    private TextView cardHeaderValueText;
    private TextView cardHeaderUnitText;
    
    public PrimaryCardTransitionUtils(ViewGroup cardView, int headerLabelText) {
        init(cardView, headerLabelText);
    }
    
    /**
     * headerLabelText is a string resource id, passed to setText(int).
     */
    private void init(ViewGroup cardView, int headerLabelText) {
        CardView card = (CardView) cardView.findViewById(R.id.card);
        valueHolder = (RelativeLayout) cardView.findViewById(R.id.valueItem);
        expandedValuesHolderHeight = card.getResources().getDimensionPixelSize(R.dimen.values_holder_height);
        
        minHeaderHolderHeight = card.getResources().getDimensionPixelSize(R.dimen.card_header_holder_min_height);
        maxHeaderHolderHeight = card.getResources().getDimensionPixelSize(R.dimen.card_header_holder_max_height);
        headerHolder = (RelativeLayout) card.findViewById(R.id.header_layout);
        headerValueHolder = (LinearLayout) card.findViewById(R.id.headerValueHolder);
        cardHeaderLabelText = (TextView) card.findViewById(R.id.header);
        cardHeaderLabelText.setText(headerLabelText);
        cardHeaderValueText = (TextView) card.findViewById(R.id.headerValue);
        cardHeaderUnitText = (TextView) card.findViewById(R.id.headerUnit);
    } 
    
    public void collapse() {
        headerValueHolder.setVisibility(View.VISIBLE);
        setValueHolderHeight(0);
        setHeaderHolderHeight(maxHeaderHolderHeight);
    }
    
    /**
     * The value area shrinks from its current measured height to 0 after startDelay, while the
     * header grows with no delay over the same duration. The summary row fades in after twice the
     * duration. With startDelay 0 and duration 300, both heights change from 0 to 300 ms and the
     * fade runs from 600 to 900 ms.
     */
    public void collapse(long startDelay, long duration) {
        // Starting from the measured height lets a partly expanded area shrink from where it is
        // now.
        ValueAnimator collapse = ValueAnimator.ofInt(valueHolder.getMeasuredHeight(), 0);
        collapse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                setValueHolderHeight(val);
            }

        });
        collapse.setStartDelay(startDelay);
        collapse.setDuration(duration);
        collapse.start();
        
        // No start delay is set here, so the header starts growing at once even when the value
        // area is still waiting.
        ValueAnimator headerGrow = ValueAnimator.ofInt(minHeaderHolderHeight, maxHeaderHolderHeight);
        headerGrow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                setHeaderHolderHeight(val);
            }

        });
        headerGrow.setDuration(duration);
        headerGrow.start();
        
        headerValueHolder.setVisibility(View.VISIBLE);
        // Set to transparent first so the delayed animate() call below fades it in; the
        // ViewPropertyAnimator starts on its own without start().
        headerValueHolder.setAlpha(0);
        headerValueHolder.animate()
                .setStartDelay(duration * 2)
                .alpha(1)
                .translationY(0)
                .setDuration(duration);
    }
    
    public void expand() {
        headerValueHolder.setVisibility(View.GONE);
        setValueHolderHeight(expandedValuesHolderHeight);
        setHeaderHolderHeight(minHeaderHolderHeight);
    }
    
    /**
     * The value area grows from 0 to full height after startDelay, and the header shrinks from its
     * maximum to its minimum at once. The summary row is hidden immediately, with no fade.
     */
    public void expand(long startDelay, long duration) {
        ValueAnimator expand = ValueAnimator.ofInt(0, expandedValuesHolderHeight);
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
        
        ValueAnimator headerShrink = ValueAnimator.ofInt(maxHeaderHolderHeight, minHeaderHolderHeight);
        headerShrink.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                setHeaderHolderHeight(val);
            }

        });
        headerShrink.setDuration(duration);
        headerShrink.start();
        
        headerValueHolder.setVisibility(View.GONE);
    }
    
    /**
     * Writing new params back through setLayoutParams makes the view lay out again at the new
     * height.
     */
    private void setValueHolderHeight(int val) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) valueHolder.getLayoutParams();
        params.height = val;
        valueHolder.setLayoutParams(params);
    }
    
    private void setHeaderHolderHeight(int val) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerHolder.getLayoutParams();
        params.height = val;
        headerHolder.setLayoutParams(params);
    }
    
    /**
     * The text shows only while collapsed, because both expand methods hide the row that holds it.
     */
    public void setHeaderValue(String value) {
        cardHeaderValueText.setText(value);
    }
    
    public void setHeaderUnit(String unit) {
        cardHeaderUnitText.setText(unit);
    }
}
