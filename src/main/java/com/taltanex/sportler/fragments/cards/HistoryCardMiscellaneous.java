/*
 * Builds a history card that shows the number of runs, the minimum slope and the maximum slope
 * from a track statistics message. addCard must run first: it inflates the card, keeps references
 * to the value and unit views and hides the plain unit views. Until then fillCard and reset find
 * null fields and do nothing. fillCard only overwrites a value that passes its checks, so a
 * rejected value keeps its current text. reset writes the default text back into all three values
 * and hides the slope unit labels.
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

import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;

public class HistoryCardMiscellaneous implements iHistoryCard {

	private static final String TAG = HistoryCardMiscellaneous.class.getSimpleName();

	/**
	 * Placeholder text read from resources in addCard; reset writes it into each value view.
	 */
	private String valueDefaultText;

	/**
	 * Value views captured from the inflated layout in addCard; they stay null until then.
	 */
	private TextView numberOfRunsText;
	private TextView minSlopeText;
	/**
	 * Superscript unit labels are made visible only when a valid slope is displayed, and reset
	 * hides them again with GONE.
	 */
	private TextView minSlopeUnitText;
	private TextView maxSlopeText;
	private TextView maxSlopeUnitText;
	
	@Override
	public void addCard(final Activity activity, LayoutInflater inflater, Bundle savedInstanceState, LinearLayout cardList) {

		// Get the default value text from resources
		valueDefaultText = cardList.getResources().getString(R.string.value_default_text);

		// Get the card layout from resources
		CardView card = (CardView) inflater.inflate(R.layout.card_list_item, cardList, false);
		ImageView cardIcon = (ImageView) card.findViewById(R.id.icon);
		cardIcon.setImageResource(R.drawable.ic_list_black_8dp);

		ViewGroup content = (ViewGroup) card.findViewById(R.id.content_layout);

		TextView header = (TextView) card.findViewById(R.id.header);
		header.setText(R.string.card_header_miscellaneous);

		// Get the value layout from resources
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.card_value_item, cardList, false);

		TextView firstHeaderText = (TextView) layout.findViewById(R.id.firstHeader);
		firstHeaderText.setText(R.string.value_header_runs);
		numberOfRunsText = (TextView) layout.findViewById(R.id.firstValue);
		TextView numberOfRunsUnits = (TextView) layout.findViewById(R.id.firstUnit);
		// The run count has no unit, so its unit view is hidden; INVISIBLE still keeps its space
		// in the layout.
		numberOfRunsUnits.setVisibility(View.INVISIBLE);

		TextView secondHeaderText = (TextView) layout.findViewById(R.id.secondHeader);
		secondHeaderText.setText(R.string.value_header_slope_min);
		minSlopeText = (TextView) layout.findViewById(R.id.secondValue);
		TextView minSlopeUnits = (TextView) layout.findViewById(R.id.secondUnit);
		// The slope rows show their unit in the superscript view, so the plain unit view is
		// hidden.
		minSlopeUnits.setVisibility(View.INVISIBLE);
		minSlopeUnitText = (TextView) layout.findViewById(R.id.secondUnitSuperScript);

		TextView thirdHeaderHeight = (TextView) layout.findViewById(R.id.thirdHeader);
		thirdHeaderHeight.setText(R.string.value_header_slope_max);
		maxSlopeText = (TextView) layout.findViewById(R.id.thirdValue);
		TextView maxSlopeUnits = (TextView) layout.findViewById(R.id.thirdUnit);
		maxSlopeUnits.setVisibility(View.INVISIBLE);
		maxSlopeUnitText = (TextView) layout.findViewById(R.id.thirdUnitSuperScript);
		
		// Add the content to the main layout
		content.addView(layout);

		// Add the populated card to the card list layout
		cardList.addView(card);

	}

	@Override
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatistics) {
		
		// Checking numberOfRunsText alone is enough, because addCard assigns all the view fields
		// in the same call.
		if ((numberOfRunsText != null) && (trackStatistics != null)) {

			/* Populate the number of runs */
			
			if (trackStatistics.getNumberOfRuns() > 0) {
				// Counts of zero or less leave the current text in place, for example the
				// placeholder after reset; 3 runs is shown as "3".
				numberOfRunsText.setText(String.format("%d", trackStatistics.getNumberOfRuns()));
			}
			
			/* Populate the slope display */
			
			double minSlope = trackStatistics.getSlopeMin();
			// A minimum slope that is NaN, infinite, Double.MAX_VALUE or negative is not shown,
			// while 0 passes. 12.34 becomes "12.3", formatted in the default locale.
			if ((Double.isNaN(minSlope) == false) && (Double.isInfinite(minSlope) == false) && (minSlope != Double.MAX_VALUE) && (minSlope >= 0)) {
				minSlopeText.setText(String.format("%.1f", minSlope));
				minSlopeUnitText.setVisibility(View.VISIBLE);
			}

			double maxSlope = trackStatistics.getSlopeMax();
			// The maximum must be strictly positive, so 0 is not shown. Double.MIN_VALUE is the
			// smallest positive double, which is why it needs its own comparison beside the > 0
			// test.
			if ((Double.isNaN(maxSlope) == false) && (Double.isInfinite(maxSlope) == false) && (maxSlope != Double.MIN_VALUE) && (maxSlope > 0) && (Double.MIN_VALUE != maxSlope)) {
				maxSlopeText.setText(String.format("%.1f", maxSlope));
				maxSlopeUnitText.setVisibility(View.VISIBLE);
			}
		
		}

	}

	/**
	 * Each block is guarded, so calling reset before addCard has no effect.
	 */
	public void reset() {
		
		if (numberOfRunsText != null) {
			numberOfRunsText.setText(valueDefaultText);
		}
		
		if (minSlopeText != null) {
			minSlopeText.setText(valueDefaultText);
			minSlopeUnitText.setVisibility(View.GONE);
		}
		
		if (maxSlopeText != null) {
			maxSlopeText.setText(valueDefaultText);
			maxSlopeUnitText.setVisibility(View.GONE);
		}

	}

		/**
		 * No lifecycle work is done for this card.
		 */
		@Override
	public void onResume() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

}
