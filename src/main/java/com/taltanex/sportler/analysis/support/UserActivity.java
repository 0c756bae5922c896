/*
 * Activity a track segment is labelled with; Unknown when no rule fits.
 */
package com.taltanex.sportler.analysis.support;

public enum UserActivity {
	Unknown,
	Inactive,
	Skiing,
	RidingLift,
}
