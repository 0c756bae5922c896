/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): no such type in the
 * real SDK. It is how a Marker or Polyline of this stand-in reaches the GoogleMap that holds it. */
package com.google.android.gms.maps.model;

public interface OverlayHost {

    /** Takes a Marker or Polyline off the map. */
    void remove(Object overlay);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
