package com.taltanex.sportler.tooling;

/**
 * The type (unit) of the scale used for a unit (eg. speed, distance, ...)
 */
public enum UnitType {

	/**
	 * Only Metre, Kilometre, MetresPerSecond and KilometresPerHour can be converted from.
	 */
	Metre, // m
	Kilometre, // km
	Feet, // ft
	Miles, // mi
	MetresPerSecond, // m/s
	KilometresPerHour, // km/h
	FeetPerSecond, // ft/s
	MilesPerHour, // mph

}
