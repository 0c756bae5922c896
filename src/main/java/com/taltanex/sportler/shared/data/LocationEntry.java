/*
 * Holds a point parsed from text like "47.1,11.3,1800" into latitude, longitude and altitude;
 * fewer than three comma-separated parts throws.
 */
package com.taltanex.sportler.shared.data;

public class LocationEntry {
    public final double latitude;
    public final double longitude;
    public final double altitude;

    public LocationEntry(String loc){
        String[] parts = loc.split(",");
        this.latitude = Double.parseDouble(parts[0]);
        this.longitude = Double.parseDouble(parts[1]);
        this.altitude = Double.parseDouble(parts[2]);
    }
}
