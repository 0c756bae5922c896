package com.taltanex.sportler.analysis.support;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.shared.data.LogEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Track {
	private final List<LogEntry> logEntries;
	
	private List<Segment> segments;
	private List<PathSegment> pathSegments;
	
	public List<PathSegment> getPathSegments() {
		return pathSegments;
	}

	/**
	 * Analysis runs at once, so getPathSegments is filled as soon as the constructor returns.
	 */
	public Track(List<LogEntry> logEntries){
		this.logEntries = logEntries;
		this.update();
	}
	
	public int getNumberOfRuns(){
		int result = 0;
		for(PathSegment s : pathSegments){
			// Consecutive skiing segments were merged into one path segment, so each run counts
			// once.
			if(s.getUserActivity() == UserActivity.Skiing) result++;
		}
		
		return result;
	}
	
	/**
	 * Recalculates internal statistics, path etc.
	 */
	public void update(){
		splitIntoSegments(logEntries);
		categorizeSegments();
		updatePathData();
	}
	
	/**
	 * Divide the complete log in small segments of 20 log entries each. Each segment can have different user activities.
	 * @param allLogs all logs that recorded during this ski trip
	 */
	private void splitIntoSegments(List<LogEntry> allLogs){
		this.segments = new ArrayList<>();
		
		List<LogEntry> segmentLogEntries = new ArrayList<>();
		
		for(int n=0;n<allLogs.size();n++){
			segmentLogEntries.add(allLogs.get(n));
			
			// A segment closes after every 20th entry. For 45 entries the sizes are 20, 20 and 5,
			// and an empty log gives no segments.
			if((n+1) % Configuration.ANALYZERS_RUNS_SEGMENT_SIZE == 0){
				Segment s = new Segment(segmentLogEntries);
				this.segments.add(s);
				
				segmentLogEntries = new ArrayList<>();
			}
		}

		if(segmentLogEntries.size() > 0){
			Segment s = new Segment(segmentLogEntries);
			this.segments.add(s);
		}
	}

	private void categorizeSegments() {
		// With fewer than 5 segments (at most 80 entries), each segment keeps its own
		// classification.
		if(segments.size() < 5) return;
		
		for(int n=0;n<segments.size();n++){
			Segment s = segments.get(n);
			
			if(s.getUserActivity() == UserActivity.Inactive){
				// Suppose the user kept the previous activity when inactive
				if(n > 0){
					// The previous segment may already be forced, so a row of inactive segments
					// inherits the activity from before the row.
					UserActivity a = segments.get(n-1).getUserActivity();
					
					s.setForcedUserActivity(a);
				}else{
					// unless it's the first segment, which counts as riding the lift
					s.setForcedUserActivity(UserActivity.RidingLift);
				}
			}
		}
		
		// Each segment is overwritten in order, so later windows already see the smoothed values
		// of earlier segments.
		for(int n=0;n<segments.size();n++){
			Segment s = segments.get(n);
			s.setForcedUserActivity(getSurroundingActivity(n));
		}
	}
	
	/**
	 * Take the user activities of all surrounding segments and use the most used one.
	 * @param segmentIndex index of the segment in the middle
	 * @return the most used activity around the segment
	 */
	private UserActivity getSurroundingActivity(int segmentIndex){
		// Number of segments before and after the given one to consider
		int prevCount = Configuration.ANALYZERS_RUNS_SECOND_PASS_SURROUNDED_BY_SEGMENTS;
		int nextCount = Configuration.ANALYZERS_RUNS_SECOND_PASS_SURROUNDED_BY_SEGMENTS;
		
		Map<UserActivity, Integer> activityUsage = new HashMap<UserActivity, Integer>();
		
		// The window spans up to 5 segments and is clipped at both ends of the list.
		for(int n = Math.max(0, segmentIndex-prevCount); n <= Math.min(segmentIndex+nextCount, segments.size()-1); n++){
			UserActivity a = segments.get(n).getUserActivity();
			
			if(!activityUsage.containsKey(a)){
				// The first occurrence is stored as 0, so every count is one below the true
				// number. This does not change which activity ranks highest.
				activityUsage.put(a,0);
			}else{
				activityUsage.put(a, activityUsage.get(a) + 1);
			}
		}
		
		UserActivity mostUsedActivity = UserActivity.Unknown;
		int mostUsedCount = -1;
		
		for(Map.Entry<UserActivity, Integer> e : activityUsage.entrySet()){
			// Strict comparison means a tie goes to whichever entry the HashMap yields first, and
			// that order is not defined.
			if(e.getValue() > mostUsedCount){
				mostUsedActivity = e.getKey();
				mostUsedCount = e.getValue();
			}
		}
		return mostUsedActivity;
	}

	

	private void updatePathData(){
		pathSegments = new ArrayList<>();

		UserActivity currentActivity = UserActivity.Unknown;
		
		List<LogEntry> currentLogEntries = new ArrayList<>();
		
		for(int n = 0; n < segments.size(); n++){
			Segment s = segments.get(n);
			
			// A path segment closes only when the activity changes, so equal neighbours merge into
			// one path segment.
			if(s.getUserActivity() != currentActivity){
				if(currentLogEntries != null && currentLogEntries.size() > 0){
					pathSegments.add(new PathSegment(currentActivity, currentLogEntries));
					currentLogEntries = new ArrayList<>();
				}

				currentActivity = s.getUserActivity();
			}
			
			currentLogEntries.addAll(s.logEntries);
		}

		
		if(currentLogEntries != null && currentLogEntries.size() > 0){
			pathSegments.add(new PathSegment(currentActivity, currentLogEntries));
		}
	}
	
}
