package com.taltanex.sportler.shared.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a log entry list in which StartPoint and EndPoint marker entries trim an active range. The
 * active range is cached until a mutation made through this class clears it.
 */
public class LoggingData {

    private final List<LogEntry> data;
    /**
     * A null value means the active range is not calculated yet. Every mutator in this class
     * resets it to null.
     */
    private List<LogEntry> cachedActiveData = null;

    public LoggingData(List<LogEntry> data) {
        this.data = data;
    }

    // --------------------------
    // Full LoggingData accessors
    // --------------------------

    /**
     *
     * @param onlyActiveData  If true return only the selected subset of data, otherwise it returns everything
     * @return the requested data, or null if there is no data list
     */
    public List<LogEntry> getData(boolean onlyActiveData) {
        if (data == null) return null;
        // An empty list is returned as it is for both modes, and nothing is cached.
        if (data.size() == 0) return data;
        if (onlyActiveData) {
            if (cachedActiveData == null) {     // We want the subset and it's currently uncalculated, so calculate it
                int startPoint = getStartPointIndex();
                int endPoint = getEndPointIndex();
                if ((startPoint == -1) && (endPoint == -1)) {
                    // When there are no markers, the active range is the whole list.
                    cachedActiveData = data;    // Note it's a reference, not a copy
                }
                else if ((startPoint == -1) && (endPoint != -1)) {
                    // The subList end is exclusive, so the EndPoint marker itself is left out. For
                    // example, an EndPoint at index 5 gives entries 0 to 4.
                    cachedActiveData = data.subList(0, endPoint);
                }
                else if ((startPoint != -1) && (endPoint == -1)) {
                    // The StartPoint marker is included. For example, a StartPoint at index 3 in a
                    // list of 10 gives entries 3 to 9.
                    cachedActiveData = data.subList(startPoint, data.size());
                }
                else {
                    // A StartPoint after the EndPoint gives an empty list. This result is not
                    // cached, so it is rebuilt on every call.
                    if (startPoint > endPoint) {
                        return new ArrayList<>();
                    }
                    // subList views are backed by data. Structural changes made to data directly,
                    // outside these methods, invalidate the cached view.
                    cachedActiveData = data.subList(startPoint, endPoint);
                }
            }
            return cachedActiveData;
        }
        else {          // We want the whole list
            return data;
        }
    }

    public int size(boolean onlyActiveData) {
        // -1 means there is no list, which keeps it apart from 0 for an empty list.
        if (data == null) return -1;
        return getData(onlyActiveData).size();
    }

    public void clear() {
        if (data != null) data.clear();
        cachedActiveData = null;
    }

    // -----------------------------
    // Merged track related accessors
    // ------------------------------

    public boolean isMerged() {
        return (firstIndexOfMergePoint() != -1);
    }

    public int firstIndexOfMergePoint() {
        return firstIndexOf(LogEntryType.MergePoint);
    }

    public int numberOfMergedTracks() {
        if (! isMerged()) return 0;
        int count = countInstancesOf(LogEntryType.MergePoint);
        // Tracks are separated by MergePoint markers, so n markers mean n+1 tracks. For example, 2
        // markers give 3 tracks.
        return count + 1;
    }


    // --------------------------
    // Start Point related accessors
    // --------------------------

    public boolean isTrimmed() {
        return ((getStartPointIndex() != -1) || (getEndPointIndex() != -1));
    }

    public int getStartPointIndex() {
        // The start uses the first StartPoint, while getEndPointIndex uses the last EndPoint.
        return firstIndexOf(LogEntryType.StartPoint);
    }

    public LogEntry getStartPoint() {
        int index = getStartPointIndex();
        if (index == -1) return null;
        return data.get(index);
    }

