/*
 * Turns a list of log entries into altitude values for a graph, one float per entry in list order,
 * built on the first request and then cached.
 */
package com.taltanex.sportler.shared.data;

import java.util.ArrayList;
import java.util.List;

public class HistoryEntryAltitudeData {
    // fields
    private final List<LogEntry> logEntryList;

    // cache
    private List<Float> cache_altitudeGraphData;


    /**
     * Once the cache exists, later changes to the source list are not reflected; altitudes are
     * narrowed from double to float.
     */
    public List<Float> getAltitudeGraphData() {
        if (cache_altitudeGraphData == null) {
            cache_altitudeGraphData = new ArrayList<>();
            for (LogEntry entry : logEntryList) {
                cache_altitudeGraphData.add((float) entry.getAltitude());
            }
        }
        return cache_altitudeGraphData;
    }

    public HistoryEntryAltitudeData(List<LogEntry> logEntryList) {
        this.logEntryList = logEntryList;

    }
}
