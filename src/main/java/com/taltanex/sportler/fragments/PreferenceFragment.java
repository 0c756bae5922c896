/*
 * Shows the preference screen from the XML resource and attaches one shared change listener to
 * four preferences. Each preference is then pushed through that listener once with its stored
 * value: the saved string, or the current sign-in state for the account switch. This sets
 * summaries and side effects to match the stored state when the screen opens. The listener updates
 * list summaries, applies a new unit type to Configuration, and signs the user out when the
 * account switch goes from checked to unchecked.
 */
package com.taltanex.sportler.fragments;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.State;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;
import com.taltanex.sportler.tooling.UnitTypeGeneral;

public class PreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Always returns true, which lets the preference framework save the new value.
     */
    private final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 for a value not among the list's entry values, and
                // the summary is then cleared instead of indexing out of range.
                int prefIndex = listPreference.findIndexOfValue(value.toString());

                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                } else {
                    preference.setSummary(null);
                }
            }
            // The value must be the name of a UnitTypeGeneral constant, since valueOf throws
            // IllegalArgumentException for any other string.
            if (preference.getKey().equals(getString(R.string.preferences_unit_type_key))) {
                Configuration.changeUnitType(UnitTypeGeneral.valueOf(value.toString()));
            }
            if (preference.getKey().equals(getString(R.string.preferences_account_sign_out_key))) {

                // The account switch delivers a Boolean; during setup it is
                // State.UserIsSignedIn.get().
                boolean newCheckedState = (boolean) value;
                // Within this listener an unchecked switch is also disabled, so its enabled state
                // follows its checked state.
                preference.setEnabled(newCheckedState);

                boolean oldCheckedState = false;
                SwitchPreference switchPreference = (SwitchPreference) preference;
                if (switchPreference != null) {
                    oldCheckedState = switchPreference.isChecked();
                    switchPreference.setChecked(newCheckedState);
                }

                // Sign-out runs only on a checked-to-unchecked transition. It clears Firebase, the
                // Google sign-in client, the stored logged-in flag and State.UserIsSignedIn, in
                // that order.
                if (!newCheckedState && oldCheckedState) {
                    FirebaseUserTools.signOut();
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
                    GoogleSignInClient gsc = GoogleSignIn.getClient(getContext(), gso);
                    gsc.signOut();
                    SharedPreferencesHelper.write(getContext(), Configuration.SHARED_PREFERENCES_IS_LOGGED_IN, false);
                    State.UserIsSignedIn.set(false);
                }
            }
            return true;
        }
    };

    /**
     * Each of the four preferences is wired and then seeded in turn. The string ones read their
     * stored value with an empty-string default, and findPreference must find every key in
     * R.xml.preferences.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        Preference unitTypePreference = findPreference(getString(R.string.preferences_unit_type_key));
        unitTypePreference.setOnPreferenceChangeListener(preferenceChangeListener);
        String savedStringValue1 = SharedPreferencesHelper.readString(getActivity(), unitTypePreference.getKey(), "");
        preferenceChangeListener.onPreferenceChange(unitTypePreference, savedStringValue1);

        Preference accountSignOutPreference = findPreference(getString(R.string.preferences_account_sign_out_key));
        accountSignOutPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(accountSignOutPreference, State.UserIsSignedIn.get());

        Preference locationIntervalPreference = findPreference(getString(R.string.preferences_location_sharing_update_interval_key));
        locationIntervalPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        String savedStringValue2 = SharedPreferencesHelper.readString(getActivity(), locationIntervalPreference.getKey(), "");
        preferenceChangeListener.onPreferenceChange(locationIntervalPreference, savedStringValue2);

        Preference leaderboardIntervalPreference = findPreference(getString(R.string.preferences_leaderboard_update_interval_key));
        leaderboardIntervalPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        String savedStringValue3 = SharedPreferencesHelper.readString(getActivity(), leaderboardIntervalPreference.getKey(), "");
        preferenceChangeListener.onPreferenceChange(leaderboardIntervalPreference, savedStringValue3);
    }
}
