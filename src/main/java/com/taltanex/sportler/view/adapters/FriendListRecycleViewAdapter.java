/*
 * Renders leaderboard entries held in a SortedList as friend cards in a RecyclerView.
 * onCreateViewHolder inflates a card, and ContactEntryHolder looks up its child views once and
 * blocks touches on the score bar. onBindViewHolder then reads the entry at the adapter position
 * and fills in the photo, name and rank. For Sportler users with a score in the relevant period,
 * it also shows the score in the displayed unit and a bar scaled against the matching value in the
 * shared ScoreStatistics. The list and statistics are stored by reference and only read here, so
 * their current contents are used at each bind.
 */
package com.taltanex.sportler.view.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.managers.support.LeaderboardEntry;
import com.taltanex.sportler.managers.support.ScoreStatistics;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.tooling.BitmapTools;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.RoundedImageView;

public class FriendListRecycleViewAdapter extends RecyclerView.Adapter<FriendListRecycleViewAdapter.ContactEntryHolder> {

    private static final String TAG = "FriendListRecycleViewAdapter";

    /**
     * The list's sort order is the ranking: the entry at position p is shown as rank p + 1, and
     * getItemCount and getItemIndex read the same list.
     */
    private final SortedList<LeaderboardEntry> sortedUsersList;
    /**
     * Supplies the maximum of each score bar, and is read on every bind, so changes show up when a
     * row is bound again.
     */
    private final ScoreStatistics statistics;
    /**
     * Selects which entry field and which statistics field onBindViewHolder uses for the value,
     * unit and bar maximum.
     */
    private final LeaderboardManager.LeaderboardTypeSelection typeSelection;

    // Constructor
    public FriendListRecycleViewAdapter(LeaderboardManager.LeaderboardTypeSelection type,
                                        SortedList<LeaderboardEntry> list, ScoreStatistics statistics) {
        this.sortedUsersList = list;
        this.statistics= statistics;
        this.typeSelection = type;
    }

