/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): the map's UI switches. */
package com.google.android.gms.maps;

/** Takes the switches the app sets and keeps none: the stand-in draws no controls and takes no gestures. */
public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
