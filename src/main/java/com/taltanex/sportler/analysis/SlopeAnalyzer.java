/*
 * Tracks how steep the descending steps are, using a five-value moving average of per-step angles
 * from MathLib.angle. Climbing and level steps return early and leave the averager untouched.
 * Minimum and maximum are updated from the average only once the averager reports ready. The
 * current slope is read straight from the averager.
 */
package com.taltanex.sportler.analysis;

import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.datastructures.AveragerQueue;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;
import com.taltanex.sportler.tooling.MathLib;

public class SlopeAnalyzer implements iDataAnalyzer {
	
	// Properties
	private double minimumSlope = Double.MAX_VALUE;
	private double maximumSlope = Double.MIN_VALUE;
	private AveragerQueue averagerQueue = new AveragerQueue(5);

	void addData(LogEntry newEntry, LogEntry previousEntry) {
		
		float distance = newEntry.distanceTo(previousEntry);
		double altitudeStart = newEntry.getAltitude();
		double altitudeEnd = previousEntry.getAltitude();
		
		if (altitudeStart >= altitudeEnd) {
			//Not going down, we are only interested in downhill data at the moment
			return;
		}
		
		// The angle is taken between the previous point at horizontal 0 and the new point at the
		// step's distance, each at its own altitude.
		double currentSlope = MathLib.angle(0, altitudeEnd, distance, altitudeStart);
		averagerQueue.add(currentSlope);
		
		// Until the averager is ready, no minimum or maximum is recorded, so both keep their start
		// values.
		if (!averagerQueue.isReady()) {
			return;
		}
		
		double averageSlope = averagerQueue.getAverage();
		
		if (averageSlope < minimumSlope) {
			minimumSlope = averageSlope;
		}
	
		if (averageSlope > maximumSlope) {
			maximumSlope = averageSlope;
		}
	}

	/**
	 * @return the currentSlope
	 */
	public double getCurrentSlope() {
		return averagerQueue.getAverage();
	}

	/**
	 * @return the minimumSlope
	 */
	public double getMinimumSlope() {
		return minimumSlope;
	}

	/**
	 * @return the maximumSlope
	 */
	public double getMaximumSlope() {
		return maximumSlope;
	}

	@Override
	public void reset() {
		minimumSlope = Double.MAX_VALUE;
		maximumSlope = Double.MIN_VALUE;
		
		averagerQueue.reset();
	}
}
