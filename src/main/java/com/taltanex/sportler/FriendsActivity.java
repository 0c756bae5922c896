/*
 * Shows the leaderboard for one period and one type. onCreate reads the two choices from the
 * preferences, checks the matching radio buttons and only then attaches the listeners. Each
 * listener stores its new choice and calls fillFriendList, which asks the logger service for
 * sorted entries plus statistics and puts a new adapter on the list for each answer.
 * fillFriendList also runs when the service connects, and the two selection fields are shared by
 * the listeners and that request.
 */
package com.taltanex.sportler;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.managers.support.LeaderboardEntry;
import com.taltanex.sportler.managers.support.ScoreStatistics;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;
import com.taltanex.sportler.view.adapters.FriendListRecycleViewAdapter;

/**
 * Leaderboard of the signed-in user and the selected friends. The user picks the period (day or
 * week) and the type (altitude, distance or speed); both choices are kept in the shared
 * preferences and the list is requested again from the logger service on each change.
 */
public class FriendsActivity extends ServiceBindingActivity {

    private static final String TAG = "FriendsActivity";

    private RecyclerView friendListRecyclerView;
    private RadioGroup periodRadioGroup;
    private RadioGroup typeRadioGroup;

    /**
     * Set in onCreate before any listener or request can read them. Each listener updates its own
     * field before requesting again.
     */
    private LeaderboardManager.LeaderboardPeriodSelection periodSelection;
    private LeaderboardManager.LeaderboardTypeSelection typeSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        friendListRecyclerView = findViewById(R.id.friendList);
        friendListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The last choices are restored; the day period and the speed type are the defaults, as
        // on the friends card.
        periodSelection = LeaderboardManager.LeaderboardPeriodSelection.valueOf(SharedPreferencesHelper.readString(this,
                Configuration.SHARED_PREFERENCES_LEADERBOARD_SELECTED_PERIOD, LeaderboardManager.LeaderboardPeriodSelection.Day.name()));
        // The listeners store name(), which valueOf reads back here. A stored string that names no
        // constant makes valueOf throw IllegalArgumentException.
        typeSelection = LeaderboardManager.LeaderboardTypeSelection.valueOf(SharedPreferencesHelper.readString(this,
                Configuration.SHARED_PREFERENCES_LEADERBOARD_SELECTED_TYPE, LeaderboardManager.LeaderboardTypeSelection.Speed.name()));

        periodRadioGroup = findViewById(R.id.leaderboardPeriodGroup);
        typeRadioGroup = findViewById(R.id.leaderboardTypeGroup);

        // The stored choices are checked before the listeners are set, so restoring them requests
        // nothing.
        periodRadioGroup.check(getPeriodButtonId(periodSelection));
        typeRadioGroup.check(getTypeButtonId(typeSelection));

        // The choice is written before the request, so a reopened screen shows it even if loading
        // fails.
        periodRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the week button counts as Day.
                periodSelection = getPeriodSelection(checkedId);
                SharedPreferencesHelper.write(FriendsActivity.this, Configuration.SHARED_PREFERENCES_LEADERBOARD_SELECTED_PERIOD, periodSelection.name());
                fillFriendList();
            }
        });

        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                typeSelection = getTypeSelection(checkedId);
                SharedPreferencesHelper.write(FriendsActivity.this, Configuration.SHARED_PREFERENCES_LEADERBOARD_SELECTED_TYPE, typeSelection.name());
                fillFriendList();
            }
        });
    }

    private void fillFriendList() {
        LoggerService loggerService = this.getLoggerService();

        // Without a service the list is filled once it connects, with the choices made meanwhile.
        if (loggerService != null) {
            // Copied so the callback uses the type that was requested, even if the field has
            // changed before the answer arrives.
            final LeaderboardManager.LeaderboardTypeSelection requestedType = typeSelection;

            // data.first holds the sorted entries and data.second the statistics; both go to a new
            // adapter.
            loggerService.requestLeaderboardData(periodSelection, requestedType, new iDataCallback<Pair<SortedList<LeaderboardEntry>, ScoreStatistics>>() {
                @Override
                public void onDataReady(Pair<SortedList<LeaderboardEntry>, ScoreStatistics> data) {
                    // The list is sorted for the requested type, so the adapter shows that type's
                    // scores.
                    friendListRecyclerView.setAdapter(new FriendListRecycleViewAdapter(requestedType, data.first, data.second));
                }

                @Override
                public void onFailed(String reason) {
                    // On failure the previous adapter stays, and the reason is logged and reported
                    // as an exception.
                    Log.e(TAG, "::fillFriendList " + reason);
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException("Error loading leaderboard: " + reason));
                }
            });
        }
    }

    /**
     * getPeriodSelection is the inverse of this mapping: Week maps to the week button and back,
     * and anything else maps to the day button and Day.
     */
    private int getPeriodButtonId(LeaderboardManager.LeaderboardPeriodSelection period) {
        return period == LeaderboardManager.LeaderboardPeriodSelection.Week ? R.id.leaderboardPeriodWeek : R.id.leaderboardPeriodDay;
    }

    private LeaderboardManager.LeaderboardPeriodSelection getPeriodSelection(int checkedId) {
        return checkedId == R.id.leaderboardPeriodWeek ? LeaderboardManager.LeaderboardPeriodSelection.Week : LeaderboardManager.LeaderboardPeriodSelection.Day;
    }

    /**
     * getTypeSelection reverses this mapping, so Altitude, Distance and Speed each survive a check
     * and read-back. Speed is the fallback in both directions.
     */
    private int getTypeButtonId(LeaderboardManager.LeaderboardTypeSelection type) {
        if (type == LeaderboardManager.LeaderboardTypeSelection.Altitude) {
            return R.id.leaderboardTypeAltitude;
        } else if (type == LeaderboardManager.LeaderboardTypeSelection.Distance) {
            return R.id.leaderboardTypeDistance;
        } else {
            return R.id.leaderboardTypeSpeed;
        }
    }

    private LeaderboardManager.LeaderboardTypeSelection getTypeSelection(int checkedId) {
        if (checkedId == R.id.leaderboardTypeAltitude) {
            return LeaderboardManager.LeaderboardTypeSelection.Altitude;
        } else if (checkedId == R.id.leaderboardTypeDistance) {
            return LeaderboardManager.LeaderboardTypeSelection.Distance;
        } else {
            return LeaderboardManager.LeaderboardTypeSelection.Speed;
        }
    }

    @Override
    public void onLoggerServiceConnected() {
        // The first load happens here, using whatever choices were made before the service
        // connected.
        fillFriendList();
    }
}
