/*
 * Shows a history card with the downhill, uphill and total distance of a track. addCard fills the
 * three columns of the shared value layout with headers and keeps the value and unit views.
 * fillCard converts each distance from the message's unit to the display unit and writes any value
 * above zero with one decimal. reset puts the default text back and hides the units.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;
import com.taltanex.sportler.tooling.UnitConverter;

public class HistoryCardDistance implements iHistoryCard
{
	private static final String TAG = HistoryCardDistance.class.getSimpleName();

	private TextView distanceDownhillText;
	private TextView distanceUphillText;
	private TextView distanceTotalText;
	
	private TextView distanceDownhillUnitText;
	private TextView distanceUphillUnitText;
	private TextView distanceTotalUnitText;		

	/**
	 * Filled from resources in addCard and written by reset, so reset before addCard writes null
	 * text into views that do not exist yet and are skipped.
	 */
	private String valueDefaultText;
	
	public HistoryCardDistance()
	{}

	public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout mainLayout)
	{
		valueDefaultText = mainLayout.getResources().getString(R.string.value_default_text);
		
		CardView cardView = (CardView)layoutInflater.inflate(R.layout.card_list_item, mainLayout, false);

		ImageView icon = (ImageView)cardView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_ruler_white_8dp);
		
		ViewGroup contentLayout = (ViewGroup)cardView.findViewById(R.id.content_layout);
		
		TextView header = (TextView)cardView.findViewById(R.id.header);
		header.setText(R.string.card_header_distance);
		
		RelativeLayout valuesContainer = (RelativeLayout)layoutInflater.inflate(R.layout.card_value_item, mainLayout, false);
		
		TextView firstHeader = (TextView)valuesContainer.findViewById(R.id.firstHeader);
		firstHeader.setText(R.string.value_header_downhill);
		distanceDownhillText = (TextView)valuesContainer.findViewById(R.id.firstValue);
		distanceDownhillUnitText = (TextView)valuesContainer.findViewById(R.id.firstUnit);
		
		TextView secondHeader = (TextView)valuesContainer.findViewById(R.id.secondHeader);
		secondHeader.setText(R.string.value_header_uphill);
		distanceUphillText = (TextView)valuesContainer.findViewById(R.id.secondValue);		
		distanceUphillUnitText = (TextView)valuesContainer.findViewById(R.id.secondUnit);
		
		TextView thirdHeader = (TextView)valuesContainer.findViewById(R.id.thirdHeader);
		thirdHeader.setText(R.string.value_header_total);
		distanceTotalText = (TextView)valuesContainer.findViewById(R.id.thirdValue);
		distanceTotalUnitText = (TextView)valuesContainer.findViewById(R.id.thirdUnit);
		
		contentLayout.addView(valuesContainer);

		mainLayout.addView(cardView);
	}
	
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatisticsMessage)
	{
		// The total view is assigned in addCard together with the other five views, so a non-null
		// total means all of them exist.
		if ((distanceTotalText != null) && (trackStatisticsMessage != null))
		{
			// The abbreviation is looked up once and shared by all three values, since they all
			// use the same display unit.
			String dist_unit = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);
			
			// Downhill distance
			float downhillDistanceConverted = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, trackStatisticsMessage.getDistanceDownhillTotal());
			
			// Values of zero or below are skipped, so a track without downhill parts keeps the
			// default text and a hidden unit instead of showing 0.0.
			if (downhillDistanceConverted > 0)
			{	
				// %.1f rounds to one decimal in the default locale, so 12.345 becomes 12.3, or
				// 12,3 where a comma is the decimal separator.
				distanceDownhillText.setText(String.format("%.1f", downhillDistanceConverted));	
				distanceDownhillUnitText.setVisibility(View.VISIBLE);
				distanceDownhillUnitText.setText(dist_unit);
			}
			
			// Uphill distance
			float uphillDistanceConverted = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, trackStatisticsMessage.getDistanceUphillTotal());

			if (uphillDistanceConverted > 0)
			{
				distanceUphillText.setText(String.format("%.1f", uphillDistanceConverted));
				distanceUphillUnitText.setVisibility(View.VISIBLE);
				distanceUphillUnitText.setText(dist_unit);
			}
			
			// Total distance
			float totalDistanceConverted = UnitConverter.convert(trackStatisticsMessage.getDistanceUnitType(), Configuration.unitForDisplayedDistance, trackStatisticsMessage.getDistanceTotal());
			
			// The total is checked on its own, so it can show a value while downhill and uphill
			// stay at their defaults.
			if (totalDistanceConverted > 0)
			{
				distanceTotalText.setText(String.format("%.1f", totalDistanceConverted));
				distanceTotalUnitText.setVisibility(View.VISIBLE);
				distanceTotalUnitText.setText(dist_unit);
			}
		}
	}
	
	public void onPause()
	{}

	public void onResume()
	{}

	public void onDestroy()
	{}
	
	/**
	 * Each block is guarded by the value view alone because addCard sets each value view together
	 * with its unit view.
	 */
	public void reset()
	{
		if (distanceDownhillText != null)
		{
			distanceDownhillText.setText(valueDefaultText);	
			distanceDownhillUnitText.setVisibility(View.GONE);
		}
		
		if (distanceUphillText != null)
		{
			distanceUphillText.setText(valueDefaultText);	
			distanceUphillUnitText.setVisibility(View.GONE);			
		}

		if (distanceTotalText != null)
		{
			distanceTotalText.setText(valueDefaultText);	
			distanceTotalUnitText.setVisibility(View.GONE);
		}
	}
}