    @NonNull
    @Override
    public ContactEntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view inflating a row layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The parent is passed so the card gets layout params for it, and attachToRoot is false
        // because the RecyclerView attaches the view itself.
        View contactCardView = inflater.inflate(R.layout.activity_friend_list_card, parent, false);
        // return actual view holder
        return new ContactEntryHolder(contactCardView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ContactEntryHolder contactEntryHolder, int viewAdapterPosition) {

        // The adapter position is used both as the list index and to derive the displayed rank.
        LeaderboardEntry leaderboardEntry = sortedUsersList.get(viewAdapterPosition);

        if (leaderboardEntry != null) {

            // For example, position 0 gives "1." and position 4 gives "5."; entries without a
            // score in the period get "-".
            contactEntryHolder.positionTextView.setText(leaderboardEntry.hasScoreWithinRelevantPeriod ? (viewAdapterPosition + 1) + "." : "-");
            // Hidden for non-users and for users with no score in the period, even though the text
            // is set above.
            contactEntryHolder.positionTextView.setVisibility(leaderboardEntry.isSportlerUser &&
                    leaderboardEntry.hasScoreWithinRelevantPeriod ? View.VISIBLE : View.GONE);

            // Holders are recycled, so a pending Picasso load for a previous row is cancelled in
            // the no-photo branch; otherwise it could finish later and replace the default image.
            if (leaderboardEntry.photoUri != null && !leaderboardEntry.photoUri.isEmpty()) {
                // fit() makes Picasso scale the image to the image view's measured size.
                Picasso.with(contactEntryHolder.imageView.getContext()).load(leaderboardEntry.photoUri).fit().into(contactEntryHolder.imageView);
            } else {
                // No photo URI, show default "No image" photo.
                Picasso.with(contactEntryHolder.imageView.getContext()).cancelRequest(contactEntryHolder.imageView);
                Drawable drawable = ContextCompat.getDrawable(contactEntryHolder.imageView.getContext(),
                        R.drawable.ic_no_account_image_48dp);
                // The default drawable is converted to a Bitmap through BitmapTools so it can be
                // passed to setImageBitmap like a loaded photo.
                Bitmap bitmap = BitmapTools.getBitmap(drawable);
                contactEntryHolder.imageView.setImageBitmap(bitmap);
            }
            // Falls back to the email address when the name is null or empty.
            contactEntryHolder.nameTextView.setText(leaderboardEntry.name != null && !leaderboardEntry.name.isEmpty() ?
                    leaderboardEntry.name : leaderboardEntry.email);

            if (leaderboardEntry.isSportlerUser) {
                if (leaderboardEntry.hasScoreWithinRelevantPeriod) {
                    // These defaults remain if typeSelection matches none of the cases: value 0,
                    // no unit and a bar maximum of 0.
                    int maxScore = 0;
                    double scoreValue = 0;
                    String unitText = "";
                    switch (typeSelection) {
                        case Distance:
                            // A null totalDistance falls back to scoreValue, which is still 0
                            // here, so a missing value converts and shows as 0.0.
                            scoreValue = UnitConverter.convert(Configuration.unitForPersistedDistance,
                                    Configuration.unitForDisplayedDistance,
                                    leaderboardEntry.totalDistance != null ? leaderboardEntry.totalDistance : scoreValue); // convert from persisted to displayed.
                            unitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);
                            // Set the maximal score for the progress bar (UI element), in the displayed unit.
                            maxScore = (int) UnitConverter.convert(Configuration.unitForPersistedDistance,
                                    Configuration.unitForDisplayedDistance,
                                    statistics.totalDistance); // convert from persisted to displayed.
                            break;

                        case Altitude:
                            scoreValue = UnitConverter.convert(Configuration.unitForPersistedAltitude,
                                    Configuration.unitForDisplayedAltitude,
                                    leaderboardEntry.maxAltitude != null ? leaderboardEntry.maxAltitude : scoreValue); // convert from persisted to displayed.
                            unitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
                            // Set the maximal score for the progress bar (UI element), in the displayed unit.
                            maxScore = (int) UnitConverter.convert(Configuration.unitForPersistedAltitude,
                                    Configuration.unitForDisplayedAltitude,
                                    statistics.maxAltitude); // convert from persisted to displayed.
                            break;

                        case Speed:
                            scoreValue = UnitConverter.convert(Configuration.unitForPersistedSpeed,
                                    Configuration.unitForDisplayedSpeed,
                                    leaderboardEntry.maxSpeed != null ? leaderboardEntry.maxSpeed : scoreValue); // convert from persisted to displayed.
                            unitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
                            // Set the maximal score for the progress bar (UI element), in the displayed unit.
                            maxScore = (int) UnitConverter.convert(Configuration.unitForPersistedSpeed,
                                    Configuration.unitForDisplayedSpeed,
                                    statistics.maxSpeed); // convert from persisted to displayed.
                            break;
                    }

                    // One decimal with the default locale's formatting, for example 12.34 shows as
                    // "12.3".
                    contactEntryHolder.valueTextView.setText(String.format("%.1f", scoreValue));
                    contactEntryHolder.unitTextView.setText(unitText);
                    // The maximum is set before the progress, because the SeekBar clamps progress
                    // to its current maximum; a stale smaller maximum from a recycled row would
                    // cut the new value.
                    contactEntryHolder.scoreBarViev.setMax(maxScore);
                    contactEntryHolder.scoreBarViev.setVisibility(View.VISIBLE);
                    // The progress is the truncated score, for example 7.9 gives 7, in the same
                    // unit as the maximum.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // setProgress(int, boolean) API is only available on API 24 or higher
                        contactEntryHolder.scoreBarViev.setProgress((int) scoreValue, true);
                    } else {
                        contactEntryHolder.scoreBarViev.setProgress((int) scoreValue);
                    }

                } else {
                    // No score recorded yet, show no score value.
                    contactEntryHolder.valueTextView.setText("");
                    // Both texts are cleared because a recycled holder may still show the previous
                    // row's value and unit.
                    contactEntryHolder.unitTextView.setText("");
                }
            }

