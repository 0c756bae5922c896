/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): a camera change. */
package com.google.android.gms.maps;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera change made by CameraUpdateFactory: a new target and/or zoom, or bounds to fit into a
 * viewport. Zoom follows Web Mercator: at zoom z the world is 256 * 2^z dp wide.
 */
public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /** null keeps the current target. */
    private final LatLng target;
    /** NaN keeps the current zoom. */
    private final float zoom;
    /** When set, target and zoom are chosen so these bounds fit the viewport. */
    private final LatLngBounds bounds;
    /** Viewport for bounds in pixels; 0 means the map view's own size. */
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this update, for a map view of the given size (0 before layout). */
    CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, DisplayMetrics metrics) {
        if (bounds == null)
            return new CameraPosition(target != null ? target : current.target,
                    Float.isNaN(zoom) ? current.zoom : clampZoom(zoom));

        // Before layout the view has no size, so the screen stands in for it instead of failing.
        int w = width > 0 ? width : viewWidth > 0 ? viewWidth : metrics.widthPixels;
        int h = height > 0 ? height : viewHeight > 0 ? viewHeight : metrics.heightPixels;
        double availableX = Math.max(1, w - 2 * padding) / metrics.density;
        double availableY = Math.max(1, h - 2 * padding) / metrics.density;
        double spanX = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
        double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        // World width in dp that makes the bounds just fit; a single point zooms in all the way.
        double worldSize = Math.min(spanX > 0 ? availableX / spanX : Double.POSITIVE_INFINITY,
                spanY > 0 ? availableY / spanY : Double.POSITIVE_INFINITY);
        float fitZoom = Double.isInfinite(worldSize) ? MAX_ZOOM : (float) (Math.log(worldSize / 256) / Math.log(2));
        return new CameraPosition(bounds.getCenter(), clampZoom(fitZoom));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, 0 at the top edge (about 85 degrees north). */
    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2)) / (2 * Math.PI);
    }
}
