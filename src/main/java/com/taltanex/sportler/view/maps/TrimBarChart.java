/*
 * Drives a trim bar: a chart of one recording's altitude or speed, with draggable left and right
 * selectors that mark where the kept range starts and ends. The constructor wires the selector
 * touch handlers, the chart item and the altitude/speed switcher. initialize then copies speed,
 * altitude and distance for each log entry into lists that every later redraw reads, and draws
 * altitude. When the chart reports it is initialized, the selectors and their deleted-range
 * markers are animated to the stored start and end indexes, or to default edge positions. Selector
 * drags become chart data indexes that go to the registered listener, and onDestroy releases the
 * chart, switcher, listener and lists.
 */
package com.taltanex.sportler.view.maps;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.github.mikephil.charting.components.LimitLine;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulator;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulatorResultTuple;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.events.OnSeekBarChartChangeListener;
import com.taltanex.sportler.shared.events.OnTrimBarChangeEventListener;
import com.taltanex.sportler.tooling.UITools;
import com.taltanex.sportler.tooling.UnitType;
import com.taltanex.sportler.view.chart.ChartContentSwitcher;
import com.taltanex.sportler.view.chart.MapSeekBarChartItem;

import java.util.ArrayList;
import java.util.List;

public class TrimBarChart {

    private final static String TAG = "TrimBarChart";
    /**
     * A value of -1 means the recording has no stored start point, and
     * initializeUIElementsPlacement then animates the left selector to its default left-edge
     * position instead.
     */
    private int startMarkerIndex = -1;
    /**
     * A value of -1 means no stored end point; the right selector then goes to its default
     * position measured from the display width.
     */
    private int endMarkerIndex = -1;
    /**
     * The last index the chart reported through onIndexChange. It starts at 0, so a first report
     * of index 0 is treated as unchanged and not forwarded; zoom-out also uses it to place the
     * selectors.
     */
    private int currentIndex = 0;
    private List<Float> chartSpeedData;
    private List<Float> chartAltitudeData;
    /**
     * Holds one distance value per log entry, in the same order as the speed and altitude lists,
     * and is handed to every chart redraw together with the plotted values.
     */
    private List<Float> chartIndexData;
    private OnTrimBarChangeEventListener onTrimBarChangeEventListener;
    private MapSeekBarChartItem chartSeekBar;
    private ChartContentSwitcher chartContentSwitcher;
    /**
     * Root view that is searched by id for the selectors, trim bars and deleted markers each time
     * they are positioned.
     */
    private final View trimBarView;

    public void setOnTrimBarChangeEventListener(OnTrimBarChangeEventListener onTrimBarChangeEventListener) {
        this.onTrimBarChangeEventListener = onTrimBarChangeEventListener;
    }

    /**
     * setUpTrimBar runs first so chartSeekBar already exists when the switcher is created. The
     * switcher's initial altitude activation runs while the data lists are still null, so its
     * callback draws nothing until initialize is called.
     */
    public TrimBarChart(View trimBarView) {

        this.trimBarView = trimBarView;
        setUpTrimBar(trimBarView);
        initChartContentSwitcher(trimBarView);
    }

