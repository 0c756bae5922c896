/* Stand-in for android-maps-utils (built on the Google Maps SDK, which is a stand-in here): an item to cluster. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
