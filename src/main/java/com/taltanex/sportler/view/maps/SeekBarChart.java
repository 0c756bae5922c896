/*
 * Drives a chart with a seek bar in a header view, showing altitude or speed of a logged track
 * against its cumulative distance. initialize copies the per-entry values out of LoggingData,
 * finds each series' peak index and draws altitude first. The content switcher then redraws with
 * the selected series and puts the position line at that peak. Index changes from the chart are
 * filtered for repeats and forwarded to the listener. updateProgress moves the line from outside.
 */
package com.taltanex.sportler.view.maps;

import android.view.View;
import android.widget.LinearLayout;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulator;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulatorResultTuple;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.events.OnSeekBarChangeEventListener;
import com.taltanex.sportler.shared.events.OnSeekBarChartChangeListener;
import com.taltanex.sportler.tooling.UnitType;
import com.taltanex.sportler.view.chart.ChartContentSwitcher;
import com.taltanex.sportler.view.chart.MapSeekBarChartItem;

import java.util.ArrayList;
import java.util.List;

public class SeekBarChart {
    private static final String TAG = SeekBarChart.class.getSimpleName();
    private static final float HEADER_ALPHA = 0.85f;

    private final View headerView;
    private List<Float> chartSpeedData;
    private List<Float> chartAltitudeData;
    private MapSeekBarChartItem chartSeekBar;
    /**
     * Peak positions for the two series; they hold MIN_VALUE until initializeSeekBar sets them.
     */
    private int maxSpeedDataIndex = Integer.MIN_VALUE;
    private int maxAltitudeDataIndex = Integer.MIN_VALUE;
    private ChartContentSwitcher chartContentSwitcher;

    /**
     * Cumulative distance per entry, passed to the chart next to every drawn series.
     */
    private List<Float> chartIndexData;
    private MapMode mapMode = MapMode.Live;
    private OnSeekBarChangeEventListener onSeekBarChangeEventListener;

    /**
     * Last index seen, used to drop repeated index events.
     */
    private int currentIndex = 0;

    public void setOnSeekBarChangeEventListener(OnSeekBarChangeEventListener onSeekBarChangeEventListener) {
        this.onSeekBarChangeEventListener = onSeekBarChangeEventListener;
    }

    public SeekBarChart(View headerView, MapMode mapMode) {
        this.headerView = headerView;
        this.mapMode = mapMode;
        // The seek bar is created first. The switcher callbacks check chartSeekBar and the data
        // lists, which stay null until initialize, so nothing is drawn before data arrives.
        setUpSeekBar(this.headerView);
        initChartContentSwitcher(this.headerView);
    }

    private boolean isInHistoryMode() {
        return this.mapMode == MapMode.History;
    }

    public void initialize(final LoggingData data) {
        this.chartSpeedData = new ArrayList();
        this.chartAltitudeData = new ArrayList();
        this.chartIndexData = new ArrayList<>();

        // distanceList is read at the same index as each entry, so it needs at least
        // data.size(true) values.
        List<Float> distanceList = DataAnalyzer.recalculateDistanceList(data.getData(true));

        for (int i = 0; i < data.size(true); i++) {
            LogEntry le = data.getLogEntry(i, true);
            this.chartSpeedData.add(le.getSpeed());
            this.chartAltitudeData.add(((float) le.getAltitude()));
            this.chartIndexData.add(distanceList.get(i));
        }

        this.initializeSeekBar(this.chartSpeedData, this.chartAltitudeData);

        // Both lists get one value per entry, so the header appears from ten entries on. Fewer
        // entries leave its visibility as it was.
        if (this.chartSpeedData.size() >= 10 || this.chartAltitudeData.size() >= 10) {
            this.headerView.setVisibility(View.VISIBLE);
        }
    }

    private void initializeSeekBar(final List<Float> speedData, final List<Float> altitudeData) {

        /** determine the index where max Speed or max Altitude is **/
        int maxSpeedIndex = 4;
        // Both searches take index 4 as the starting best and compare from 5, so the first four
        // points never count as a peak. With five or fewer points the loops don't run and both
        // indexes stay 4.
        int maxAltitudeIndex = 4;

        // the first data points are skipped
        for (int i = 5; i < speedData.size(); i++) {
            // Strict > keeps the earliest of equal values. Speeds [9,1,1,1,2,3,3] give index 5,
            // and the 9 at index 0 is not considered.
            if (speedData.get(i) > speedData.get(maxSpeedIndex)) {
                maxSpeedIndex = i;
            }
        }
        this.maxSpeedDataIndex = maxSpeedIndex;

        for (int i = 5; i < altitudeData.size(); i++) {
            if (altitudeData.get(i) > altitudeData.get(maxAltitudeIndex)) {
                maxAltitudeIndex = i;
            }
        }
        this.maxAltitudeDataIndex = maxAltitudeIndex;

        if (chartAltitudeData != null && chartSeekBar != null) {
            // The first draw shows altitude, to match the switcher's initial selection. The line
            // goes to the first point in history mode and to the last point otherwise, not to the
            // peak.
            this.redrawChart(this.chartAltitudeData, this.chartSeekBar, (isInHistoryMode() ? 0 : this.chartAltitudeData.size() - 1), Configuration.unitForPersistedAltitude, Configuration.unitForDisplayedAltitude);
        }
    }

