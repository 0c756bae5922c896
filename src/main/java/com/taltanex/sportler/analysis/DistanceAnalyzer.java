/*
 * Splits the travelled distance into uphill and downhill parts by comparing each entry's altitude
 * with the previous entry's. A step with no altitude change is credited to the direction of the
 * last changing step, which starts as uphill. getTotalDistance sums both parts, and callers read
 * it after each addData as a running distance from the start.
 */
package com.taltanex.sportler.analysis;

import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.interfaces.iDataAnalyzer;

public class DistanceAnalyzer implements iDataAnalyzer {

	private enum Direction {
		Uphill, Downhill
	}

	// Properties
	private float totalDistanceDownhill = 0;
	private float totalDistanceUphill = 0;
	private Direction previousDirection = Direction.Uphill;
	
	void addData(LogEntry newEntry, LogEntry previousEntry) {
		
		// When the caller passes the same entry as both arguments, the step adds no distance.
		float distance = newEntry.distanceTo(previousEntry);
		double altitudeStart = newEntry.getAltitude();
		double altitudeEnd = previousEntry.getAltitude();
		
		// altitudeStart holds the new entry's altitude, so a value below altitudeEnd means the
		// track went down.
		if (altitudeStart < altitudeEnd) {
			//Going down.
			totalDistanceDownhill += distance;
			previousDirection = Direction.Downhill;
		} else if (altitudeStart > altitudeEnd) {
			//Going up.
			totalDistanceUphill += distance;
			previousDirection = Direction.Uphill;
		} else {
			//Altitude is equal, so continue in the same direction as before.
			if (previousDirection == Direction.Uphill) {
				totalDistanceUphill += distance;
			} else {
				totalDistanceDownhill += distance;
			}
		}
	}

	/**
	 * @return the totalDownhillDistance
	 */
	public float getTotalDistanceDownhill() {
		return totalDistanceDownhill;
	}

	/**
	 * @return the totalUphillDistance
	 */
	public float getTotalDistanceUphill() {
		return totalDistanceUphill;
	}
	
	/**
	 * @return the total distance 
	 */
	public float getTotalDistance() {
		return totalDistanceDownhill + totalDistanceUphill;
	}

	@Override
	public void reset() {
		totalDistanceDownhill = 0;
		totalDistanceUphill = 0;
		previousDirection = Direction.Uphill;
	}
}
