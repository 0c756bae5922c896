/*
 * Collects every added entry so the run count can be derived from a Track built over them.
 * getNumberOfRuns recomputes only when asked. Otherwise it returns the last computed count, which
 * starts at 0.
 */
package com.taltanex.sportler.analysis;

import com.taltanex.sportler.analysis.support.Track;
import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;

import java.util.ArrayList;
import java.util.List;

public class UserActivityAnalyzer implements iDataAnalyzer {
	
	private UserActivity currentActivity = UserActivity.Unknown;
	private List<LogEntry> logEntries = new ArrayList<LogEntry>();
	private int numberOfRuns = 0;
	
	void addData(LogEntry newEntry) {
		logEntries.add(newEntry);
	}

	public UserActivity getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * Builds a new Track over the collected list on each call.
	 */
	public Track getTrack() {
		return new Track(logEntries);
	}
	
	/**
	 * @return The number of runs in the tracking data.
	 */
	public int getNumberOfRuns(boolean recalculate) {
		if (recalculate) {
			numberOfRuns = getTrack().getNumberOfRuns();
		}
		return numberOfRuns;
	}

	
	@Override
	public void reset() {
		currentActivity = UserActivity.Unknown;
		// Also sets the cached run count back to 0.
		logEntries.clear();
		numberOfRuns = 0;
	}
}
