/*
 * Records minimum, maximum and average speed once the entry count reaches the configured warm-up
 * count. The caller supplies the running total distance and the track start time. The average is
 * that distance divided by the seconds elapsed since the start, capped at the maximum speed seen
 * so far.
 */
package com.taltanex.sportler.analysis;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;

public class SpeedAnalyzer implements iDataAnalyzer {

	private int logCount = 0;
	
	private float minimumSpeed = Float.MAX_VALUE;
	private float maximumSpeed = Float.MIN_VALUE;
	private float averageSpeed = Float.MIN_VALUE;
	
	public SpeedAnalyzer() {
		
	}
	
	void addData(LogEntry newEntry, LogEntry previousEntry,  float totalDistance, long startTime) {
	
		float newSpeed = newEntry.getSpeed();
		long time = newEntry.getTime();
		
		logCount++;
		if (logCount >= Configuration.ANALYZERS_LOG_COUNT_BEFORE_STATISTICS_ARE_CALCULATED) {
			if (newSpeed < minimumSpeed) {
				minimumSpeed = newSpeed;
			}
			if (newSpeed > maximumSpeed) {
				maximumSpeed = newSpeed;
			}
			// Times are in milliseconds. For example, 600 of distance after 120000 ms gives 600 /
			// 120 = 5 per second.
			averageSpeed = totalDistance / ((time - startTime) / 1000.0f);
			// The cap keeps the reported average from exceeding any measured speed.
			if (averageSpeed > maximumSpeed) {
				averageSpeed = maximumSpeed;
			}
		}
	}
	
	/**
	 * @return the minimumSpeed
	 */
	public float getMinimumSpeed() {
		return minimumSpeed;
	}

	/**
	 * @return the maximumSpeed
	 */
	public float getMaximumSpeed() {
		return maximumSpeed;
	}

	/**
	 * @return the averageSpeed
	 */
	public float getAverageSpeed() {
		return averageSpeed;
	}

	@Override
	public void reset() {
		logCount = 0;
		minimumSpeed = Float.MAX_VALUE;
		maximumSpeed = Float.MIN_VALUE;
		averageSpeed = Float.MIN_VALUE;
	}
}