    /**
     * Replaces all three data lists on each call, so calling it again rebuilds them from the new
     * recording.
     */
    public void initialize(final LoggingData loggingData) {

        startMarkerIndex = loggingData.getStartPointIndex();
        endMarkerIndex = loggingData.getEndPointIndex();
        chartSpeedData = new ArrayList<>();
        chartAltitudeData = new ArrayList<>();
        chartIndexData = new ArrayList<>();

        // The distance list must hold at least size(false) values, because distances.get(i) is
        // read for each entry index and List.get throws past the end.
        List<Float> distances = DataAnalyzer.recalculateDistanceList(loggingData.getData(false));

        // One value is appended to each list per entry, so the three lists always have equal
        // length and index i refers to the same log entry in all of them.
        for (int i = 0; i < loggingData.size(false); i++) {
            LogEntry logEntry = loggingData.getLogEntry(i, false);
                chartSpeedData.add(logEntry.getSpeed());
                chartAltitudeData.add((float) logEntry.getAltitude());
                chartIndexData.add(distances.get(i));
        }

        initializeChart(chartSpeedData, chartAltitudeData);

        // Both lists have the same length, so this amounts to at least 10 entries. With fewer, the
        // view's visibility is left unchanged because nothing here hides it.
        if (chartSpeedData.size() >= 10 || chartAltitudeData.size() >= 10) {
            trimBarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the altitude series, the same content the switcher activates in the constructor.
     */
    private void initializeChart(final List<Float> speeds, final List<Float> altitudes) {

        int maxSpeed = 4;
        int maxAltitude = 4;

        // Both scans start with index 4 as the best candidate and compare from index 5 onward with
        // a strict greater-than, so the first occurrence of an equal maximum is kept. For lists of
        // six or fewer values, index 4 is kept and no element is read.
        for(int i = 5; i < speeds.size(); i++) {

            if (speeds.get(i) > speeds.get(maxSpeed)) {
                maxSpeed = i;
            }
        }
        for(int i = 5; i < altitudes.size(); i++) {

            if (altitudes.get(i) > altitudes.get(maxAltitude)) {
                maxAltitude = i;
            }
        }

        // chartSeekBar is null after onDestroy, so a call that follows onDestroy builds the lists
        // but draws nothing.
        if(chartAltitudeData != null && chartSeekBar != null) {
            redrawChart(chartAltitudeData, chartSeekBar,
                    Configuration.unitForPersistedAltitude, Configuration.unitForDisplayedAltitude);
        }
    }

    /**
     * Checking for null makes onResume and onPause do nothing once onDestroy has cleared the chart
     * item.
     */
    public void onResume() {
        if(chartSeekBar != null) {
            chartSeekBar.onResume();
        }
    }

    public void onPause() {
        if(chartSeekBar != null) {
            chartSeekBar.onPause();
        }
    }

    /**
     * The listener is cleared first so no further events reach the owner. The lists are emptied
     * and then nulled, which makes the switcher callbacks' null checks skip any later redraw.
     */
    public void onDestroy() {

        onTrimBarChangeEventListener = null;

        if(chartContentSwitcher != null) {
            chartContentSwitcher.onDestroy();
            chartContentSwitcher = null;
        }

        if(chartSeekBar != null) {
            chartSeekBar.onDestroy();
            chartSeekBar = null;
        }

        if(chartSpeedData != null) {
            chartSpeedData.clear();
            chartSpeedData = null;
        }

        if(chartAltitudeData != null) {
            chartAltitudeData.clear();
            chartAltitudeData = null;
        }

        if(chartIndexData != null) {
            chartIndexData.clear();
            chartIndexData = null;
        }
    }

    private void initChartContentSwitcher(View trimBarView) {
        LinearLayout linSwitcher = (LinearLayout) trimBarView.findViewById(R.id.chart_content_switcher);

        // The boolean passed to each callback decides whether to redraw. Each callback also checks
        // for null, which covers calls made before initialize and after onDestroy.
        ChartContentSwitcher.ChartContentStateChange callback = new ChartContentSwitcher.ChartContentStateChange() {

            @Override
            public void altitudeContentSelected(boolean notify) {
                if(notify) {
                    if (chartAltitudeData != null && chartSeekBar != null) {
                        redrawChart(chartAltitudeData, chartSeekBar,
                                Configuration.unitForPersistedAltitude, Configuration.unitForDisplayedAltitude);
                    }
                }
            }

            @Override
            public void speedContentSelected(boolean notify) {
                if(notify) {
                    if (chartSpeedData != null && chartSeekBar != null) {
                        redrawChart(chartSpeedData, chartSeekBar,
                                Configuration.unitForPersistedSpeed, Configuration.unitForDisplayedSpeed);
                    }
                }
            }
        };

        chartContentSwitcher = new ChartContentSwitcher(linSwitcher, callback);
        // Starts on the altitude tab, matching the series that initializeChart draws.
        chartContentSwitcher.activateAltitude();
    }

    /**
     * The left and right handlers share one TrimBarTouchHelper, so the helper sees both selectors'
     * positions while either one is dragged.
     */
    private void setUpTrimBar(final View trimBarView) {

        final TrimBarTouchHelper trimBarTouchHelper = new TrimBarTouchHelper(trimBarView);

        final View trimBarSelectorLeft = trimBarView.findViewById(R.id.trim_bar_selector_left);
        // bringToFront raises each selector's z-order within its parent, so the selector is drawn
        // above its siblings and receives touches ahead of them.
        trimBarSelectorLeft.bringToFront();
        trimBarSelectorLeft.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return handleTrimBarLeftTouch(v, event, trimBarTouchHelper);
            }
        });

