/*
 * Map presenter contract in four groups: drawing, listeners, zoom and lifecycle. clear and redraw
 * render LoggingData, with flags for the seek-bar marker and deferred map loading. updateMarker
 * places a position marker with a mock flag, a speed colour int and an optional bearing, and
 * updateLocationSharingMarker takes a LocationSharingEntryData. Path-click and zoom listeners are
 * set, while map-ready listeners are added. The lifecycle methods mirror a host's map view
 * callbacks, including onSaveInstanceState and onLowMemory.
 */
package com.taltanex.sportler.shared.interfaces;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.events.OnMapIsReadyListener;
import com.taltanex.sportler.shared.events.OnMapPathClickListener;
import com.taltanex.sportler.shared.events.OnMapZoomListener;

public interface iMapPresenter
{
	/*
	 * Main map functions
	 */

    void clear();

	void redraw(LoggingData data, boolean moveToSeekBarMarker, boolean showSeekbarMarker, boolean deferMapLoad);

    void updateMarker(final LatLng location, final boolean mock, final int speedRgb, final boolean moveToMarker);
    void updateMarker(final LatLng location, final boolean mock, final int speedRgb, final boolean moveToMarker, final float bearing);
	void updateLocationSharingMarker(final LocationSharingEntryData locationSharingEntryData);


	/*
	 * Listeners
	 */

	void setOnMapPathClickListener(final OnMapPathClickListener listener);
    void setOnMapZoomListener(final OnMapZoomListener listener);
    void addOnMapIsReadyListener(final OnMapIsReadyListener listener);


	/*
	 * Zoom level for the map
	 */

	float getZoomLevel();
	void setZoomLevel(float zoomLevel);


	/*
	 * Map lifecycle functions
	 */

	void onLowMemory();
	void onPause();
	void onResume();
	void onDestroy();
	void onSaveInstanceState(final Bundle outState);
	void onStop();
	void onStart();
}
