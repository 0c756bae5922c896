/*
 * Zone around one path point, tagged start, end or unique, that holds the activities using it. Two
 * areas match when they share an activity, and a location is inside when it lies strictly closer
 * to the center than a given distance.
 */
package com.taltanex.sportler.managers.support;

import android.location.Location;

import com.taltanex.sportler.shared.data.LocationEntry;

import java.util.ArrayList;
import java.util.List;

public class SnowActivityArea {

    public enum AreaType
    {
        Start,
        End,
        Unique,
    }

    public final AreaType areaType;
    public final List<SnowActivity> activityList;
    public final LocationEntry center;

    public SnowActivityArea(LocationEntry center, AreaType areaType) {
        this.center       = center;
        this.areaType     = areaType;
        this.activityList = new ArrayList<SnowActivity>();
    }

    public void addPiste(SnowActivity activity) {
        // Duplicates are found through SnowActivity.equals, which compares ids.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public boolean matches(SnowActivityArea rhs) {
        // Nested scan, so the cost is the product of both list sizes; if either list is empty the
        // result is false.
        for (SnowActivity activity1 : activityList) {
            for (SnowActivity activity2 : rhs.activityList) {
                if (activity1.equals(activity2))
                    return true;
            }
        }

        return false;
    }

    public boolean isInsideArea(Location location, int maxDistanceInMeters) {
        float[] results = new float[1];

        Location.distanceBetween(center.latitude, center.longitude, location.getLatitude(), location.getLongitude(), results);
        if (results[0] < maxDistanceInMeters)
            return true;

        return false;
    }

}
