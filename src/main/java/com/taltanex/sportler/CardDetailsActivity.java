/*
 * Shows a detail screen for either altitude or speed, picked by an intent extra; onCreate fills
 * the layout's three generic value rows and a chart for that type, or finishes the activity. When
 * the logger service connects, the activity asks it for the recorded tracking data to rebuild the
 * chart through a ChartPopulator, then registers on the Otto bus. Each TrackStatisticsMessage
 * after that updates the value rows and may append one chart point. Points that arrive while the
 * populator is running wait in a shared queue and are flushed in order on a later update. The
 * activity unregisters from the bus in onStop.
 */
package com.taltanex.sportler;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulator;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulatorResultTuple;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.SystemResumeTrackingData;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.tooling.UnitType;
import com.taltanex.sportler.view.chart.LiveViewChartItem;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class CardDetailsActivity extends ServiceBindingActivity {

    /**
     * Key of the extra that selects the card; its value must equal one of the two constants below,
     * otherwise onCreate or redraw finishes the activity.
     */
    public final static String EXTRADATA_ENTRY_CARD_TYPE = "TYPE";
    public final static String EXTRADATA_ENTRY_CARD_TYPE_ALTITUDE = "TYPE_ALTITUDE";
    public final static String EXTRADATA_ENTRY_CARD_TYPE_SPEED = "TYPE_SPEED";

    private final static String TAG = "CardDetailsActivity";

    /**
     * Buffers chart values that arrive while chartPopulator is running. It is drained only inside
     * updateChart, so values queued during a redraw wait for the next incoming value and then go
     * to the chart in arrival order.
     */
    private final Queue<Float> cacheForChartWhileRedrawing = new ArrayDeque<>();
    /**
     * Stays empty when no extras are present; the empty value matches no case, so getMessage
     * ignores messages.
     */
    private String cardType = "";


    //region UI references
    private TextView altitudeCurrentText;
    /**
     * Only one group of these view fields is set, depending on the card type; the other group
     * stays null, and the handlers check their "current" field to tell whether a message is meant
     * for this card.
     */
    private TextView altitudeMaxText;
    private TextView altitudeMinText;

    private TextView altitudeCurrentUnitText;
    private TextView altitudeMaxUnitText;
    private TextView altitudeMinUnitText;

    private TextView speedCurrentValueText;
    private TextView speedCurrentUnitText;
    private TextView speedMaxValueText;
    private TextView speedMaxUnitText;
    private TextView speedAvgValueText;
    private TextView speedAvgUnitText;
    //endregion

    private LiveViewChartItem chart;
    /**
     * Null until redraw starts a population and replaced on each redraw; while it runs,
     * updateChart holds new points back.
     */
    private ChartPopulator chartPopulator;


    //region Activity initialization
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_details);

        // The activity finishes in three cases: no extras, a missing type, or an unknown type.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            cardType = extras.getString(EXTRADATA_ENTRY_CARD_TYPE);
            // A switch on a null String throws NullPointerException, so a missing type has to be
            // handled before the switch.
            if (extras.getString(EXTRADATA_ENTRY_CARD_TYPE) == null) {
                finish();
            } else {
                switch (cardType){
                    case EXTRADATA_ENTRY_CARD_TYPE_ALTITUDE:
                        setupAltitude();
                        break;
                    case EXTRADATA_ENTRY_CARD_TYPE_SPEED:
                        setupSpeed();
                        break;
                    default:
                        finish();
                }
            }
        } else {
            finish();
        }
    }
    //endregion

    //region Logger service setup
    @Override
    public void onLoggerServiceConnected() {
        LoggerService ls = getLoggerService();

        // Recorded data is requested only when the stopwatch is not DISABLED; otherwise the chart
        // starts empty and fills only from bus messages.
        if (ls.getStopwatchState() != Stopwatch.State.DISABLED) {
            ls.getTrackingData(new iDataCallback<SystemResumeTrackingData>() {
                 @Override
                public void onDataReady(SystemResumeTrackingData trackingData) {
                    redraw(trackingData);
                }

                @Override
                public void onFailed(String msg) {
                    // nothing
                }
            });
        }

        // Registration comes after the data request, so live messages start flowing once the
        // service exists; a rejected registration is reported to Crashlytics instead of crashing
        // the screen.
        try {
            // register to message bus after connection
            SportlerApplication.bus.register(this);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onStop() {
        try {
            // Otto rejects unregistering an object it does not hold, for example when the service
            // never connected; that case is recorded rather than thrown.
            SportlerApplication.bus.unregister(this);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        super.onStop();
    }
    //endregion

    private void setupSpeed() {
        // Reuses the shared first, second and third rows, relabelled as current, max and average
        // speed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(R.string.card_header_speed);
        }

        // region find views
        TextView textViewTemp = findViewById(R.id.firstHeader);
        textViewTemp.setText(R.string.value_header_current);
        speedCurrentValueText = findViewById(R.id.firstValue);
        speedCurrentUnitText = findViewById(R.id.firstUnit);

        textViewTemp = findViewById(R.id.secondHeader);
        textViewTemp.setText(R.string.value_header_max);
        speedMaxValueText = findViewById(R.id.secondValue);
        speedMaxUnitText = findViewById(R.id.secondUnit);

        textViewTemp = findViewById(R.id.thirdHeader);
        textViewTemp.setText(R.string.value_header_average);
        speedAvgValueText = findViewById(R.id.thirdValue);
        speedAvgUnitText = findViewById(R.id.thirdUnit);

        View chartView = findViewById(R.id.chartItem);
        // Only setupSpeed and setupAltitude create the chart, so it stays null for any other card
        // type.
        chart = new LiveViewChartItem("Speed", chartView);
    }

    /**
     * Same layout as setupSpeed, but the third row shows the minimum instead of the average.
     */
    private void setupAltitude() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(R.string.card_header_altitude);
        }

        // region find views
        TextView textViewTemp = findViewById(R.id.firstHeader);
        textViewTemp.setText(R.string.value_header_current);
        altitudeCurrentText = findViewById(R.id.firstValue);
        altitudeCurrentUnitText = findViewById(R.id.firstUnit);

        textViewTemp = findViewById(R.id.secondHeader);
        textViewTemp.setText(R.string.value_header_max);
        altitudeMaxText = findViewById(R.id.secondValue);
        altitudeMaxUnitText = findViewById(R.id.secondUnit);

        textViewTemp = findViewById(R.id.thirdHeader);
        textViewTemp.setText(R.string.value_header_min);
        altitudeMinText = findViewById(R.id.thirdValue);
        altitudeMinUnitText = findViewById(R.id.thirdUnit);

        View chartView = findViewById(R.id.chartItem);
        chart = new LiveViewChartItem("Altitude", chartView);
    }

    //region Message bus registration, subscription and handling
    @Subscribe
    public void getMessage(TrackStatisticsMessage message) {
        // No default case: with an unknown or empty type, the message is dropped.
        switch (cardType){
            case EXTRADATA_ENTRY_CARD_TYPE_ALTITUDE:
                handleAltitudeMessage(message);
                break;
            case EXTRADATA_ENTRY_CARD_TYPE_SPEED:
                handleSpeedMessage(message);
                break;
        }
    }

    /**
     * The null check on speedCurrentValueText keeps this handler from touching views when an
     * altitude card is shown.
     */
    public void handleSpeedMessage(final TrackStatisticsMessage message) {
        if (speedCurrentValueText != null && message != null) {
            final String speedUnitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);

            // MAX
            float speedMax = UnitConverter.convert(message.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, message.getSpeedMax());
            // Max is written only when it is a positive number; NaN, zero or negative values leave
            // the previous text in place.
            if (!Float.isNaN(speedMax) && speedMax > 0) {
                speedMaxValueText.setText(String.format("%.1f", speedMax));
                speedMaxUnitText.setVisibility(View.VISIBLE);
                speedMaxUnitText.setText(speedUnitText);
            }

            // AVERAGE
            float speedAvg = UnitConverter.convert(message.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, message.getSpeedAvg());
            if (!Float.isNaN(speedAvg) && speedAvg > 0) {
                speedAvgValueText.setText(String.format("%.1f", speedAvg));
                speedAvgUnitText.setVisibility(View.VISIBLE);
                speedAvgUnitText.setText(speedUnitText);
            }

            // CURRENT
            float speedCurrent = UnitConverter.convert(message.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, message.getSpeedCurrent());
            // Current speed is always written, even zero; "%.1f" uses the default locale, so 12.34
            // shows as "12.3", or "12,3" in a German locale.
            String speed = String.format("%.1f", speedCurrent);
            speedCurrentValueText.setText(speed);
            speedCurrentUnitText.setVisibility(View.VISIBLE);
            speedCurrentUnitText.setText(speedUnitText);

            // CHART
            boolean isTrackingMessage = message.getLogType() == LogEntryType.Tracking;
            // Only Tracking messages add chart points, so pause or other updates change the
            // numbers without adding points.
            if (isTrackingMessage) {
                // We only want to redraw the chart on tracking messages and not updates from pauses etc.
                updateChart(speedCurrent);
            }
        }
    }

    public void handleAltitudeMessage(final TrackStatisticsMessage message) {
        if (altitudeCurrentText != null && message != null) {
            final String altitudeUnitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);

            // MAX
            int altitudeMax = (int) UnitConverter.convert(message.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, message.getAltitudeMax());
            // Max is skipped while the raw value still equals Double.MIN_VALUE, the marker
            // compared against here, or while the truncated value is not positive; so an altitude
            // at or below zero never shows a max.
            if (message.getAltitudeMax() != Double.MIN_VALUE && altitudeMax > 0) {
                altitudeMaxText.setText(String.format("%,d", altitudeMax));
                altitudeMaxUnitText.setVisibility(View.VISIBLE);
                altitudeMaxUnitText.setText(altitudeUnitText);
            }

            // MIN
            int altitudeMin = (int) UnitConverter.convert(message.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, message.getAltitudeMin());
            // Min uses Double.MAX_VALUE as its marker, and the same rule that the value must be
            // positive.
            if (message.getAltitudeMin() != Double.MAX_VALUE && altitudeMin > 0) {
                altitudeMinText.setText(String.format("%,d", altitudeMin));
                altitudeMinUnitText.setVisibility(View.VISIBLE);
                altitudeMinUnitText.setText(altitudeUnitText);
            }

            // CURRENT
            int altitudeCurrent = (int) UnitConverter.convert(message.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, message.getAltitudeCurrent());
            // "%,d" adds locale grouping, so 1234 shows as "1,234".
            final String altitude = String.format("%,d", altitudeCurrent);
            altitudeCurrentText.setText(altitude);
            altitudeCurrentUnitText.setVisibility(View.VISIBLE);
            altitudeCurrentUnitText.setText(altitudeUnitText);

            // CHART
            boolean isTrackingMessage = message.getLogType() == LogEntryType.Tracking;
            if (isTrackingMessage) {
                // We only want to redraw all the chart on tracking messages and not updates from pauses etc.
                updateChart(altitudeCurrent);
            }
        }
    }
    //endregion

    private void updateChart(float value) {
        // The new value is queued before draining, so it can never overtake older buffered values.
        cacheForChartWhileRedrawing.add(value);

        // Example: values 5 and 6 arrive during a redraw and stay queued; once the populator
        // stops, the next call with 7 adds 5, 6 and 7 in that order.
        while(!isRedrawingSpeedChart() && !cacheForChartWhileRedrawing.isEmpty()) {
            final Float point = cacheForChartWhileRedrawing.remove();
            chart.addNewChartPoint(point);
        }
    }

    /**
     * Applies to both card types despite its name; it is false when no populator was ever created.
     */
    private boolean isRedrawingSpeedChart() {
        return chartPopulator != null && chartPopulator.isRunning();
    }

    //region Redraw of views and Chart
    public void redraw(SystemResumeTrackingData message) {
        if (message == null){
            return;
        }

        switch (cardType){
            case EXTRADATA_ENTRY_CARD_TYPE_ALTITUDE:
                // A chart is rebuilt only when it exists and the recorded list has at least
                // GUI_CHART_ITEM_MIN_ENTRY_COUNT entries; otherwise chartPopulator keeps its
                // previous value.
                if (message.getAltitudeGraphData(false) != null) {
                    int count = message.getAltitudeGraphData(false).size();
                    if (chart != null && count >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT) {
                        // Values are passed in their persisted unit together with the unit to
                        // display, so the populator can convert them.
                        chartPopulator = createChartPopulator(message.getAltitudeGraphData(false), chart, Configuration.unitForPersistedAltitude, Configuration.unitForDisplayedAltitude);
                    }
                }
                break;
            case EXTRADATA_ENTRY_CARD_TYPE_SPEED:
                if (message.getSpeedGraphData(false) != null) {
                    int count = message.getSpeedGraphData(false).size();
                    if (chart != null && count >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT) {
                        chartPopulator = createChartPopulator(message.getSpeedGraphData(false), chart, Configuration.unitForPersistedSpeed, Configuration.unitForDisplayedSpeed);
                    }
                }
                break;
            default:
                // An unknown card type closes the screen.
                finish();
        }
    }

    /**
     * Returns a populator for the given data, capped at GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, that
     * shows load progress before it works and hands its result to the captured chart afterwards.
     */
    private ChartPopulator createChartPopulator(final List<Float> completeList, final LiveViewChartItem chart, UnitType persistedUnit, UnitType displayedUnit) {
        return new ChartPopulator(completeList, Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, persistedUnit, displayedUnit) {

            @Override
            public void preExecute() {
                chart.showDataLoadProgress();
            }

            @Override
            public void postExecute(ChartPopulatorResultTuple result) {
                // When tracking is not stopped, the chart gets both the complete list and the
                // reduced display list.
                if(!State.TrackerState.get().equals(State.TrackerStates.Stopped)) {
                    chart.redrawChart(result.completeList, result.displayList);
                }
                // The tracker state is read a second time here; if tracking has stopped, the chart
                // is reset instead of keeping the redrawn data.
                if (State.TrackerState.get().equals(State.TrackerStates.Stopped)){
                    chart.reset();
                }
            }
        };
    }
    //endregion
}
