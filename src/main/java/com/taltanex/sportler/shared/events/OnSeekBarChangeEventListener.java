/*
 * Receives a slider index with a changed flag, and zoom on or off changes.
 */
package com.taltanex.sportler.shared.events;

public interface OnSeekBarChangeEventListener
{
	void onIndexChange(int sliderIndex, boolean changedIndex);
	void onZoomChanged(boolean isZoomed);
}
