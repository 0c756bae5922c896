/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): where the camera looks. */
package com.google.android.gms.maps.model;

/** The camera's target and zoom level (no tilt or bearing in this stand-in). */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
