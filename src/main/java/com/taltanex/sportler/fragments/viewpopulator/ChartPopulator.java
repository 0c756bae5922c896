/*
 * Converts chart values from the persisted unit to the displayed unit on a background AsyncTask
 * and, when there are more values than the allowed point count, also builds a thinned list for
 * drawing. The constructor starts the task. Subclasses supply preExecute, which runs on the
 * calling thread before the work, and postExecute, which receives the full converted list and the
 * display list on the UI thread. isRunning reports whether that task has not yet finished.
 */
package com.taltanex.sportler.fragments.viewpopulator;

import android.os.AsyncTask;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.tooling.UnitType;
import com.taltanex.sportler.view.chart.LiveViewChartItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartPopulator implements ChartPopulatorTaskState {
    private final int maximalNumberOfChartPoints;
    private final UnitType persistedUnit;
    private final UnitType displayedUnit;
    private final RedrawChartTask redrawChartTask;

    public ChartPopulator(
            List<Float> chartData, int maxNoChartPoints, UnitType mPersistedUnit, UnitType mDisplayedUnit) {
        this.maximalNumberOfChartPoints = maxNoChartPoints;
        this.persistedUnit = mPersistedUnit;
        this.displayedUnit = mDisplayedUnit;

        this.redrawChartTask = new RedrawChartTask();
        // AsyncTask.execute calls onPreExecute synchronously, so a subclass's preExecute runs
        // inside this constructor, before the subclass's own constructor body. The call must come
        // from the UI thread.
        this.redrawChartTask.execute(chartData.toArray(new Float[chartData.size()]));
    }

    public boolean isRunning() {
        return redrawChartTask != null
                && redrawChartTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private class RedrawChartTask extends AsyncTask<Float, Void, ChartPopulatorResultTuple> {
        @Override
        protected void onPreExecute() {
            ChartPopulator.this.preExecute();
        }

        @Override
        protected ChartPopulatorResultTuple doInBackground(Float... chartData) {
            List<Float> convertedData = ensureCorrectUnitType(Arrays.asList(chartData));

            // Up to the limit, the same converted list serves as both the complete list and the
            // display list. Above it, for example 250 values with a limit of 100, the ratio is 2.5
            // and the thinning strategy from Configuration is applied.
            if (chartData.length <= maximalNumberOfChartPoints) {
                return new ChartPopulatorResultTuple(convertedData,
                        convertedData);
            }

            float ratio = (float) chartData.length / maximalNumberOfChartPoints;
            List<Float> trimmedList = LiveViewChartItem.createTrimmedDataList(
                    convertedData,
                    Configuration.GUI_CHART_UPDATE_TYPE,
                    ratio);

            return new ChartPopulatorResultTuple(convertedData, trimmedList);
        }

        private List<Float> ensureCorrectUnitType(List<Float> chartData) {
            List<Float> convertedData = new ArrayList<>();
            for (Float aChartData : chartData) {
                convertedData.add(UnitConverter.convert(
                        persistedUnit,
                        displayedUnit,
                        aChartData));
            }
            return convertedData;
        }

        @Override
        protected void onPostExecute(ChartPopulatorResultTuple result) {
            ChartPopulator.this.postExecute(result);
        }
    }

}