    public void setStartPoint(int index) {
        // If there's already a StartPoint marker then remove it before adding a new one
        if ((index < 0) || (index >= data.size())) return;
        int oldIndex = firstIndexOf(LogEntryType.StartPoint);
        if ((index == 0) && (data.size() - ((oldIndex != -1) ? 1 : 0) < 2)) return;
        // Removing the old marker shifts later entries down by one. The index is then applied to
        // the shortened list.
        if (oldIndex != -1) data.remove(oldIndex);
        LogEntry tempEntry;
        // Index 0 clones the entry at index 1, so at least two entries must remain after the old
        // marker is removed.
        if (index == 0)
            tempEntry = data.get(1).cloneAs(LogEntryType.StartPoint);    // If we try to create an event before the first one, take the time from the second one
        else
            tempEntry = data.get(index-1).cloneAs(LogEntryType.StartPoint); // Take the time (and other data) from the event before the one, put it in the location of the event, as well as changing the type
        // The marker takes the slot at index, and the entry that was there moves to index+1.
        data.add(index, tempEntry);
        cachedActiveData = null;
    }

    public void removeStartPoint() {
        int index = getStartPointIndex();
        if (index != -1) {
            data.remove(index);
            cachedActiveData = null;
        }
    }

    // --------------------------
    // End Point related accessors
    // --------------------------


    public int getEndPointIndex() {
        return lastIndexOf(LogEntryType.EndPoint);
    }

    public LogEntry getEndPoint() {
        int index = getEndPointIndex();
        if (index == -1) return null;
        return data.get(index);
    }

    public void setEndPoint(int index) {
        if ((index < 0) || (index >= data.size())) return;
        int oldIndex = firstIndexOf(LogEntryType.EndPoint);
        if ((index == 0) && (data.size() - ((oldIndex != -1) ? 1 : 0) < 2)) return;
        if (oldIndex != -1) data.remove(oldIndex);
        LogEntry tempEntry;
        if (index == 0)
            tempEntry = data.get(1).cloneAs(LogEntryType.EndPoint);    // If we try to create an event before the first one, take the time from the second one
        else
            tempEntry = data.get(index-1).cloneAs(LogEntryType.EndPoint); // Take the time (and other data) from the event before the one, put it in the location of the event, as well as changing the type
        data.add(index, tempEntry);
        cachedActiveData = null;
    }

    public void removeEndPoint() {
        int index = getEndPointIndex();
        if (index != -1) {
            data.remove(index);
            cachedActiveData = null;
        }
    }

    // --------------------------
    // General LogEntry accessors
    // --------------------------

    public LogEntry getLogEntry(int index, boolean onlyActiveData) {
        List<LogEntry> dataToUse = getData(onlyActiveData);
        // The index is relative to the chosen view. Indexes past its end give null.
        if ((dataToUse != null) && (index < dataToUse.size())) return dataToUse.get(index);
        return null;
    }

    public LogEntry getFirstLogEntry(boolean onlyActiveData) {
        List<LogEntry> dataToUse = getData(onlyActiveData);
        if ((dataToUse == null) || (dataToUse.size() == 0)) return null;
        return dataToUse.get(0);
    }

    public LogEntry getLastLogEntry(boolean onlyActiveData) {
        List<LogEntry> dataToUse = getData(onlyActiveData);
        if ((dataToUse == null) || (dataToUse.size() == 0)) return null;
        return dataToUse.get(dataToUse.size()-1);
    }


    // ----------------------
    // General list operations
    // -----------------------

    public void add(LogEntry logEntry) {
        data.add(logEntry);
        cachedActiveData = null;

    }

    public void remove(int index) {
        // The index refers to the full list, not to the active range.
        data.remove(index);
        cachedActiveData = null;
    }

    // -----------------
    // Private functions
    // -----------------

    private int firstIndexOf(LogEntryType logType) {
        for (int i=0; i<data.size(); i++) {
            LogEntry entry = data.get(i);
            if (entry.getLogType() == logType) return i;
        }
        return -1;
    }

    private int lastIndexOf(LogEntryType logType) {
        for (int i=data.size()-1; i>=0; i--) {
            LogEntry entry = data.get(i);
            if (entry.getLogType() == logType) return i;
        }
        return -1;
    }

    private int countInstancesOf(LogEntryType logType) {
        int count = 0;
        for (int i=0; i<data.size(); i++) {
            LogEntry entry = data.get(i);
            if (entry.getLogType() == logType) count++;
        }
        return count;
    }

    // --------------
    // Miscellaneous
    // --------------

    public String toString() {
        // Returns null, not a string, when there is no list.
        if (data == null) return null;
        return "LoggingData (size = " + data.size() + ')';
    }



}
