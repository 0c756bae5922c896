package com.taltanex.sportler.tooling;

import android.content.res.Resources;

import com.taltanex.sportler.R;

import java.util.HashMap;

/**
 * Converts lengths and speeds and holds localized unit labels; initialize must run before any
 * label is read.
 */
public class UnitConverter {

	private static final HashMap<UnitType, String> UnitTypeToAbbreviationMap = new HashMap<>();
	private static final HashMap<UnitType, String> UnitTypeToFullTextMap = new HashMap<>();

	/**
	 * Clearing first lets a repeated call, e.g. with resources for another locale, replace every
	 * label instead of mixing old and new ones.
	 */
	public static void initialize(Resources resources) {
		UnitTypeToAbbreviationMap.clear();
		UnitTypeToFullTextMap.clear();

		UnitTypeToAbbreviationMap.put(UnitType.Metre, resources.getString(R.string.unit_type_abbreviation_metre));
		UnitTypeToAbbreviationMap.put(UnitType.Kilometre, resources.getString(R.string.unit_type_abbreviation_kilometre));
		UnitTypeToAbbreviationMap.put(UnitType.MetresPerSecond, resources.getString(R.string.unit_type_abbreviation_metres_per_second));
		UnitTypeToAbbreviationMap.put(UnitType.KilometresPerHour, resources.getString(R.string.unit_type_abbreviation_kilometres_per_hour));
		UnitTypeToAbbreviationMap.put(UnitType.Feet, resources.getString(R.string.unit_type_abbreviation_feet));
		UnitTypeToAbbreviationMap.put(UnitType.Miles, resources.getString(R.string.unit_type_abbreviation_miles));
		UnitTypeToAbbreviationMap.put(UnitType.FeetPerSecond, resources.getString(R.string.unit_type_abbreviation_feet_per_second));
		UnitTypeToAbbreviationMap.put(UnitType.MilesPerHour, resources.getString(R.string.unit_type_abbreviation_miles_per_hour));

		UnitTypeToFullTextMap.put(UnitType.Metre, resources.getString(R.string.unit_type_full_text_metre));
		UnitTypeToFullTextMap.put(UnitType.Kilometre, resources.getString(R.string.unit_type_full_text_kilometre));
		UnitTypeToFullTextMap.put(UnitType.MetresPerSecond, resources.getString(R.string.unit_type_full_text_metres_per_second));
		UnitTypeToFullTextMap.put(UnitType.KilometresPerHour, resources.getString(R.string.unit_type_full_text_kilometres_per_hour));
		UnitTypeToFullTextMap.put(UnitType.Feet, resources.getString(R.string.unit_type_full_text_feet));
		UnitTypeToFullTextMap.put(UnitType.Miles, resources.getString(R.string.unit_type_full_text_miles));
		UnitTypeToFullTextMap.put(UnitType.FeetPerSecond, resources.getString(R.string.unit_type_full_text_feet_per_second));
		UnitTypeToFullTextMap.put(UnitType.MilesPerHour, resources.getString(R.string.unit_type_full_text_miles_per_hour));
	}

	/**
	 * Returns null until initialize has run.
	 */
	public static String getUnitTypeAbbreviation(UnitType type) {
		return UnitTypeToAbbreviationMap.get(type);
	}

	/**
	 * Converts through float and truncates toward zero: 1609 metres to Miles is about 0.9998 and
	 * is returned as 0. A null value throws NullPointerException on unboxing.
	 */
	public static int convert(UnitType typeFrom, UnitType typeTo, Integer value) {
		float convertedValue = convert(typeFrom, typeTo, (float)value);
		return (int)convertedValue;
	}

	/**
	 * Goes through float, so the result carries only float precision.
	 */
	public static double convert(UnitType typeFrom, UnitType typeTo, Double value) {
		float convertedValue = convert(typeFrom, typeTo, value.floatValue());
		return convertedValue;
	}

	/**
	 * Converts a value representing a length or a speed (depending on the unit type given by the argument) from
	 * one unit type to another unit type.
	 * 
	 * @param unitTypeFrom The type (unit) of the input value.
	 * @param unitTypeTo The requested output type (unit) for the input value.
	 * @param value The value which is to be converted to the given type.
	 * @return The converted value of the given value
	 */
	public static float convert(UnitType unitTypeFrom, UnitType unitTypeTo, Float value) {
		// Same type given from and to. Nothing to do here...
		if (unitTypeFrom.equals(unitTypeTo)) {
			// Any type converts to itself, even types that have no other conversion.
			return value;
		}

		// Length conversion (eg. km into miles)
		switch (unitTypeFrom) {
			// Only Metre and Kilometre are length sources; Feet and Miles as a source fall through
			// to the exception.
			case Metre: {
				switch (unitTypeTo) {
					case Kilometre: {
						return (value / 1000f);
					}
					case Feet: {
						return (value * 3.28084f);
					}
					case Miles: {
						return (value * 0.000621371192f);
					}
				}
				// An unmatched target breaks out to the speed switch, which matches no length
				// type, so it ends at the exception.
				break;
			}
			case Kilometre: {
				switch (unitTypeTo) {
					case Metre: {
						return (value * 1000f);
					}
					case Feet: {
						return (value * 1000f * 3.28084f);
					}
					case Miles: {
						return (value * 0.621371192f);
					}
				}
				break;
			}
		}

		// Speed conversion (eg. m/s into km/h)
		switch (unitTypeFrom) {
			case MetresPerSecond: {
				switch (unitTypeTo) {
					case KilometresPerHour: {
						// 10 m/s -> 10 / 1000 * 3600 = 36 km/h.
						return (value / 1000f * 60f * 60f);
					}
					case FeetPerSecond: {
						return (value * 3.28084f);
					}
					case MilesPerHour: {
						return (value * 0.000621371192f * 60f * 60f);
					}
				}
				break;
			}
			case KilometresPerHour: {
				switch (unitTypeTo) {
					case MetresPerSecond: {
						return (value * 1000f / (60f * 60f));
					}
					case FeetPerSecond: {
						return (value * 1000f * 3.28084f / (60f * 60f));
					}
					case MilesPerHour: {
						return (value * 0.621371192f);
					}
				}
				break;
			}
		}

		// Reached when length and speed are mixed and for the sources with no branch: Feet, Miles,
		// FeetPerSecond and MilesPerHour.
		throw new IllegalArgumentException("Incompatible types given. The type '" + unitTypeFrom + "' can not be converted into '" + unitTypeTo + "'.");
	}

}
