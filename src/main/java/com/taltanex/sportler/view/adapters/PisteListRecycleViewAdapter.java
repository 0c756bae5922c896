/*
 * Lists completed snow activities as cards, each showing an activity icon, the activity's name and
 * its duration as minutes:seconds. The adapter keeps the list it was given and reads it by
 * position without observing it, so whoever changes the list must call RecyclerView's notify
 * methods.
 */
package com.taltanex.sportler.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltanex.sportler.R;
import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.data.ContactEntry;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PisteListRecycleViewAdapter extends RecyclerView.Adapter<PisteListRecycleViewAdapter.PisteEntryHolder> {

    private final List<SnowActivityCompletedMessage> dataSet;


    public PisteListRecycleViewAdapter(List<SnowActivityCompletedMessage> dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public PisteEntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View pisteCardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_activity_list_item, parent, false);

        return new PisteEntryHolder(pisteCardView);
    }

    @Override
    public void onBindViewHolder(final PisteEntryHolder holder, int position) {

        SnowActivityCompletedMessage sampleRun = dataSet.get(position);

        holder.activityImageView.setImageResource(getResourceId(sampleRun.activity));
        holder.nameTextView.setText(sampleRun.activity.toString());

        // The end time minus the start time gives the run's length in milliseconds.
        long durationInMillies = sampleRun.endTime - sampleRun.startTime;

        // Minutes are not capped at 60, and the seconds are what remains. For example, 125000 ms
        // gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05"; 3700000 ms gives "61:40".
        holder.durationTextView.setText(String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(durationInMillies),
                TimeUnit.MILLISECONDS.toSeconds(durationInMillies) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMillies))));


    }

    /**
     * Skiing, riding a lift and inactive each map to their own icon. Any other activity falls back
     * to the error icon.
     */
    private int getResourceId(UserActivity userActivity) {
        switch (userActivity) {
            case Skiing:
                return R.drawable.ic_skiing_black;
            case RidingLift:
                return R.drawable.ic_lift_chair_black;
            case Inactive:
                return R.drawable.ic_pause_36dp;
            default:
                return R.drawable.ic_error_black_36dp;

        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public int getItemIndex(ContactEntry contactEntry) {
        return dataSet.indexOf(contactEntry);
    }

    static class PisteEntryHolder extends RecyclerView.ViewHolder {
        final ImageView activityImageView;
        final TextView nameTextView, durationTextView;

        /**
         * Looks up the three views once per holder, so binding does no view searches.
         */
        PisteEntryHolder(View pisteCardView) {
            super(pisteCardView);
            this.activityImageView = pisteCardView.findViewById(R.id.activity_icon);
            this.nameTextView = pisteCardView.findViewById(R.id.nameText);
            this.durationTextView = pisteCardView.findViewById(R.id.durationText);
        }
    }

}
