/*
 * Value key made of a user id, a period selection and a type selection; equals and hashCode use
 * all three, so two keys built from the same three values compare equal and hash alike.
 */
package com.taltanex.sportler.managers.support;

import com.taltanex.sportler.managers.LeaderboardManager.LeaderboardPeriodSelection;
import com.taltanex.sportler.managers.LeaderboardManager.LeaderboardTypeSelection;

public class LeaderboardKey {
    public final String userId;
    public final LeaderboardPeriodSelection periodSelection;
    public final LeaderboardTypeSelection typeSelection;


    public LeaderboardKey(String userId, LeaderboardPeriodSelection periodSelection, LeaderboardTypeSelection typeSelection) {
        this.userId = userId;
        this.periodSelection = periodSelection;
        this.typeSelection = typeSelection;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == null || !(obj instanceof LeaderboardKey)) {
            result = false;
        } else {
            LeaderboardKey leaderboardKey = (LeaderboardKey) obj;
            // This key's three fields are dereferenced, so they must be non-null; the other key's
            // fields are only passed as arguments to equals, so a null there gives false instead
            // of failing.
            result = userId.equals(leaderboardKey.userId) &&
                    periodSelection.equals(leaderboardKey.periodSelection) &&
                    typeSelection.equals(leaderboardKey.typeSelection);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Sum of the three hashes, which stays consistent with equals because equal keys have
        // equal parts; the sum ignores order, and int overflow simply wraps.
        return userId.hashCode() + periodSelection.hashCode() + typeSelection.hashCode();
    }

    @Override
    public String toString() {
        return "User: " + userId + ", Period: " + periodSelection + ", Type: " + typeSelection;
    }

}
