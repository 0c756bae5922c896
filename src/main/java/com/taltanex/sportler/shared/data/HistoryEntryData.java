/*
 * Describes one recorded track session as a summary that is stored in Firebase and can be passed
 * around as Serializable. It holds start and end time, coordinates and place names, maximum speed,
 * total distance and maximum altitude with the unit of each, plus a comment, notes, a data version
 * string, and merged and trimmed flags. Entries come from two factories: one for a session with a
 * single log entry, and one that combines the first and last log entries with a
 * TrackStatisticsMessage. The key doubles as a numeric session id, which getSessionId reads back.
 */
package com.taltanex.sportler.shared.data;

import android.content.Context;

import com.google.firebase.database.Exclude;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.tooling.Geotools;
import com.taltanex.sportler.tooling.UnitType;

import java.io.Serializable;

public class HistoryEntryData implements Serializable {
    // fields
    private String key;
    private long timestampStart;
    private long timestampEnd;
    private double latitudeStart;
    private double longitudeStart;
    private String locationStart;
    private double latitudeEnd;
    private double longitudeEnd;
    private String locationEnd;
    private float speedMax;
    private UnitType speedUnit;
    private float distanceTotal;
    private UnitType distanceUnit;
    private double altitudeMax;
    private UnitType altitudeUnit;
    private String comment;
    private String notes;
    private String dataVersion;
    private boolean isMerged;
    private boolean isTrimmed;

    // data
    public String getKey() { return this.key; }

    public long getTimestampStart() { return this.timestampStart; }

    /**
     * Only the times, place names, notes, data version and the merged and trimmed flags have
     * setters here; the other values are set through the full constructor.
     */
    public void setTimestampStart(long value) { this.timestampStart = value; }

    public long getTimestampEnd() { return this.timestampEnd; }

    public void setTimestampEnd(long value) { this.timestampEnd = value; }

    public double getLatitudeStart() { return this.latitudeStart; }

    public double getLongitudeStart() { return this.longitudeStart; }

    public String getLocationStart() { return this.locationStart; }

    public void setLocationStart(String value) { this.locationStart = value; }

    public double getLatitudeEnd() { return this.latitudeEnd; }

    public double getLongitudeEnd() { return this.longitudeEnd; }

    public String getLocationEnd() { return this.locationEnd; }

    public void setLocationEnd(String value) { this.locationEnd = value; }

    public float getSpeedMax() { return this.speedMax; }

    public UnitType getSpeedUnit() { return this.speedUnit; }

    public float getDistanceTotal() { return this.distanceTotal; }

    public UnitType getDistanceUnit() { return this.distanceUnit; }

    public double getAltitudeMax() { return this.altitudeMax; }

    public UnitType getAltitudeUnit() { return this.altitudeUnit; }

    public String getComment() { return this.comment; }

    public String getNotes() { return this.notes; }

    public void setNotes(String value) { this.notes = value; }

    public String getDataVersion() { return this.dataVersion; }

    public void setDataVersion(String value) { this.dataVersion = value; }

    public boolean getIsMerged() { return this.isMerged; }

    public void setIsMerged(boolean value) { this.isMerged = value; }

    public boolean getIsTrimmed() { return this.isTrimmed; }

    public void setIsTrimmed(boolean value) { this.isTrimmed = value; }

    public HistoryEntryData() {
        // required for Firebase
    }

    /**
     * Stores every argument as given, with no checks and no unit conversion.
     */
    public HistoryEntryData(String key, long timestampStart, long timestampEnd, double latitudeStart, double longitudeStart, String locationStart,
                            double latitudeEnd, double longitudeEnd, String locationEnd, float speedMax, UnitType speedUnit,
                            float distanceTotal, UnitType distanceUnit, double altitudeMax, UnitType altitudeUnit, String comment,
                            String notes, String dataVersion, boolean isMerged, boolean isTrimmed) {

        this.key = key;
        this.timestampStart = timestampStart;
        this.timestampEnd = timestampEnd;
        this.latitudeStart = latitudeStart;
        this.longitudeStart = longitudeStart;
        this.locationStart = locationStart;
        this.latitudeEnd = latitudeEnd;
        this.longitudeEnd = longitudeEnd;
        this.locationEnd = locationEnd;
        this.speedMax = speedMax;
        this.speedUnit = speedUnit;
        this.distanceTotal = distanceTotal;
        this.distanceUnit = distanceUnit;
        this.altitudeMax = altitudeMax;
        this.altitudeUnit = altitudeUnit;
        this.comment = comment;
        this.notes = notes;
        this.dataVersion = dataVersion;
        this.isMerged = isMerged;
        this.isTrimmed = isTrimmed;
    }

