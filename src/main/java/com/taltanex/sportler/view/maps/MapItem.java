/*
 * Shows a small, non-interactive Google map that follows a track. Live messages go through
 * updateMap, which draws one polyline segment per tracking point and keeps a bounded number of
 * segments. redrawMap rebuilds the track from stored log entries through a MapPopulator and then a
 * RedrawMapTask. Messages that arrive while the populator runs wait in a queue until a later
 * updateMap call drains them. lastCoordinates links the calls, since each segment starts there,
 * and the host must forward the lifecycle calls to keep the MapView in step.
 */
package com.taltanex.sportler.view.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.DetailMapActivity;
import com.taltanex.sportler.HistoryDetailMapActivity;
import com.taltanex.sportler.R;
import com.taltanex.sportler.fragments.viewpopulator.MapPopulator;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.tooling.PermissionToolsKt;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

public class MapItem {
    private static final String TAG = MapItem.class.getSimpleName();

    /**
     * Segments in drawing order with the oldest at the head, so trimming removes the oldest first.
     */
    private final Queue<Polyline> polyLines = new ArrayDeque<>();
    private Activity activity;
    /**
     * End of the last drawn segment. While null, the next point starts a line without drawing a
     * segment.
     */
    private LatLng lastCoordinates;
    private MapView map;
    private GoogleMap googleMap;
    private final int lineColor;
    /**
     * Set when enableLocation could not apply its value; updateMap retries once it already has a
     * previous point.
     */
    private boolean shouldReEnableLocation = false;
    private HistoryEntryData historyEntryData;
    private final MapMode mapMode;
    private MapPopulator mapPopulator;
    /**
     * Live messages held back while a redraw is running, kept in arrival order.
     */
    private final Queue<TrackStatisticsMessage> cacheForMapWhileRedrawing = new ArrayDeque<>();

    public MapItem(Activity activity, Bundle savedInstanceState, ViewGroup rootView, MapMode mapMode) {
        this.activity = activity;
        this.lineColor = ContextCompat.getColor(activity, R.color.mapLineColor);
        this.mapMode = mapMode;
        setupMapView(savedInstanceState, rootView);
    }

    public void setHistoryEntryData(HistoryEntryData dataBlob) {
        this.historyEntryData = dataBlob;
    }

    private void setupMapView(Bundle savedInstanceState, ViewGroup rootView) {
        RelativeLayout mapLayout = rootView.findViewById(R.id.mapItem);

        map = mapLayout.findViewById(R.id.liveCardMap);
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle("mapState");
        }
        // MapView needs onCreate before getMapAsync and before the lifecycle calls forwarded
        // further down.
        map.onCreate(mapViewBundle);

