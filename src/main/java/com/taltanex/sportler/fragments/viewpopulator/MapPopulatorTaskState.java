/*
 * Callbacks a MapPopulator task invokes before and after trimming log entries.
 */
package com.taltanex.sportler.fragments.viewpopulator;

import com.taltanex.sportler.shared.data.LogEntry;

public interface MapPopulatorTaskState {

    void preExecute();

    void postExecute(LogEntry... logEntries);

}
