/*
 * Sets up process-wide services when the app process starts, then copies stored user settings into
 * Configuration and State. onCreate wires analytics, resource-backed helpers and Joda time zone
 * data, then Firebase with offline persistence, and reads preferences last. The static bus lets
 * components exchange events without holding references to each other.
 */
package com.taltanex.sportler;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.taltanex.sportler.shared.ExceptionStrings;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.tooling.UnitTypeGeneral;

import net.danlew.android.joda.JodaTimeAndroid;

public class SportlerApplication extends MultiDexApplication  {

    private static final String TAG = SportlerApplication.class.getSimpleName();

    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Shared Otto bus. ThreadEnforcer.ANY allows posting and registering from any thread, and
     * handlers run on the posting thread.
     */
    public final static Bus bus = new Bus(ThreadEnforcer.ANY);

    @Override
    public void onCreate() {

        super.onCreate();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        UnitConverter.initialize(getResources());
        ExceptionStrings.initialize(getResources());
        JodaTimeAndroid.init(this);

        configureDatabase();

        // read user preferences
        SportlerApplication.readPreferences(getApplicationContext());

    }

    private void configureDatabase() {
        FirebaseApp.initializeApp(this);
        final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        // Firebase requires persistence to be enabled before the database instance is used in any
        // other way.
        firebaseDatabase.setPersistenceEnabled(true);
    }

    private void detectStrictModeIssuesInDebug() {
    }

    /**
     * Each value falls back to a default when its key is absent: Metric, sharing on, interval
     * "300", show self off, fade on, leaderboard updates on, interval "900".
     */
    public static void readPreferences(final Context context) {

        // user preferences
        final String unitType = SharedPreferencesHelper.readString(context, context.getString(R.string.preferences_unit_type_key), UnitTypeGeneral.Metric.name());
        // valueOf throws IllegalArgumentException if the stored text is not the exact name of a
        // UnitTypeGeneral constant.
        Configuration.changeUnitType(UnitTypeGeneral.valueOf(unitType));

        final boolean locationSharingIsActive = SharedPreferencesHelper.readBoolean(context, context.getString(R.string.preferences_location_sharing_key), true);
        State.setLocationSharingIsActive(locationSharingIsActive);

        final String locationSharingUpdateIntervalString = SharedPreferencesHelper.readString(context, context.getString(R.string.preferences_location_sharing_update_interval_key), "300");
        // Intervals are stored as strings, so a non-numeric value makes parseInt throw
        // NumberFormatException, and the remaining settings are not loaded.
        Configuration.setLocationSharingTimerInterval(Integer.parseInt(locationSharingUpdateIntervalString));

        final boolean locationSharingShowSelf = SharedPreferencesHelper.readBoolean(context, context.getString(R.string.preferences_location_sharing_show_self_key), false);
        // Unlike the sharing and leaderboard flags, these two go straight into the atomics, so no
        // StateChangedMessage is posted for them.
        State.LocationSharingShowSelf.set(locationSharingShowSelf);

        final boolean locationSharingFadeByAge = SharedPreferencesHelper.readBoolean(context, context.getString(R.string.preferences_location_sharing_fade_by_age_key), true);
        State.LocationSharingFadeByAge.set(locationSharingFadeByAge);

        final boolean leaderboardLiveUpdate = SharedPreferencesHelper.readBoolean(context, context.getString(R.string.preferences_leaderboard_update_key), true);
        State.setLeaderboardLiveUpdateIsActive(leaderboardLiveUpdate);

        final String leaderboardUpdateIntervalString = SharedPreferencesHelper.readString(context, context.getString(R.string.preferences_leaderboard_update_interval_key), "900");
        Configuration.setLeaderboardUpdateTimerInterval(Integer.parseInt(leaderboardUpdateIntervalString));

    }

}
