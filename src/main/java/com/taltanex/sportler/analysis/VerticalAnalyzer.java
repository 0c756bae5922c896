/*
 * Totals ascent and descent from altitudes smoothed over a 20-entry moving average, ignoring
 * changes of 10 or less. Once the averager is ready, the first average becomes the base. An
 * average more than 10 above or below the base adds its difference to the matching total and
 * becomes the new base. Each evaluated call ends by polling the queue.
 */
package com.taltanex.sportler.analysis;

import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.datastructures.AveragerQueue;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;

public class VerticalAnalyzer implements iDataAnalyzer {
	private final int THRESHOLD = 10;
	
	private AveragerQueue averagerQueue = new AveragerQueue(20);
	private double currentAltitudeBase = Double.MIN_VALUE;
	private double verticalDownTotal = 0;
	private double verticalUpTotal = 0;
	
	void addData(LogEntry newEntry, LogEntry previousEntry) {
		averagerQueue.add(newEntry.getAltitude());
		
		if (!averagerQueue.isReady()) {
			return;
		}
		
		double averageAltitude = averagerQueue.getAverage();
		
		// Double.MIN_VALUE marks that no base has been set yet, and reset restores it.
		if (currentAltitudeBase == Double.MIN_VALUE) {
			currentAltitudeBase = averageAltitude;
		}
		
		// Example: with base 1000, an average of 1012 adds 12 to the ascent and moves the base to
		// 1012, while 1008 changes nothing.
		if (averageAltitude > currentAltitudeBase + THRESHOLD) {
			//Going up.
			verticalUpTotal += (averageAltitude - currentAltitudeBase);
			currentAltitudeBase = averageAltitude;
		} else if (averageAltitude < currentAltitudeBase - THRESHOLD) {
			//Going down.
			verticalDownTotal += (currentAltitudeBase- averageAltitude);
			currentAltitudeBase = averageAltitude;
		}

		averagerQueue.poll();	
	}
	
	/**
	 * @return the total vertical descent
	 */
	public double getVerticalDownTotal() {
		return verticalDownTotal;
	}

	/**
	 * @return the total vertical ascent
	 */
	public double getVerticalUpTotal() {
		return verticalUpTotal;
	}
	
	@Override
	public void reset() {
		verticalDownTotal = 0;
		verticalUpTotal = 0;
		currentAltitudeBase = Double.MIN_VALUE;
		averagerQueue.reset();
	}
}
