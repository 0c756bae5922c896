/*
 * Flips a two-sided card by loading four card-flip animator resources on every call, pairing them
 * into a show-front set and a show-back set, and starting only the set chosen by the flag.
 */
package com.taltanex.sportler.view.animator;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;

import com.taltanex.sportler.R;

public class FlipAnimator {

	private static String TAG = "FlipAnimator";

	/**
	 * With showFront true, the left-in animation runs on backView together with right-out on
	 * frontView; otherwise right-in runs on frontView together with left-out on backView. Both
	 * sets are built on each call, but only one is ever started.
	 */
	public static void flipView(Context context, final View backView, final View frontView, boolean showFront) {
		
		AnimatorSet leftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_in);
		AnimatorSet rightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_out);
		AnimatorSet leftOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_left_out);
		AnimatorSet rightInSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.card_flip_right_in);
        
		AnimatorSet showFrontSet = new AnimatorSet();
		AnimatorSet showBackSet = new AnimatorSet();
        
        // flip to front
        leftInSet.setTarget(backView);
        rightOutSet.setTarget(frontView);
        showFrontSet.playTogether(leftInSet, rightOutSet);
        
        // flip to back
        leftOutSet.setTarget(backView);
        rightInSet.setTarget(frontView);
        showBackSet.playTogether(rightInSet, leftOutSet);
        
        if (showFront) {
        	showFrontSet.start();
        } else {
			showBackSet.start();
        }
	}
}
