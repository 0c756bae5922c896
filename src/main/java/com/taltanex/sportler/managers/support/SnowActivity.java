/*
 * Wraps a lift or piste path as an activity with its own id and three areas built from the path's
 * first, last and middle points. Each area records the activity in its list while the activity is
 * built. isOnPath tests a location against the path's points.
 */
package com.taltanex.sportler.managers.support;

import android.location.Location;

import com.taltanex.sportler.shared.data.LiftEntry;
import com.taltanex.sportler.shared.data.LocationEntry;
import com.taltanex.sportler.shared.data.PisteEntry;

import java.util.ArrayList;

public class SnowActivity {

    /**
     * Static counter shared by all instances: each construction takes the next value, so ids start
     * at 0, and equals compares only these ids.
     */
    private static int nextId = 0;
    public final int id = nextId++;

    public final SnowActivityType type;
    public final String           name;
    private final ArrayList<LocationEntry> path;
    public final SnowActivityArea start;
    public final SnowActivityArea end;
    public final SnowActivityArea unique;


    public SnowActivity(LiftEntry liftSource) {
        // The path must hold at least one point, since get(0) on an empty list throws.
        this(SnowActivityType.Lift, liftSource.name, liftSource.path,
                new SnowActivityArea(liftSource.path.get(0), SnowActivityArea.AreaType.Start),
                new SnowActivityArea(liftSource.path.get(liftSource.path.size()-1), SnowActivityArea.AreaType.End),
                new SnowActivityArea(middleEntry(liftSource.path), SnowActivityArea.AreaType.Unique));
    }

    public SnowActivity(PisteEntry pisteSource)
    {
        this(SnowActivityType.Piste, pisteSource.name, pisteSource.path,
                new SnowActivityArea(pisteSource.path.get(0), SnowActivityArea.AreaType.Start),
                new SnowActivityArea(pisteSource.path.get(pisteSource.path.size()-1), SnowActivityArea.AreaType.End),
                new SnowActivityArea(middleEntry(pisteSource.path), SnowActivityArea.AreaType.Unique));
    }

    private SnowActivity(SnowActivityType type, String name, ArrayList<LocationEntry> path, SnowActivityArea start, SnowActivityArea end, SnowActivityArea unique)
    {
        this.type = type;
        this.name = name;
        this.path = path;
        this.start = start;
        this.end = end;
        this.unique = unique;

        // Registers this activity with its own three areas so SnowActivityArea.matches can find
        // shared activities; this happens only after every field is set.
        start.addPiste(this);
        end.addPiste(this);
        unique.addPiste(this);
    }

    private static LocationEntry middleEntry(ArrayList<LocationEntry> list){
        // For 5 points floor(2.5) gives index 2, the true middle; for 4 points it also gives index
        // 2, the later of the two middle points.
        int middleIndex = (int)Math.floor(list.size()/2.0);
        return list.get(middleIndex);
    }

    public boolean isOnPath(Location location, int maxDistanceInMeters) {
        float[] results = new float[1];

        for (LocationEntry le : path) {
            Location.distanceBetween(le.latitude, le.longitude, location.getLatitude(), location.getLongitude(), results);
            // Returns at the first point strictly closer than the limit; an empty path yields
            // false.
            if (results[0] < maxDistanceInMeters)
                return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof SnowActivity && this.id == ((SnowActivity) obj).id;
    }

    public enum SnowActivityType {
        Lift,
        Piste,
        Inactive
    }
}
