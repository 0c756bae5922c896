package com.taltanex.sportler.analysis;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;
import com.taltanex.sportler.tooling.UnitType;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds each tracking entry, paired with the entry before it, to every analyzer, and builds track
 * statistics from their results.
 */
public class DataAnalyzer implements iDataAnalyzer {
	
	// Properties
	private long startTime = Long.MIN_VALUE;
	private LogEntry previousEntry = null;
	
	// Analyzers
	public final VerticalAnalyzer verticalAnalyzer = new VerticalAnalyzer();
	public final AltitudeAnalyzer altitudeAnalyzer = new AltitudeAnalyzer();
	public final DistanceAnalyzer distanceAnalyzer = new DistanceAnalyzer();
	public final SpeedAnalyzer speedAnalyzer = new SpeedAnalyzer();
	public final UserActivityAnalyzer userActivityAnalyzer = new UserActivityAnalyzer();
	public final SlopeAnalyzer slopeAnalyzer = new SlopeAnalyzer();
	
	/**
	 * Initialize a new instance of the Data Analyzer class.
	 */
	public DataAnalyzer() {
	}
	
	/**
	 * Add a new entry to the analyzers.
	 * 
	 * @param logEntry
	 *            The new entry to add.
	 */
	public void add(LogEntry logEntry) {
		
		// Only process Tracking data.
		if (logEntry.getLogType() != LogEntryType.Tracking) {
			return;
		}
		
		// The first entry is paired with itself, so the difference-based analyzers see no altitude
		// change for it.
		if (previousEntry == null) {
			previousEntry = logEntry;
		}
		
		// Long.MIN_VALUE means no start yet. The first tracking entry's time becomes the start
		// used for average speed.
		if (startTime == Long.MIN_VALUE) {
			startTime = logEntry.getTime();
		}
		
		altitudeAnalyzer.addData(logEntry, previousEntry);
		// Distance must be added before speed, because the speed analyzer reads the total distance
		// including this entry.
		distanceAnalyzer.addData(logEntry, previousEntry);
		userActivityAnalyzer.addData(logEntry);
		slopeAnalyzer.addData(logEntry, previousEntry);
		speedAnalyzer.addData(logEntry, previousEntry, distanceAnalyzer.getTotalDistance(), startTime);
		verticalAnalyzer.addData(logEntry, previousEntry);

		// This is updated last so that every analyzer above sees the same previous entry.
		previousEntry = logEntry;
	}
	
	@Override
	public void reset() {
		startTime = Long.MIN_VALUE;
		previousEntry = null;
		altitudeAnalyzer.reset();
		distanceAnalyzer.reset();
		userActivityAnalyzer.reset();
		slopeAnalyzer.reset();
		speedAnalyzer.reset();
		verticalAnalyzer.reset();
	}
	
	/**
	 * Retrieve a message that contains the track statistics.
	 * 
	 * @param lastEntry
	 *            The last log entry.
	 * @param recalculateRuns
	 *            Set whether the number of runs must be recalculated.
	 * @return a track statistics message.
	 */
	public TrackStatisticsMessage getTrackStatisticsMessage(LogEntry lastEntry, boolean recalculateRuns) {
		
		// With no last entry there is no position to report, so null is returned instead of a
		// message.
		if (lastEntry == null) {
			return null;
		}
		
		return new TrackStatisticsMessage(lastEntry, lastEntry.getTime(), lastEntry.getLatitude(), lastEntry.getLongitude(), 
									distanceAnalyzer.getTotalDistanceUphill(), distanceAnalyzer.getTotalDistanceDownhill(), UnitType.Metre, 
									lastEntry.getSpeed(), speedAnalyzer.getMinimumSpeed(), speedAnalyzer.getMaximumSpeed(), speedAnalyzer.getAverageSpeed(), Configuration.unitForPersistedSpeed, 
									lastEntry.getAltitude(), altitudeAnalyzer.getMinimumAltitude(), altitudeAnalyzer.getMaximumAltitude(), altitudeAnalyzer.getAverageAltitude(), Configuration.unitForPersistedAltitude, 
									verticalAnalyzer.getVerticalDownTotal(), verticalAnalyzer.getVerticalUpTotal(), UnitType.Metre, 
									userActivityAnalyzer.getCurrentActivity(), userActivityAnalyzer.getNumberOfRuns(recalculateRuns), 
									slopeAnalyzer.getCurrentSlope(), slopeAnalyzer.getMinimumSlope(), slopeAnalyzer.getMaximumSlope());
	}
	
	/**
	 * Calculate the track statistics for the specified logging data.
	 * 
	 * @param loggingData
	 *            The logging data.
	 * @param recalculateRuns
	 *            Set whether the number of runs must be recalculated.
	 * @return A Track Statistics message that contains the statistics.
	 */
	public static TrackStatisticsMessage recalculateTrackStatistics(LoggingData loggingData, boolean recalculateRuns) {
		// Null or empty data gives null. Otherwise a fresh analyzer replays every entry from
		// scratch.
		if (loggingData == null || loggingData.size(true) == 0) {
			return null;
		}

		DataAnalyzer da = new DataAnalyzer();
		
		for (LogEntry entry : loggingData.getData(true)) {
			da.add(entry);
		}
			
		return da.getTrackStatisticsMessage(loggingData.getLastLogEntry(true), recalculateRuns);
	}
	
	/**
	 * Calculate the distance from the beginning of this log per entry.
	 * 
	 * @param loggingList
	 *            The log entries.
	 * @return a list with the distances.
	 */
	public static List<Float> recalculateDistanceList(List<LogEntry> loggingList) {
		// Element i is the running total distance up to entry i. An empty list gives an empty
		// result. Entries are not filtered by log type here, unlike add.
		List<Float> distanceList = new ArrayList<Float>();
		
		DataAnalyzer da = new DataAnalyzer();
		
		int numberOfEntries = loggingList.size();
		
		for (int index = 0;  index < numberOfEntries; index ++) {
			// Math.max(0, index - 1) pairs the first entry with itself.
			da.distanceAnalyzer.addData(loggingList.get(index), loggingList.get(Math.max(0, index - 1)));
			distanceList.add(da.distanceAnalyzer.getTotalDistance());
		}
		
		return distanceList;
	}
}
