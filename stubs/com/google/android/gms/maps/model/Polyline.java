/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): a line on the map. */
package com.google.android.gms.maps.model;

/** A line placed by GoogleMap.addPolyline. The stand-in draws no lines, so it keeps none of the options. */
public final class Polyline {

    private final OverlayHost host;

    public Polyline(PolylineOptions options, OverlayHost host) {
        this.host = host;
    }

    public void remove() {
        host.remove(this);
    }
}