    /**
     * Parses the key as a long: 1700 gives 1700, while a null, empty or non-numeric key such as
     * abc gives Long.MIN_VALUE instead of throwing. The Exclude annotation keeps this derived
     * value out of Firebase.
     */
    @Exclude
    public long getSessionId() {
        if (this.key == null || this.key.isEmpty())
            return Long.MIN_VALUE;
        try {
            return Long.parseLong(this.key);
        } catch (Exception e) {
            return Long.MIN_VALUE;
        }
    }

    public static HistoryEntryData createEmptyHistoricEntry(Context context, LogEntry logEntry, String comment, boolean isMerged) {
        // The place name is looked up once and used for both ends, because start and end share one
        // log entry's time and coordinates. Speed, distance and altitude are zero in the persisted
        // units from Configuration; key and notes are null, and trimmed is false.
        String locationString = Geotools.getLocationString(context, logEntry.getLatitude(), logEntry.getLongitude());
        return new HistoryEntryData(
                null,
                logEntry.getTime(),
                logEntry.getTime(),
                logEntry.getLatitude(),
                logEntry.getLongitude(),
                locationString,
                logEntry.getLatitude(),
                logEntry.getLongitude(),
                locationString,
                0f,
                Configuration.unitForPersistedSpeed,
                0f,
                Configuration.unitForPersistedDistance,
                0d,
                Configuration.unitForPersistedAltitude,
                comment,
                null,
                "0.85",
                isMerged,
                false
        );
    }

    public static HistoryEntryData createHistoricEntry(Context context, TrackStatisticsMessage trackStatistics, LogEntry logEntryFirst, LogEntry logEntryLast, String comment, String notes, boolean isMerged) {
        // Delegates with a null session id, so the resulting key is null and getSessionId returns
        // Long.MIN_VALUE.
        return createHistoricEntry(context, null, trackStatistics, logEntryFirst, logEntryLast, comment, notes, isMerged);
    }

    public static HistoryEntryData createHistoricEntry(Context context, Long liveTrackingSessionId, TrackStatisticsMessage trackStatistics, LogEntry logEntryFirst, LogEntry logEntryLast, String comment, String notes, boolean isMerged) {
        // Takes the start time and position from logEntryFirst and the end ones from logEntryLast,
        // with a separate place-name lookup for each end. Maximum speed, total distance (uphill
        // plus downhill) and maximum altitude come from the statistics message with that message's
        // units, not from Configuration as in the empty variant. A non-null session id becomes the
        // key as decimal text, so getSessionId returns it. Both factories write the same data
        // version string and set trimmed to false.
        HistoryEntryData historyEntry = new HistoryEntryData(
                liveTrackingSessionId != null ? liveTrackingSessionId.toString() : null,
                logEntryFirst.getTime(),
                logEntryLast.getTime(),
                logEntryFirst.getLatitude(),
                logEntryFirst.getLongitude(),
                Geotools.getLocationString(context, logEntryFirst.getLatitude(), logEntryFirst.getLongitude()),
                logEntryLast.getLatitude(),
                logEntryLast.getLongitude(),
                Geotools.getLocationString(context, logEntryLast.getLatitude(), logEntryLast.getLongitude()),
                trackStatistics.getSpeedMax(),
                trackStatistics.getSpeedUnitType(),
                trackStatistics.getDistanceTotal(),
                trackStatistics.getDistanceUnitType(),
                trackStatistics.getAltitudeMax(),
                trackStatistics.getAltitudeUnitType(),
                comment,
                notes,
                "0.85",
                isMerged,
                false
        );
        return historyEntry;
    }
}
