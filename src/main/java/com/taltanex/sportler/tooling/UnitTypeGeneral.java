package com.taltanex.sportler.tooling;

/**
 * The type (unit) of the scale used for a unit (eg. speed, distance, ...)
 */
public enum UnitTypeGeneral {

	/**
	 * Names a whole measuring system, unlike UnitType, which names single units.
	 */
	Metric,
	Imperial

}
