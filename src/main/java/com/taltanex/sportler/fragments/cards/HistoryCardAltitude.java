/*
 * Shows a history card with the minimum, maximum and average altitude of a track and a chart of
 * the altitude profile. addCard builds the card from the shared card layout, a three-column value
 * block and a chart view, and keeps references to the value and unit views. fillCard converts each
 * statistic from the message's unit to the display unit and writes it as a whole number. A value
 * that fails its check leaves the view as it was, which after reset is the default text with the
 * unit hidden. redrawChart hands the graph data to a chart populator, and a tap on the card opens
 * the details screen for altitude.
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
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulator;
import com.taltanex.sportler.fragments.viewpopulator.ChartPopulatorResultTuple;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryAltitudeData;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.chart.LiveViewChartItem;

public class HistoryCardAltitude implements iHistoryCard
{
	private static final String TAG = HistoryCardAltitude.class.getSimpleName();

	/**
	 * Created in addCard; redrawChart, onDestroy and resetChart check it for null so they do
	 * nothing before the card exists.
	 */
	private LiveViewChartItem chart;

	// Data values
	private TextView altitudeMinText;
	private TextView altitudeMaxText;
	private TextView altitudeAvgText;

	private TextView altitudeMinUnitText;
	private TextView altitudeMaxUnitText;
	private TextView altitudeAvgUnitText;

	/**
	 * Placeholder written into each value view by reset; read from resources in addCard, so reset
	 * shows null text if addCard never ran.
	 */
	private String valueDefaultText;
	
	
	public HistoryCardAltitude()
	{}

	public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout mainLayout)
	{
		valueDefaultText = mainLayout.getResources().getString(R.string.value_default_text);
		
		CardView cardView = (CardView)layoutInflater.inflate(R.layout.card_list_item, mainLayout, false);

		ImageView icon = (ImageView)cardView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_mountain_white_8dp);
		
		ViewGroup contentLayout = (ViewGroup)cardView.findViewById(R.id.content_layout);
		
		TextView header = (TextView)cardView.findViewById(R.id.header);
		header.setText(R.string.card_header_altitude);
		
		RelativeLayout valuesContainer = (RelativeLayout)layoutInflater.inflate(R.layout.card_value_item, mainLayout, false);
		
		TextView firstHeader = (TextView)valuesContainer.findViewById(R.id.firstHeader);
		firstHeader.setText(R.string.value_header_min);
		altitudeMinText = (TextView)valuesContainer.findViewById(R.id.firstValue);
		altitudeMinUnitText = (TextView)valuesContainer.findViewById(R.id.firstUnit);
		
		TextView secondHeader = (TextView)valuesContainer.findViewById(R.id.secondHeader);
		secondHeader.setText(R.string.value_header_max);
		altitudeMaxText = (TextView)valuesContainer.findViewById(R.id.secondValue);
		altitudeMaxUnitText = (TextView)valuesContainer.findViewById(R.id.secondUnit);
		
		TextView thirdHeader = (TextView)valuesContainer.findViewById(R.id.thirdHeader);
		thirdHeader.setText(R.string.value_header_average);
		altitudeAvgText = (TextView)valuesContainer.findViewById(R.id.thirdValue);
		altitudeAvgUnitText = (TextView)valuesContainer.findViewById(R.id.thirdUnit);

		contentLayout.addView(valuesContainer);

		View chartView = layoutInflater.inflate(R.layout.chart_card_item, contentLayout, false);
		chart = new LiveViewChartItem("Altitude", chartView);

		contentLayout.addView(chartView);

		mainLayout.addView(cardView);
		
        ((View) cardView.findViewById(R.id.touch_interceptor)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent intent = new Intent(activity, CardDetailsActivity.class);
                intent.putExtra("TYPE", "TYPE_ALTITUDE");
                activity.startActivity(intent);
            }
        });
	}
	
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatisticsMessage)
	{
		// The avg view is only set in addCard, so this check also stands for the other views; a
		// null message leaves every value unchanged.
		if ((altitudeAvgText != null) && (trackStatisticsMessage != null))
		{
			String alt_unit = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
			
			// Min altitude
			int altitudeMinConverted = (int)UnitConverter.convert(trackStatisticsMessage.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, trackStatisticsMessage.getAltitudeMin());
			
			// Double.MAX_VALUE is the value this check treats as no minimum recorded. A converted
			// minimum below zero is also skipped, while zero is shown.
			if (trackStatisticsMessage.getAltitudeMin() != Double.MAX_VALUE)
			{
				if (altitudeMinConverted >= 0)	// only non-negative values are shown
				{	
					// The cast truncates toward zero and %,d adds grouping, so 1234.9 converted
					// units is shown as 1,234 in a locale that groups with commas.
					altitudeMinText.setText(String.format("%,d", altitudeMinConverted));					
					altitudeMinUnitText.setVisibility(View.VISIBLE);	
					altitudeMinUnitText.setText(alt_unit);
				}
			}

			// Max altitude
			int altitudeMaxConverted = (int)UnitConverter.convert(trackStatisticsMessage.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, trackStatisticsMessage.getAltitudeMax());
			
			// For the maximum, Double.MIN_VALUE is the value this check excludes, and only a
			// converted value above zero is written, so a maximum of 0 keeps the earlier text.
			if (trackStatisticsMessage.getAltitudeMax() != Double.MIN_VALUE)
			{
				if (altitudeMaxConverted > 0) 
				{
					altitudeMaxText.setText(String.format("%,d", altitudeMaxConverted));					
					altitudeMaxUnitText.setVisibility(View.VISIBLE);	
					altitudeMaxUnitText.setText(alt_unit);
				}
			}
			
			// Avg altitude
			int altitudeAvgConverted = (int)UnitConverter.convert(trackStatisticsMessage.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, trackStatisticsMessage.getAltitudeAvg());

			// The average follows the same rule as the maximum: it is written only when the
			// converted whole number is above zero.
			if (trackStatisticsMessage.getAltitudeAvg() != Double.MIN_VALUE)
			{
				if (altitudeAvgConverted > 0) 
				{
					altitudeAvgText.setText(String.format("%,d", altitudeAvgConverted));					
					altitudeAvgUnitText.setVisibility(View.VISIBLE);	
					altitudeAvgUnitText.setText(alt_unit);

				}
			}
		}
	}

	/**
	 * The argument must not be null. Fewer points than GUI_CHART_ITEM_MIN_ENTRY_COUNT leave the
	 * chart as it was.
	 */
	public void redrawChart(HistoryEntryAltitudeData filteredHistoryEntryData)
	{
		if (chart != null)
		{
			if (filteredHistoryEntryData.getAltitudeGraphData().size() >= Configuration.GUI_CHART_ITEM_MIN_ENTRY_COUNT)
			{
				// The populator gets the maximum point count and both the persisted and the
				// displayed altitude unit, so it can convert and thin the data; its hooks show a
				// progress state first and then draw the full and the display list.
				new ChartPopulator(filteredHistoryEntryData.getAltitudeGraphData(), Configuration.GUI_MAXIMAL_NUMBER_OF_CHART_POINTS, Configuration.unitForPersistedAltitude, Configuration.unitForDisplayedAltitude)
				{
					@Override
					public void preExecute()
					{
						chart.showDataLoadProgress();
					}

					@Override
					public void postExecute(ChartPopulatorResultTuple processingResult)
					{
						chart.redrawChart(processingResult.completeList, processingResult.displayList);
					}
				};
			}
		}
	}

	public void onPause()
	{}

	public void onResume()
	{}

	public void onDestroy()
	{
		if (chart != null)
		{
			chart.onDestroy();
		}
	}

	/**
	 * Each block is guarded by its value view, which addCard sets together with its unit view, so
	 * the unit view is never null inside the block.
	 */
	public void reset()
	{
		if (altitudeMinText != null)
		{
			altitudeMinText.setText(valueDefaultText);		
			// GONE rather than INVISIBLE keeps a hidden unit from taking up space next to the
			// default text; fillCard makes it visible again.
			altitudeMinUnitText.setVisibility(View.GONE);
		}

		if (altitudeMaxText != null)
		{
			altitudeMaxText.setText(valueDefaultText);		
			altitudeMaxUnitText.setVisibility(View.GONE);
		}

		if (altitudeAvgText != null)
		{
			altitudeAvgText.setText(valueDefaultText);		
			altitudeAvgUnitText.setVisibility(View.GONE);
		}
		
		resetChart();
	}
	
	public void resetChart()
	{
		if (chart != null)
		{
			chart.reset();
		}
	}
}
