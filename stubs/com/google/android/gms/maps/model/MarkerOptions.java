/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): how to make a marker. */
package com.google.android.gms.maps.model;

/** Fluent settings for GoogleMap.addMarker. The map copies them, so one object may be reused. */
public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private float alpha = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getAlpha() {
        return alpha;
    }
}
