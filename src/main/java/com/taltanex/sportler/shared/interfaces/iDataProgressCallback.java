package com.taltanex.sportler.shared.interfaces;

/**
 * Interface used when waiting for data to load from the database/Firebase.
 */
public interface iDataProgressCallback<T>
{
	/**
	 * Progress reports a count, a total and a step number; data itself arrives only through
	 * onDataReady.
	 */
	void onDataProgress(int progress, int total, int step);
	void onDataReady(T data);
	void onFailed(Exception exception);
	void onCompleted();
}
