/*
 * Shows a history card with a map of a recorded track, with a header naming where the track
 * started and, when known and different, where it ended. addCard builds the card and creates the
 * map in history mode. fillCard stores the entry, sets the header and passes the entry to the map,
 * and the lifecycle methods forward to the map.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;
import com.taltanex.sportler.view.maps.MapItem;
import com.taltanex.sportler.view.maps.MapMode;

import java.util.List;

public class HistoryCardMap implements iHistoryCard
{
	private static final String TAG = HistoryCardMap.class.getSimpleName();

	/**
	 * Kept so setMapHeader can read the start and end locations; cleared in onDestroy.
	 */
	private HistoryEntryData historyEntryData;

	private MapItem map;

	private TextView headerTextView;

	public HistoryCardMap()
	{}

	public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout mainLayout)
	{
		CardView cardView = (CardView)layoutInflater.inflate(R.layout.fragment_card_map, mainLayout, false);

		ImageView icon = (ImageView)cardView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_map_white_8dp);
		
		headerTextView = (TextView)cardView.findViewById(R.id.header);
		headerTextView.setText(R.string.card_header_map);
		
		map = new MapItem(activity, savedInstanceState, cardView, MapMode.History);

		mainLayout.addView(cardView);		
	}

	/**
	 * Requires addCard to have run, because the header view and the map are used without a null
	 * check; a null entry leaves the header as it is but is still passed to the map.
	 */
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatisticsMessage)
	{
		this.historyEntryData = historyEntryData;
		setMapHeader();
		map.setHistoryEntryData(historyEntryData);
	}
	
	private void setMapHeader()
	{
		if (historyEntryData != null)
		{
			String location = "";
			String locationStart = historyEntryData.getLocationStart();
			String locationEnd = historyEntryData.getLocationEnd();
			String gpsLocationUnknown = headerTextView.getResources().getString(R.string.gps_location_unknown);
			
			// See if there is a second location
			if (locationEnd != null && !locationEnd.equals("") && !locationEnd.equals(gpsLocationUnknown) && !locationStart.equals(locationEnd)) {
				location = locationStart + " - " + locationEnd;
			} else {
				location = locationStart;
			}
					
			headerTextView.setText(location);
		}
	}

	/**
	 * Needs addCard to have created the map first, since there is no null check here.
	 */
	public void redrawMap(List<LogEntry> displayList)
	{
		map.redrawMap(displayList);
	}
	
	public void onPause()
	{
		if (map != null)
		{
			map.onPause();
		}
	}

	public void onResume()
	{
		if (map != null)
		{
			map.onResume();
		}
	}

	/**
	 * Clearing the entry and the header view drops these references once the map has been
	 * destroyed.
	 */
	public void onDestroy()
	{
		if (map != null)
		{
			map.onDestroy();
		}
		historyEntryData = null;
		headerTextView = null;
	}

	public void reset()
	{
		if (map != null)
		{
			map.reset();
		}
	}

}
