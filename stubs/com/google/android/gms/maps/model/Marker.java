/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): a marker on the map. */
package com.google.android.gms.maps.model;

/** A marker placed by GoogleMap.addMarker, holding its own copy of the options it was made from. */
public final class Marker {

    private final OverlayHost host;
    private LatLng position;
    private String title;
    private String snippet;
    private final float alpha;

    public Marker(MarkerOptions options, OverlayHost host) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.alpha = options.getAlpha();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setVisible(boolean visible) {
    }

    /** Asks the map's InfoWindowAdapter (getInfoWindow, then getInfoContents) for the window's view. */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.remove(this);
    }
}
