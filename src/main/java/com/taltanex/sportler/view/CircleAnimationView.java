/*
 * Draws a filled circle in the accent colour that grows from the view's centre to half its width
 * while fading out, repeating every seven seconds, until hideCircleAnimation records it as seen.
 * The constructors start the animation only while the shared-preferences flag is still false.
 * CircleRadiusAnimation writes circleRadius and the paint's alpha, and onDraw reads them.
 */
package com.taltanex.sportler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

public class CircleAnimationView extends View {

	private CircleRadiusAnimation animation;

	private Paint paint = new Paint();
	private float circleRadius = 0;

	public CircleAnimationView(Context context) {
		super(context);
		// Once the flag is set, init is skipped: the view keeps its layout visibility, the default
		// paint and a radius of 0, so the circle it draws is empty.
		if (!hasStartFabIntroBeenShown(context)) {
			init(context);
		}
	}

	public CircleAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!hasStartFabIntroBeenShown(context)) {
			init(context);
		}
	}

	private void init(Context context) {
		// show the view (default)
		this.setVisibility(View.VISIBLE);

		@ColorInt int circleColor = ContextCompat.getColor(context, R.color.colorAccent);

		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(circleColor);

		startCircleAnimation();
	}

	private boolean hasStartFabIntroBeenShown(Context context) {
		return SharedPreferencesHelper.readBoolean(context, Configuration.SHARED_PREFERENCES_KEY_FAB_INTRO_SHOWN, false);
	}

	@Override
	public boolean isShown() {
		// Checks only this view's own visibility, unlike the framework version, which also looks
		// at the view's ancestors.
		return this.getVisibility() == VISIBLE;
	}


	private void startCircleAnimation() {
		animation = new CircleRadiusAnimation();
		animation.setDuration(7000);
		animation.setRepeatCount(Animation.INFINITE);

		startAnimation(animation); //starting the animation
	}

	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// The centre is shifted one pixel right and down from the exact middle.
		canvas.drawCircle((this.getWidth() / 2) + 1, (this.getHeight() / 2) + 1, circleRadius, paint);
	}

	/**
	 * The flag is written before the animation stops, so later instances of this view skip the
	 * animation entirely.
	 */
	public void hideCircleAnimation() {
		// set preference to be shown only the very first time (after installation)
		SharedPreferencesHelper.write(this.getContext(), Configuration.SHARED_PREFERENCES_KEY_FAB_INTRO_SHOWN, true);

		// stop the animation
		if (animation != null) {
			animation.cancel();
			animation = null;
		}

		// hide the view entirely
		this.setVisibility(GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animation != null) {
			animation.cancel();
			animation = null;
		}
		super.onDetachedFromWindow();
	}

	private class CircleRadiusAnimation extends Animation {

		public CircleRadiusAnimation() {
			setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Setting the radius back to 0 at each repeat makes the circle restart from
					// nothing instead of keeping the last cycle's size.
					CircleRadiusAnimation.this.reset();
				}
			});
		}

		@Override
		public void reset() {
			circleRadius = 0;
			requestLayout();
			invalidate();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// interpolatedTime is how much of the animation has completed (a number between 0.0 and 1.0)

			// draw circle
			if (interpolatedTime > 0) {
				// With a width of 200 and interpolatedTime 0.5, the radius is 50 and the alpha is
				// 255 - 127 = 128, so the circle is fully transparent by the time it reaches the
				// view's side edges.
				circleRadius = (int)((CircleAnimationView.this.getWidth() / 2) * interpolatedTime);

				int newPaintAlpha = 255 - (int)(interpolatedTime * 255f);
				CircleAnimationView.this.paint.setAlpha(newPaintAlpha);
			} else {
				circleRadius = 0;

				CircleAnimationView.this.paint.setAlpha(255);
			}

			requestLayout();
			invalidate();
		}

	}

}
