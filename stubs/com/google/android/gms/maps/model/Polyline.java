/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): a line on the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A line placed by GoogleMap.addPolyline, holding a copy of its points. */
public final class Polyline {

    private final OverlayHost host;
    private final List<LatLng> points;
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options, OverlayHost host) {
        this.host = host;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void remove() {
        host.remove(this);
    }
}
