/*
 * Builds a history card with minimum, maximum and average speed plus a speed chart. addCard
 * inflates the value rows and the chart item, keeps the views, and makes a tap on the card open
 * CardDetailsActivity. fillCard converts each statistic from the message's unit to the configured
 * display unit and shows it only if it passes sentinel and range checks. redrawChart runs a
 * ChartPopulator over the stored graph points and passes the result to the chart. reset restores
 * placeholders and clears the chart, and onDestroy forwards to the chart.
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
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulator;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulatorResultTuple;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.HistoryEntrySpeedData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.chart.LiveViewChartItem;

public class HistoryCardSpeed implements iHistoryCard {

	private static final String TAG = HistoryCardSpeed.class.getSimpleName();

	/**
	 * Placeholder text read in addCard and written back into each value by reset.
	 */
	private String valueDefaultText;

	/**
	 * Value and unit views are captured in addCard and stay null before it runs; unit views are
	 * shown by fillCard and hidden with GONE by reset.
	 */
	private TextView speedMinValueText;
	private TextView speedMinUnitText;
	private TextView speedMaxValueText;
	private TextView speedMaxUnitText;
	private TextView speedAvgValueText;
	private TextView speedAvgUnitText;

	/**
	 * Created in addCard; resetChart, redrawChart and onDestroy skip it while it is null.
	 */
	private LiveViewChartItem chart;

	@Override
	public void addCard(final Activity activity, LayoutInflater inflater, Bundle savedInstanceState, LinearLayout cardList) {

		// Get the default value text from resources
		valueDefaultText = cardList.getResources().getString(R.string.value_default_text);

		// Get the card layout from resources
		CardView card = (CardView) inflater.inflate(R.layout.card_list_item, cardList, false);
		ViewGroup content = (ViewGroup) card.findViewById(R.id.content_layout);

		TextView header = (TextView) card.findViewById(R.id.header);
		header.setText(R.string.card_header_speed);

		// Get the value layout from resources
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.card_value_item, cardList, false);

		TextView firstHeaderText = (TextView) layout.findViewById(R.id.firstHeader);
		firstHeaderText.setText(R.string.value_header_min);
		speedMinValueText = (TextView) layout.findViewById(R.id.firstValue);
		speedMinUnitText = (TextView) layout.findViewById(R.id.firstUnit);

		TextView secondHeaderText = (TextView) layout.findViewById(R.id.secondHeader);
		secondHeaderText.setText(R.string.value_header_max);
		speedMaxValueText = (TextView) layout.findViewById(R.id.secondValue);
		speedMaxUnitText = (TextView) layout.findViewById(R.id.secondUnit);

		TextView thirdHeaderText = (TextView) layout.findViewById(R.id.thirdHeader);
		thirdHeaderText.setText(R.string.value_header_average);
		speedAvgValueText = (TextView) layout.findViewById(R.id.thirdValue);
		speedAvgUnitText = (TextView) layout.findViewById(R.id.thirdUnit);

		// Add the content to the main layout
		content.addView(layout);

		// Add the chart
		View chartCardItem = inflater.inflate(R.layout.chart_card_item, content, false);
		chart = new LiveViewChartItem("Speed", chartCardItem);
		content.addView(chartCardItem);

		// Add the populated card to the card list layout
		cardList.addView(card);
		
		// Click handler on the card opens the speed details
		View interceptor = card.findViewById(R.id.touch_interceptor);

		interceptor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent cardDetailsIntent = new Intent(activity, CardDetailsActivity.class).putExtra("TYPE", "TYPE_SPEED");
				activity.startActivity(cardDetailsIntent);

			}
		});

	}

	@Override
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatistics) {

		// Checking speedMinValueText alone is enough, because addCard assigns all the view fields
		// together.
		if ((speedMinValueText != null) && (trackStatistics != null)) {

			/* Populate the speed display */

			String unitTypeAbbreviation = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);

			// Float.MAX_VALUE is excluded before conversion. After conversion, NaN, infinite and
			// negative results are rejected, while 0 passes and is shown as "0.0".
			if (trackStatistics.getSpeedMin() != Float.MAX_VALUE) {
				float displayValueMin = UnitConverter.convert(trackStatistics.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, trackStatistics.getSpeedMin());
				if ((Float.isNaN(displayValueMin) == false) && (Float.isInfinite(displayValueMin) == false) && (displayValueMin >= 0)) {
					// "%.1f" rounds to one decimal in the default locale; 12.36 becomes "12.4".
					speedMinValueText.setText(String.format("%.1f", displayValueMin));
					speedMinUnitText.setVisibility(View.VISIBLE);
					speedMinUnitText.setText(unitTypeAbbreviation);
				}
			}

			// Float.MIN_VALUE is the smallest positive float and is excluded before conversion.
			// The later > 0 test then also drops zero, so only a strictly positive maximum is
			// shown.
			if (trackStatistics.getSpeedMax() != Float.MIN_VALUE) {
				float displayValueMax = UnitConverter.convert(trackStatistics.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, trackStatistics.getSpeedMax());
				if ((Float.isNaN(displayValueMax) == false) && (Float.isInfinite(displayValueMax) == false) && (displayValueMax > 0)) {
					speedMaxValueText.setText(String.format("%.1f", displayValueMax));
					speedMaxUnitText.setVisibility(View.VISIBLE);
					speedMaxUnitText.setText(unitTypeAbbreviation);
				}
			}

			// The average follows the same rules as the maximum: the Float.MIN_VALUE sentinel is
			// excluded and only positive converted values are shown.
			if (trackStatistics.getSpeedAvg() != Float.MIN_VALUE) {
				float displayValueAvg = UnitConverter.convert(trackStatistics.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, trackStatistics.getSpeedAvg());
				if ((Float.isNaN(displayValueAvg) == false) && (Float.isInfinite(displayValueAvg) == false) && (displayValueAvg > 0)) {
					speedAvgValueText.setText(String.format("%.1f", displayValueAvg));
					speedAvgUnitText.setVisibility(View.VISIBLE);
					speedAvgUnitText.setText(unitTypeAbbreviation);
				}
			}

		}
	}

	/**
	 * Restores the placeholders, hides the unit labels and clears the chart; the null guards make
	 * it safe to call before addCard.
	 */
	public void reset() {

		if (speedMinValueText != null) {
			speedMinValueText.setText(valueDefaultText);
			speedMinUnitText.setVisibility(View.GONE);
		}

		if (speedMaxValueText != null) {
			speedMaxValueText.setText(valueDefaultText);
			speedMaxUnitText.setVisibility(View.GONE);
		}

		if (speedAvgValueText != null) {
			speedAvgValueText.setText(valueDefaultText);
			speedAvgUnitText.setVisibility(View.GONE);
		}

		resetChart();

	}

	public void resetChart() {
		if (chart != null) {
			chart.reset();
		}
	}

	/**
	 * historyEntrySpeedData is dereferenced without a check, so it must not be null. With fewer
	 * points than GUI_CHART_ITEM_MIN_ENTRY_COUNT, the chart is left as it is.
	 */
	public void redrawChart(final HistoryEntrySpeedData historyEntrySpeedData) {

		if ((chart != null) && (historyEntrySpeedData.getSpeedGraphData().size() >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT)) {
			// The populator is given the persisted-speed unit and the display unit, and it is
			// capped at GUI_MAXIMAL_NUMBER_OF_CHART_POINTS. No reference to it is kept; its
			// preExecute and postExecute overrides are the only link back to the chart.
			new ChartPopulator(historyEntrySpeedData.getSpeedGraphData(), Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, Configuration.unitForPersistedSpeed, Configuration.unitForDisplayedSpeed) {

				@Override
				public void preExecute() {
					chart.showDataLoadProgress();
				}

				@Override
				public void postExecute(ChartPopulatorResultTuple processingResult) {
					// The chart receives both the complete list and the display list from the
					// result tuple.
					chart.redrawChart(processingResult.completeList, processingResult.displayList);
				}

			};

		}

	}

	@Override
	public void onResume() {

	}

	/**
	 * Destroy is forwarded to the chart, if addCard created one.
	 */
	@Override
	public void onDestroy() {
		if (chart != null) {
			chart.onDestroy();
		}
	}

	@Override
	public void onPause() {

	}

}
