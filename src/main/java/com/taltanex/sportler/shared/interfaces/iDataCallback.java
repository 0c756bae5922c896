package com.taltanex.sportler.shared.interfaces;

/**
 * Interface used when waiting for data to load from the database/Firebase.
 */
public interface iDataCallback<T>
{
	/**
	 * Failures arrive as a message string, unlike iDataProgressCallback, which passes the
	 * Exception.
	 */
	void onDataReady(final T data);
	void onFailed(final String errorMessage);
}
