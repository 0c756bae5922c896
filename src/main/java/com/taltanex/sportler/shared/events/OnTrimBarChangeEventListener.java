/*
 * Trim-bar callbacks: slider index, start and end shifts given as change amounts, touch end, and
 * zoom toggling.
 */
package com.taltanex.sportler.shared.events;

public interface OnTrimBarChangeEventListener
{
	void onIndexChange(int sliderIndex, boolean changedIndex);
	void onStartIndexChanged(int changeAmount);
	void onEndIndexChanged(int changeAmount);
	void onUserTouchEnd();
	void onZoomChanged(boolean isZoomed);
}
