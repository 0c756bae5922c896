/*
 * Builds a collapsible secondary card that lists completed snow activities in a RecyclerView with
 * the newest first, and opens the full activity list screen on tap. addCard creates the list and
 * hands it to the adapter; handleMessage, redraw and reset then change that list and call
 * notifyDataSetChanged so the view shows the change. Until addCard runs, both the list and the
 * adapter are null, so incoming messages are dropped without error. fillCard takes no part in this
 * card, and collapse and expand use the transition helper created in addCard.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltanex.sportler.ActivityListActivity;
import com.taltanex.sportler.R;
import com.taltanex.sportler.fragments.cards.utils.SecondaryCardTransitionUtils;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.interfaces.iLiveAnimatedCard;
import com.taltanex.sportler.view.adapters.PisteListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackingCardSnowActivities implements iLiveAnimatedCard {
    private static final String TAG = TrackingCardSnowActivities.class.getSimpleName();

    /**
     * Backing data for the adapter, with index 0 shown first, so the newest activity sits at the
     * front.
     */
    private List<SnowActivityCompletedMessage> activityList;
    private PisteListRecycleViewAdapter recycleViewAdapter;
    private SecondaryCardTransitionUtils secondaryCardTransitionUtils;

    public TrackingCardSnowActivities() {
        /*
          Do nothing as we have no injected dependencies (default constructor is fine)
         */
    }

    @Override
    public void addCard(final Activity activity, LayoutInflater layoutInflater, Bundle savedInstanceState, LinearLayout container) {
        // A new list is created on each addCard call, so building the card again starts from an
        // empty list.
        activityList = new ArrayList<>();

        // Create the main card
        CardView card = (CardView) layoutInflater.inflate(R.layout.card_list_item, container, false);

        // Set icon
        ImageView icon = card.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_list_black_8dp);

        // Set header
        TextView header = card.findViewById(R.id.header);
        header.setText(R.string.card_header_recent_snow_activity);

        // Inflate the card contents
        View view = layoutInflater.inflate(R.layout.card_activity_list, container, false);

        // Add the content
        ViewGroup content = card.findViewById(R.id.content_layout);
        content.addView(view);

        // Get the recycler view
        RecyclerView listView = view.findViewById(R.id.activityList);

        // LinearLayoutManager lays the items out as a vertical list by default.
        listView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is given activityList; the later methods change this list and then tell the
        // adapter to refresh.
        recycleViewAdapter = new PisteListRecycleViewAdapter(activityList);
        listView.setAdapter(recycleViewAdapter);

        // Open the activity list on click
        ImageButton touchInterceptor = view.findViewById(R.id.touch_interceptor);
        // The interceptor button over the list takes the clicks and opens the full activity list
        // screen.
        touchInterceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityListActivity.class);
                activity.startActivity(intent);
            }
        });

        // Add the card to view
        container.addView(card);
        secondaryCardTransitionUtils = new SecondaryCardTransitionUtils(card);
        // The card always starts collapsed after it is added.
        secondaryCardTransitionUtils.collapse();
    }

    public void collapse() {
        secondaryCardTransitionUtils.collapse();
    }

    @Override
    public void collapse(long delay, long duration) {
        secondaryCardTransitionUtils.collapse(delay, duration);
    }

    public void expand() {
        secondaryCardTransitionUtils.expand();
    }

    @Override
    public void expand(long delay, long duration) {
        secondaryCardTransitionUtils.expand(delay, duration);
    }

    public void fillCard(TrackStatisticsMessage message) {
        // Unused
    }

    public void handleMessage(final SnowActivityCompletedMessage message) {
        if (activityList != null) {
            // Inserting at index 0 shifts the older entries down, so each new activity appears on
            // top.
            activityList.add(0, message);
        }
        if (recycleViewAdapter != null) {
            recycleViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Prepends in iteration order without clearing first, so [A, B, C] added to an empty list
     * gives [C, B, A] on top of any existing entries; messages must not be null once addCard has
     * run, since the for-each would throw.
     */
    public void redraw(final Collection<SnowActivityCompletedMessage> messages) {
        // Prepend each message so the newest ends up on top
        if(activityList != null) {
            for (SnowActivityCompletedMessage message : messages) {
                activityList.add(0, message);
            }
        }

        if(recycleViewAdapter != null) {
            recycleViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceConnected() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onDestroy() {

    }

    @Override
    public void reset(){
        if(activityList != null) {
            // Clears in place instead of assigning a new list, so the list the adapter was given
            // stays the same one.
            activityList.clear();
        }

        if (recycleViewAdapter != null) {
            recycleViewAdapter.notifyDataSetChanged();
        }
    }
}
