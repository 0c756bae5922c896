/*
 * Pairs one track's statistics message with its log entries. Clones are shallow, so a copy shares
 * the same message and entry list.
 */
package com.taltanex.sportler.shared.data;

import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;

import java.util.List;

public class LoggingSummaryEntry implements Cloneable {

    private final TrackStatisticsMessage trackStatisticsMessage;
    private final List<LogEntry> logEntries;

    /**
     * Both references are stored as given, without copying or null checks.
     */
    public LoggingSummaryEntry(TrackStatisticsMessage mTrackStatisticsMessage, List<LogEntry> mLogEntries) {
        trackStatisticsMessage = mTrackStatisticsMessage;
        logEntries = mLogEntries;
    }

    public TrackStatisticsMessage getTrackStatisticsMessage() { return trackStatisticsMessage; }
    public List<LogEntry> getLogEntries() { return logEntries; }

    /**
     * Prints only the statistics message and leaves out the log entries.
     */
    public String toString() {
        return "LoggingSummaryEntry{" +
                "trackStatisticsMessage=" + trackStatisticsMessage +
                '}';
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
