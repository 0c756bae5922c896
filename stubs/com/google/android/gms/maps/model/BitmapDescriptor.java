/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): a marker image. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Wraps the bitmap a marker shows. Made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
