/*
 * Lists the activity segments of a logged track in a RecyclerView inside a history card. addCard
 * creates the backing list and the adapter. fillCard with LoggingData builds a Track, turns each
 * path segment into a completed-activity message appended to that list, and then notifies the
 * adapter. A tap on the list area opens ActivityListActivity. The interface fillCard that takes a
 * history entry does nothing here, and reset empties the list.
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltanex.sportler.ActivityListActivity;
import com.taltanex.sportler.R;
import com.taltanex.sportler.analysis.support.PathSegment;
import com.taltanex.sportler.analysis.support.Track;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.interfaces.iHistoryCard;
import com.taltanex.sportler.view.adapters.PisteListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class HistoryCardSnowActivities implements iHistoryCard {

	private static final String TAG = HistoryCardSnowActivities.class.getSimpleName();

	/**
	 * This list object is handed to the adapter in addCard, and each change made to it here is
	 * followed by notifyDataSetChanged.
	 */
	private List<SnowActivityCompletedMessage> activityList;
	private PisteListRecycleViewAdapter recycleViewAdapter;

	@Override
	public void addCard(final Activity activity, LayoutInflater cardInflater, Bundle savedInstanceState, LinearLayout cardList) {

		// A new list is created on each addCard call, before the adapter that is given it.
		activityList = new ArrayList<>();

		// Get the card layout from resources
		CardView card = (CardView) cardInflater.inflate(R.layout.card_list_item, cardList, false);
		ImageView cardIcon = (ImageView) card.findViewById(R.id.icon);
		cardIcon.setImageResource(R.drawable.ic_list_black_8dp);

		TextView header = (TextView) card.findViewById(R.id.header);
		header.setText(R.string.card_header_historic_snow_activity);

		// Get the list layout from resources
		View listLayout = cardInflater.inflate(R.layout.card_activity_list, cardList, false);

		ViewGroup content = (ViewGroup) card.findViewById(R.id.content_layout);
		content.addView(listLayout);

		RecyclerView recyclerView = (RecyclerView) listLayout.findViewById(R.id.activityList);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recycleViewAdapter = new PisteListRecycleViewAdapter(activityList);
		recyclerView.setAdapter(recycleViewAdapter);

		// Clicks on the touch interceptor view start ActivityListActivity from the hosting
		// activity.
		View interceptor = listLayout.findViewById(R.id.touch_interceptor);
		interceptor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, ActivityListActivity.class);
				activity.startActivity(intent);
			}
		});

		cardList.addView(card);

	}

	/**
	 * Needs addCard first, because activityList and the adapter are null before that. Messages are
	 * appended without clearing, so two calls without a reset in between double the rows: a track
	 * with 3 segments gives 6.
	 */
	public void fillCard(LoggingData loggingData) {

		Track track = new Track(loggingData.getData(true));
		List<PathSegment> pisteList = track.getPathSegments();

		for(PathSegment segment: pisteList) {
			SnowActivityCompletedMessage message = new SnowActivityCompletedMessage(segment.getUserActivity(), segment.getStartTime(), segment.getEndTime());
			activityList.add(message);
		}
		recycleViewAdapter.notifyDataSetChanged();
	}

	/**
	 * Intentionally empty; this card takes its data from fillCard with LoggingData.
	 */
	@Override
	public void fillCard(HistoryEntryData historyEntryData, TrackStatisticsMessage trackStatistics) {

	}

	@Override
	public void reset() {
		// The null guards make reset a no-op before addCard.
		if (activityList != null) {
			activityList.clear();
		}
		if (recycleViewAdapter != null) {
			recycleViewAdapter.notifyDataSetChanged();
		}
	}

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
