/*
 * Upgrades older track data during import. For Sportler tracks with a data version below 0.78, it
 * checks the first log entry's age. If that entry is 15 or more years old, it shifts every entry's
 * time forward by 1024 GPS weeks.
 */
package com.taltanex.sportler.shared.data

import com.taltanex.sportler.managers.fileformats.TrackInformation
import com.taltanex.sportler.tooling.DateTools

class DataUpgraderHelper {
    companion object {

        fun doUpgradeWhenImportingTrack(trackInformation: TrackInformation) {
            // Both conditions must hold, or the track passes through unchanged.
            if (trackInformation.isSportlerTrack
                && trackInformation.dataVersion < 0.78
            ) {
                fixGPSRolloverIssue(trackInformation)
            }
        }

        // Tracks whose timestamps lie 15 or more years back are shifted forward by one GPS week rollover
        private fun fixGPSRolloverIssue(trackInformation: TrackInformation) {
            val firstLogEntry: LogEntry = trackInformation.loggingData.getFirstLogEntry(false)
            // Only the first entry is tested, but a pass shifts all entries.
            if (DateTools.getYearsSince((firstLogEntry.time)) >= 15) {

                val entries: List<LogEntry?> = trackInformation.loggingData.getData(false)

                for (logEntry: LogEntry? in entries) {
                    // Seconds in 1024 GPS weeks
                    val secsToAdd = 619315200L
                    // 619315200 × 1000 = 619,315,200,000 ms, about 19.6 years; the Long literal
                    // keeps the product from overflowing Int.
                    val milliSecsToAdd = secsToAdd * 1000

                    // A null entry throws NullPointerException here.
                    logEntry!!.time = logEntry.time + milliSecsToAdd
                }
            }
        }

    }
}
