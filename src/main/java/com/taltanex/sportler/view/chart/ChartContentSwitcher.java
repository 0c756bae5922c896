/*
 * Keeps an altitude button and a speed button in step with a three-valued selection state, and
 * reports each selection to a listener. The constructor finds both buttons in the given layout and
 * routes their clicks to activateAltitude and activateSpeed. Those methods flip the buttons'
 * selected flags only when the state really changes, but they call the listener every time,
 * telling it whether anything changed. setVisible fades both buttons together. After onDestroy,
 * clicks still update the buttons but notify nobody.
 */
package com.taltanex.sportler.view.chart;

import android.animation.Animator;
import android.view.View;
import android.widget.LinearLayout;

import com.taltanex.sportler.R;

public class ChartContentSwitcher {

	private final LinearLayout altitudeButton;
	private final LinearLayout speedButton;
	/**
	 * Set to null by onDestroy, so both activate methods check it before calling.
	 */
	private ChartContentStateChange chartContentStateChange;
	/**
	 * Starts as INACTIVE, so neither button is selected at first and the first activation of
	 * either content reports changed as true.
	 */
	private ChartContentState chartContentState = ChartContentState.INACTIVE;

    private enum ChartContentState {
        ALTITUDE,
		SPEED,
		INACTIVE
    }

    /**
     * Each callback gets changed true only when the selection moved to that content. A repeated
     * click on the button that is already active still calls back, with false.
     */
    public interface ChartContentStateChange {
        void altitudeContentSelected(boolean changed);
        void speedContentSelected(boolean changed);
    }

    /**
     * Both button ids must exist inside contentSwitcherLayout, because the click listeners are
     * attached straight away to whatever findViewById returns.
     */
    public ChartContentSwitcher(LinearLayout contentSwitcherLayout, ChartContentStateChange mChartContentStateChange) {
        this.chartContentStateChange = mChartContentStateChange;

        altitudeButton = contentSwitcherLayout.findViewById(R.id.chart_button_altitude);
		speedButton = contentSwitcherLayout.findViewById(R.id.chart_button_speed);

        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateSpeed();
            }
        });

        altitudeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateAltitude();
            }
        });
    }

    public void setEnabled(boolean isEnabled) {
        altitudeButton.setEnabled(isEnabled);
        speedButton.setEnabled(isEnabled);
    }

    /**
     * Fades both buttons over 300 ms. When showing, each button is made VISIBLE as the fade starts
     * so the alpha ramp can be seen. When hiding, VISIBLE changes to INVISIBLE only after alpha
     * reaches 0, and INVISIBLE keeps the buttons' layout space. A cancelled fade gets the same
     * visibility change as one that finishes.
     */
    public void setVisible(boolean isVisible){
        if(isVisible) {
            altitudeButton.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    altitudeButton.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    altitudeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            speedButton.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    speedButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    speedButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            altitudeButton.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    altitudeButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    altitudeButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            speedButton.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    speedButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    speedButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Public, so callers outside this class can pick altitude without a click. Example: from
     * SPEED, the speed button is deselected, altitude is selected, the state becomes ALTITUDE and
     * the listener gets true. A second call changes nothing and passes false.
     */
    public void activateAltitude() {
        boolean changed = chartContentState != ChartContentState.ALTITUDE;

        if (chartContentState != ChartContentState.ALTITUDE) {
			speedButton.setSelected(false);
			altitudeButton.setSelected(true);
            chartContentState = ChartContentState.ALTITUDE;
        }

        if(chartContentStateChange != null) {
            chartContentStateChange.altitudeContentSelected(changed);
        }
    }

    /**
     * Mirror of activateAltitude for speed, reached only through the speed button's click
     * listener.
     */
    private void activateSpeed() {
        boolean changed = chartContentState != ChartContentState.SPEED;

        if (chartContentState != ChartContentState.SPEED) {
			speedButton.setSelected(true);
			altitudeButton.setSelected(false);
            chartContentState = ChartContentState.SPEED;
        }

        if(chartContentStateChange != null) {
            chartContentStateChange.speedContentSelected(changed);
        }
    }

    /**
     * After this, activations keep updating the button state but no longer notify anyone.
     */
    public void onDestroy() {
        chartContentStateChange = null;
    }
}
