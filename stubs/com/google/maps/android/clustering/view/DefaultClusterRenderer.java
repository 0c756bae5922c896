/* Stand-in for android-maps-utils (built on the Google Maps SDK, which is a stand-in here): the renderer the app
 * subclasses. It adds one marker per cluster, or one per item of a cluster too small to show as one. */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Subclasses style the markers in onBeforeClusterItemRendered and onBeforeClusterRendered, and
 * decide with shouldRenderAsCluster. A click on a cluster's marker reaches the cluster click
 * listener through the MarkerManager.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    /** Clusters of this many items or more show as one marker unless a subclass decides otherwise. */
    private static final int MIN_CLUSTER_SIZE = 4;

    private final MarkerManager markerManager;
    private final List<Marker> markers = new ArrayList<>();
    private ClusterManager.OnClusterClickListener<T> onClusterClickListener;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.markerManager = clusterManager.getMarkerManager();
    }

    /** Names the marker after its item. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        if (item.getTitle() != null)
            markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        onRemove();
        for (final Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markers.add(markerManager.addMarker(options, new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
                    }
                }));
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    markers.add(markerManager.addMarker(options, null));
                }
            }
        }
    }

    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    @Override
    public void onRemove() {
        for (Marker marker : markers)
            markerManager.remove(marker);
        markers.clear();
    }
}
