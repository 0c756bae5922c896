/*
 * Builds the primary speed card, which shows current, maximum and average speed with units, a live
 * line chart, and a header value and unit kept by PrimaryCardTransitionUtils. handleMessage
 * converts each speed from the message's unit to the configured display unit and, for Tracking
 * entries, feeds the current speed to the chart. Full chart redraws run through a ChartPopulator;
 * while one is running, live points wait in cacheForChartWhileRedrawing and are flushed in order
 * once it has finished. reset restores the placeholder texts and clears the chart and the queue.
 * Tapping the card opens CardDetailsActivity with a TYPE extra.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.CardDetailsActivity;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.State;
import com.taltanex.sportler.fragments.cards.utils.PrimaryCardTransitionUtils;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulator;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulatorResultTuple;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntrySpeedData;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.interfaces.iLiveAnimatedCard;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.chart.LiveViewChartItem;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class TrackingCardSpeed implements iLiveAnimatedCard {
    private static final String TAG = TrackingCardSpeed.class.getSimpleName();

    /**
     * Created in addCard; onDestroy, resetChart and the redraw methods check it for null, but
     * collapseChart and updateSpeedChart assume it exists.
     */
    private LiveViewChartItem chart;

    // Line charts
    private ChartPopulator chartPopulator;
    /**
     * FIFO queue of live speeds that arrive while a redraw runs, so points are appended later in
     * the order they were received.
     */
    private final Queue<Float> cacheForChartWhileRedrawing = new ArrayDeque<Float>();

    private TextView speedCurrentValueText;
    private TextView speedCurrentUnitText;
    private TextView speedMaxValueText;
    private TextView speedMaxUnitText;
    private TextView speedAvgValueText;
    private TextView speedAvgUnitText;
    private String valueDefaultText;
    private PrimaryCardTransitionUtils primaryCardTransitionUtils;

    public TrackingCardSpeed() {
        /*
          Do nothing as we have no injected dependencies (default constructor is fine)
         */
    }

    @Override
    public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout container) {

        // Get default text
        valueDefaultText = container.getResources().getString(R.string.value_default_text);

        // Create the main card
        CardView card = (CardView) layoutInflater.inflate(R.layout.card_list_item, container, false);

        // Get the placeholder view
        ViewGroup content = card.findViewById(R.id.content_layout);

        RelativeLayout view = (RelativeLayout) layoutInflater.inflate(R.layout.card_value_item, container, false);

        // Set first header and value
        TextView firstHeader = view.findViewById(R.id.firstHeader);
        firstHeader.setText(R.string.value_header_current);
        speedCurrentValueText = view.findViewById(R.id.firstValue);
        speedCurrentUnitText = view.findViewById(R.id.firstUnit);

        // Set second header and value
        TextView secondHeader = view.findViewById(R.id.secondHeader);
        secondHeader.setText(R.string.value_header_max);
        speedMaxValueText = view.findViewById(R.id.secondValue);
        speedMaxUnitText = view.findViewById(R.id.secondUnit);

        // Set third header and value
        TextView thirdHeader = view.findViewById(R.id.thirdHeader);
        thirdHeader.setText(R.string.value_header_average);
        speedAvgValueText = view.findViewById(R.id.thirdValue);
        speedAvgUnitText = view.findViewById(R.id.thirdUnit);

        // Add the content
        content.addView(view);

        // Inflated with content as parent for layout parameters but not attached, then added after
        // the value row so the chart sits below the values.
        View chartContainer = layoutInflater.inflate(R.layout.chart_card_item, content, false);
        chart = new LiveViewChartItem("Speed", chartContainer);
        content.addView(chartContainer);

        // Add the card to view
        container.addView(card);
        // The card always starts collapsed; the helper gets the speed header string to show.
        primaryCardTransitionUtils = new PrimaryCardTransitionUtils(card, R.string.card_header_speed);
        primaryCardTransitionUtils.collapse();

        card.findViewById(R.id.touch_interceptor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent details = new Intent(activity, CardDetailsActivity.class);
                // The TYPE extra tells the details screen which card was opened.
                details.putExtra("TYPE", "TYPE_SPEED");
                activity.startActivity(details);
            }
        });
    }

    public void fillCard(TrackStatisticsMessage trackStatisticsMessage) {
        handleMessage(trackStatisticsMessage);
    }

    public void collapse() {
        primaryCardTransitionUtils.collapse();
    }

    @Override
    public void collapse(long delay, long duration) {
        primaryCardTransitionUtils.collapse(delay, duration);
    }

    public void expand() {
        primaryCardTransitionUtils.expand();
    }

    @Override
    public void expand(long delay, long duration) {
        primaryCardTransitionUtils.expand(delay, duration);
    }

    public void handleMessage(TrackStatisticsMessage message) {

        // If the view has not been initialized or we don't have valid data -> don't update view
        if (speedCurrentValueText == null || message == null) {
            return;
        }

        // Update values if valid
        // Set type for the UI value display
        String unitType = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);

        // A maximum equal to Float.MIN_VALUE is skipped; otherwise it is converted and shown only
        // if finite and positive, for example 45.67 in display units becomes "45.7".
        if((message.getSpeedMax() != Float.MIN_VALUE)) {
            // Convert from the persisted speed to the displayed speed in settings
            float maxSpeed = UnitConverter.convert(
                    message.getSpeedUnitType(),
                    Configuration.unitForDisplayedSpeed,
                    message.getSpeedMax());

            // The unit is made visible together with the first valid value, because reset hides it
            // with GONE.
            if(!Float.isNaN(maxSpeed) && !Float.isInfinite(maxSpeed) && (maxSpeed > 0)) {
                // Round the value to 1 decimal
                speedMaxValueText.setText(String.format("%.1f", maxSpeed));
                speedMaxUnitText.setVisibility(View.VISIBLE);
                speedMaxUnitText.setText(unitType);
            }
        }

        // The average follows the same rules as the maximum: the Float.MIN_VALUE value is skipped,
        // and only finite, positive results are written.
        if((message.getSpeedAvg() != Float.MIN_VALUE)) {
            // Convert from the persisted speed to the displayed speed in settings
            float avgSpeed = UnitConverter.convert(
                    message.getSpeedUnitType(),
                    Configuration.unitForDisplayedSpeed,
                    message.getSpeedAvg());

            if(!Float.isNaN(avgSpeed) && !Float.isInfinite(avgSpeed) && (avgSpeed > 0)) {
                // Round the value to 1 decimal
                speedAvgValueText.setText(String.format("%.1f", avgSpeed));
                speedAvgUnitText.setVisibility(View.VISIBLE);
                speedAvgUnitText.setText(unitType);
            }
        }

        // Convert from the persisted speed to the displayed speed in settings
        float currentSpeed = UnitConverter.convert(
                message.getSpeedUnitType(),
                Configuration.unitForDisplayedSpeed,
                message.getSpeedCurrent());

        // Unlike the maximum and average, the current speed is always written, so a speed of 0
        // shows as "0.0".
        String currentSpeedStr = String.format("%.1f", currentSpeed);

        // Round the value to 1 decimal
        speedCurrentValueText.setText(currentSpeedStr);
        speedCurrentUnitText.setVisibility(View.VISIBLE);
        speedCurrentUnitText.setText(unitType);

        // The same formatted string and unit feed the header, so the header and the value field
        // always match.
        primaryCardTransitionUtils.setHeaderValue(currentSpeedStr);
        primaryCardTransitionUtils.setHeaderUnit(unitType);

        // Only Tracking entries add a chart point; other log types update the text fields only.
        if (message.getLogType() == LogEntryType.Tracking) {
            updateSpeedChart(currentSpeed);
        }
    }

    @Override
    public void onServiceConnected() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * The chart is released only when it has been created.
     */
    public void onDestroy() {
        if(chart != null) {
            chart.onDestroy();
        }
    }

    public void reset() {
        if(speedCurrentValueText != null) {
            speedCurrentValueText.setText(valueDefaultText);
            speedCurrentUnitText.setVisibility(View.GONE);
        }
        if(speedMaxValueText != null) {
            speedMaxValueText.setText(valueDefaultText);
            speedMaxUnitText.setVisibility(View.GONE);
        }
        if(speedAvgValueText != null) {
            speedAvgValueText.setText(valueDefaultText);
            speedAvgUnitText.setVisibility(View.GONE);
        }
        // Clearing the chart also empties the pending queue, so speeds held back during a redraw
        // are not appended after a reset.
        resetChart();
    }

    public void resetChart() {
        if(chart != null) {
            chart.reset();
        }
        cacheForChartWhileRedrawing.clear();
    }

    /**
     * Null data counts as size 0; with fewer than GUI_CHART_ITEM_MIN_ENTRY_COUNT points nothing
     * happens and the previous chartPopulator stays in place.
     */
    public void redrawChart(List<Float> data) {
        int size = 0;

        if (data != null) {
            size = data.size();
        }

        if ((chart != null) && (size >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT)) {
            chartPopulator = new ChartPopulator(
                    data,
                    Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS,
                    Configuration.unitForPersistedSpeed,
                    Configuration.unitForDisplayedSpeed
            ) {
                @Override
                public void preExecute() {
                    // Shows the loading indicator before the chart data is prepared.
                    chart.showDataLoadProgress();
                }

                @Override
                public void postExecute(ChartPopulatorResultTuple result) {
                    // The tracker state is read when the result arrives: if tracking is not
                    // Stopped the chart shows the new data, and if it is Stopped the chart is
                    // reset instead.
                    if (!((State.TrackerState.get()).equals(State.TrackerStates.Stopped))) {
                        chart.redrawChart(result.completeList, result.displayList);
                    }

                    if ((State.TrackerState.get().equals(State.TrackerStates.Stopped))) {
                        chart.reset();
                    }
                }
            };
        }
    }

    /**
     * Redraws from stored history; speedData must not be null because its graph data is read at
     * once, and the result is drawn regardless of tracker state.
     */
    public void redrawChart(HistoryEntrySpeedData speedData ) {
        if ((chart != null) && (speedData.getSpeedGraphData().size() >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT)) {
            chartPopulator = new ChartPopulator(
                    speedData.getSpeedGraphData(),
                    Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS,
                    Configuration.unitForPersistedSpeed,
                    Configuration.unitForDisplayedSpeed
            ) {
                @Override
                public void preExecute() {
                    chart.showDataLoadProgress();
                }

                @Override
                public void postExecute(ChartPopulatorResultTuple result) {
                    chart.redrawChart(result.completeList, result.displayList);
                }
            };
        }
    }

    /**
     * The new speed always joins the queue first; the loop then drains it only while no redraw
     * runs, so if 10 and 12 were queued during a redraw, a later call with 14 appends 10, 12, 14
     * in that order.
     */
    private void updateSpeedChart(float speed) {
        cacheForChartWhileRedrawing.add(speed);

        // The running state is checked again on every pass, so draining stops as soon as a redraw
        // is in progress.
        while(!isRedrawingSpeedChart() && !cacheForChartWhileRedrawing.isEmpty()) {
            Float val = cacheForChartWhileRedrawing.remove();
            chart.addNewChartPoint(val);
        }
    }

    private boolean isRedrawingSpeedChart()
    {
        // With no redraw job created yet, the chart counts as not redrawing.
        return (chartPopulator != null) && chartPopulator.isRunning();
    }

    public void collapseChart() {
        // Needs addCard to have created the chart first.
        chart.collapseChart();
    }
}
