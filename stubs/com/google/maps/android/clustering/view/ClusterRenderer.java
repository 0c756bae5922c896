/* Stand-in for android-maps-utils (built on the Google Maps SDK, which is a stand-in here): puts clusters on the map. */
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {

    /** Replaces the markers on the map with these clusters. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener);

    /** Takes this renderer's markers off the map. */
    void onRemove();
}