            // Visibility is set after all branches, so each bind resets what a recycled holder
            // showed for another entry.
            contactEntryHolder.valueTextView.setVisibility(leaderboardEntry.isSportlerUser ? View.VISIBLE : View.GONE);
            contactEntryHolder.unitTextView.setVisibility(leaderboardEntry.isSportlerUser ? View.VISIBLE : View.GONE);
            contactEntryHolder.scoreBarViev.setVisibility(leaderboardEntry.isSportlerUser &&
                    leaderboardEntry.hasScoreWithinRelevantPeriod ? View.VISIBLE : View.GONE);

            // If friend is no Sportler user, also no current score exists.
            if(!leaderboardEntry.isSportlerUser) {
                // The info text covers two cases, non-users and users without a score in the
                // period, and is hidden only for users who have a score.
                contactEntryHolder.infoTextView.setText(R.string.activity_friends_not_a_sportler_user_info);
            }

            if (leaderboardEntry.isSportlerUser && !leaderboardEntry.hasScoreWithinRelevantPeriod) {
                            contactEntryHolder.infoTextView.setText(R.string.activity_friends_no_score_recorded);
            }
            contactEntryHolder.infoTextView.setVisibility(leaderboardEntry.isSportlerUser &&
                    leaderboardEntry.hasScoreWithinRelevantPeriod ? View.GONE : View.VISIBLE);
        } else {
            // With a null entry, the holder's views are left unchanged, so they keep whatever the
            // recycled holder last showed.
            FirebaseCrashlytics.getInstance().recordException(new SportlerException("Error updating friend list. 'leaderboardEntry' is null"));
            Log.e(TAG, "::onBindViewHolder " + "Error updating friend list. 'leaderboardEntry' is null");
        }

        // Clicks on a contact card currently do nothing.
        contactEntryHolder.itemView.setOnClickListener(new View.OnClickListener() {
            // A new empty listener is attached on every bind.
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return sortedUsersList.size();
    }

    /**
     * Get the index of a 'contact'.
     * @param item the contact to look up by id
     * @return the index, or -1 if not found
     */
    public int getItemIndex(ContactEntry item) {
        // A linear search comparing ids, calling equals on item.getId(), so that id must not be
        // null. An entry with a null id simply does not match.
        for (int counter = 0; counter < sortedUsersList.size(); counter++) {
            if (item.getId().equals(sortedUsersList.get(counter).id)) {
                return counter;
            }
        }
        return -1;
    }

    /**
     * Caches the card's child views so each bind does not repeat the lookups by id.
     */
    static class ContactEntryHolder extends RecyclerView.ViewHolder {
        final RoundedImageView imageView;
        final TextView nameTextView;
        final TextView positionTextView;
        final TextView infoTextView;
        final TextView valueTextView;
        final TextView unitTextView;
        final SeekBar scoreBarViev;

        ContactEntryHolder(View itemView) {
            super(itemView);
            positionTextView = (TextView) itemView.findViewById(R.id.positionText);
            imageView = (RoundedImageView) itemView.findViewById(R.id.contactImage);
            nameTextView = (TextView) itemView.findViewById(R.id.contactName);
            scoreBarViev = (SeekBar) itemView.findViewById(R.id.scoreBar);
            // The bar starts empty until onBindViewHolder sets its maximum and progress.
            scoreBarViev.setProgress(0);
            // Consume touches so the score bar cannot be changed by the user.
            scoreBarViev.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch event, so the thumb cannot be dragged
                    // and the bar only displays the score.
                    return true;
                }
            });
            valueTextView = (TextView) itemView.findViewById(R.id.valueText);
            unitTextView = (TextView) itemView.findViewById(R.id.unitText);
            infoTextView = (TextView) itemView.findViewById(R.id.infoText);
        }
    }
}
