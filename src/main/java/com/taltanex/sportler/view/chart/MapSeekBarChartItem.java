/*
 * A seek-bar line chart that shows a downsampled overview of a series and, on a long press, swaps
 * in the full-resolution series so the user can scrub point by point. A long press is detected two
 * ways: by the chart library's long-press gesture, or by a repeating timer that checks how long
 * the finger has stayed on the chart. While zoomed in, a temporary touch listener slides the
 * visible window when the finger nears an edge, and lifting the finger swaps the overview back in.
 * Positions are kept as indexes into the full series, and the overview's x axis is that index
 * divided by zoomFactor. redrawChart must run before any touch or setPositionLine call, because it
 * builds both data sets, zoomFactor and indexData; onResume starts the timer and onPause stops it.
 */
package com.taltanex.sportler.view.chart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.events.OnSeekBarChartChangeListener;
import com.taltanex.sportler.tooling.UnitConverter;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapSeekBarChartItem extends ChartItem {
    private static final float ANIMATION_SIDE_AREA_MAX_ALPHA = 0.1f;

    private static final int ANIMATION_LONG_PRESS_FADE_IN_DURATION = 200;
    private static final int ANIMATION_LONG_PRESS_FADE_OUT_DURATION = 200;

    private static final String TAG = "MapSeekBarChartItem";

    /**
     * Worked out in setLastTouchPosition from horizontal finger movement, and reset to Still
     * whenever the zoom state changes.
     */
    private enum UserSlideDirection { Right, Left, Still }

    // Listeners
    private OnSeekBarChartChangeListener onSeekBarChartChangeListener;
    public void setOnSeekBarChartChangeListener(final OnSeekBarChartChangeListener onSeekBarChartChangeListener) {
        this.onSeekBarChartChangeListener = onSeekBarChartChangeListener;
    }

    /**
     * Series shown while not zoomed in. buildDataSet gives its entries x values 0..n-1.
     */
    private ILineDataSet            overviewDataSet;
    /**
     * One entry per source value, shown while zoomed in, so an entry's x equals its full-data
     * index.
     */
    private ILineDataSet            fullDataSet;
    /**
     * Held by reference: for each full-data index, a distance in the persisted unit, used for the
     * position label. Its size also bounds the position index.
     */
    private List<Float>             indexData;
    private LimitLine               positionLine;
    /**
     * Always in full-data index space, clamped by setPositionLine to 0..indexData.size()-1,
     * whichever data set is on screen.
     */
    private float                   positionLineIndex;
    /**
     * Full entry count divided by overview entry count. For example, 5000 source values shown as
     * 500 overview points give 10, so overview x 37 stands for full index 370.
     */
    private float                   zoomFactor;
    private Timer                   longClickInvokerTimer;

    private boolean isInitialized = false;
    private boolean positionLineVisible = true;
    public void setPositionLineVisible(boolean positionLineVisible) {
        this.positionLineVisible = positionLineVisible;
    }

    private boolean isTouchEnabled = true;
    public void setTouchEnabled(boolean touchEnabled) {
        this.isTouchEnabled = touchEnabled;
    }

    private boolean zoomedIn = false;
    /**
     * Entering zoom arms the first-movement rule, so the view can slide only in the direction the
     * finger is moving. Leaving zoom disarms it. In both cases the direction is reset to Still.
     */
    private void setZoomedIn(boolean zoomedIn) {
        this.zoomedIn=zoomedIn;
        isFirstMovementAfterLongPress = zoomedIn;
        lastUserSlideDirection=UserSlideDirection.Still;
    }

    // Until the first slide after zooming in, the chart only slides in the direction the user is moving.
    private boolean isFirstMovementAfterLongPress = false;

    private boolean isLongPressZoomEnabled = true;
    public void setLongPressZoomEnabled(boolean longPressZoomEnabled) {
        isLongPressZoomEnabled = longPressZoomEnabled;
    }

    private long longPressZoomDelay = Configuration.GUI_SEEK_BAR_LONG_PRESS_THRESHOLD_MS;
    public void setLongPressZoomDelay(long longPressZoomDelay) {
        this.longPressZoomDelay = longPressZoomDelay;
    }

    private LimitLine.LimitLabelPosition forcedLabelPosition = null;
    public void setLabelPosition(LimitLine.LimitLabelPosition labelPosition) {
        forcedLabelPosition = labelPosition;
    }

    private boolean userIsTouching = false;
    public void setUserIsTouching(boolean userIsTouching) {
        this.userIsTouching = userIsTouching;
    }

    /**
     * Time of the latest touch update; the timer measures how long the finger has stayed put from
     * this value.
     */
    private long lastTouchTimestamp = Long.MIN_VALUE;
    private float lastUIXTouchPosition = 0;
    /**
     * The direction changes only when x has moved more than 2 px from the last recorded position,
     * otherwise the old direction is kept. For example, last 100 and new 97 gives Left, while new
     * 101 keeps the previous direction.
     */
    public void setLastTouchPosition(long timestamp, float uiXLocation) {
        lastTouchTimestamp = timestamp;
        this.lastUserSlideDirection = uiXLocation < (this.lastUIXTouchPosition - 2)
                ? UserSlideDirection.Left
                : (uiXLocation > (this.lastUIXTouchPosition + 2)
                    ? UserSlideDirection.Right
                    : lastUserSlideDirection);
        lastUIXTouchPosition = uiXLocation;
    }

    private UserSlideDirection lastUserSlideDirection = UserSlideDirection.Still;

    /**
     * Last index handled by doSidewaysChartSlide, used to skip repeated slides at the same index.
     */
    private float lastXTouchIndex = Float.MIN_VALUE;

    /**
     * Each flag is read and set under its own lock, so a second entry into doLongPress or
     * doZoomOut returns at once while one is still running.
     */
    private boolean isExecutingLongPress = false;
    private final Object isExecutingLongPressLock = new Object();

    private boolean isExecutingDoZoomOut = false;
    private final Object isExecutingDoZoomOutLock = new Object();

    /**
     * Kept so each animation's end handler can check whether the other is still running before
     * dropping the drawing cache they share.
     */
    private Animator longPressIntroAnimator;
    private Animator longPressOutroAnimator;

    private final ImageView longPressIntroAnimationImage;
    private final ImageView longPressOutroAnimationImage;

    /**
     * Both overlay images are looked up in the parent view, so its layout must contain these two
     * ids.
     */
    public MapSeekBarChartItem(String mChartName, View mParent) {
        super(mChartName, mParent);

        longPressIntroAnimationImage = mParent.findViewById(R.id.long_press_intro_animation_image);
        longPressOutroAnimationImage = mParent.findViewById(R.id.long_press_outro_animation_image);
    }

    @Override
    protected void setUpChart() {
        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // With touch disabled, every handler returns before changing any state.
                if(!isTouchEnabled) return;

                setUserIsTouching(true);

                // A null event reuses the last x, so the slide direction stays as it was.
                setLastTouchPosition(System.currentTimeMillis(), me != null ? me.getX() : lastUIXTouchPosition);
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                if(!isTouchEnabled) return;

                setUserIsTouching(false);

                // Lifting the finger while zoomed in returns to the overview.
                if(zoomedIn) {
                    doZoomOut(me != null ? me.getX() : lastUIXTouchPosition);
                }
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
                if(!isTouchEnabled) return;

                // Long-press zoom applies only when the source series holds more values than the
                // chart's maximum point count.
                if(sourceYValues.size() <= Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS) return;

                if(!zoomedIn && isLongPressZoomEnabled && userIsTouching) {
                    if(me != null) {
                        // getDataIndex turns the touch point into a full-data index, which is what
                        // doLongPress expects.
                        int currentXTouchIndex = getDataIndex(me.getX(), me.getY());
                        doLongPress(currentXTouchIndex, me.getX());
                    } else {
                        doLongPress(lastXTouchIndex * zoomFactor, lastUIXTouchPosition);
                    }
                }
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                if(!isTouchEnabled) return;

                if(me == null) return;

                // A tap moves the line and reports the index with a second argument of false. Drag
                // and slide paths pass true.
                int currentXTouchIndex = getDataIndex(me.getX(), me.getY());
                setPositionLine(currentXTouchIndex);

                if(onSeekBarChartChangeListener != null) {
                    onSeekBarChartChangeListener.onIndexChange(currentXTouchIndex, false);
                }
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) { }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

        lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if(!isTouchEnabled) return;

                setLastTouchPosition(System.currentTimeMillis(), h.getXPx());
                // The highlighted entry's x is an overview coordinate unless zoomed in, so it is
                // scaled to full-data space. For example, x 37 with zoomFactor 10 gives index 370.
                int currentXIndex = (int)(e.getX() * (zoomedIn ? 1 : zoomFactor));
                setPositionLine(currentXIndex);

                if(onSeekBarChartChangeListener != null) {
                    onSeekBarChartChangeListener.onIndexChange(currentXIndex, true);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        final Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);
        lineChart.setNoDataText("");

        // enable touch gestures
        lineChart.setTouchEnabled(true);
        // Library zooming is off; zoom here happens only by swapping data sets and fixing the
        // visible range.
        lineChart.setDoubleTapToZoomEnabled(false);

        lineChart.getXAxis().setEnabled(true);
        lineChart.getXAxis().setDrawAxisLine(false);
        lineChart.getXAxis().setDrawLabels(false);
        lineChart.getXAxis().setDrawGridLines(true);

        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);

        // enable/disable the chart legend
        lineChart.getLegend().setEnabled(false);

        lineChart.setHorizontalScrollBarEnabled(false);

        // enable scaling and dragging
        lineChart.setScaleEnabled(false);
        // Dragging stays on so the zoomed-in window can be panned.
        lineChart.setDragEnabled(true);

        lineChart.setDrawBorders(false);

        // Disable grid background
        lineChart.setDrawGridBackground(false);
    }

    /**
     * Snapshots the chart through its drawing cache into the intro image and stretches that image
     * 3x around the given pixel x. On Lollipop and later the real chart is hidden and revealed by
     * a growing circle centred at that x and half the height. The circle's final radius is the
     * view diagonal, so it covers the whole chart.
     */
    private void doLongPressIntroAnimation(final float currentXTouchIndex) {
        lineChart.setDrawingCacheEnabled(true);
        lineChart.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        lineChart.buildDrawingCache();

        final Bitmap bitmap = lineChart.getDrawingCache();
        longPressIntroAnimationImage.setVisibility(View.VISIBLE);

        longPressIntroAnimationImage.setImageBitmap(bitmap);
        longPressIntroAnimationImage.setPivotX(currentXTouchIndex);
        longPressIntroAnimationImage.setScaleX(1);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            longPressIntroAnimationImage.animate().scaleX(3).setDuration(ANIMATION_LONG_PRESS_FADE_IN_DURATION).start();

            longPressOutroAnimationImage.setVisibility(View.GONE);

            lineChart.setAlpha(0);

            final float finalRadius = (float) Math.hypot(lineChart.getWidth(), lineChart.getHeight());

            longPressIntroAnimator = ViewAnimationUtils.createCircularReveal(lineChart, Math.round(currentXTouchIndex), lineChart.getHeight() / 2, 0, finalRadius);
            longPressIntroAnimator.setDuration(ANIMATION_LONG_PRESS_FADE_IN_DURATION);
            longPressIntroAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The outro animation uses the same drawing cache, so the cache is released
                    // only if the outro is not running.
                    boolean otherAnimationRunning = longPressOutroAnimator != null && longPressOutroAnimator.isRunning();

                    if (!otherAnimationRunning) {
                        lineChart.setDrawingCacheEnabled(false);
                        lineChart.destroyDrawingCache();
                    }

                    longPressOutroAnimationImage.setVisibility(View.VISIBLE);
                    lineChart.setAlpha(1);

                    longPressIntroAnimationImage.setImageBitmap(null);
                    longPressIntroAnimationImage.setVisibility(View.GONE);
                }
            });
            longPressIntroAnimator.start();
        } else {
            longPressIntroAnimationImage.animate().scaleX(3).setDuration(ANIMATION_LONG_PRESS_FADE_IN_DURATION).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    boolean otherAnimationRunning = longPressOutroAnimator != null && longPressOutroAnimator.isRunning();

                    if (!otherAnimationRunning) {
                        lineChart.setDrawingCacheEnabled(false);
                        lineChart.destroyDrawingCache();
                    }

                    longPressIntroAnimationImage.setImageBitmap(null);
                    longPressIntroAnimationImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    /**
     * Called with a full-data index while zoomed in. When noAccessibility is false (finger drag),
     * the index stays where the finger is and a repeat of the last index is skipped. When it is
     * true (timer), the index is shifted along with the view, so the line keeps moving while the
     * finger is held near an edge.
     */
    private void doSidewaysChartSlide(float currentXTouchIndex, boolean noAccessibility)
    {
        if(currentXTouchIndex < 0) {
            currentXTouchIndex = 0;
        }

        if(currentXTouchIndex == lastXTouchIndex && !noAccessibility) {
            return;
        }

        if (lineChart == null) {
            return;
        }

        float currentXMin = lineChart.getLowestVisibleX();
        float currentXMax = lineChart.getHighestVisibleX();

        // A left slide needs the view not already at 0, the index within the side tolerance of the
        // left visible edge, and either the first-movement rule cleared or the user moving left.
        boolean leftMovementAllowed = currentXMin > 0;
        boolean leftLimitClose = currentXTouchIndex - currentXMin < Configuration.GUI_SEEK_BAR_SIDE_MOVE_TOLERANCE;
        boolean slideToLeftAllowedOnFirstTimeAfterLongPress = !isFirstMovementAfterLongPress || lastUserSlideDirection == UserSlideDirection.Left;

        if(leftMovementAllowed && leftLimitClose && slideToLeftAllowedOnFirstTimeAfterLongPress) {
            isFirstMovementAfterLongPress = false;

            // Within 15 entries of the edge the quick step is used, further in the slow step.
            int leftMovementRangeWeight = (currentXTouchIndex - currentXMin < 15) ? Configuration.GUI_SEEK_BAR_SIDE_MOVE_QUICK_MOVE : Configuration.GUI_SEEK_BAR_SIDE_MOVE_SLOW_MOVE;

            // The step is capped at currentXMin so the view never goes below 0. For example, xMin
            // 3 with a step of 10 moves by 3.
            int movementIncrement = (int)Math.min(currentXMin, leftMovementRangeWeight);

            lineChart.moveViewToX(currentXMin - movementIncrement);

            if(noAccessibility) {
                currentXTouchIndex -= movementIncrement;
            }
        }

        // Entries have x values 0..n-1, so this is the last full-data index.
        float xChartMax = fullDataSet.getXMax();

        boolean rightMovementAllowed = currentXMax < xChartMax;
        boolean rightLimitClose = currentXMax - currentXTouchIndex < Configuration.GUI_SEEK_BAR_SIDE_MOVE_TOLERANCE;
        boolean slideToRightAllowedOnFirstTimeAfterLongPress = !isFirstMovementAfterLongPress || lastUserSlideDirection == UserSlideDirection.Right;

        if(rightMovementAllowed && rightLimitClose && slideToRightAllowedOnFirstTimeAfterLongPress) {
            isFirstMovementAfterLongPress = false;

            // Room left before the window's right edge reaches xChartMax - 1. For example,
            // xChartMax 999 and currentXMax 990 give 8, so a step of 10 is floored to 8.
            float dataEndDifference = xChartMax - 1 - currentXMax;

            int movementWeight = currentXMax - currentXTouchIndex < 15 ? Configuration.GUI_SEEK_BAR_SIDE_MOVE_QUICK_MOVE : Configuration.GUI_SEEK_BAR_SIDE_MOVE_SLOW_MOVE;

            int movementIncrement = (int) Math.floor(Math.min(dataEndDifference, movementWeight));

            // moveViewToX sets the left edge, so adding to currentXMin shifts the window right by
            // the step.
            lineChart.moveViewToX(currentXMin + movementIncrement);

            if(noAccessibility) {
                currentXTouchIndex += movementIncrement;
            }
        }

        // Clamped into 0..xChartMax-1 before it becomes the line position and is reported.
        currentXTouchIndex = Math.max(0, Math.min(xChartMax - 1, currentXTouchIndex));

        setPositionLine(currentXTouchIndex);

        if(onSeekBarChartChangeListener != null) {
            onSeekBarChartChangeListener.onIndexChange((int) currentXTouchIndex, true);
        }

        lastXTouchIndex = currentXTouchIndex;

    }

    /**
     * Returns early unless not yet zoomed, zoom is enabled and the user is touching. The flag is
     * cleared in finally, so it blocks re-entry only for the length of this call, even if a step
     * throws.
     */
    public void doLongPress(final float currentXTouchIndex, final float currentXTouchValue) {
        if(zoomedIn) return;
        if(!isLongPressZoomEnabled) return;
        if(!userIsTouching) return;

        try {
            synchronized (isExecutingLongPressLock) {
                if (isExecutingLongPress) {
                    return;
                }

                isExecutingLongPress = true;
            }

            doLongPressIntroAnimation(currentXTouchValue);

            // Read before changeDataSet, while the axis is still in overview coordinates; the
            // recentring below needs them.
            float xMin = lineChart.getLowestVisibleX();
            float xMax = lineChart.getHighestVisibleX();

            // The full series is shown with its visible range fixed at the maximum point count.
            changeDataSet(fullDataSet, Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS);
            setPositionLine(currentXTouchIndex);
            if (onSeekBarChartChangeListener != null) {
                onSeekBarChartChangeListener.onIndexChange((int) currentXTouchIndex, true);
            }

            setZoomedIn(true);
            if (onSeekBarChartChangeListener != null) {
                onSeekBarChartChangeListener.onZoomChanged(true);
            }

            // Keep the touched point at the same relative screen position after zooming in
            float newVisibleXCenter = currentXTouchIndex - ((((currentXTouchIndex / zoomFactor) - xMin) / (xMax - xMin)) * Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS);

            lineChart.moveViewToX(newVisibleXCenter);
            lineChart.invalidate();

            // Listener to replace listener to detect moving the charts.
            final ChartTouchListener originalListener = lineChart.getOnTouchListener();

            lineChart.setOnTouchListener(new ChartTouchListener(lineChart) {

                private boolean ignoreTouch = false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            // The flag toggles on each move event, so only every second
                            // ACTION_MOVE is processed.
                            ignoreTouch = !ignoreTouch;
                            if(!ignoreTouch) {
                                // The full series is on screen, so the entry's x is already a
                                // full-data index.
                                Entry entry = MapSeekBarChartItem.this.lineChart.getEntryByTouchPoint(event.getX(), event.getY());

                                if (entry != null) {
                                    setLastTouchPosition(System.currentTimeMillis(), event.getX());
                                    doSidewaysChartSlide(entry.getX(), false);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling ends the zoom session and restores the original
                        // listener.
                        case MotionEvent.ACTION_UP:
                            setUserIsTouching(false);

                            if(zoomedIn) {
                                doZoomOut(event.getX());
                            }

                            lineChart.setOnTouchListener(originalListener);

                            break;
                    }

                    lineChart.invalidate();

                    return false;
                }
            });
        } finally {
            synchronized (isExecutingLongPressLock) {
                isExecutingLongPress = false;
            }
        }
    }

    /**
     * The zoomedIn check and the busy flag share one lock, so only one zoom-out runs at a time.
     * The argument is a pixel x used as the pivot of the outro animation.
     */
    public void doZoomOut(final float currentXTouchIndex) {
        synchronized (isExecutingDoZoomOutLock) {
            if (isExecutingDoZoomOut) {
                return;
            }

            if (!zoomedIn) return;

            isExecutingDoZoomOut = true;
        }

        doLongPressOutroAnimation(currentXTouchIndex);

        // The visible range is set to the whole overview count so the full overview fits on screen
        // again.
        changeDataSet(overviewDataSet, overviewDataSet.getEntryCount());

        setZoomedIn(false);
        // Re-placed after the zoom state is cleared, so setPositionLine divides the stored
        // full-data index by zoomFactor for the overview axis.
        setPositionLine(positionLineIndex);

        if (onSeekBarChartChangeListener != null) {
            onSeekBarChartChangeListener.onZoomChanged(false);
        }

        synchronized (isExecutingDoZoomOutLock) {
            isExecutingDoZoomOut = false;
        }
    }

    /**
     * Snapshots the zoomed chart into the outro image, then scales the real chart to 3x around the
     * given pixel x and animates it back to 1. On Lollipop and later the snapshot also shrinks
     * away in a circle from the diagonal radius down to 0.
     */
    private void doLongPressOutroAnimation(final float currentXTouchIndex) {
        lineChart.setDrawingCacheEnabled(true);
        lineChart.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
        lineChart.buildDrawingCache();

        final Bitmap bitmap = lineChart.getDrawingCache();

        longPressOutroAnimationImage.setVisibility(View.VISIBLE);
        longPressOutroAnimationImage.setImageBitmap(bitmap);
        longPressIntroAnimationImage.setVisibility(View.GONE);

        lineChart.setPivotX(currentXTouchIndex);
        lineChart.setScaleX(3);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lineChart.animate().scaleX(1).setDuration(ANIMATION_LONG_PRESS_FADE_OUT_DURATION).start();

            final float finalRadius = (float) Math.hypot(longPressOutroAnimationImage.getWidth(), longPressOutroAnimationImage.getHeight());
            longPressOutroAnimator = ViewAnimationUtils.createCircularReveal(longPressOutroAnimationImage, Math.round(currentXTouchIndex), longPressOutroAnimationImage.getHeight() / 2, finalRadius, 0);
            longPressOutroAnimator.setDuration(ANIMATION_LONG_PRESS_FADE_OUT_DURATION);
            longPressOutroAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    boolean otherAnimationRunning = longPressIntroAnimator != null && longPressIntroAnimator.isRunning();

                    if (!otherAnimationRunning) {
                        lineChart.setDrawingCacheEnabled(false);
                        lineChart.destroyDrawingCache();
                    }

                    longPressOutroAnimationImage.setImageBitmap(null);
                    longPressOutroAnimationImage.setVisibility(View.GONE);
                }
            });
            longPressOutroAnimator.start();
        } else {
            lineChart.animate().scaleX(1).setDuration(ANIMATION_LONG_PRESS_FADE_OUT_DURATION).setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    boolean otherAnimationRunning = longPressIntroAnimator != null && longPressIntroAnimator.isRunning();

                    if (!otherAnimationRunning) {
                        lineChart.setDrawingCacheEnabled(false);
                        lineChart.destroyDrawingCache();
                    }

                    longPressOutroAnimationImage.setImageBitmap(null);
                    longPressOutroAnimationImage.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    /**
     * Creates at most one timer; a second call while it exists does nothing. Each tick runs on the
     * timer thread, checks three cases and posts the work to the main looper, because the chart
     * may only be changed there. Case 1: not zoomed, and the finger still for longPressZoomDelay,
     * so zoom in at the line. Case 2: zoomed, and the finger still for the move threshold, so keep
     * sliding. Case 3: zoomed while not touching, so zoom out.
     */
    public void onResume() {
        if(longClickInvokerTimer == null) {
            longClickInvokerTimer = new Timer();
            longClickInvokerTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if(!zoomedIn && userIsTouching && (System.currentTimeMillis() - lastTouchTimestamp >= longPressZoomDelay)) {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(() -> {
                            // State is checked again on the main thread because it may have
                            // changed between posting and running.
                            if(sourceYValues.size() <= Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS) return;

                            if(!zoomedIn && userIsTouching) {
                                doLongPress(positionLineIndex, lastUIXTouchPosition);
                            }
                        });
                    }

                    if(zoomedIn && userIsTouching && System.currentTimeMillis() - lastTouchTimestamp >= Configuration.GUI_SEEK_BAR_MOVE_PRESS_THRESHOLD_MS) {
                        Handler h = new Handler(Looper.getMainLooper());
                        // Uses positionLineIndex with noAccessibility true, so the view keeps
                        // sliding while the finger rests near an edge.
                        h.post(() -> doSidewaysChartSlide(positionLineIndex, true));
                    }

                    if(zoomedIn && !userIsTouching) {
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(() -> {
                            if(zoomedIn && !isExecutingDoZoomOut) {
                                doZoomOut(lastUIXTouchPosition);
                            }
                        });
                    }
                }
            }, 0, Configuration.GUI_SEEK_BAR_TIMER_INTERVAL);
        }
    }

    /**
     * Clearing the touch flag first stops runnables that are already posted from zooming in, since
     * each one checks userIsTouching.
     */
    public void onPause() {
        setUserIsTouching(false);

        if(longClickInvokerTimer != null) {
            longClickInvokerTimer.cancel();
            longClickInvokerTimer.purge();
            longClickInvokerTimer = null;
        }
    }

    /**
     * The listener is dropped before the base teardown so no callback reaches it during shutdown.
     * indexData is the caller's own list, so clearing it empties that list.
     */
    @Override
    public void onDestroy() {
        onSeekBarChartChangeListener = null;

        super.onDestroy();

        if(indexData != null) {
            indexData.clear();
        }
    }

    /**
     * Resets the item, copies the source values, builds the overview from y and the full set from
     * sourceYValues, and derives zoomFactor from their sizes. Only the overview is shown. The
     * first call reports onInitialized and every later call reports onDataChanged.
     */
    public void redrawChart(List<Float> sourceYValues, List<Float> y, List<Float> indexData) {
        this.reset();

        this.sourceYValues.addAll(sourceYValues);

        // Both builds go through buildDataSet, so the left axis maximum follows the largest value
        // seen across both lists.
        this.overviewDataSet = buildDataSet(y);
        this.fullDataSet = buildDataSet(sourceYValues);
        this.indexData = indexData;

        this.zoomFactor = ((float) fullDataSet.getEntryCount()) / overviewDataSet.getEntryCount();

        // create a data object with the data sets
        LineData data = new LineData();
        lineChart.setData(data);

        data.addDataSet(overviewDataSet);

        data.notifyDataChanged();

        lineChart.notifyDataSetChanged();

        animateChartExpand();

        if (!isInitialized) {
            isInitialized = true;
            if (onSeekBarChartChangeListener != null) {
                onSeekBarChartChangeListener.onInitialized();
            }
        } else {
            if (onSeekBarChartChangeListener != null) {
                onSeekBarChartChangeListener.onDataChanged();
            }
        }
    }

    /**
     * Assumes the chart data holds exactly one data set, at index 0, and replaces it. Minimum and
     * maximum visible range are set to the same value, which fixes the window width.
     */
    private void changeDataSet(ILineDataSet dataSet, float visibleXRange) {
        LineData data = lineChart.getData();
        data.removeDataSet(0);
        data.addDataSet(dataSet);

        data.notifyDataChanged();
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();

        lineChart.setVisibleXRange(visibleXRange, visibleXRange);
    }

    /**
     * Each entry's x is the count before it was added, giving x values 0..n-1. Whenever a value
     * beats the stored maximum, the left axis maximum becomes 105% of it. For example, a peak of
     * 200 gives 210.
     */
    private ILineDataSet buildDataSet(List<Float> points) {
        ILineDataSet dataSet = createLineDataSet(lineChart.getContext());

        for(float entryValue : points) {
            if(entryValue > getMaxYValue()) {
                setMaxYValue(entryValue);
                lineChart.getAxisLeft().setAxisMaxValue(entryValue * 1.05f);
                lineChart.getAxisLeft().setGranularity(entryValue);
            }

            dataSet.addEntry(new Entry(dataSet.getEntryCount(), entryValue));
        }

        return dataSet;
    }

    /**
     * Uses y 0; the entry lookup is driven by the x position.
     */
    public int getDataIndex(float uiXlocation) {
        return getDataIndex(uiXlocation, 0);
    }

    /**
     * Finds the entry under the touch point and scales its x into full-data index space when the
     * overview is shown.
     */
    private int getDataIndex(float uiXlocation, float uiYlocation) {
        float dataValue = lineChart.getEntryByTouchPoint(uiXlocation, uiYlocation).getX();
        int currentXTouchIndex = (int)(dataValue * (zoomedIn ? 1 : zoomFactor));
        return currentXTouchIndex;
    }

    /**
     * Locates the full-series entry's pixel position on the chart, then divides its x by
     * zoomFactor.
     */
    public float getUIxLocation(int dataIndex)
    {
        Entry entry = fullDataSet.getEntryForIndex(dataIndex);
        MPPointF point = lineChart.getPosition(entry, YAxis.AxisDependency.LEFT);
        float uiXLocation = point.x / zoomFactor;
        return uiXLocation;
    }

    /**
     * Does not hide the label, notify the listener or invalidate the chart.
     */
    private void setPositionLine(float index) {
        setPositionLine(index, false, false, false);
    }

    /**
     * Clamps the index into 0..indexData.size()-1, stores it as positionLineIndex, and draws it as
     * the only limit line. The label is the distance at the truncated index, converted to the
     * display unit with one decimal. String.format uses the default locale, so the decimal
     * separator follows the device locale.
     */
    public void setPositionLine(float index, boolean hideLabel, boolean notifyListener, boolean invalidate) {
        XAxis chartXAxis = lineChart.getXAxis();

        chartXAxis.removeAllLimitLines();

        if(index < 0) {
            index = 0;
        }

        if(index >= indexData.size()) {
            index = indexData.size() - 1;
        }

        positionLineIndex = index;

        String indexLabelText = String.format("%.1f", UnitConverter.convert(Configuration.unitForPersistedDistance, Configuration.unitForDisplayedDistance, indexData.get((int) index)));

        String unitLabel = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);

        if(hideLabel) {
            indexLabelText = "";
        } else {
            indexLabelText += " " + unitLabel;
        }

        // The stored index is a full-data index. On the overview it is divided by zoomFactor, for
        // example 370 with factor 10 is drawn at x 37.
        positionLine = new LimitLine(index / (zoomedIn ? 1 : zoomFactor), indexLabelText);

        if(forcedLabelPosition != null) {
            positionLine.setLabelPosition(forcedLabelPosition);
        } else {
            // Put the label on the side with more room
            positionLine.setLabelPosition(index < fullDataSet.getEntryCount() * 0.75 ? LimitLine.LimitLabelPosition.RIGHT_TOP : LimitLine.LimitLabelPosition.LEFT_TOP);
        }

        if(!hideLabel) {
            positionLine.setTextColor(Color.BLACK);
            positionLine.setTextSize(10f);
        }

        // A hidden line gets zero width and a transparent colour, while its label is still drawn.
        if(!positionLineVisible) {
            positionLine.setLineWidth(0);
            positionLine.setLineColor(Color.TRANSPARENT);
        } else {
            positionLine.setLineWidth(2f);
        }
        chartXAxis.addLimitLine(positionLine);

        // Only the public overload can notify; the private overload passes false.
        if(notifyListener && onSeekBarChartChangeListener != null) {
            onSeekBarChartChangeListener.onIndexChange((int)index, true);
        }

        if(invalidate) {
            lineChart.invalidate();
        }
    }

    /**
     * Clears both data sets and cancels any animator that is still running. setZoomedIn(false)
     * only resets the flags; it sends no zoom notification and does not restore a swapped touch
     * listener.
     */
    @Override
    public void reset() {
        super.reset();

        positionLine = null;

        if(overviewDataSet != null) {
            overviewDataSet.clear();
            overviewDataSet = null;
        }

        if(fullDataSet != null) {
            fullDataSet.clear();
            fullDataSet = null;
        }

        if(longPressIntroAnimator != null && longPressIntroAnimator.isRunning()) {
            longPressIntroAnimator.cancel();
            longPressIntroAnimator.removeAllListeners();
            longPressIntroAnimator = null;
        }

        if(longPressOutroAnimator != null && longPressOutroAnimator.isRunning()) {
            longPressOutroAnimator.cancel();
            longPressOutroAnimator.removeAllListeners();
            longPressOutroAnimator = null;
        }

        setZoomedIn(false);
    }

}
