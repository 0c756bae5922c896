/*
 * Holds one imported or exported track: whether it comes from this app's format, the file's data
 * version, free-text notes and the logged entries, with the merged flag read from the LoggingData.
 */
package com.taltanex.sportler.managers.fileformats;

import com.taltanex.sportler.shared.data.LoggingData;

public class TrackInformation {
    private final boolean isSportlerTrack;
    private final Double dataVersion;
    private final String notes;
    private final LoggingData loggingData;

    public TrackInformation(boolean isSportlerTrack, Double dataVersion, String notes, LoggingData loggingData) {
        this.isSportlerTrack = isSportlerTrack;
        this.dataVersion = dataVersion;
        this.notes = notes;
        this.loggingData = loggingData;
    }

    public boolean getIsSportlerTrack() {
        return isSportlerTrack;
    }
    public Double getDataVersion() {
        return dataVersion;
    }
    public String getNotes() {
        return notes;
    }
    /**
     * Reads the flag from loggingData on every call, so it requires a non-null loggingData.
     */
    public boolean getIsMerged() {
        return loggingData.isMerged();
    }
    public LoggingData getLoggingData() {
        return loggingData;
    }
}
