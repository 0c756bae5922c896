/*
 * Ties a UserActivity to its LogEntry records and takes the segment's start and end times from the
 * first and last entries.
 */
package com.taltanex.sportler.analysis.support

import com.taltanex.sportler.shared.data.LogEntry

class PathSegment(val userActivity: UserActivity, val logEntries: List<LogEntry>) {
    val startTime: Long
        get() {
            // Both getters assume logEntries is non-empty.
            val logEntry = logEntries[0]
            return logEntry.time
        }

    val endTime: Long
        get() {
            val logEntry = logEntries[logEntries.size - 1]
            return logEntry.time
        }
}
