/*
 * Builds and drives a dashboard card that ranks up to four friends by today's best speed, then by
 * total distance, while the user is signed in. addCard inflates the card and its columns and
 * leaves it collapsed and hidden. Sign-in state from onServiceConnected or
 * userAuthenticationStateChanged then shows, expands and loads it through setActivated.
 * performInitialization fills a SortedList from the day's speed leaderboard, and handleMessage
 * later merges live values into the same list. The list's callbacks turn each insertion, removal,
 * move or change into column redraws, and a lock object serializes searches, edits, clearing and
 * redraws of that list.
 */
package com.taltanex.sportler.fragments.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.SortedList;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.FriendsActivity;
import com.taltanex.sportler.LoggerService;
import com.taltanex.sportler.R;
import com.taltanex.sportler.ServiceBindingActivity;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.managers.support.LeaderboardEntry;
import com.taltanex.sportler.managers.support.ScoreStatistics;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLiveCard;
import com.taltanex.sportler.tooling.BitmapTools;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.tooling.UnitType;
import com.taltanex.sportler.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocialCardFriends implements iLiveCard {

    private static final String       TAG = "SocialCardFriends";

    /**
     * Holds the views of one leaderboard column, looked up once so that redraws don't search the
     * view tree again.
     */
    private class ColumnViewSet {
        private final View              column;
        private final RoundedImageView   imageView;
        private final TextView           positionTextView;
        private final TextView           nameTextView;
        private final TextView           maxSpeedValueTextView;
        private final TextView           maxSpeedUnitTextView;
        private final TextView           totalDistanceValueTextView;
        private final TextView           totalDistanceUnitTextView;

        private ColumnViewSet (View column) {
            this.column = column;
            imageView = column.findViewById(R.id.personImage);
            positionTextView = column.findViewById(R.id.personPositionBadge);
            nameTextView = column.findViewById(R.id.nameText);
            maxSpeedValueTextView = column.findViewById(R.id.valueText);
            maxSpeedUnitTextView = column.findViewById(R.id.unitText);
            totalDistanceValueTextView = column.findViewById(R.id.totalDistanceValueText);
            totalDistanceUnitTextView = column.findViewById(R.id.totalDistanceUnitText);
        }
    }

    /**
     * One friend's totals for the day as kept in the sorted list. The three Double values stay
     * null until a value arrives, and the ordering reads maxSpeed and totalDistance. The fields
     * other than the first four are changed in place by handleMessage.
     */
    private class FriendEntryData {
        final String                    id;
        final String                    name;
        final String                    photoUri;
        final String                    activityStr;
        boolean                         hasScoreToday;
        Double                          maxAltitude;
        Double                          totalDistance;
        Double                          maxSpeed;

        FriendEntryData (String id, String name, String photoUri, String activityStr, boolean hasScoreToday, Double maxAltitude, Double totalDistance, Double maxSpeed) {
            this.id = id;
            this.name = name;
            this.photoUri = photoUri;
            this.activityStr = activityStr;
            this.hasScoreToday = hasScoreToday;
            this.maxAltitude = maxAltitude;
            this.totalDistance = totalDistance;
            this.maxSpeed = maxSpeed;
        }
    }

    /**
     * Set at the end of addCard; setActivated touches views only once this is true.
     */
    private final AtomicBoolean         isCardCreated = new AtomicBoolean(false);
    /**
     * Remembers the requested state so that an activation asked for before addCard can still take
     * effect when the card is built.
     */
    private final AtomicBoolean         isCardActivated = new AtomicBoolean(false);
    /**
     * True only after leaderboard data has loaded. Every updateUI overload and handleMessage
     * return early while it is false, and reset or a failed request clears it.
     */
    private final AtomicBoolean         initialized = new AtomicBoolean(false);

    private Activity                    activity;
    private LoggerService               loggerService;
    private LinearLayout                cardList;
    private CardView                    cardView;
    private View                        valueHolder;
    private List<ColumnViewSet>         columnViewSetList;
    /**
     * Pixel height of the value area when expanded, read from a dimension resource in addCard;
     * collapsing sets the height to 0.
     */
    private int                         expandedValuesHolderHeight;

    /**
     * Serializes access to cachedFriendList between loading, merging of live messages, clearing
     * and column redraws.
     */
    private final Object                lockObject = new Object();
    /**
     * Keeps friends in ranking order. Its callbacks run inside add, updateItemAt and clear while
     * the caller already holds lockObject, and they redraw columns so that column i shows list
     * item i.
     */
    private final SortedList<FriendEntryData> cachedFriendList = new SortedList<>(FriendEntryData.class, new SortedList.Callback<FriendEntryData>() {
        @Override
        public void onInserted(int position, int count) {
            // An insert shifts every later item, so all columns from position to the last filled
            // one are redrawn and the unused ones hidden.
            updateUI(position);
        }

        @Override
        public void onRemoved(int position, int count) {
            // A removal shifts later items up. With 3 friends, removing index 1 gives toPosition
            // min(2,4)-1=1, so column 1 is redrawn and columns 2 and 3 are hidden.
            updateUI(position);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            // Only the span between the two positions changes order, so just those columns are
            // redrawn and none are hidden; a move from 3 to 0 redraws columns 0 to 3.
            updateUI(Math.min(fromPosition,toPosition),Math.max(fromPosition,toPosition),false);
        }

        @Override
        public int compare(FriendEntryData o1, FriendEntryData o2) {
            if (o1==null && o2==null)
                return 0;
            if (o1==null)
                return 1;
            if (o2==null)
                return -1;
            if (o1.maxSpeed==null && o2.maxSpeed==null)
                return compareDistance(o1,o2);
            if (o1.maxSpeed==null)
                return 1;
            if (o2.maxSpeed==null)
                return -1;
            if (o1.maxSpeed==0 && o2.maxSpeed==0)
                return compareDistance(o1,o2);
            return Double.compare(o2.maxSpeed,o1.maxSpeed);
        }

        // Breaks speed ties by larger total distance first, with null distances last. When both
        // distances are null or both are zero, the ids are compared in reverse, which gives a
        // fixed order for otherwise equal friends.
        private int compareDistance(FriendEntryData o1, FriendEntryData o2) {
            if (o1==null && o2==null)
                return 0;
            if (o1==null)
                return 1;
            if (o2==null)
                return -1;
            if (o1.totalDistance==null && o2.totalDistance==null) {
                if (o1.id==null)
                    return 1;
                if (o2.id==null)
                    return -1;
                return o2.id.compareTo(o1.id);
            }
            if (o1.totalDistance==null)
                return 1;
            if (o2.totalDistance==null)
                return -1;
            if (o1.totalDistance==0 && o2.totalDistance==0) {
                return o2.id.compareTo(o1.id);
            }
            return Double.compare(o2.totalDistance,o1.totalDistance);
        }



        @Override
        public void onChanged(int position, int count) {
            updateUI(position,position,false);
        }

        @Override
        public boolean areContentsTheSame(FriendEntryData oldItem, FriendEntryData newItem) {
            boolean isNameTheSame = (oldItem.name==null && newItem.name==null)||(oldItem.name!=null&&newItem.name!=null&&oldItem.name.equals(newItem.name));
            boolean isMaxAltitudeTheSame = (oldItem.maxAltitude==null && newItem.maxAltitude==null)||(oldItem.maxAltitude!=null&&newItem.maxAltitude!=null&&oldItem.maxAltitude.equals(newItem.maxAltitude));
            boolean isTotalDistanceTheSame = (oldItem.totalDistance==null && newItem.totalDistance==null)||(oldItem.totalDistance!=null&&newItem.totalDistance!=null&&oldItem.totalDistance.equals(newItem.totalDistance));
            boolean isMaxSpeedTheSame = (oldItem.maxSpeed==null&&newItem.maxSpeed==null)||(oldItem.maxSpeed!=null&&newItem.maxSpeed!=null&&oldItem.maxSpeed.equals(newItem.maxSpeed));
            return isNameTheSame && isMaxAltitudeTheSame && isTotalDistanceTheSame && isMaxSpeedTheSame;
        }

        @Override
        public boolean areItemsTheSame(FriendEntryData item1, FriendEntryData item2) {
            return item1.id.equals(item2.id);
        }
    });

    /**
     * Reads the field once into a local so that the null check and the call use the same
     * reference. It returns false until onServiceConnected has stored a service.
     */
    private boolean isLoggedIn() {
        LoggerService loggerService;
        return ((loggerService=this.loggerService)!=null && loggerService.isUserSignedIn());
    }

    /**
     * Linear search by id under the lock. It returns the element held inside the list, so a caller
     * that changes its fields changes the list entry itself.
     */
    private FriendEntryData getFriendEntryData (String id) {
        synchronized (lockObject) {
            for (int i = 0; i < cachedFriendList.size(); i++) {
                FriendEntryData friendEntryDatum = cachedFriendList.get(i);
                if (friendEntryDatum.id.equals(id))
                    return friendEntryDatum;
            }
            return null;
        }
    }

    /**
     * Matches by equals. FriendEntryData doesn't override it, so only the same instance matches. A
     * match goes through updateItemAt, which can re-sort the entry and fire onMoved or onChanged;
     * otherwise add inserts it at its sorted place.
     */
    private void addOrUpdateFriendInList (FriendEntryData friendEntryData) {
        synchronized (lockObject) {
            int index = -1;
            for (int i=0;i<cachedFriendList.size();i++) {
                FriendEntryData cachedItem = cachedFriendList.get(i);
                if (cachedItem.equals(friendEntryData)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                cachedFriendList.updateItemAt(index,friendEntryData);
            } else
                cachedFriendList.add(friendEntryData);
        }
    }

    /**
     * Builds the card once. It inflates the header card and the content area, maps the columns,
     * and makes a tap on the content open FriendsActivity.
     */
    @Override
    public void addCard (final Activity activity, LayoutInflater inflater, Bundle savedInstanceState, LinearLayout cardList) {
        Resources res = cardList.getResources();
        expandedValuesHolderHeight = res.getDimensionPixelSize(R.dimen.values_holder_friends_height);

        this.activity = activity;
        this.cardList = cardList;

        // The list is passed only so that layout params are created; the card is attached by the
        // addView call further down.
        cardView = (CardView) inflater.inflate(R.layout.social_card_friends_header, cardList, false);

        ImageView icon = cardView.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_trophy_8dp);

        TextView header = cardView.findViewById(R.id.header);
        header.setText(R.string.card_header_social_friends);

        valueHolder = inflater.inflate(R.layout.social_card_friends_contents, cardList, false);
        LinearLayout layout = cardView.findViewById(R.id.content_layout);
        layout.addView(valueHolder);

        initializeColumnList();

        valueHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, FriendsActivity.class);
                activity.startActivity(intent);
            }
        });

        cardList.addView(cardView);

        // Without animation, so the card doesn't visibly fold up when it is first built.
        collapse(false);
        hide();

        // Must be set before the check below, since setActivated shows and loads only when the
        // card counts as created.
        isCardCreated.set(true);

        if (isCardActivated.get())
            setActivated(true);
    }

    /**
     * The order of the adds sets the rank each column shows, with index 0 as first place. The
     * number of columns caps how many friends appear.
     */
    private void initializeColumnList () {
        columnViewSetList = new ArrayList<>();
        columnViewSetList.add(new ColumnViewSet(valueHolder.findViewById(R.id.columnOne)));
        columnViewSetList.add(new ColumnViewSet(valueHolder.findViewById(R.id.columnTwo)));
        columnViewSetList.add(new ColumnViewSet(valueHolder.findViewById(R.id.columnThree)));
        columnViewSetList.add(new ColumnViewSet(valueHolder.findViewById(R.id.columnFour)));
    }

    /**
     * Activating shows the card, expands it with animation and starts a fresh load. Deactivating
     * collapses and hides the card if it exists, and clears initialized in either case, so later
     * messages and list callbacks stop touching the columns.
     */
    private void setActivated (boolean shouldActivate) {
        isCardActivated.set(shouldActivate);
        if (shouldActivate) {
            // Showing and loading need the views built in addCard. Until the card is created,
            // addCard repeats this call.
            if (isCardCreated.get()) {
                show();
                expand(true);
                performInitialization();
            }
        } else {
            if (isCardCreated.get()) {
                collapse(true);
                hide();
            }
            reset();
        }
    }

    // specific code for this card
    private synchronized void performInitialization() {
        // Cleared before the list is emptied, so the onRemoved callbacks fired by clear() draw
        // nothing. The columns are drawn again once new data arrives.
        initialized.set(false);
        synchronized (lockObject) {
            cachedFriendList.clear();
        }

        // Nothing loads while the service isn't available; onServiceConnected calls setActivated
        // again, which repeats this load.
        if (activity instanceof ServiceBindingActivity) {
            LoggerService loggerService = ((ServiceBindingActivity) activity).getLoggerService();
            if (loggerService != null) {
                loggerService.requestLeaderboardData(LeaderboardManager.LeaderboardPeriodSelection.Day, LeaderboardManager.LeaderboardTypeSelection.Speed, new iDataCallback<Pair<SortedList<LeaderboardEntry>, ScoreStatistics>>() {
                    @Override
                    public void onDataReady(Pair<SortedList<LeaderboardEntry>, ScoreStatistics> data) {
                        // A result that arrives after sign-out is dropped, and initialized stays
                        // false.
                        if (!isLoggedIn())
                            return;

                        // Keeps only entries flagged as app users. An entry counts as scored today
                        // when any of its three values is present. While initialized is still
                        // false, the list callbacks draw nothing, so updateUI below draws all
                        // columns in one pass.
                        for (int i=0;i<data.first.size();i++) {
                            LeaderboardEntry entry = data.first.get(i);
                            if (entry!=null && entry.isSportlerUser) {
                                FriendEntryData friend = new FriendEntryData(entry.id, entry.getFirstName(), entry.photoUri, null,
                                        entry.maxAltitude!=null||entry.totalDistance!=null||entry.maxSpeed!=null,
                                        entry.maxAltitude,
                                        entry.totalDistance,
                                        entry.maxSpeed
                                );
                                addOrUpdateFriendInList(friend);
                            }
                        }
                        // Set before updateUI, which returns at once while this is false.
                        initialized.set(true);

                        updateUI();
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        // The card stays without data, and handleMessage ignores messages until a
                        // later activation loads again.
                        initialized.set(false);
                    }
                });
            }
        }
    }

    private boolean isReadyForData () {
        return initialized.get() && isLoggedIn();
    }

    /**
     * Merges one live leaderboard value into the cached list. Only day-period speed and distance
     * entries pass. An unknown id becomes a new entry, and a known one keeps the larger of its old
     * and new value for that type: a cached maxSpeed of 6.0 and a message value of 4.2 leave 6.0.
     */
    public void handleMessage (LeaderboardEntryData message) {
        if (!isReadyForData())
            return;

        if (message.getPeriod() != LeaderboardManager.LeaderboardPeriodSelection.Day)
            return;
        if (message.getEntryType() != LeaderboardManager.LeaderboardTypeSelection.Speed && message.getEntryType() != LeaderboardManager.LeaderboardTypeSelection.Distance)
            return;

        // The returned object is the one inside the list, so the field changes below are made
        // before updateItemAt re-sorts it.
        FriendEntryData friendEntryData = getFriendEntryData(message.getId());
        if (friendEntryData==null) {
            // Only the field matching the message type is filled; the others stay null.
            friendEntryData = new FriendEntryData(
                    message.getId(),
                    message.getFirstName(),
                    message.getPhotoUri(),
                    null,
                    true,
                    (message.getEntryType() == LeaderboardManager.LeaderboardTypeSelection.Altitude) ? message.getValue() : null,
                    (message.getEntryType() == LeaderboardManager.LeaderboardTypeSelection.Distance) ? message.getValue() : null,
                    (message.getEntryType() == LeaderboardManager.LeaderboardTypeSelection.Speed) ? message.getValue() : null);
        } else {
            // Any accepted message marks the friend as having a score today.
            friendEntryData.hasScoreToday = true;
            switch (message.getEntryType()) {
                case Altitude:
                    friendEntryData.maxAltitude = (friendEntryData.maxAltitude==null) ? message.getValue() : Math.max(message.getValue(),friendEntryData.maxAltitude);
                    break;
                case Distance:
                    friendEntryData.totalDistance = (friendEntryData.totalDistance==null) ? message.getValue() : Math.max(message.getValue(),friendEntryData.totalDistance);
                    break;
                case Speed:
                    friendEntryData.maxSpeed = (friendEntryData.maxSpeed==null) ? message.getValue() : Math.max(message.getValue(),friendEntryData.maxSpeed);
                    break;
            }
        }
        addOrUpdateFriendInList(friendEntryData);
    }

    /**
     * Redraws every filled column from the first.
     */
    private void updateUI () {
        if (!initialized.get())
            return;
        updateUI(0);
    }

    /**
     * Redraws from fromPosition to the last column that has a friend, and hides the columns after
     * it. With 2 friends and 4 columns, the end is min(2,4)-1=1, so columns 0 and 1 are drawn and
     * columns 2 and 3 hidden.
     */
    private void updateUI (int fromPosition) {
        if (!initialized.get())
            return;

        synchronized (lockObject) {
            // With an empty list nothing is drawn or hidden, and the columns keep what they last
            // showed.
            if (cachedFriendList.size()==0)
                return;
            updateUI(fromPosition,Math.min(cachedFriendList.size(),columnViewSetList.size())-1, true);
        }
    }

    /**
     * Draws the columns from fromPosition through toPosition. A start beyond the last column means
     * the change falls outside the card. hideIfNecessary hides every column after the range.
     */
    private void updateUI (int fromPosition, int toPosition, boolean hideIfNecessary) {
        if (!initialized.get())
            return;

        if (fromPosition > columnViewSetList.size()-1)
            return;
        // Clamps the end so that get(i) stays inside the list.
        toPosition = Math.min(cachedFriendList.size()-1,toPosition);

        synchronized (lockObject) {
            for (int i = fromPosition; i <= toPosition; i++) {
                updateColumn(i, cachedFriendList.get(i));
            }
            if (hideIfNecessary)
                hideColumns(toPosition+1);
        }
    }

    /**
     * Fills one column from an entry: a rank badge when the friend scored today, the photo, the
     * name, and speed and distance in the configured display units. Indexes past the last column
     * are ignored, which lets callers pass ranges longer than the card.
     */
    private void updateColumn (final int columnIndex, FriendEntryData friendEntryData) {
        if (columnIndex > columnViewSetList.size()-1)
            return;

        final ColumnViewSet columnViewSet = columnViewSetList.get(columnIndex);
        if (columnViewSet!=null) {
            columnViewSet.column.setVisibility(View.VISIBLE);

            // The rank comes from the column index, which equals the list position, so index 0
            // shows "1". The dash is never seen because the badge is GONE in that case.
            columnViewSet.positionTextView.setText(friendEntryData.hasScoreToday ? ""+(columnIndex+1) : "-");
            columnViewSet.positionTextView.setVisibility(friendEntryData.hasScoreToday ? View.VISIBLE : View.GONE);

            if (friendEntryData.photoUri!=null && !friendEntryData.photoUri.isEmpty()) {
                // The photo loads asynchronously. The target is kept as the view's tag, and each
                // callback applies its bitmap only while it is still that tag, so a slow load for
                // an earlier friend can't replace a newer image.
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (columnViewSet.imageView != null && columnViewSet.imageView.getTag()!=null && columnViewSet.imageView.getTag().equals(this)) {
                            // Clearing the tag lets this target apply its result only once.
                            columnViewSet.imageView.setTag(null);
                            columnViewSet.imageView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        if (columnViewSet.imageView != null && columnViewSet.imageView.getTag()!=null && columnViewSet.imageView.getTag().equals(this)) {
                            columnViewSet.imageView.setTag(null);
                            // A failed load shows the same placeholder as a friend without a
                            // photo.
                            Drawable d = ContextCompat.getDrawable(columnViewSet.imageView.getContext(), R.drawable.ic_no_account_image_64dp);
                            Bitmap bitmap = BitmapTools.getBitmap(d);
                            columnViewSet.imageView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // The tag is set before the load so that a bitmap delivered at once from Picasso's
                // memory cache passes the tag check. The tag's reference also keeps the target
                // alive while Picasso holds it weakly.
                columnViewSet.imageView.setTag(target);
                Picasso.with(cardView.getContext()).load(friendEntryData.photoUri).resize(180,180).into(target);
            } else {
                Drawable d = ContextCompat.getDrawable(columnViewSet.imageView.getContext(), R.drawable.ic_no_account_image_64dp);
                Bitmap bitmap = BitmapTools.getBitmap(d);
                columnViewSet.imageView.setImageBitmap(bitmap);
            }

            columnViewSet.nameTextView.setText(friendEntryData.name);

            if (friendEntryData.hasScoreToday && friendEntryData.maxSpeed!=null) {
                // Speed is stored in metres per second. %.1f formats with the default locale, so
                // the decimal separator follows the device.
                double convertedValue = UnitConverter.convert(UnitType.MetresPerSecond, Configuration.unitForDisplayedSpeed, friendEntryData.maxSpeed);
                String abbreviation = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
                // Only positive converted values are written. Otherwise the fields show a dash.
                if (convertedValue>0) {
                    columnViewSet.maxSpeedValueTextView.setText(String.format("%.1f", convertedValue));
                    columnViewSet.maxSpeedUnitTextView.setText(abbreviation);
                } else {
                    columnViewSet.maxSpeedValueTextView.setText("-");
                    columnViewSet.maxSpeedUnitTextView.setText("");
                }
            } else {
                columnViewSet.maxSpeedValueTextView.setText("-");
                columnViewSet.maxSpeedUnitTextView.setText("");
            }

            if (friendEntryData.hasScoreToday && friendEntryData.totalDistance!=null) {
                // Distance is stored in metres and follows the same display rules as speed,
                // including a dash for values that aren't positive.
                double convertedValue = UnitConverter.convert(UnitType.Metre, Configuration.unitForDisplayedDistance, friendEntryData.totalDistance);
                String abbreviation = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedDistance);
                if (convertedValue>0) {
                    columnViewSet.totalDistanceValueTextView.setText(String.format("%.1f", convertedValue));
                    columnViewSet.totalDistanceUnitTextView.setText(abbreviation);
                } else {
                    columnViewSet.totalDistanceValueTextView.setText("-");
                    columnViewSet.totalDistanceUnitTextView.setText("");
                }
            } else {
                columnViewSet.totalDistanceValueTextView.setText("-");
                columnViewSet.totalDistanceUnitTextView.setText("");
            }
        }
    }

    /**
     * INVISIBLE keeps each hidden column's space in the layout. A start at or past the column
     * count hides nothing.
     */
    private void hideColumns (int fromPosition) {
        for (int i=fromPosition;i<columnViewSetList.size();i++) {
            ColumnViewSet columnViewSet = columnViewSetList.get(i);
            columnViewSet.column.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void fillCard(TrackStatisticsMessage message) {
    }

    /**
     * Signing in reloads the data; signing out hides the card and stops updates.
     */
    public void userAuthenticationStateChanged (boolean isSignedIn) {
        if (isSignedIn)
            setActivated(true);
        else
            setActivated(false);
    }

    /**
     * Stores the bound service for isLoggedIn and applies its current sign-in state, which either
     * shows and loads the card or hides it.
     */
    @Override
    public void onServiceConnected () {
        if (activity instanceof ServiceBindingActivity) {
            LoggerService loggerService = ((ServiceBindingActivity) activity).getLoggerService();
            this.loggerService = loggerService;
            setActivated(loggerService.isUserSignedIn());
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * The list is cleared under the lock first; its onRemoved callback then finds an empty list
     * and draws nothing. Setting cardView to null makes later show and hide calls do nothing.
     */
    @Override
    public synchronized void onDestroy() {
        synchronized (lockObject) {
            cachedFriendList.clear();
        }
        hideColumns(0);
        columnViewSetList.clear();
        cardView = null;
    }

    @Override
    public synchronized void reset () {
        initialized.set(false);
    }

    /**
     * A height of 0 hides the value area while the header stays visible. The transition on the
     * card list animates the change only when asked, and only on API levels above 18.
     */
    public void collapse (boolean doAnimate) {
        if (doAnimate && Build.VERSION.SDK_INT>18) {
            TransitionManager.beginDelayedTransition(cardList);
        }
        setValueHolderHeight(0);
    }

    /**
     * Restores the height read in addCard, animated the same way as collapse.
     */
    public void expand (boolean doAnimate) {
        if (doAnimate && Build.VERSION.SDK_INT>18) {
            TransitionManager.beginDelayedTransition(cardList);
        }
        setValueHolderHeight(expandedValuesHolderHeight);
    }

    /**
     * Changes the height through layout params, which requires valueHolder's parent to be a
     * LinearLayout, as content_layout is.
     */
    private void setValueHolderHeight (int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) valueHolder.getLayoutParams();
        layoutParams.height = height;
        valueHolder.setLayoutParams(layoutParams);
    }

    /**
     * Does nothing before addCard or after onDestroy, when a view reference is null; hide follows
     * the same rule.
     */
    public void show() {
        if (cardList!=null && cardView!=null) {
            if (Build.VERSION.SDK_INT>18)
                TransitionManager.beginDelayedTransition(cardList);
            cardView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (cardList!=null && cardView!=null) {
            if (Build.VERSION.SDK_INT>18)
                TransitionManager.beginDelayedTransition(cardList);
            cardView.setVisibility(View.GONE);
        }
    }
}
