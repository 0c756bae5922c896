package com.taltanex.sportler.shared.interfaces;

/**
 * Interface for analyzing data.
 */

public interface iDataAnalyzer
{
	/**
	 * Reset the analyzer.
	 */

	void reset();
}
