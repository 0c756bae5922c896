/*
 * Builds the altitude card in the card list and keeps it current from track statistics messages.
 * addCard inflates the views and must run first, because handleMessage and reset do nothing while
 * the text views are still null. Each message shows current, max and min altitude in the display
 * unit and, for live tracking entries, adds the current value to the chart. Full chart redraws go
 * through a ChartPopulator. Live points that arrive while it is running wait in a queue and are
 * replayed in arrival order afterwards.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.taltanex.sportler.shared.data.HistoryEntryAltitudeData;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.interfaces.iLiveAnimatedCard;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.chart.LiveViewChartItem;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class TrackingCardAltitude implements iLiveAnimatedCard {

    @SuppressWarnings("unused")
    private static final String TAG = "TrackingCardAltitude";
    /**
     * FIFO of live altitude points, already in the display unit, held back while a ChartPopulator
     * reports running so that they land after the redrawn data rather than inside it.
     */
    private final Queue<Float> cacheForChartWhileRedrawing = new ArrayDeque<>();
    private LiveViewChartItem chart;
    private TextView altitudeCurrentText, altitudeCurrentUnitText;
    private TextView altitudeMaxText, altitudeMaxUnitText;
    private TextView altitudeMinText, altitudeMinUnitText;
    private String valueDefaultText;
    /**
     * Most recent redraw job. It is replaced on each redrawChart call, and
     * isRedrawingAltitudeChart only checks this one.
     */
    private ChartPopulator chartPopulator;
    private PrimaryCardTransitionUtils primaryCardTransitionUtils;

    public void addCard(final Activity activity, LayoutInflater infalter, Bundle savedInstanceState, LinearLayout cardList) {
        valueDefaultText = cardList.getResources().getString(R.string.value_default_text);

        CardView card = (CardView) infalter.inflate(R.layout.card_list_item, cardList, false);

        ImageView icon = card.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_mountain_white_8dp);

        ViewGroup contentContainer = card.findViewById(R.id.content_layout);
        // Inflated with cardList only for layout parameters and not attached, then added to
        // contentContainer below.
        RelativeLayout content = (RelativeLayout) infalter.inflate(R.layout.card_value_item, cardList, false);

        TextView header = content.findViewById(R.id.firstHeader);
        header.setText(R.string.value_header_current);
        altitudeCurrentText = content.findViewById(R.id.firstValue);
        altitudeCurrentUnitText = content.findViewById(R.id.firstUnit);

        header = content.findViewById(R.id.secondHeader);
        header.setText(R.string.value_header_max);
        altitudeMaxText = content.findViewById(R.id.secondValue);
        altitudeMaxUnitText = content.findViewById(R.id.secondUnit);

        header = content.findViewById(R.id.thirdHeader);
        header.setText(R.string.value_header_min);
        altitudeMinText = content.findViewById(R.id.thirdValue);
        altitudeMinUnitText = content.findViewById(R.id.thirdUnit);

        contentContainer.addView(content);

        // Add the Elevation Chart
        View chartContent = infalter.inflate(R.layout.chart_card_item, contentContainer, false);
        // Chart is assigned only here, so onDestroy, resetChart and the redraw methods check for
        // null, while collapseChart and updateAltitudeChart assume addCard already ran.
        chart = new LiveViewChartItem("Altitude", chartContent);
        contentContainer.addView(chartContent);

        cardList.addView(card);

        // The card starts collapsed. The collapsed header is filled later by handleMessage with
        // the current altitude text and unit.
        primaryCardTransitionUtils = new PrimaryCardTransitionUtils(card, R.string.card_header_altitude);
        primaryCardTransitionUtils.collapse();

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent details = new Intent(activity, CardDetailsActivity.class).putExtra("TYPE", "TYPE_ALTITUDE");
                activity.startActivity(details);
            }
        };

        // Taps are taken from the touch_interceptor overlay rather than the card, and they open
        // CardDetailsActivity with TYPE set to TYPE_ALTITUDE.
        View touchOverlay = card.findViewById(R.id.touch_interceptor);
        touchOverlay.setOnClickListener(clickListener);
    }

    public void fillCard(TrackStatisticsMessage data) {
        handleMessage(data);
    }

    public void collapse() {
        primaryCardTransitionUtils.collapse();
    }

    @Override
    public void collapse(long startDelay, long mDuration) {
        primaryCardTransitionUtils.collapse(startDelay, mDuration);
    }

    public void expand() {
        primaryCardTransitionUtils.expand();
    }

    public void expand(long startDelay, long mDuration) {
        primaryCardTransitionUtils.expand(startDelay, mDuration);
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Returns early before addCard or for a null message. Values are converted from the message's
     * altitude unit to the configured display unit and truncated to int. For example, 1234.9
     * becomes 1234 and "%,d" adds grouping, giving "1,234" in a comma-grouping locale.
     */
    public void handleMessage(TrackStatisticsMessage data) {
        if (altitudeCurrentText == null || data == null) {
            return;
        }

        int convertedValue;
        String unitType = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);

        // Altitude Max
        convertedValue = (int) UnitConverter.convert(data.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, data.getAltitudeMax());
        // Max is left unchanged while it still holds the Double.MIN_VALUE starting value or
        // converts to zero or less, so the earlier text or placeholder stays.
        if (data.getAltitudeMax() != Double.MIN_VALUE && convertedValue > 0) {
            altitudeMaxText.setText(String.format("%,d", convertedValue));
            altitudeMaxUnitText.setVisibility(View.VISIBLE);
            altitudeMaxUnitText.setText(unitType);
        }

        // Altitude Min
        convertedValue = (int) UnitConverter.convert(data.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, data.getAltitudeMin());
        // Min uses Double.MAX_VALUE as its starting value. Like max, it keeps the previous text
        // when the converted value is not positive.
        if (data.getAltitudeMin() != Double.MAX_VALUE && convertedValue > 0) {
            altitudeMinText.setText(String.format("%,d", convertedValue));
            altitudeMinUnitText.setVisibility(View.VISIBLE);
            altitudeMinUnitText.setText(unitType);
        }

        // Altitude Current
        int altitudeCurrent = (int) UnitConverter.convert(data.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, data.getAltitudeCurrent());
        String text = String.format("%,d", altitudeCurrent);
        altitudeCurrentText.setText(text);
        altitudeCurrentUnitText.setVisibility(View.VISIBLE);
        altitudeCurrentUnitText.setText(unitType);

        primaryCardTransitionUtils.setHeaderValue(text);
        primaryCardTransitionUtils.setHeaderUnit(unitType);

        // Chart
        if (data.getLogType() == LogEntryType.Tracking) {
            updateAltitudeChart(altitudeCurrent);
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        if (chart != null) chart.onDestroy();
    }

    /**
     * Restores the placeholder text, hides the unit labels, and clears both the chart and any
     * queued live points.
     */
    @Override
    public void reset() {
        if (altitudeCurrentText != null) {
            altitudeCurrentText.setText(valueDefaultText);
            altitudeCurrentUnitText.setVisibility(View.GONE);
        }
        if (altitudeMaxText != null) {
            altitudeMaxText.setText(valueDefaultText);
            altitudeMaxUnitText.setVisibility(View.GONE);
        }
        if (altitudeMinText != null) {
            altitudeMinText.setText(valueDefaultText);
            altitudeMinUnitText.setVisibility(View.GONE);
        }

        resetChart();
    }

    public void resetChart() {
        if (chart != null) chart.reset();
        // Dropping queued points matters, because otherwise they would be replayed onto the
        // emptied chart on the next update.
        cacheForChartWhileRedrawing.clear();
    }

    /**
     * Redraw the Altitude-Chart with the given chartData. ChartData is assumed to be in the unit
     * {@link Configuration#unitForPersistedAltitude}
     */
    public void redrawChart(List<Float> chartData) {
        // A null list counts as zero points. Lists shorter than GUI_CHART_ITEM_MIN_ENTRY_COUNT, or
        // a card without a chart, leave the chart as it is.
        int points = 0;
        if (chartData != null) points = chartData.size();

        if (chart == null || points < Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT) return;

        // The populator receives the persisted-unit data, the point limit
        // GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, and both units, and returns a complete list and a
        // display list. While it is running, live points are queued.
        chartPopulator = new ChartPopulator(chartData, Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS,
                Configuration.unitForPersistedAltitude,
                Configuration.unitForDisplayedAltitude) {
            @Override
            public void preExecute() {
                chart.showDataLoadProgress();
            }

            @Override
            public void postExecute(ChartPopulatorResultTuple result) {
                // If the tracker has stopped by the time the result arrives, the chart is cleared
                // instead of drawn.
                if (!State.TrackerState.get().equals(State.TrackerStates.Stopped)) {
                    chart.redrawChart(result.completeList, result.displayList);
                }
                if (State.TrackerState.get().equals(State.TrackerStates.Stopped)) {
                    chart.reset();
                }
            }
        };
    }

    /**
     * Redraw the Altitude-Chart with the given chartData. ChartData is assumed to be in the unit
     * {@link Configuration#unitForPersistedAltitude}
     */
    public void redrawChart(HistoryEntryAltitudeData chartData) {
        // History variant: the same minimum point count applies, but the result is drawn
        // regardless of tracker state.
        if (chart == null || chartData.getAltitudeGraphData().size() < Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT) return;

        chartPopulator = new ChartPopulator(chartData.getAltitudeGraphData(), Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS,
                Configuration.unitForPersistedAltitude,
                Configuration.unitForDisplayedAltitude) {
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

    /**
     * Adds the new point to the queue, then drains the queue in order unless a redraw is running.
     * Points queued during a redraw are flushed only by the next tracking message after it ends.
     */
    private void updateAltitudeChart(float altitude) {
        cacheForChartWhileRedrawing.add(altitude);

        while (!isRedrawingAltitudeChart() && !cacheForChartWhileRedrawing.isEmpty()) {
            Float next = cacheForChartWhileRedrawing.remove();
            chart.addNewChartPoint(next);
        }
    }

    private boolean isRedrawingAltitudeChart() {
        return (chartPopulator != null && chartPopulator.isRunning());
    }

    /**
     * Only valid after addCard has created the chart.
     */
    public void collapseChart() {
        chart.collapseChart();
    }
}
