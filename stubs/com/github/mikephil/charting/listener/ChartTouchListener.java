/* Stand-in for MPAndroidChart (not served): base of the touch listeners a LineChart passes its events to. */
package com.github.mikephil.charting.listener;

import android.view.View;

public abstract class ChartTouchListener<T extends View> implements View.OnTouchListener {

    public enum ChartGesture { NONE, DRAG, SINGLE_TAP, LONG_PRESS, FLING }

    protected final T chart;
    protected ChartGesture lastGesture = ChartGesture.NONE;

    public ChartTouchListener(T chart) {
        this.chart = chart;
    }
}
