/*
 * Holds one leaderboard score (user id, time, coordinates, value with unit, and leaderboard type)
 * in a shape Firebase's database mapper can fill through the no-arg constructor and write through
 * the getters. Name, photo URI and period carry @Exclude, so they stay out of the stored data.
 * Name and photo are attached after loading via setExtraData, and period via setPeriod. Scores are
 * ranked with isBetterScoreThan, where the larger value wins.
 */
package com.taltanex.sportler.shared.data;

import com.google.firebase.database.Exclude;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.tooling.UnitType;

public class LeaderboardEntryData {
    @Exclude
    private String name;
    @Exclude
    private String photoUri;
    @Exclude
    private LeaderboardManager.LeaderboardPeriodSelection period;

    private LeaderboardManager.LeaderboardTypeSelection entryType;

    private long date;

    private String id;
    private double latitude;
    private double longitude;
    private double value;
    private UnitType unit;

    // no-arg constructor for Firebase
    public LeaderboardEntryData() {
    }

    public LeaderboardEntryData(String id, long date,
                                double latitude, double longitude,
                                LeaderboardManager.LeaderboardPeriodSelection period,
                                LeaderboardManager.LeaderboardTypeSelection entryType,
                                double value, UnitType unit) {
        this.id = id;
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
        this.period = period;
        this.entryType = entryType;
        this.value = value;
        this.unit = unit;
    }

    /**
     * Copies display data from the user record; a null argument leaves name and photoUri as they
     * were, which is null unless they were set before.
     */
    public void setExtraData(UserInformation userInformationData) {
        if (userInformationData != null){
            this.name = userInformationData.getName();
            this.photoUri = userInformationData.getPhotoUri();

        }
    }

    public String getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Exclude
    public LeaderboardManager.LeaderboardPeriodSelection getPeriod() {
        return period;
    }

    public void setPeriod(LeaderboardManager.LeaderboardPeriodSelection period) {
        this.period = period;
    }

    public LeaderboardManager.LeaderboardTypeSelection getEntryType() {
        return entryType;
    }

    public double getValue() {
        return value;
    }

    public UnitType getUnit() {
        return unit;
    }

    @Exclude
    public String getName() {
        return name;
    }
    @Exclude
    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * Returns the text before the first space, e.g. "Anna Lee" gives "Anna"; a name with no space,
     * or whose first space is at index 0, is returned whole.
     */
    @Exclude
    public String getFirstName(){
        if (name == null){
            return null;
        } else if(name.indexOf(' ') > 0){
            return name.substring(0,name.indexOf(' '));
        } else {
            return name;
        }
    }

    /**
     * Strictly greater wins, so equal values give false; other must not be null.
     */
    public boolean isBetterScoreThan(LeaderboardEntryData other){
        return value > other.value;
    }

    /**
     * Date, coordinates and unit are left out of this text.
     */
    @Override
    public String toString() {
        return "LeaderboardEntryData{" +
                "id='" + id + '\'' +
                ", period=" + period +
                ", entryType=" + entryType +
                ", value=" + value +
                ", name='" + name + '\'' +
                ", photoUri='" + photoUri + '\'' +
                '}';
    }
}
