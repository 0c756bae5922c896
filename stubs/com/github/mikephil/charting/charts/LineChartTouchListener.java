/*
 * Stand-in for MPAndroidChart (not served): a LineChart's own touch listener. Taps select the touched value,
 * long presses and flings are reported, and a drag selects values while all the data is visible or pans the
 * window otherwise. Gesture start and end are reported only for a chart that can be dragged.
 */
package com.github.mikephil.charting.charts;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

class LineChartTouchListener extends ChartTouchListener<LineChart> {
    private final GestureDetector detector;

    LineChartTouchListener(LineChart lineChart) {
        super(lineChart);
        detector = new GestureDetector(lineChart.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                lastGesture = ChartGesture.SINGLE_TAP;
                OnChartGestureListener listener = chart.getOnChartGestureListener();
                if (listener != null) {
                    listener.onChartSingleTapped(e);
                }
                chart.highlightTouch(e.getX(), e.getY(), true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                lastGesture = ChartGesture.LONG_PRESS;
                OnChartGestureListener listener = chart.getOnChartGestureListener();
                if (listener != null) {
                    listener.onChartLongPressed(e);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!chart.isDragEnabled()) {
                    return false;
                }
                lastGesture = ChartGesture.DRAG;
                // Keep a scrolling parent from taking over the drag.
                ViewParent parent = chart.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (chart.isFullyZoomedOut()) {
                    chart.highlightTouch(e2.getX(), e2.getY(), false);
                } else {
                    chart.panBy(distanceX);
                    OnChartGestureListener listener = chart.getOnChartGestureListener();
                    if (listener != null) {
                        listener.onChartTranslate(e2, -distanceX, -distanceY);
                    }
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastGesture = ChartGesture.FLING;
                OnChartGestureListener listener = chart.getOnChartGestureListener();
                if (listener != null) {
                    listener.onChartFling(e1, e2, velocityX, velocityY);
                }
                return true;
            }
        });
        // Double taps are not told apart, so every tap selects a value; the app turns double-tap zoom off.
        detector.setOnDoubleTapListener(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        int action = event.getActionMasked();
        boolean reportGesture = chart.isDragEnabled() && listener != null;

        if (action == MotionEvent.ACTION_DOWN) {
            lastGesture = ChartGesture.NONE;
            if (reportGesture) {
                listener.onChartGestureStart(event, lastGesture);
            }
        }

        detector.onTouchEvent(event);

        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && reportGesture) {
            listener.onChartGestureEnd(event, lastGesture);
        }
        return true;
    }
}
