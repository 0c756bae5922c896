package com.taltanex.sportler.shared.events;

/**
 * Installed through iMapPresenter.setOnMapPathClickListener.
 */
public interface OnMapPathClickListener {
	/**
	 * Receive a callback when a map path is clicked.
	 * @param position Index of the map path that was clicked.
	 */
	void onMapPathClick(int position);
}
