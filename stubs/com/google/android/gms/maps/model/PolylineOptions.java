/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): how to make a line. */
package com.google.android.gms.maps.model;

/** Fluent settings for GoogleMap.addPolyline; the stand-in draws no lines, so it keeps none. */
public final class PolylineOptions {

    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        return this;
    }
}