        final View trimBarSelectorRight = trimBarView.findViewById(R.id.trim_bar_selector_right);
        trimBarSelectorRight.bringToFront();
        trimBarSelectorRight.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The left selector's width is read on every right-selector event, so the latest
                // measured width is used rather than a value captured during setup.
                int trimBarSelectorLeftWidth = trimBarSelectorLeft.getWidth();
                return handleTrimBarRightTouch(v, event, trimBarTouchHelper, trimBarSelectorLeftWidth);
            }
        });

        chartSeekBar = new MapSeekBarChartItem("Historical Data", trimBarView);
        chartSeekBar.showDataLoadProgress();
        // Touch on the chart itself is disabled, so only the selectors move the range, while a
        // long press held for 300 ms toggles zoom through onZoomChanged.
        chartSeekBar.setTouchEnabled(false);
        chartSeekBar.setLongPressZoomEnabled(true);
        chartSeekBar.setLongPressZoomDelay(300);
        chartSeekBar.setPositionLineVisible(false);
        chartSeekBar.setOnSeekBarChartChangeListener(new OnSeekBarChartChangeListener() {

            @Override
            public void onInitialized() {

                // Placement waits for this callback because getUIxLocation converts data indexes
                // to screen x, which needs the initialized chart.
                Context context = trimBarView.getContext();
                initializeUIElementsPlacement(context);
            }

            @Override
            public void onIndexChange(int index, boolean fromSeekBar) {

                // Repeated reports of the same index are dropped, so the listener only hears real
                // changes. For example, reports of 3, 3, 4 forward 3 and 4 once each.
                if (index == currentIndex) {
                    return;
                } else {
                    currentIndex = index;

                    if (onTrimBarChangeEventListener != null) {
                        onTrimBarChangeEventListener.onIndexChange(index, fromSeekBar);
                    }
                }
            }

            @Override
            public void onZoomChanged(boolean zoomedIn) {

                // While zoomed in, the switcher is disabled and hidden so the series cannot
                // change; on zoom-out the selectors are placed from the x of currentIndex, and the
                // switcher is shown before it is enabled again.
                if (zoomedIn) {
                    trimBarTouchHelper.zoomIn(trimBarSelectorLeft, trimBarSelectorRight);
                    chartContentSwitcher.setEnabled(false);
                    chartContentSwitcher.setVisible(false);
                } else {
                    trimBarTouchHelper.zoomOut(trimBarSelectorLeft, trimBarSelectorRight, chartSeekBar.getUIxLocation(currentIndex));
                    chartContentSwitcher.setVisible(true);
                    chartContentSwitcher.setEnabled(true);
                }

                if (onTrimBarChangeEventListener != null) {
                    onTrimBarChangeEventListener.onZoomChanged(zoomedIn);
                }
            }

            @Override
            public void onDataChanged() {

            }
        });
    }

    /**
     * Public so it can be called again once the chart has data. The stored markers use a
     * single-value, 750 ms animation; default placement runs through several keyframes over 1000
     * ms.
     */
    public void initializeUIElementsPlacement(final Context context) {

        if (startMarkerIndex != -1) {
            float startMarkerUIx = chartSeekBar.getUIxLocation(startMarkerIndex);
            // The selector is placed 5 dp left of the start index's x. For example, an index at
            // x=300 px at density 2 puts the selector at 290 px.
            positionLeftUIElements(750, startMarkerUIx - UITools.convertDpToPx(context, 5));
        } else {
            // Without a start marker, the selector moves through 0, 30, 20, 10 and 5 dp in that
            // order and ends 5 dp from the left edge.
            positionLeftUIElements(1000,
                    UITools.convertDpToPx(context, 0),
                    UITools.convertDpToPx(context, 30),
                    UITools.convertDpToPx(context, 20),
                    UITools.convertDpToPx(context, 10),
                    UITools.convertDpToPx(context, 5));
        }

        if (endMarkerIndex != -1) {
            float endMarkerUIx = chartSeekBar.getUIxLocation(endMarkerIndex);
            positionRightUIElements(750, endMarkerUIx + UITools.convertDpToPx(context, 4));
        } else {
            // Uses the full display width from the system resources, not the trim bar's own width,
            // so the defaults sit near the screen's right edge.
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            // The first keyframe, 28 dp in from the edge, is followed by 58, 48, 38 and finally 33
            // dp, the same overshoot-and-settle shape as on the left.
            positionRightUIElements(1000,
                    width - UITools.convertDpToPx(context, 28),
                    width - UITools.convertDpToPx(context, 58),
                    width - UITools.convertDpToPx(context, 48),
                    width - UITools.convertDpToPx(context, 38),
                    width - UITools.convertDpToPx(context, 33));
        }
    }

    /**
     * Each value in xls is one keyframe for the left selector's x. The deleted marker gets a
     * matching keyframe at every step, so the two move together.
     */
    private void positionLeftUIElements(final int duration, float... xls) {

        View delMarkerLeft = trimBarView.findViewById(R.id.deleted_marker_left);
        View trimBarLeft = trimBarView.findViewById(R.id.trim_bar_left);
        View trimBarSelectorLeft = trimBarView.findViewById(R.id.trim_bar_selector_left);

        AnimatorSet animSet = new AnimatorSet();

        ObjectAnimator leftObjectAnimator = ObjectAnimator.ofFloat(trimBarSelectorLeft, "x", xls);

        float[] xl = new float[xls.length];

        for (int i = 0; i < xls.length; i++) {
            // Places the deleted marker so its right edge lies half a selector width plus half a
            // trim bar width right of x. getWidth is an int, so each half is rounded down. For
            // example, x=100, marker 200, selector 40 and bar 10 give 100-200+20+5=-75.
            xl[i] = xls[i] - delMarkerLeft.getWidth()
                    + trimBarSelectorLeft.getWidth() / 2
                    + trimBarLeft.getWidth() / 2;
        }

        ObjectAnimator leftDeletedObjectAnimator = ObjectAnimator.ofFloat(delMarkerLeft, "x", xl);

        // with() starts both animators together, and setDuration on the set applies the one
        // duration to both.
        animSet.play(leftObjectAnimator).with(leftDeletedObjectAnimator);
        animSet.setDuration(duration);
        animSet.start();
    }

    /**
     * Each value in xls is one keyframe for the right selector's x, mirrored by one keyframe for
     * the right deleted marker.
     */
    private void positionRightUIElements(final int duration, float... xls) {

        View trimBarRight = trimBarView.findViewById(R.id.trim_bar_right);
        View delMarkerRight = trimBarView.findViewById(R.id.deleted_marker_right);
        View trimBarSelectorRight = trimBarView.findViewById(R.id.trim_bar_selector_right);

        AnimatorSet animSet = new AnimatorSet();

        ObjectAnimator rightObjectAnimator = ObjectAnimator.ofFloat(trimBarSelectorRight, "x", xls);

        float[] xl = new float[xls.length];

        for (int i = 0; i < xls.length; i++) {
           // The marker's left edge is offset by half the selector width minus half the trim bar
           // width, with integer halves. For example, x=500, selector 40 and bar 10 give
           // 500+20-5=515.
           xl[i] = xls[i] + trimBarSelectorRight.getWidth() / 2
                   - trimBarRight.getWidth() / 2;
        }

        ObjectAnimator rightDeletedObjectAnimator = ObjectAnimator.ofFloat(delMarkerRight, "x", xl);

        animSet.play(rightObjectAnimator).with(rightDeletedObjectAnimator);
        animSet.setDuration(duration);
        animSet.start();
    }

    /**
     * Returns true for down, move, up and cancel so the selector keeps receiving the rest of the
     * gesture; other action values return false.
     */
    private boolean handleTrimBarLeftTouch(View v, MotionEvent event, TrimBarTouchHelper trimBarTouchHelper) {

        // The helper is told on every event, before the action is checked, that the left selector
        // is the one being handled.
        trimBarTouchHelper.onLeftTouch();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                trimBarTouchHelper.onLeftActionDown(v, event.getRawX());

                chartSeekBar.setUserIsTouching(true);
                // Records the touch time and the helper's x before the x is turned into a data
                // index. The label is drawn at the line's right top, and the listener receives the
                // new start index.
                chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getUiXPosition());
                int index = chartSeekBar.getDataIndex(trimBarTouchHelper.getUiXPosition());
                chartSeekBar.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                chartSeekBar.setPositionLine(index, false, true, true);

                if (onTrimBarChangeEventListener != null) {

                    onTrimBarChangeEventListener.onStartIndexChanged(index);
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                trimBarTouchHelper.onLeftActionMove(v, event.getRawX());

                // Only this branch reports a new start index. The other two branches keep the
                // listener's index and give the chart the helper's screen-minimum or local-maximum
                // x instead.
                if (trimBarTouchHelper.leftMovedPastRightSelector()) {

                    chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getUiXPosition());
                    int index = chartSeekBar.getDataIndex(trimBarTouchHelper.getUiXPosition());
                    chartSeekBar.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
                    chartSeekBar.setPositionLine(index, false, true, true);

                    if (onTrimBarChangeEventListener != null) {

                        onTrimBarChangeEventListener.onStartIndexChanged(index);
                    }
                } else if (trimBarTouchHelper.leftDidNotMovePastMinSize()) {

                    chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getScreenMinUIxPosition());
                } else if (trimBarTouchHelper.leftDidNotMovePastRightMarker()) {

                    chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getLocalMaxUIxPosition());
                }
                return true;
            }

            // Cancel is handled like up, so an interrupted drag still clears the touching flag and
            // ends with onUserTouchEnd, not another start-index event.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                trimBarTouchHelper.onLeftActionUp(v);

                chartSeekBar.setUserIsTouching(false);
                chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getUiXPosition());
                int index = chartSeekBar.getDataIndex(trimBarTouchHelper.getUiXPosition());
                chartSeekBar.setPositionLine(index, false, true, true);

                if (onTrimBarChangeEventListener != null) {

                    onTrimBarChangeEventListener.onUserTouchEnd();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors the left handler for the end index: the label is drawn at the line's left top, and
     * changes go to onEndIndexChanged.
     */
    private boolean handleTrimBarRightTouch(View v, MotionEvent event, TrimBarTouchHelper trimBarTouchHelper,
                                            int trimBarSelectorLeftWidth) {

        trimBarTouchHelper.onRightTouch();

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                trimBarTouchHelper.onRightActionDown(v, event.getRawX());

                chartSeekBar.setUserIsTouching(true);
                chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getUiXPosition());
                int index = chartSeekBar.getDataIndex(trimBarTouchHelper.getUiXPosition());
                chartSeekBar.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                chartSeekBar.setPositionLine(index, false, true, true);

                if (onTrimBarChangeEventListener != null) {

                    onTrimBarChangeEventListener.onEndIndexChanged(index);
                }
                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                // The helper gets the left selector's width along with the raw x for its bounds
                // checks.
                trimBarTouchHelper.onRightActionMove(v, event.getRawX(), trimBarSelectorLeftWidth);

                if (trimBarTouchHelper.rightMovedPastRightSelector()) {

                    chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getUiXPosition());
                    int index = chartSeekBar.getDataIndex(trimBarTouchHelper.getUiXPosition());
                    chartSeekBar.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                    chartSeekBar.setPositionLine(index, false, true, true);

                    if (onTrimBarChangeEventListener != null) {

                        onTrimBarChangeEventListener.onEndIndexChanged(index);
                    }
                } else if (trimBarTouchHelper.rightDidNotMovePastMinSize()) {
                    // As on the left, the clamped branches only update the last touch position,
                    // using the screen-maximum or local-minimum x, and send no index event.
                    chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getScreenMaxUIxPosition());
                } else if (trimBarTouchHelper.rightDidNotMovePastLeftMarker()) {
                    chartSeekBar.setLastTouchPosition(System.currentTimeMillis(), trimBarTouchHelper.getLocalMinUIxPosition());
                }

                return true;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                trimBarTouchHelper.onRightActionUp(v);
                chartSeekBar.setUserIsTouching(false);

                // On release, the final x is turned into an index and only the position line is
                // moved; the listener receives onUserTouchEnd.
                int index = chartSeekBar.getDataIndex(trimBarTouchHelper.getUiXPosition());
                chartSeekBar.setPositionLine(index, false, true, true);

                if (onTrimBarChangeEventListener != null) {

                    onTrimBarChangeEventListener.onUserTouchEnd();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * The populator reduces the list to at most GUI_MAXIMAL_NUMBER_OF_CHART_POINTS and converts it
     * from the stored unit to the displayed unit. The progress indicator is shown before work
     * starts, and results go to the chart item afterwards.
     */
    private ChartPopulator redrawChart(final List<Float> list, final MapSeekBarChartItem item,
                                       UnitType internalUnit, UnitType displayUnit) {

        ChartPopulator chartPopulator = new ChartPopulator(list, Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, internalUnit, displayUnit) {

            @Override
            public void preExecute() {

                item.showDataLoadProgress();
            }

            @Override
            public void postExecute(ChartPopulatorResultTuple resultTuple) {

                // chartIndexData is read from the field when postExecute runs, not when the
                // populator is built, so it reflects whatever the field holds at that moment.
                item.redrawChart(resultTuple.completeList, resultTuple.displayList, chartIndexData);
            }
        };

        return chartPopulator;
    }
}
