package com.taltanex.sportler.analysis.support;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.data.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a small part of a ski track. Each segment can be "categorized" to have a certain user activity.
 *
 */
public class Segment {
	private boolean isForcedUserActivity = false;
	private UserActivity forcedUserActivity = UserActivity.Unknown;
	
	public final List<LogEntry> logEntries;
	
	/**
	 * Keeps the given list itself rather than a copy. The start, end, distance and altitude checks
	 * read its first and last entry, so it must not be empty.
	 */
	Segment(List<LogEntry> logEntries){
		this.logEntries = logEntries;
	}
	
	/**
	 * Once set, getUserActivity returns this value and skips classification. A later call
	 * overwrites it.
	 */
	void setForcedUserActivity(UserActivity forcedUserActivity){
		this.forcedUserActivity = forcedUserActivity;
		this.isForcedUserActivity = true;
	}

	public long getStartTime(){
		return logEntries.get(0).getTime();
	}
	
	public long getEndTime(){
		return logEntries.get(logEntries.size()-1).getTime();
	}
	
	/**
	 * Does the user keep the direction in this segment?
	 * @return <code>true</code> when the user keeps a certain direction for the time of this segment.
	 * That wouldn't be true when he/she is turning around or is in a turn.
	 */
	private boolean isKeepingDirection(){
		// One entry gives no pair of points and so no bearing. Without this early return the
		// average would divide by zero.
		if(logEntries.size() == 1) return true;
		
		List<Double> bearings = new ArrayList<>();
		for(int n=1;n<logEntries.size();n++){
			LogEntry e1 = logEntries.get(n-1);
			LogEntry e2 = logEntries.get(n);
			
			double bearing = getBearing(e1.getLatitude(), e1.getLongitude(), e2.getLatitude(), e2.getLongitude());
			// Each bearing is taken relative to the first one, wrapped into -180 to 180, so headings
			// on either side of north stay close together.
			if(!bearings.isEmpty()) bearing = bearings.get(0) + ((bearing - bearings.get(0) + 540) % 360) - 180;
			bearings.add(bearing);
		}
		
		double diffFromAverage = calculateTotalDiffFromAverageDouble(bearings);
		// This is the mean absolute deviation in degrees. For bearings 10, 12 and 14 the average
		// is 12, the total deviation is 4 and the mean is 1.33, which is under 5.
		double avgDiffFromAverage = diffFromAverage / bearings.size();
		
		return avgDiffFromAverage < Configuration.ANALYZERS_RUNS_MAX_AVERAGE_DIRECTION_CHANGE_FOR_LIFT;
	}

	private double calculateTotalDiffFromAverageDouble(List<Double> bearings) {
		double bAvg = calculateAverageDouble(bearings);
		
		double diffFromAverage = 0;
		for(double b : bearings){
			diffFromAverage += Math.abs(bAvg-b);
		}
		return diffFromAverage;
	}
	private float calculateTotalDiffFromAverageFloat(List<Float> values) {
		double bAvg = calculateAverageFloat(values);
		
		float diffFromAverage = 0;
		for(float b : values){
			diffFromAverage += Math.abs(bAvg-b);
		}
		return diffFromAverage;
	}

	private double calculateAverageDouble(List<Double> bearings){
		double total = 0;
		for(double b : bearings){
			total += b;
		}
		double bAvg = total / bearings.size();
		return bAvg;
	}
	private double calculateAverageFloat(List<Float> values){
		double total = 0;
		for(float b : values){
			total += b;
		}
		double bAvg = total / values.size();
		return bAvg;
	}
	
	private double getBearing(double lat1, double lon1, double lat2, double lon2){
		// Calculate the direction that we are looking at, in degrees from 0 to 360
	    // The trigonometric functions take radians
	    lat1 = Math.toRadians(lat1);
	    lat2 = Math.toRadians(lat2);
	    double longiDiff = Math.toRadians(lon2 - lon1);
	    double y = Math.sin(longiDiff)*Math.cos(lat2);
	    double x = Math.cos(lat1)*Math.sin(lat2)-Math.sin(lat1)*Math.cos(lat2)*Math.cos(longiDiff);

	    // atan2 gives -180 to 180 degrees, and negative results are shifted up by 360 to land
	    // between 0 and 360.
	    double bearing = Math.atan2(y, x) * (180 / Math.PI);
	    return bearing < 0 ? bearing + 360 : bearing;
	}
	
	private boolean isGoingUpwards(){
		// Only the first and last entries count. The gain must exceed 7 in the units of
		// getAltitude.
		return logEntries.get(logEntries.size()-1).getAltitude() - logEntries.get(0).getAltitude() > Configuration.ANALYZERS_RUNS_MIN_DELTA_HEIGHT_CHANGE_FOR_LIFT;
	}

	private boolean isSteadySpeed(){
		List<Float> speeds = new ArrayList<>();
		for(LogEntry e : logEntries){
			speeds.add(e.getSpeed());
		}
		
		float speedDiffAvg = calculateTotalDiffFromAverageFloat(speeds);
		// The deviations are summed, not averaged, so this limit depends on segment length. With
		// 20 entries each 3.8 off the average, the sum is 76 and the speed is not steady.
		return speedDiffAvg < Configuration.ANALYZERS_RUNS_MAX_ACCUMULATED_SPEED_DIFF_FROM_AVERAGE_FOR_LIFT;
	}

	
	
	// ----------- Activities
	
	private boolean isInactive(){
		return distanceInMeters() <= Configuration.ANALYZERS_RUNS_MAX_METERS_TRAVELLED_FOR_INACTIVE;
	}
	
	private float distanceInMeters(){
		return logEntries.get(0).distanceTo(logEntries.get(logEntries.size()-1));
	}
	
	/**
	 * Any two of the three criteria are enough to count as riding a lift.
	 */
	private boolean isAtLift(){
		if(isInactive()) return false;
		
		int score = 0;
		
		if(isKeepingDirection()) score++;
		if(isGoingUpwards()) score++;
		if(isSteadySpeed()) score++;
		
		return score >= 2;
	}
	
	private boolean isAtPiste(){
		if(isInactive()) return false;
		return !isAtLift();
	}

	/**
	 * A forced activity takes precedence over every check, and the lift check runs before the
	 * piste check.
	 */
	public UserActivity getUserActivity(){
		if(isForcedUserActivity) return forcedUserActivity;
		if(isAtLift()) return UserActivity.RidingLift;
		if(isAtPiste()) return UserActivity.Skiing;
		if(isInactive()) return UserActivity.Inactive;
		return UserActivity.Unknown;
	}
}
