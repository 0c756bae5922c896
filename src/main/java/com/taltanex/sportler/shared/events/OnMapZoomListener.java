package com.taltanex.sportler.shared.events;

/**
 * Installed through iMapPresenter.setOnMapZoomListener.
 */
public interface OnMapZoomListener
{
	/**
	 * Receive a callback when the zoom level on the map changes.
	 * @param newZoomLevel The new zoom level.
	 */
	void onMapZoomChanged(float newZoomLevel);
}
