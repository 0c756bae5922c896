/*
 * Same index and zoom callbacks as the seek bar listener, plus initialization and data-changed
 * notices.
 */
package com.taltanex.sportler.shared.events;

public interface OnSeekBarChartChangeListener
{
	void onIndexChange(int sliderIndex, boolean changedIndex);
	void onZoomChanged(boolean isZoomed);

	void onInitialized();
	void onDataChanged();
}
