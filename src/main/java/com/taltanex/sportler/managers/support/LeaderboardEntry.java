/*
 * Immutable record of one person's leaderboard row: identity fields, a flag for a score inside the
 * period, and three best-score values, plus a helper that cuts the display name at its first
 * space.
 */
package com.taltanex.sportler.managers.support;

public class LeaderboardEntry {

    public final String id;
    public final String name;
    public final String email;
    public final String photoUri;
    public final boolean isSportlerUser;

    public final boolean hasScoreWithinRelevantPeriod;

    /**
     * Boxed Double, so each score can be null where a plain double could not.
     */
    public final Double maxSpeed;
    public final Double maxAltitude;
    public final Double totalDistance;


    public LeaderboardEntry(String id, String name, String email, String photoUri, boolean isSportlerUser,
                            boolean hasScoreWithinRelevantPeriod,
                            Double maxSpeed,
                            Double maxAltitude,
                            Double totalDistance) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.photoUri = photoUri;
        this.isSportlerUser = isSportlerUser;
        this.hasScoreWithinRelevantPeriod = hasScoreWithinRelevantPeriod;
        this.maxSpeed = maxSpeed;
        this.maxAltitude = maxAltitude;
        this.totalDistance = totalDistance;
    }

    public String getFirstName() {
        String firstName;

        if (name == null)
            return "";

        // Cuts only when a space lies past the first character: "First Second" gives "First",
        // while " First" (space at index 0) and "First" come back whole.
        if (name.indexOf(' ') > 0) {
            firstName = name.substring(0, name.indexOf(' '));
        }
        else {
            firstName = name;
        }

        return firstName;
    }
}