        // The map arrives asynchronously. Until then googleMap is null, the drawing and camera
        // methods do nothing, and enableLocation only sets the retry flag.
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onMapReady(GoogleMap googleMap) {
                MapItem.this.googleMap = googleMap;
                MapItem.this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                // Gestures are off so the small map stays fixed; taps go to the touch interceptor
                // button instead.
                MapItem.this.googleMap.getUiSettings().setAllGesturesEnabled(false);
                MapItem.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                // The start camera depends on the unit system: metric starts over Europe, imperial
                // over the USA. No other case moves the camera.
                switch (Configuration.unitTypeGeneral) {
                    case Metric:
                        MapItem.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(Configuration.GUI_MAP_START_LOCATION_EUROPE));
                        break;
                    case Imperial:
                        MapItem.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(Configuration.GUI_MAP_START_LOCATION_USA));
                        break;
                }
            }
        });

        // A button laid over the map takes taps and opens the full map for the current mode; in
        // Trim mode a tap does nothing.
        ImageButton imageButton = mapLayout.findViewById(R.id.touch_interceptor);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mapMode) {
                    case Live:
                        Intent liveCardDetailMap = new Intent(activity, DetailMapActivity.class);
                        // lastCoordinates is still null if no position has arrived yet, and it is
                        // passed as it is.
                        liveCardDetailMap.putExtra("COORDINATES", lastCoordinates);
                        activity.startActivity(liveCardDetailMap);
                        break;
                    case History:
                        Intent historyCardDetailMap = new Intent(activity, HistoryDetailMapActivity.class);
                        // Without history data nothing is started, so a tap before
                        // setHistoryEntryData is ignored.
                        if (historyEntryData != null) {
                            historyCardDetailMap.putExtra("DATAKEY", historyEntryData);
                            activity.startActivity(historyCardDetailMap);
                        }
                        break;
                }
            }
        });
    }

    public void updateMap(TrackStatisticsMessage trackStatisticsMessage) {

        // Each message is queued first, so arrival order is kept whether or not a redraw is
        // running.
        cacheForMapWhileRedrawing.add(trackStatisticsMessage);

        // while the map was redrawing, data went queue up which are processed then
        while (!isRedrawingMap() && !cacheForMapWhileRedrawing.isEmpty()) {
            TrackStatisticsMessage message = cacheForMapWhileRedrawing.remove();

            LatLng newCoordinates = new LatLng(message.getLatitude(), message.getLongitude());

            // The first point after startup or reset only moves the camera and turns location on,
            // because a segment needs two points. With messages A then B, A draws nothing and B
            // draws the segment A–B.
            if (lastCoordinates == null) {
                enableLocation(true);
                animateCamera(true, newCoordinates);
            } else {
                animateCamera(true, newCoordinates);
                // This must run before lastCoordinates is overwritten below, because the segment
                // starts at the old point.
                addMapLine(message);

                // A location-layer change that failed earlier is retried here, always as enable.
                if (shouldReEnableLocation) {
                    shouldReEnableLocation = false;
                    enableLocation(true);
                }
            }
            lastCoordinates = newCoordinates;

        }
    }

    /**
     * The populator processes the entries, and its postExecute hands the result to a RedrawMapTask
     * that draws them. Polylines already drawn are not cleared here.
     */
    public void redrawMap(List<LogEntry> logEntries) {
        mapPopulator = new MapPopulator() {
            @Override
            public void preExecute() {

            }

            @Override
            public void postExecute(LogEntry... result) {

                MapItem.RedrawMapTask redrawMapTask = new MapItem.RedrawMapTask();
                redrawMapTask.execute(result);
            }
        };
        mapPopulator.execute(logEntries);
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            map.onSaveInstanceState(outState);
        }
    }

    /**
     * Only the populator is checked, so this turns false once its postExecute has handed off to
     * RedrawMapTask.
     */
    private boolean isRedrawingMap() {
        return mapPopulator != null && mapPopulator.isRunning();
    }

    /**
     * When animate is true the camera also zooms to the configured level; when false it keeps the
     * zoom. Every caller here passes true.
     */
    private void animateCamera(boolean animate, LatLng latLng) {
        if (googleMap != null) {
            if (animate) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Configuration.MAP_ZOOM_LEVEL_ZOOMED));
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    private void addMapLine(LogEntry logEntry) {
        addMapLine(logEntry.getLogType(), new LatLng(logEntry.getLatitude(), logEntry.getLongitude()));
    }

    private void addMapLine(TrackStatisticsMessage trackStatisticsMessage) {
        addMapLine(trackStatisticsMessage.getLogType(), new LatLng(trackStatisticsMessage.getLatitude(), trackStatisticsMessage.getLongitude()));
    }

    /**
     * Only Tracking entries add a segment, but every call still runs the trim loop.
     */
    private void addMapLine(LogEntryType logType, LatLng latLng) {
        if (googleMap == null) {
            return;
        }

        switch (logType) {
            case Tracking:
                Polyline polyLine = googleMap.addPolyline(this.getPolylineOptions(latLng));
                polyLines.add(polyLine);
                break;
            default:
                break;
        }

        // With a limit of N, adding segment N+1 removes the oldest one from both the queue and the
        // map.
        while (!(polyLines.size() <= Configuration.GUI_LIVE_MAP_POSITIONS_TO_DISPLAY)) {
            Polyline line = polyLines.remove();
            line.remove();
        }
    }

    /**
     * The segment runs from lastCoordinates to the new point, 10 px wide and geodesic. With no
     * previous point the options hold no points.
     */
    private PolylineOptions getPolylineOptions(LatLng newLocLatLng) {
        PolylineOptions polylineOptions = new PolylineOptions();

        if (lastCoordinates != null) {
            polylineOptions.width(10)
                    .add(new LatLng(lastCoordinates.latitude, lastCoordinates.longitude))
                    .add(new LatLng(newLocLatLng.latitude, newLocLatLng.longitude))
                    .color(lineColor)
                    .geodesic(true)
                    .clickable(true);
        }
        return polylineOptions;
    }

    public void onResume() {
        // Resume the MapView first; enableLocation then either turns on the location dot or sets
        // the retry flag if the map or permission is missing.
        map.onResume();
        enableLocation(true);
    }

    public void onPause() {
        enableLocation(false);
        map.onPause();
    }

    public void onDestroy() {
        // MapView.onDestroy is posted to the main looper, so it runs after this method returns,
        // while the map is cleared right away.
        new Handler(Looper.getMainLooper()).post(() -> map.onDestroy());

        // if there is no map yet there is nothing to do here
        if (googleMap != null) {
            // Location is switched off before the map is cleared.
            enableLocation(false);
            googleMap.clear();
        }
        // After this the tap handler and enableLocation have no activity to use, so they are not
        // meant to run again.
        activity = null;
    }

    @SuppressLint("MissingPermission")
    private void enableLocation(boolean locationEnabled) {
        // A failed call of either value sets shouldReEnableLocation.
        if (PermissionToolsKt.isLocationPermissionsGranted(activity)) {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(locationEnabled);
                return;
            }
        }
        // no permission or no map yet, so retry later
        shouldReEnableLocation = true;
    }

    /**
     * Clears drawn segments, queued messages and the last point, so the next updateMap begins a
     * new line without a connecting segment.
     */
    public void reset() {
        this.polyLines.clear();
        if (googleMap != null) {
            googleMap.clear();
        }
        this.lastCoordinates = null;
        this.cacheForMapWhileRedrawing.clear();
    }

    /**
     * doInBackground returns its input unchanged. The drawing happens in onPostExecute, which runs
     * on the main thread where map calls are made.
     */
    private class RedrawMapTask extends AsyncTask<LogEntry, Void, LogEntry[]> {


        @Override
        protected LogEntry[] doInBackground(LogEntry... logEntries) {
            return logEntries;
        }

        @Override
        protected void onPostExecute(LogEntry... logEntries) {
            // Start with no previous point so the first entry is not joined to the old track end.
            MapItem.this.lastCoordinates = null;

            for (LogEntry logEntry : logEntries) {
                MapItem.this.addMapLine(logEntry);
                // This is set after addMapLine, so each segment runs from the previous entry to
                // this one.
                MapItem.this.lastCoordinates = new LatLng(logEntry.getLatitude(), logEntry.getLongitude());
            }

            // Empty input leaves lastCoordinates null and the camera unmoved.
            if (MapItem.this.lastCoordinates != null) {
                MapItem.this.animateCamera(true, MapItem.this.lastCoordinates);
            }
        }

        @Override
        protected void onPreExecute() {

        }
    }
}
