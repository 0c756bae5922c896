/*
 * Turns a list of log entries into speed values for a graph, one per entry in list order, computed
 * on the first call and cached.
 */
package com.taltanex.sportler.shared.data;

import java.util.ArrayList;
import java.util.List;

public class HistoryEntrySpeedData {
    // fields
    private final List<LogEntry> logEntryList;

    // cache
    private List<Float> cache_speedGraphData;

    /**
     * The cached list is built once and the same list object is returned each time, so entries
     * added to the source list later do not appear.
     */
    public List<Float> getSpeedGraphData() {
        if (cache_speedGraphData == null) {
            cache_speedGraphData = new ArrayList<>();
            for (LogEntry entry : logEntryList) {
                cache_speedGraphData.add(entry.getSpeed());
            }
        }
        return cache_speedGraphData;
    }

    public HistoryEntrySpeedData(List<LogEntry> logEntryList) {
        this.logEntryList = logEntryList;
    }
}