    public void onResume() {
        if (chartSeekBar != null) {
            chartSeekBar.onResume();
        }
    }

    public void onPause() {
        if (chartSeekBar != null) {
            chartSeekBar.onPause();
        }
    }

    /**
     * The listener is dropped first so teardown forwards no events. The lists are then cleared and
     * nulled, which makes later switcher callbacks skip drawing.
     */
    public void onDestroy() {

        this.onSeekBarChangeEventListener = null;

        if (chartContentSwitcher != null) {
            chartContentSwitcher.onDestroy();
            chartContentSwitcher = null;
        }


        if (chartSeekBar != null) {
            chartSeekBar.onDestroy();
            chartSeekBar = null;
        }

        if (chartSpeedData != null) {
            chartSpeedData.clear();
            chartSpeedData = null;
        }

        if (chartAltitudeData != null) {
            chartAltitudeData.clear();
            chartAltitudeData = null;
        }

        if (chartIndexData != null) {
            chartIndexData.clear();
            chartIndexData = null;
        }

    }

    private void initChartContentSwitcher(View activityView) {
        LinearLayout chartContentSwitcherLayout = activityView.findViewById(R.id.chart_content_switcher);

        // Each selection redraws with that series and places the line at its peak. When isRelevant
        // is false the chart is left unchanged.
        ChartContentSwitcher.ChartContentStateChange chartContentStateChange = new ChartContentSwitcher.ChartContentStateChange() {

            @Override
            public void altitudeContentSelected(boolean isRelevant) {
                if (isRelevant && chartAltitudeData != null && chartSeekBar != null) {
                    redrawChart(chartAltitudeData, chartSeekBar, maxAltitudeDataIndex, Configuration.unitForPersistedAltitude, Configuration.unitForDisplayedAltitude);
                }
            }

            @Override
            public void speedContentSelected(boolean isRelevant) {
                if (isRelevant && chartSpeedData != null && chartSeekBar != null) {
                    redrawChart(chartSpeedData, chartSeekBar, maxSpeedDataIndex, Configuration.unitForPersistedSpeed, Configuration.unitForDisplayedSpeed);
                }
            }
        };

        this.chartContentSwitcher = new ChartContentSwitcher(chartContentSwitcherLayout, chartContentStateChange);
        this.chartContentSwitcher.activateAltitude();
    }

    private void setUpSeekBar(View activityView) {
        this.chartSeekBar = new MapSeekBarChartItem("Historical Data", activityView);
        // Loading is shown until the first redraw delivers data.
        this.chartSeekBar.showDataLoadProgress();
        this.chartSeekBar.setOnSeekBarChartChangeListener(new OnSeekBarChartChangeListener() {
            @Override
            public void onInitialized() {
            }

            @Override
            public void onIndexChange(int index, boolean relative) {
                // currentIndex starts at 0, so a first report of index 0 is not forwarded either.
                if (index == currentIndex) {
                    return;
                } else {
                    currentIndex = index;
                }


                if (onSeekBarChangeEventListener != null) {
                    onSeekBarChangeEventListener.onIndexChange(index, relative);
                }
            }

            @Override
            public void onDataChanged() {

            }

            @Override
            public void onZoomChanged(boolean isNowZoomedIn) {

                // Switching between altitude and speed is hidden and disabled while zoomed in, and
                // restored on zoom out; the listener is told in both cases.
                if (isNowZoomedIn) {
                    chartContentSwitcher.setEnabled(false);
                    chartContentSwitcher.setVisible(false);
                } else {
                    chartContentSwitcher.setVisible(true);
                    chartContentSwitcher.setEnabled(true);
                }


                if (onSeekBarChangeEventListener != null) {
                    onSeekBarChangeEventListener.onZoomChanged(isNowZoomedIn);
                }

            }
        });
    }

    public void updateProgress(int newIndex) {
        // currentIndex is set before the line moves, so if the chart reports this same index back,
        // onIndexChange drops it.
        currentIndex = newIndex;
        this.chartSeekBar.setPositionLine(newIndex, false, false, true);
    }

    /**
     * Returns a ChartPopulator configured with the series, the maximal chart point count and the
     * unit pair; callers ignore the return value. Its preExecute shows loading, and its
     * postExecute draws the result against chartIndexData and moves the line to iMaxIndex.
     */
    private ChartPopulator redrawChart(List<Float> data, final MapSeekBarChartItem chartSeekBar, int iMaxIndex, UnitType unitFrom, UnitType unitTo) {
        return new ChartPopulator(data, Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, unitFrom, unitTo) {

            @Override
            public void preExecute() {
                chartSeekBar.showDataLoadProgress();
            }

            @Override
            public void postExecute(ChartPopulatorResultTuple result) {
                // The complete and display lists come from the populator, and chartIndexData
                // supplies the distance for each point.
                chartSeekBar.redrawChart(result.completeList, result.displayList, chartIndexData);
                // Skipped once onDestroy has cleared the index data. The listener is told, so the
                // marker follows the line.
                if (chartIndexData != null && !chartIndexData.isEmpty())
                    chartSeekBar.setPositionLine(iMaxIndex, false, true, true);
            }
        };
    }
}
