/*
 * Shows ski resorts from a SortedList as cards with the resort's name and its numbers of lifts and
 * pistes, and opens ResortActivity when a card is tapped. Rows are read from the SortedList by
 * position, so they appear in whatever order that list holds.
 */
package com.taltanex.sportler.view.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.taltanex.sportler.R;
import com.taltanex.sportler.ResortActivity;
import com.taltanex.sportler.shared.data.ResortEntry;

public class ResortListRecycleViewAdapter extends RecyclerView.Adapter<ResortListRecycleViewAdapter.ResortEntryHolder> {

    private final SortedList<ResortEntry> sortedResortList;


    public ResortListRecycleViewAdapter(SortedList<ResortEntry> sortedResortList) {
        this.sortedResortList = sortedResortList;
    }

    @Override
    public ResortEntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View resortCardView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_resort_list_card, parent, false);

        return new ResortEntryHolder(resortCardView);
    }

    @Override
    public void onBindViewHolder(final ResortEntryHolder holder, int position) {

        ResortEntry resortEntry = sortedResortList.get(position);

        holder.nameTextView.setText(resortEntry.name);
        // The counts are set as strings. Passing the int itself would make setText treat it as a
        // string resource id.
        holder.liftsTextView.setText(resortEntry.lifts.size() + "");
        holder.pistesTextView.setText(resortEntry.pistes.size() + "");

        // The listener is replaced on every bind, so a recycled holder always opens the resort it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the tapped resort's id is passed; ResortActivity looks the resort up itself.
                Intent intent = new Intent(v.getContext(), ResortActivity.class);
                intent.putExtra(ResortActivity.EXTRADATA_RESORT_ID, resortEntry.id);
                v.getContext().startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        // The count follows the SortedList's size directly. The adapter itself does nothing to
        // keep the list's insertions and removals in step with the RecyclerView.
        return sortedResortList.size();
    }

    static class ResortEntryHolder extends RecyclerView.ViewHolder {
        final TextView nameTextView, liftsTextView, pistesTextView;

        /**
         * Looks up the three text views once per holder, so binding only sets their text.
         */
        ResortEntryHolder(final View resortCardView) {
            super(resortCardView);
            this.nameTextView = resortCardView.findViewById(R.id.resortName);
            this.liftsTextView = resortCardView.findViewById(R.id.lifts);
            this.pistesTextView = resortCardView.findViewById(R.id.pistes);
        }
    }

}
