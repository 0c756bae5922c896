/* Stand-in for android-maps-utils (built on the Google Maps SDK, which is a stand-in here): groups nearby items
 * and has the renderer put them on the map. */
package com.google.maps.android.clustering;

import android.content.Context;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the items. cluster() works on the calling thread: it puts the items into a grid of
 * 100 dp cells at the camera's zoom, makes one cluster per occupied cell, and hands the clusters
 * to the renderer, which replaces its markers on the map.
 */
public class ClusterManager<T extends ClusterItem> {

    private static final float CELL_SIZE_DP = 100f;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private final Context context;
    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
        this.markerManager = new MarkerManager(map);
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** The old renderer takes its markers off the map; the new one gets the click listener. */
    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        this.renderer.setOnClusterClickListener(onClusterClickListener);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public boolean addItem(T item) {
        return items.add(item);
    }

    public boolean removeItem(T item) {
        return items.remove(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        // World width in pixels at this zoom (Web Mercator: 256 dp at zoom 0, doubling per level).
        float density = context.getResources().getDisplayMetrics().density;
        double worldSize = 256 * density * Math.pow(2, map.getCameraPosition().zoom);
        double cellSize = CELL_SIZE_DP * density;

        Map<Point, List<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            double x = (position.longitude + 180) / 360;
            double latitude = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, position.latitude)));
            double y = 0.5 - Math.log(Math.tan(Math.PI / 4 + latitude / 2)) / (2 * Math.PI);
            Point cell = new Point((int) Math.floor(x * worldSize / cellSize), (int) Math.floor(y * worldSize / cellSize));
            List<T> cellItems = cells.get(cell);
            if (cellItems == null) {
                cellItems = new ArrayList<>();
                cells.put(cell, cellItems);
            }
            cellItems.add(item);
        }

        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cellItems : cells.values())
            clusters.add(new GridCluster<>(cellItems));
        renderer.onClustersChanged(clusters);
    }

    /** The items of one grid cell, positioned at their mean. */
    private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        GridCluster(List<T> items) {
            this.items = Collections.unmodifiableList(items);
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            this.position = new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
