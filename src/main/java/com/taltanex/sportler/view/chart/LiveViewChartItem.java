/*
 * Live chart that stores every incoming value in sourceYValues but plots only every n-th one,
 * where n is the rounded step size. When the plotted count passes the maximum, the plot is rebuilt
 * from the full history with a larger step, so it drops back to about three quarters of the
 * maximum. setUpChart strips the axes, legend, description, zoom, drag, borders and grid
 * background, leaving a bare line.
 */
package com.taltanex.sportler.view.chart;

import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.LineData;
import com.taltanex.sportler.Configuration;

import java.util.List;

public class LiveViewChartItem extends ChartItem {

    private static final String TAG = "LiveViewChartItem";

    /**
     * Step size and countdown are restored to these starting values by reset. The countdown starts
     * at 1, so the first incoming value is always plotted.
     */
    private int maxPointsShown = Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS;
    private float currentStepSize = 1f;
    private int stepsToNextAdd = 1;

    public LiveViewChartItem(String mChartName, View mParent) {
        super(mChartName, mParent);
    }

    // over rides ----------------------------------------------------------------------------------

    @Override
    protected void setUpChart() {

        lineChart.setDrawMarkerViews(true);

        // remove description
        Description description = new Description();
        description.setText("");
        lineChart.setDescription(description);

        // no data text
        lineChart.setNoDataText("");

        // enable touch gestures
        lineChart.setTouchEnabled(true);
        lineChart.setDoubleTapToZoomEnabled(false);

        // remove axes
        lineChart.getXAxis().setEnabled(false);
        lineChart.getAxisLeft().setEnabled(false);
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        lineChart.setHorizontalScrollBarEnabled(false);

        // disable zoom
        lineChart.setScaleEnabled(false);

        // disable dragging
        lineChart.setDragEnabled(false);

        // disable borders
        lineChart.setDrawBorders(false);

        // disable background
        lineChart.setDrawGridBackground(false);
    }

    /**
     * Rebuilds the chart from a given history and an already-thinned list, then sets the step to
     * their size ratio. Example: 300 source values and 100 shown values give a step of 3. With an
     * empty yValues list, the step stays at 1, as set by reset.
     */
    public void redrawChart(List<Float> sourceYValues, List<Float> yValues) {

        reset();

        // vals
        this.sourceYValues.addAll(sourceYValues);
        for (float yval : yValues) {
            this.addChartPoint(yval);
        }

        if (!yValues.isEmpty()) {
            this.currentStepSize = (float) sourceYValues.size() / (float) yValues.size();
            this.stepsToNextAdd = Math.round(currentStepSize);
        }

        hideDataLoadProgress();
        animateChartExpand();
    }

    /**
     * Every value is stored, but the countdown decides which ones get plotted. Example: with a
     * step of 3, the first two calls only store their values and the third one plots. Only a
     * plotted value can trigger a trim.
     */
    public void addNewChartPoint(float yValue) {
        sourceYValues.add(yValue);

        // determine if value should be added
        stepsToNextAdd--;
        if(stepsToNextAdd == 0) {
            addChartPoint(yValue);
            stepsToNextAdd = Math.round(currentStepSize);

            // thin out the shown values if max count reached
            this.checkSizeAndDoTrimIfNeeded();
        }

        lineChart.invalidate();
    }

    // internal methods ----------------------------------------------------------------------------

    private void checkSizeAndDoTrimIfNeeded() {
        LineData lineData = (LineData) lineChart.getData();

        // Example with a maximum of 100 and 400 stored values: countToFill is 75, the step is 5.33
        // and the countdown is 5, and the trimmed list takes indices 0, 5, 11, 16 and so on, 75
        // values in all. The chart is cleared and replotted from x = 0, but maxYValue is kept. If
        // the configured update type is not DISCARD, the trimmed list is empty and the chart is
        // left cleared.
        if (lineData.getEntryCount() > maxPointsShown) {
            int countToFill = Math.round((float) maxPointsShown * 0.75f);
            currentStepSize = (float) sourceYValues.size() / (float) countToFill;
            stepsToNextAdd = Math.round(currentStepSize);
            List<Float> yValues = createTrimmedDataList(sourceYValues, Configuration.GUI_CHART_UPDATE_TYPE, currentStepSize);
            lineChart.clear();

            for (float yval : yValues) {
                this.addChartPoint(yval);
            }
        }
    }

    /**
     * Called by redrawChart before the history is reloaded. It restores the maximum point count
     * and the step counters after the base reset.
     */
    @Override
    public void reset() {
        super.reset();

        maxPointsShown = Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS;
        currentStepSize = 1f;
        stepsToNextAdd = 1;

        hideDataLoadProgress();
    }
}
