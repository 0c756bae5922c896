package com.taltanex.sportler.shared.data;

import com.taltanex.sportler.analysis.support.Track;

import java.util.ArrayList;
import java.util.List;

/** Holds the logging data and track of a tracking session, with lazily calculated graph data
 *
 */

public class SystemResumeTrackingData {

    private final LoggingData loggingData;
    private final Track track;
    /**
     * Each cache is refilled only when the requested flag changes and is never reset when loggingData changes.
     */
    private List<Float> cachedAltitudeGraphData;
    private List<Float> cachedSpeedGraphData;
    private boolean cachedAltitudeOnlyActive;
    private boolean cachedSpeedOnlyActive;


    public SystemResumeTrackingData(LoggingData loggingData, Track track) {
        this.loggingData = loggingData;
        this.track = track;
    }

    public List<LogEntry> getLogEntryList(boolean onlyActiveData) {
        return loggingData.getData(onlyActiveData);
    }

    public List<Float> getAltitudeGraphData(boolean onlyActiveData) {
        // The cached content is built for the onlyActiveData of the last call that filled it. Calls
        // with a different flag rebuild the list.
        if (cachedAltitudeGraphData == null || cachedAltitudeOnlyActive != onlyActiveData) {
            // Calculate for the first time
            cachedAltitudeOnlyActive = onlyActiveData;
            cachedAltitudeGraphData = new ArrayList<>();
            for (LogEntry logEntry : loggingData.getData(onlyActiveData)) {
                // Altitude is narrowed to float for the graph values.
                cachedAltitudeGraphData.add((float) logEntry.getAltitude());
            }
        }
        return cachedAltitudeGraphData;
    }

    public List<Float> getSpeedGraphData(boolean onlyActiveData) {
        if (cachedSpeedGraphData == null || cachedSpeedOnlyActive != onlyActiveData) {
            // Calculate for the first time
            cachedSpeedOnlyActive = onlyActiveData;
            cachedSpeedGraphData = new ArrayList<>();
            for (LogEntry logEntry : loggingData.getData(onlyActiveData)) {
                cachedSpeedGraphData.add(logEntry.getSpeed());
            }
        }
        return cachedSpeedGraphData;
    }

    public List<LogEntry> getMapData(boolean onlyActiveData) {
        return loggingData.getData(onlyActiveData);
    }

    public int getNumberOfRuns() { return track.getNumberOfRuns(); }
}
