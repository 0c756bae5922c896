/*
 * Keeps running altitude statistics for a track. Each call gets the new entry and the entry before
 * it. Minimum, maximum and average start only once the entry count reaches the configured warm-up
 * count. Climb and descent totals are summed from the first call. The getters return the current
 * values, and reset restores the start values so the instance can be reused for another track.
 */
package com.taltanex.sportler.analysis;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;

public class AltitudeAnalyzer implements iDataAnalyzer {
	private static final String TAG = AltitudeAnalyzer.class.getSimpleName();
	
	private int logCount = 0;
	private double minimumAltitude = Double.MAX_VALUE;
	private double maximumAltitude = Double.MIN_VALUE;
	private double totalAltitude = 0.0;
	private double averageAltitude = Double.MIN_VALUE;
	private double totalGoingUp = 0.0; 
	private double totalGoingDown = 0.0;
	
	
	void addData(LogEntry newEntry, LogEntry previousEntry) {
		
		double newAltitude = newEntry.getAltitude();
		double previousAltitude = previousEntry.getAltitude();
		
		logCount++;
		// The count is raised first, so the entry whose count equals the setting is the first one
		// to reach min, max and average.
		if (logCount >= Configuration.ANALYZERS_LOG_COUNT_BEFORE_STATISTICS_ARE_CALCULATED) {
			// Altitudes of 1 or below never lower the minimum.
			if (newAltitude > 1) {
				if (newAltitude < minimumAltitude) {
					minimumAltitude = newAltitude;
				}
			}
			// The first counted entry replaces the start value, which marks a maximum not yet set.
			if (logCount == Configuration.ANALYZERS_LOG_COUNT_BEFORE_STATISTICS_ARE_CALCULATED || newAltitude > maximumAltitude) {
				maximumAltitude = newAltitude;
			}
			totalAltitude = totalAltitude + newAltitude;
			// Divides by the number of counted entries. With a setting of 3 and logCount 5,
			// entries 3, 4 and 5 give a divisor of 3.
			averageAltitude = totalAltitude / (logCount - Configuration.ANALYZERS_LOG_COUNT_BEFORE_STATISTICS_ARE_CALCULATED + 1) * 1.0;
		}
		
		// Climb and descent add each step's difference regardless of the warm-up count. Equal
		// altitudes add nothing.
		if (newAltitude > previousAltitude) {
			totalGoingUp = totalGoingUp + (newAltitude - previousAltitude);
		}
		if (newAltitude < previousAltitude) {
			totalGoingDown = totalGoingDown + (previousAltitude - newAltitude);
		}
	}

	public double getMinimumAltitude() {
		return minimumAltitude;
	}

	public double getMaximumAltitude() {
		return maximumAltitude;
	}

	public double getAverageAltitude() {
		return averageAltitude;
	}

	public double getTotalGoingUp() {
		return totalGoingUp;
	}

	public double getTotalGoingDown() {
		return totalGoingDown;
	}

	@Override
	public void reset() {
		logCount = 0;
		minimumAltitude = Double.MAX_VALUE;
		maximumAltitude = Double.MIN_VALUE;
		totalAltitude = 0.0;
		averageAltitude = Double.MIN_VALUE;
		totalGoingUp = 0.0; 
		totalGoingDown = 0.0;
	}	
}
