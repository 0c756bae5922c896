/*
 * Snapshot of a user's shared position, copied from a TrackStatisticsMessage (current activity,
 * timestamp, coordinates) under the given id, and mapped by Firebase through the no-arg
 * constructor and getters. Name, photo URI and the hasExtraData flag carry @Exclude and are filled
 * later by setExtraData, so readers can check hasExtraData before showing user details.
 */
package com.taltanex.sportler.shared.data;

import com.google.firebase.database.Exclude;
import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;

public class LocationSharingEntryData {
    @Exclude
    private String name;
    @Exclude
    private String photoUri;
    @Exclude
    private boolean hasExtraData = false;

    private String id;
    private UserActivity currentActivity;
    private long timestamp;
    private double latitude;
    private double longitude;

    // no-arg constructor for Firebase
    public LocationSharingEntryData() {

    }

    public LocationSharingEntryData(String id, TrackStatisticsMessage message){
        this.id = id;
        this.currentActivity = message.getCurrentActivity();
        this.timestamp = message.getTimestamp();
        this.latitude = message.getLatitude();
        this.longitude = message.getLongitude();
    }

    /**
     * A null argument leaves hasExtraData false and name and photo null, so callers can tell that
     * the user record was missing.
     */
    public void setExtraData(UserInformation userInformationData) {
        if (userInformationData != null){
            hasExtraData = true;
            this.name = userInformationData.getName();
            this.photoUri = userInformationData.getPhotoUri();
        }
    }

    public String getId() {
        return id;
    }

    public UserActivity getCurrentActivity() {
        return currentActivity;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Exclude
    public boolean hasExtraData(){
        return hasExtraData;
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
     * Text before the first space, e.g. "Max Weber" gives "Max"; a name with no space, or with a
     * leading space, is returned whole.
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
}
