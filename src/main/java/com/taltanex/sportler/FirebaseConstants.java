/*
 * Holds the string key names used to address Firebase database nodes and storage locations, such
 * as users, friends, history, resorts, leaderboard and shared locations.
 */
package com.taltanex.sportler;

/**
 * Class collects firebase database and storage addresses
 */
public class FirebaseConstants
{
	public static final String FIREBASE_DATABASE_ADDRESS_USERS = "users";
	public static final String FIREBASE_DATABASE_ADDRESS_FRIENDS = "friends";
	public static final String FIREBASE_DATABASE_ADDRESS_HISTORY = "history";
	public static final String FIREBASE_DATABASE_ADDRESS_RESORTS = "resorts";
	public static final String FIREBASE_DATABASE_ADDRESS_LEADERBOARD = "leaderboard";
	/**
	 * The leaderboard keys below name time periods (week, day) and measured values (distance,
	 * speed, altitude).
	 */
	public static final String FIREBASE_DATABASE_ADDRESS_LEADERBOARD_WEEK = "week";
	public static final String FIREBASE_DATABASE_ADDRESS_LEADERBOARD_DAY = "day";
	public static final String FIREBASE_DATABASE_ADDRESS_LEADERBOARD_DISTANCE = "distance";
	public static final String FIREBASE_DATABASE_ADDRESS_LEADERBOARD_SPEED = "speed";
	public static final String FIREBASE_DATABASE_ADDRESS_LEADERBOARD_ALTITUDE = "altitude";
	public static final String FIREBASE_DATABASE_ADDRESS_LOCATION_SHARING = "locations";

	/**
	 * Storage location name for user data, separate from the database keys above.
	 */
	public static final String FIREBASE_STORAGE_ADDRESS_USER_DATA = "userData";
	public static final String FIREBASE_DATABASE_ADDRESS_FILES = "files";
}
