/*
 * Bundles one snapshot of track statistics for the UI bus: the time and position of a log entry,
 * plus current, minimum, maximum, average and total values for distance, speed, altitude, vertical
 * movement and slope, with each group tagged by its unit type. The single constructor copies every
 * value as given, with no conversion, so callers must pass numbers already in the units they name.
 * Readers take values through getters, and getDistanceTotal derives the combined distance.
 * HistoryEntryData reads the maxima, the total distance and their units from this message when it
 * creates a history entry.
 */
package com.taltanex.sportler.shared.busmessages.ui;

import android.location.Location;

import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.tooling.UnitType;

public class TrackStatisticsMessage {
    private final LogEntryType logType;
    private final long timestamp;
    private final double latitude;
    private final double longitude;
    /**
     * Uphill and downhill distances are kept apart; getDistanceTotal adds them.
     */
    private float distanceUphillTotal = 0;
    private float distanceDownhillTotal = 0;
    /**
     * Each measurement group carries its own UnitType, and the numbers beside it are only
     * meaningful in that unit.
     */
    private UnitType distanceUnitType = UnitType.Metre;
    private float speedCurrent = 0;
    private float speedMin = 0;
    private float speedMax = 0;
    private float speedAvg = 0;
    private UnitType speedUnitType = UnitType.KilometresPerHour;
    private double altitudeCurrent = 0;
    /**
     * Readers never see these sentinel starting values, because the constructor assigns every
     * field; minimum, maximum and average always come from the caller.
     */
    private double altitudeMin = Integer.MAX_VALUE;
    private double altitudeMax = Integer.MIN_VALUE;
    private double altitudeAvg = Integer.MIN_VALUE;
    private UnitType altitudeUnitType = UnitType.Metre;
    private double verticalDownTotal = 0;
    private double verticalUpTotal = 0;
    private UnitType verticalUnitType = UnitType.Metre;
    private UserActivity currentActivity;
    private int numberOfRuns = 0;
    private double slopeCurrent = 0;
    private double slopeMin = 0;
    private double slopeMax = 0;
    private LogEntry logEntry;

    /**
     * Stores values, units and the activity reference as given. No check ties minimum, maximum and
     * current together, so a minimum above a maximum passes through unchanged.
     */
    public TrackStatisticsMessage(LogEntry logEntry, long timestamp, double latitude, double longitude,
                float distanceUphillTotal, float distanceDownhillTotal, UnitType distanceUnitType,
                float speedCurrent, float speedMin, float speedMax, float speedAvg, UnitType speedUnitType,
                double altitudeCurrent, double altitudeMin, double altitudeMax, double altitudeAvg, UnitType altitudeUnitType,
                double verticalDownTotal, double verticalUpTotal, UnitType verticalUnitType, UserActivity currentActivity,
                int numberOfRuns, double slopeCurrent , double slopeMin , double slopeMax ) {

        this.logEntry = logEntry;
        // Reads the log type from the entry, so logEntry must not be null here. The type is
        // captured once, and getLogType returns this captured value.
        this.logType = logEntry.getLogType();
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distanceUphillTotal = distanceUphillTotal;
        this.distanceDownhillTotal = distanceDownhillTotal;
        this.distanceUnitType = distanceUnitType;
        this.speedCurrent = speedCurrent;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.speedAvg = speedAvg;
        this.speedUnitType = speedUnitType;
        this.altitudeCurrent = altitudeCurrent;
        this.altitudeMin = altitudeMin;
        this.altitudeMax = altitudeMax;
        this.altitudeAvg = altitudeAvg;
        this.altitudeUnitType = altitudeUnitType;
        this.verticalDownTotal = verticalDownTotal;
        this.verticalUpTotal = verticalUpTotal;
        this.verticalUnitType = verticalUnitType;
        this.currentActivity = currentActivity;
        this.numberOfRuns = numberOfRuns;
        this.slopeCurrent = slopeCurrent;
        this.slopeMin = slopeMin;
        this.slopeMax = slopeMax;
    }

    /**
     * Returns the held log entry. Only when the field is null does it build one from this
     * message's time, coordinates, current speed and altitude, and then it caches that entry for
     * later calls.
     */
    public LogEntry getLogEntry() {
        if (this.logEntry == null) {
            Location location = new Location("gps");
            location.setTime(this.getTimestamp());
            location.setLatitude(this.getLatitude());
            location.setLongitude(this.getLongitude());
            location.setSpeed(getSpeedCurrent());
            location.setAltitude(getAltitudeCurrent());
            logEntry = new LogEntry(this.getLogType(), location);
        }
        return logEntry;
    }


    public LogEntryType getLogType() {
        return logType;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getDistanceUphillTotal() {
        return this.distanceUphillTotal;
    }

    public float getDistanceDownhillTotal() {
        return this.distanceDownhillTotal;
    }

    public UnitType getDistanceUnitType() {
        return this.distanceUnitType;
    }

    public float getSpeedCurrent() {
        return this.speedCurrent;
    }

    public float getSpeedMin() {
        return this.speedMin;
    }

    public float getSpeedMax() {
        return this.speedMax;
    }

    public float getSpeedAvg() {
        return this.speedAvg;
    }

    public UnitType getSpeedUnitType() {
        return this.speedUnitType;
    }

    public double getAltitudeCurrent() {
        return this.altitudeCurrent;
    }

    public double getAltitudeMin() {
        return this.altitudeMin;
    }

    public double getAltitudeMax() {
        return this.altitudeMax;
    }

    public double getAltitudeAvg() {
        return this.altitudeAvg;
    }

    public UnitType getAltitudeUnitType() {
        return this.altitudeUnitType;
    }

    public double getVerticalDownTotal() {
        return this.verticalDownTotal;
    }

    public double getVerticalUpTotal() {
        return this.verticalUpTotal;
    }

    public UnitType getVerticalUnitType() {
        return this.verticalUnitType;
    }

    public UserActivity getCurrentActivity() {
        return this.currentActivity;
    }

    public int getNumberOfRuns() {
        return numberOfRuns;
    }

    public double getSlopeCurrent() {
        return slopeCurrent;
    }

    public double getSlopeMin() {
        return slopeMin;
    }

    public double getSlopeMax() {
        return slopeMax;
    }

    /**
     * Adds uphill and downhill distance as floats in distanceUnitType; for example, 1200.5 uphill
     * and 3400 downhill give 4600.5. Both parts share that one unit, so no conversion is applied.
     */
    public float getDistanceTotal() {
        return this.distanceUphillTotal + this.distanceDownhillTotal;
    }
}
