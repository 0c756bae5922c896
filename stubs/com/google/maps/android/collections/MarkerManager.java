/* Stand-in for android-maps-utils (built on the Google Maps SDK, which is a stand-in here): routes marker clicks
 * to whoever placed the marker. */
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own map listeners forward marker and info-window clicks here. A marker added through
 * this manager may come with a click listener (a cluster's marker routes to the cluster click
 * listener); clicks on other markers are not handled here.
 */
public class MarkerManager {

    private final GoogleMap map;
    private final Map<Marker, GoogleMap.OnMarkerClickListener> clickListeners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    /** Stand-in helper for the cluster renderer: adds a marker whose clicks go to clickListener (may be null). */
    public Marker addMarker(MarkerOptions options, GoogleMap.OnMarkerClickListener clickListener) {
        Marker marker = map.addMarker(options);
        clickListeners.put(marker, clickListener);
        return marker;
    }

    public void remove(Marker marker) {
        clickListeners.remove(marker);
        marker.remove();
    }

    /** True when the marker's listener handled the click. */
    public boolean onMarkerClick(Marker marker) {
        GoogleMap.OnMarkerClickListener listener = clickListeners.get(marker);
        return listener != null && listener.onMarkerClick(marker);
    }

    /** Info-window clicks have no listeners here (the app registers none), so they are not handled. */
    public void onInfoWindowClick(Marker marker) {
    }
}
