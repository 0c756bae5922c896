/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): a marker image. */
package com.google.android.gms.maps.model;

/**
 * Stands for the bitmap a marker shows. The stand-in draws no markers, so it keeps no bitmap.
 * Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
