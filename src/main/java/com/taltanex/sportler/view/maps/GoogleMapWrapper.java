/*
 * Presents a MapView through iMapPresenter: the constructor forwards onCreate and requests the
 * GoogleMap asynchronously, and only when that callback runs are the listeners, UI settings and
 * ClusterManager set up and the queued ready listeners notified. redraw turns a LoggingData path
 * into colored polylines with max-speed and max-altitude markers and fits the camera, while
 * updateMarker, updateStartMarker and updateEndMarker move reusable markers over the path. Shared
 * locations become cluster items whose photos load through Picasso and are drawn by
 * LocationSharingRenderer. Camera listeners keep movement flags and a pending zoom target that the
 * camera and zoom methods read, and onDestroy releases everything.
 */
package com.taltanex.sportler.view.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.events.OnMapIsReadyListener;
import com.taltanex.sportler.shared.events.OnMapPathClickListener;
import com.taltanex.sportler.shared.events.OnMapZoomListener;
import com.taltanex.sportler.shared.interfaces.iMapPresenter;
import com.taltanex.sportler.tooling.BitmapTools;
import com.taltanex.sportler.view.locationsharing.LocationIconClusterItem;
import com.taltanex.sportler.view.locationsharing.MultiDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMapWrapper implements iMapPresenter {

    private final static String TAG = "GoogleMapWrapper";

    /**
     * The host must forward its lifecycle through onStart, onResume, onPause, onStop, onDestroy,
     * onSaveInstanceState and onLowMemory; the field is null after onDestroy.
     */
    private MapView map;
    /**
     * Null until the async map callback runs and again after onDestroy, so code that can run
     * before the map is ready has to check it.
     */
    private GoogleMap googleMap;
    private GoogleMap.InfoWindowAdapter infoWindowAdapter;
    /**
     * Created inside the map callback, so it is null until the map is ready; the location-sharing
     * methods return early while it is null.
     */
    private ClusterManager<LocationIconClusterItem> mClusterManager;
    /**
     * Guards isMapReady and onMapIsReadyListenerList together, so a listener added around the
     * ready callback is either queued before the flush or called directly, and is not dropped.
     */
    private final Object lockObject = new Object();
    private List<OnMapIsReadyListener> onMapIsReadyListenerList = new ArrayList<OnMapIsReadyListener>();
    /**
     * The update methods also read this without the lock and drop calls that arrive before the map
     * exists.
     */
    private boolean isMapReady = false;

    private MarkerOptions markerOptions = new MarkerOptions();
    private Marker mainMarker;
    private MarkerOptions startMarkerOptions = new MarkerOptions();
    private Marker startMarker;
    private MarkerOptions endMarkerOptions = new MarkerOptions();
    private Marker endMarker;

    private int bottomPadding = 0;
    private int topPadding = 0;
    private int cameraBoundsPadding = 0;
    /**
     * Set by the move-started callback and cleared on idle or in clear(); together with
     * mapMovementReason it lets moveCamera and animateCamera avoid cutting short an animation
     * started from code.
     */
    private boolean isMapMovementOnGoing = false;
    /**
     * -1 while the camera is idle, otherwise the reason code passed to onCameraMoveStarted.
     */
    private int mapMovementReason = -1;
    /**
     * Null until the first idle event, which makes that first idle recluster and report the zoom.
     */
    private CameraPosition mPreviousCameraPosition = null;
    /**
     * Float.MIN_VALUE is the sentinel for no pending zoom; setZoomLevel stores its target here so
     * getZoomLevel reports it while the animation still runs, and idle resets it.
     */
    private float targetZoomLevel = Float.MIN_VALUE;

    /**
     * The path last drawn by redraw, which map clicks search; null after clear() or when redraw
     * got no data.
     */
    private List<LogEntry> logEntryList;
    private OnMapPathClickListener onMapPathClickListener;
    /**
     * One cluster item per location-sharing entry id, so a new update for the same id replaces the
     * old item instead of adding a duplicate.
     */
    private Map<String, LocationIconClusterItem> locationSharingClusterItemMap = new HashMap<>();
    /**
     * Picasso keeps its Target only weakly, so pending targets are held here until onBitmapLoaded
     * removes them; clear() and onDestroy drop them.
     */
    private List<Target> targetStrongReferenceList = new ArrayList<Target>();
    private OnMapZoomListener onMapZoomListener;

    @Override
    public void setOnMapPathClickListener(OnMapPathClickListener onMapPathClickListener) {
        this.onMapPathClickListener = onMapPathClickListener;
    }

    @Override
    public void setOnMapZoomListener(OnMapZoomListener onMapZoomListener) {
        this.onMapZoomListener = onMapZoomListener;
    }

    /**
     * Reads the padding dimensions in pixels before setupMap, because the map callback applies
     * topPadding and bottomPadding and redraw uses cameraBoundsPadding.
     */
    public GoogleMapWrapper(Bundle savedInstanceState, MapView map, GoogleMap.InfoWindowAdapter infoWindowAdapter) {
        this.map = map;
        this.infoWindowAdapter = infoWindowAdapter;

        Context context = this.map.getContext();
        bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.details_googlemap_bottom_padding);
        topPadding = context.getResources().getDimensionPixelSize(R.dimen.details_googlemap_camera_bounds_padding);
        cameraBoundsPadding = context.getResources().getDimensionPixelSize(R.dimen.details_googlemap_camera_bounds_padding);

        setupMap(savedInstanceState);
    }

    @Override
    public void addOnMapIsReadyListener(OnMapIsReadyListener onMapIsReadyListener) {
        // If the map is already ready the listener runs at once on the caller's thread; otherwise
        // it waits in the list that the map callback flushes.
        synchronized (lockObject) {
            if (isMapReady)
                onMapIsReadyListener.onMapIsReady();
            else
                onMapIsReadyListenerList.add(onMapIsReadyListener);
        }
    }

    /**
     * first mandatory call
     */
    private void setupMap(Bundle savedInstanceState) {
        // MapView needs onCreate before getMapAsync; the callback runs later, so all setup that
        // depends on googleMap happens inside it.
        map.onCreate(savedInstanceState);
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap readyMap) {
                googleMap = readyMap;

                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        // With no known location yet, returning false lets the map run its default
                        // button behavior; otherwise the camera animates to the fix at the
                        // overview zoom and returning true consumes the click.
                        Location myLocation = googleMap.getMyLocation();
                        if (myLocation == null)
                            return false;
                        animateCamera(true, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), Configuration.MAP_ZOOM_LEVEL_OVERVIEW);
                        return true;
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        onMapClickFunctionality(latLng);
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Markers with a title, such as cluster items rendered with one, get an
                        // info window; untitled ones, such as the path markers, count as a click
                        // on the path at their position.
                        if (marker.getTitle() != null && !marker.getTitle().isEmpty()) {
                            // show the default info window for titled markers, then restore the custom adapter
                            googleMap.setInfoWindowAdapter(null);
                            marker.showInfoWindow();
                            if (infoWindowAdapter != null)
                                googleMap.setInfoWindowAdapter(infoWindowAdapter);
                        } else
                            onMapClickFunctionality(marker.getPosition());
                        // Forwarding to the cluster manager's MarkerManager lets its marker
                        // collections see the click; returning true stops the map's default
                        // centering and info window.
                        mClusterManager.getMarkerManager().onMarkerClick(marker);
                        return true;
                    }
                });

                googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int reason) {
                        isMapMovementOnGoing = true;
                        mapMovementReason = reason;
                        // Reason 1 is the gesture reason, so a user drag or pinch over a drawn
                        // path hides the position marker and its info window until setMapMarker
                        // shows it again.
                        if (reason == 1 && logEntryList != null && logEntryList.size() > 0)
                            hideMarker(mainMarker);
                    }
                });

                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Idle ends any movement, so the developer-animation guard in moveCamera
                        // and animateCamera is lifted and the pending zoom target is dropped.
                        isMapMovementOnGoing = false;
                        mapMovementReason = -1;
                        targetZoomLevel = Float.MIN_VALUE;

                        CameraPosition currentPosition = googleMap.getCameraPosition();
                        // Reclustering only on a zoom change avoids the work on plain pans; for
                        // example going from zoom 12 to 14 reclusters and reports 14, while a pan
                        // at 14 only stores the new position.
                        if (mPreviousCameraPosition == null || mPreviousCameraPosition.zoom != currentPosition.zoom) {
                            mClusterManager.cluster();
                            if (onMapZoomListener != null)
                                onMapZoomListener.onMapZoomChanged(currentPosition.zoom);
                        }
                        mPreviousCameraPosition = currentPosition;
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Passes info window clicks on to the cluster manager's marker
                        // collections.
                        mClusterManager.getMarkerManager().onInfoWindowClick(marker);
                    }
                });

                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                // Side padding is a fixed 16 pixels; top and bottom come from the dimensions read
                // in the constructor, which moves the map's center and controls away from the
                // screen edges.
                googleMap.setPadding(16, topPadding, 16, bottomPadding);
                if (infoWindowAdapter != null)
                    googleMap.setInfoWindowAdapter(infoWindowAdapter);

                // The manager must exist before LocationSharingRenderer is built, since the
                // renderer's constructor passes mClusterManager to its super class.
                mClusterManager = new ClusterManager<>(map.getContext(), googleMap);
                mClusterManager.setRenderer(new LocationSharingRenderer());
                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LocationIconClusterItem>() {
                    @Override
                    public boolean onClusterClick(Cluster<LocationIconClusterItem> cluster) {
                        // Zoom in the cluster. Need to create LatLngBounds and including all the cluster items
                        // inside of bounds, then animate to center of the bounds.

                        // Create the builder to collect all essential cluster items for the bounds.
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        // Every item position is included, so the bounds cover the whole cluster
                        // before the camera zooms to it with 300 pixels of padding.
                        for (ClusterItem item : cluster.getItems()) {
                            builder.include(item.getPosition());
                        }
                        // An exception from building the bounds or animating is recorded to
                        // Crashlytics and printed instead of propagating; the click is consumed
                        // either way.
                        try {
                            // Get the LatLngBounds
                            final LatLngBounds bounds = builder.build();

                            // Animate camera to the bounds
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 300));
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        return true;
                    }
                });

                // First clustering pass over whatever items are present.
                mClusterManager.cluster();

                // The ready flag flips under the same lock that addOnMapIsReadyListener uses, and
                // the queue is then emptied so each waiting listener is called once.
                synchronized (lockObject) {
                    isMapReady = true;
                    if (onMapIsReadyListenerList.size() > 0) {
                        for (OnMapIsReadyListener readyListener : onMapIsReadyListenerList) {
                            readyListener.onMapIsReady();
                        }
                        onMapIsReadyListenerList.clear();
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        // Each lifecycle forward is skipped once onDestroy has nulled the MapView.
        if (map != null)
            map.onStart();
    }

    @Override
    public void onResume() {
        if (map != null)
            map.onResume();
    }

    @Override
    public void onPause() {
        if (map != null)
            map.onPause();
    }

    @Override
    public void onStop() {
        if (map != null)
            map.onStop();
    }

    @Override
    public void onDestroy() {
        // Clearing the ready flag first makes updateMarker and the start and end marker updates
        // ignore calls from here on.
        isMapReady = false;

        onMapPathClickListener = null;
        onMapZoomListener = null;

        if (onMapIsReadyListenerList != null) {
            onMapIsReadyListenerList.clear();
            onMapIsReadyListenerList = null;
        }

        // Cluster items are cleared before the map is released, so the manager no longer holds the
        // item references.
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager = null;
        }

        if (locationSharingClusterItemMap != null) {
            locationSharingClusterItemMap.clear();
            locationSharingClusterItemMap = null;
        }

        if (targetStrongReferenceList != null) {
            targetStrongReferenceList.clear();
            targetStrongReferenceList = null;
        }

        // Listeners are detached before the map contents are cleared and the MapView destroyed, so
        // the map no longer reaches this wrapper through them.
        if (googleMap != null) {
            googleMap.setOnMyLocationButtonClickListener(null);
            googleMap.setOnMapClickListener(null);
            googleMap.setOnMarkerClickListener(null);
            googleMap.setOnCameraMoveStartedListener(null);
            googleMap.setOnCameraIdleListener(null);
            googleMap.setOnInfoWindowClickListener(null);
            googleMap.clear();
            googleMap.setInfoWindowAdapter(null);
            googleMap = null;
        }
        infoWindowAdapter = null;
        markerOptions = null;
        mainMarker = null;
        startMarkerOptions = null;
        startMarker = null;
        endMarkerOptions = null;
        endMarker = null;
        // MapView.onDestroy comes last, after everything that used the map has been released.
        if (map != null) {
            map.onDestroy();
            map = null;
        }

        if (logEntryList != null)
            logEntryList = null;

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (map != null)
            map.onSaveInstanceState(bundle);
    }

    @Override
    public void onLowMemory() {
        if (map != null)
            map.onLowMemory();
    }

    /**
     * Finds the log entry closest to the clicked position (within 50 km) in the background
     * and reports its index to the path click listener.
     */
    private void onMapClickFunctionality(LatLng latLng) {
        // There is nothing to search without a drawn path, so clicks before redraw or after
        // clear() are ignored.
        if (logEntryList == null || logEntryList.isEmpty())
            return;

        // The nearest-point scan runs on an AsyncTask worker so a long path does not block the UI
        // thread; onPostExecute delivers the result on the UI thread.
        new AsyncTask<LatLng, Void, LogEntry>() {
            @Override
            protected LogEntry doInBackground(LatLng... latLngs) {

                LatLng centerLatLng = latLngs[0];

                LogEntry resultEntry = null;
                // Location.distanceBetween writes the distance in meters into element 0 of this
                // one-element array, which is reused for every point.
                float distance[] = new float[1];
                float currentDistance = Float.MAX_VALUE;
                if (logEntryList != null) {
                    int listSize = logEntryList.size();
                    for (int i = 0; i < listSize; i++) {
                        LogEntry logEntry = logEntryList.get(i);

                        Location.distanceBetween(centerLatLng.latitude, centerLatLng.longitude, logEntry.getLatitude(), logEntry.getLongitude(), distance);
                        // Points more than 50,000 m away are skipped, so a click far from the
                        // whole path gives null and no callback; for example, a click 3 km from
                        // one point and 60 km from all the others selects that point.
                        if (distance[0] > 50000) // 50km
                            continue;

                        // Strictly less keeps the first of several equally distant points.
                        if (distance[0] < currentDistance) {
                            resultEntry = logEntry;
                            currentDistance = distance[0];
                        }
                    }
                }

                return resultEntry;
            }

            @Override
            protected void onPostExecute(LogEntry logEntry) {
                if (logEntry != null && logEntryList != null) {
                    // The listener gets the point's index in the current list, found with indexOf,
                    // that is, by equals.
                    int position = logEntryList.indexOf(logEntry);
                    if (onMapPathClickListener != null)
                        onMapPathClickListener.onMapPathClick(position);
                }
            }
        }.execute(latLng);
    }

    private Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        paint.setStyle(Paint.Style.STROKE);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);

        return resultBitmap;
    }

    @Override
    public void redraw(LoggingData loggingData, boolean redrawOnlyActiveData, boolean centerBounds, boolean keepCameraPosition) {
        clear();

        // Stored before the empty check; clear() above has already removed the previous polylines
        // and markers.
        List<LogEntry> list = loggingData.getData(redrawOnlyActiveData);
        logEntryList = list;
        if (list == null || logEntryList.size() == 0)
            return;

        LatLng maxSpeedLatLng = null;
        // maxSpeed starts at Float.MIN_VALUE, the smallest positive float, so a speed of 0 never
        // becomes the maximum, while maxAltitude starts at -Double.MAX_VALUE so any altitude, even
        // a negative one, can win.
        float maxSpeed = Float.MIN_VALUE;
        LatLng maxAltitudeLatLng = null;
        double maxAltitude = -Double.MAX_VALUE;
        int trimStartIndex = loggingData.getStartPointIndex();
        int color = ContextCompat.getColor(map.getContext(), R.color.colorPrimary);
        // When a trim start is set and the full data is drawn, points before the first StartPoint
        // use the very light color; StartPoint switches to the primary color and EndPoint back to
        // very light, so the trimmed part stands out.
        if (trimStartIndex != -1 && !redrawOnlyActiveData)
            color = ContextCompat.getColor(map.getContext(), R.color.colorPrimaryVeryLight);

        LatLngBounds.Builder builder = LatLngBounds.builder();
        PolylineOptions lineOptions = null;
        // The previous type starts as NotTracking, so the first Tracking point opens a fresh
        // polyline.
        LogEntryType previousLogEntryType = LogEntryType.NotTracking;
        int trackPoints = 0;
        for (LogEntry point : logEntryList) {
            // StartPoint and EndPoint close the current line and open a new one in the new color
            // that begins at their position; they are not added to the bounds or statistics and do
            // not change previousLogEntryType.
            if (point.getLogType() == LogEntryType.StartPoint) {
                color = ContextCompat.getColor(map.getContext(), R.color.colorPrimary);
                if (lineOptions != null)
                    googleMap.addPolyline(lineOptions);
                lineOptions = getPolylineOptions(color);
                lineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                continue;
            } else if (point.getLogType() == LogEntryType.EndPoint) {
                color = ContextCompat.getColor(map.getContext(), R.color.colorPrimaryVeryLight);
                if (lineOptions != null)
                    googleMap.addPolyline(lineOptions);
                lineOptions = getPolylineOptions(color);
                lineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                continue;
            } else if (point.getLogType() == LogEntryType.Tracking && previousLogEntryType == LogEntryType.NotTracking) {
                if (lineOptions != null)
                    googleMap.addPolyline(lineOptions);
                lineOptions = getPolylineOptions(color);
            }

            // A MergePoint only closes the current line; its own position is never drawn, and
            // previousLogEntryType keeps the type from before it.
            if (point.getLogType() == LogEntryType.MergePoint) {
                if (lineOptions != null)
                    googleMap.addPolyline(lineOptions);
                lineOptions = getPolylineOptions(color);
            } else {
                previousLogEntryType = point.getLogType();

                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                // Covers points that come before any line was opened, for example NotTracking
                // points at the very start, which are drawn as well.
                if (lineOptions == null)
                    lineOptions = getPolylineOptions(color);
                lineOptions.add(latLng);
                builder.include(latLng);

                // Only points from the fifth counted one onward are compared; for example, with
                // speeds 9, 8, 7 and 6 on the first four points and 5 on the fifth, the first
                // maximum is 5 at the fifth point.
                trackPoints++;
                // check if in the beginning to remove jitter in the calculation.
                if (trackPoints >= 5) {
                    if (point.getSpeed() > maxSpeed) {
                        maxSpeedLatLng = latLng;
                        maxSpeed = point.getSpeed();
                    }

                    if (point.getAltitude() > maxAltitude) {
                        maxAltitudeLatLng = latLng;
                        maxAltitude = point.getAltitude();
                    }
                }
            }
        }
        // The last open line is added after the loop, because inside it a line is only added when
        // the next one begins.
        googleMap.addPolyline(lineOptions);

        if (maxSpeedLatLng != null)
            addMaxSpeedMarker(maxSpeedLatLng);
        if (maxAltitudeLatLng != null)
            addMaxAltitudeMarker(maxAltitudeLatLng);

        // With keepCameraPosition the camera stays where it is; otherwise the bounds of all
        // counted path points are fitted.
        if (!keepCameraPosition) {
            LatLngBounds bounds = builder.build();
            // centerBounds animates to the bounds; the other branch moves at once and passes the
            // display size explicitly, a form the SDK accepts even before the map view has been
            // laid out.
            if (centerBounds) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, cameraBoundsPadding));
            } else {
                DisplayMetrics metrics = map.getResources().getDisplayMetrics();
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, cameraBoundsPadding);
                googleMap.moveCamera(cameraUpdate);
            }
        }
    }

    private void addMaxSpeedMarker(LatLng latLng) {
        addClickableMarker(latLng, R.drawable.ic_map_marker_speedometer);
    }

    private void addMaxAltitudeMarker(LatLng latLng) {
        addClickableMarker(latLng, R.drawable.ic_map_marker_mountain);
    }

    /**
     * Skipped while the map is not ready. These markers have no title, so the marker click
     * listener treats a click on one as a path click, and the icon is centered on the position by
     * the 0.5, 0.5 anchor.
     */
    private void addClickableMarker(LatLng latLng, int iconId) {
        if (googleMap == null)
            return;

        Drawable markerIcon = ContextCompat.getDrawable(map.getContext(), iconId);
        BitmapDescriptor markerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapTools.getBitmap(markerIcon));
        googleMap.addMarker(new MarkerOptions().position(latLng).icon(markerBitmapDescriptor).anchor(0.5f, 0.5f));
    }

    /**
     * Every path segment shares these settings (10 pixels wide, geodesic, not clickable), so only
     * the color differs.
     */
    private PolylineOptions getPolylineOptions(int lineColor) {
        PolylineOptions lineOptions = new PolylineOptions();
        lineOptions.width(10);
        lineOptions.color(lineColor);
        lineOptions.geodesic(true);
        lineOptions.clickable(false);
        return lineOptions;
    }

    /**
     * The marker is created once and then moved; clear() nulls mainMarker after googleMap.clear()
     * has removed it, so the next call rebuilds it. The zIndex is stored only as the snippet text,
     * for example 42 becomes "42", and does not change the marker's z-order.
     */
    private void setMapMarker(LatLng latLng, int zIndex, boolean animateAppearance) {
        if (mainMarker != null) {
            mainMarker.setPosition(latLng);
            mainMarker.setSnippet(String.valueOf(zIndex));
            if (animateAppearance)
                showMarker(mainMarker);
        } else {
            Drawable markerIcon = ContextCompat.getDrawable(map.getContext(), R.drawable.ic_map_marker_sportler);
            BitmapDescriptor markerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapTools.getBitmap(markerIcon));
            // The anchor 0.5, 1.0 puts the icon's bottom center on the position, and the shared
            // markerOptions object is reused on each rebuild with the new position.
            markerOptions.position(latLng).icon(markerBitmapDescriptor).anchor(0.5f, 1.0f);
            mainMarker = googleMap.addMarker(markerOptions);
            mainMarker.setSnippet(String.valueOf(zIndex));
            if (animateAppearance)
                showMarker(mainMarker);
        }
    }

    /**
     * Same create-or-move pattern as setMapMarker for the trim start icon, anchored at its center.
     */
    private void setStartMapMarker(LatLng latLng, int zIndex, boolean animateAppearance) {
        if (startMarker != null) {
            startMarker.setPosition(latLng);
            startMarker.setSnippet(String.valueOf(zIndex));
            if (animateAppearance)
                showMarker(startMarker);
        } else {
            Drawable markerIcon = ContextCompat.getDrawable(map.getContext(), R.drawable.ic_map_marker_trimming_start);
            BitmapDescriptor markerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapTools.getBitmap(markerIcon));
            startMarkerOptions.position(latLng).icon(markerBitmapDescriptor).anchor(0.5f, 0.5f);
            startMarker = googleMap.addMarker(startMarkerOptions);
            startMarker.setSnippet(String.valueOf(zIndex));
            if (animateAppearance)
                showMarker(startMarker);
        }
    }

    /**
     * Same create-or-move pattern for the trim end icon, also anchored at its center.
     */
    private void setEndMapMarker(LatLng latLng, int zIndex, boolean animateAppearance) {
        if (endMarker != null) {
            endMarker.setPosition(latLng);
            endMarker.setSnippet(String.valueOf(zIndex));
            if (animateAppearance)
                showMarker(endMarker);
        } else {
            Drawable markerIcon = ContextCompat.getDrawable(map.getContext(), R.drawable.ic_map_marker_trimming_end);
            BitmapDescriptor markerBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapTools.getBitmap(markerIcon));
            endMarkerOptions.position(latLng).icon(markerBitmapDescriptor).anchor(0.5f, 0.5f);
            endMarker = googleMap.addMarker(endMarkerOptions);
            endMarker.setSnippet(String.valueOf(zIndex));
            if (animateAppearance)
                showMarker(endMarker);
        }
    }

    /**
     * Showing also opens the marker's info window; hiding closes it before making the marker
     * invisible.
     */
    private void showMarker(Marker marker) {
        if (marker != null) {
            marker.setVisible(true);
            marker.showInfoWindow();
        }
    }

    private void hideMarker(Marker marker) {
        if (marker != null) {
            marker.hideInfoWindow();
            marker.setVisible(false);
        }
    }

    /**
     * Ignored while an animation started from code, such as a cluster zoom or setZoomLevel, is
     * running, so position updates do not cut it short; also does nothing before the map is ready.
     */
    private void moveCamera(boolean doZoom, LatLng latLng, float zoomLevel) {
        if (isMapMovementOnGoing && mapMovementReason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
            return;

        if (googleMap == null)
            return;

        if (doZoom)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        else
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Animated counterpart of moveCamera with the same guards; with doZoom false it only recenters
     * and keeps the current zoom.
     */
    private void animateCamera(boolean doZoom, LatLng latLng, float zoomLevel) {
        if (isMapMovementOnGoing && mapMovementReason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
            return;

        if (googleMap == null)
            return;

        if (doZoom)
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        else
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * Returns Float.MIN_VALUE without a map; during a setZoomLevel animation it reports the
     * target, for example 15 while the camera is still passing through 13.4.
     */
    @Override
    public float getZoomLevel() {
        if (googleMap == null)
            return Float.MIN_VALUE;

        return targetZoomLevel != Float.MIN_VALUE ? targetZoomLevel : googleMap.getCameraPosition().zoom;
    }

    @Override
    public void setZoomLevel(float zoom) {
        // An equal zoom does nothing; a running animation started from code is stopped first so
        // the zoom animation can start at once, and idle later clears targetZoomLevel.
        if (googleMap != null) {
            if (zoom == googleMap.getCameraPosition().zoom)
                return;

            if (isMapMovementOnGoing && mapMovementReason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
                googleMap.stopAnimation();

            targetZoomLevel = zoom;
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
        }
    }

    @Override
    public void clear() {
        // googleMap.clear() removes all polylines and markers, so the marker references are nulled
        // below to force recreation; after stopAnimation the movement flag is reset here as well.
        if (googleMap != null) {
            googleMap.clear();
            googleMap.stopAnimation();
            isMapMovementOnGoing = false;
        }
        logEntryList = null;
        if (targetStrongReferenceList != null)
            targetStrongReferenceList.clear();

        mainMarker = null;
        startMarker = null;
        endMarker = null;
    }

    @Override
    public void updateMarker(LatLng latLng, boolean appearanceAnimation, int zIndex, boolean useMoveAnimation) {
        // -1 means keep the current zoom.
        updateMarker(latLng, appearanceAnimation, zIndex, useMoveAnimation, -1);
    }

    @Override
    public void updateMarker(LatLng latLng, boolean appearanceAnimation, int zIndex, boolean useMoveAnimation, float zoom) {
        // Calls made before the map callback are dropped, not queued.
        if (!isMapReady)
            return;

        if (appearanceAnimation) {
            List<LogEntry> list = logEntryList;
            // The marker is moved only when appearanceAnimation is set, and its info window is
            // shown only if a path is drawn.
            boolean exists = list != null && list.size() > 0;
            setMapMarker(latLng, zIndex, exists); // show the marker's info window only when a path exists
        }

        // -1 means no zoom change; for example zoom 16 gives newLatLngZoom at 16, while -1 only
        // recenters at the current zoom. The camera moves whether or not the marker was updated.
        boolean zoomValue = zoom == -1 ? false : true;
        if (useMoveAnimation)
            animateCamera(zoomValue, latLng, zoom);
        else
            moveCamera(zoomValue, latLng, zoom);
    }

    /**
     * Ignored until the map is ready.
     */
    public void updateStartMarker(LatLng latLng, int zIndex, boolean animateAppearance) {
        if (!isMapReady)
            return;
        setStartMapMarker(latLng, zIndex, animateAppearance);
    }

    public void updateEndMarker(LatLng latLng, int zIndex, boolean animateAppearance) {
        if (!isMapReady)
            return;
        setEndMapMarker(latLng, zIndex, animateAppearance);
    }

    @Override
    public void updateLocationSharingMarker(final LocationSharingEntryData locationSharingEntryData) {

        // Nothing is shown before the map callback has created the cluster manager, or after
        // onDestroy.
        if (mClusterManager == null)
            return;

        // if we already have a cluster icon - we reuse
        if (locationSharingClusterItemMap.containsKey(locationSharingEntryData.getId())) {
            // An existing entry keeps its loaded bitmap, so the item is rebuilt with the new data
            // without loading the photo again.
            LocationIconClusterItem oldLocationSharingClusterItem = locationSharingClusterItemMap.get(locationSharingEntryData.getId());
            mClusterManager.removeItem(oldLocationSharingClusterItem);
            mClusterManager.cluster();
            Bitmap bitmap = oldLocationSharingClusterItem.getBitmap();

            updateCluster(bitmap, locationSharingEntryData);
        } else {
            // A new entry with a photo loads it asynchronously at the configured icon size;
            // nothing is shown for it until onBitmapLoaded runs, and a failed load adds nothing.
            if (locationSharingEntryData.getPhotoUri() != null) {
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (targetStrongReferenceList != null)
                            targetStrongReferenceList.remove(this);

                        // The target removes itself from the strong list first, so it can be
                        // collected once it has been used.
                        updateCluster(bitmap, locationSharingEntryData);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                if (targetStrongReferenceList != null)
                    targetStrongReferenceList.add(target);

                Picasso.with(map.getContext()).load(locationSharingEntryData.getPhotoUri()).resize(Configuration.SOCIAL_MAP_LOCATION_SHARING_ICON_WIDTH, Configuration.SOCIAL_MAP_LOCATION_SHARING_ICON_HEIGHT).into(target);
            } else {
                // Without a photo, a placeholder account image is used right away.
                Drawable drawable = ContextCompat.getDrawable(map.getContext(), R.drawable.ic_no_account_image_48dp);
                Bitmap bitmap = BitmapTools.getBitmap(drawable);

                updateCluster(bitmap, locationSharingEntryData);
            }
        }
    }

    private void updateCluster(Bitmap bitmap, LocationSharingEntryData locationSharingEntryData) {
        if (mClusterManager == null)
            return;

        // Removing any previous item for the id keeps a single item per id; put then replaces the
        // map entry and cluster() renders again.
        LocationIconClusterItem previousClusterItem = locationSharingClusterItemMap.get(locationSharingEntryData.getId());
        if (previousClusterItem != null)
            mClusterManager.removeItem(previousClusterItem);
        LocationIconClusterItem locationSharingClusterItem = new LocationIconClusterItem(locationSharingEntryData, bitmap);
        mClusterManager.addItem(locationSharingClusterItem);
        locationSharingClusterItemMap.put(locationSharingEntryData.getId(), locationSharingClusterItem);
        mClusterManager.cluster();
    }

    private class LocationSharingRenderer extends DefaultClusterRenderer<LocationIconClusterItem> {

        /**
         * Single items and clusters use separate generators because each holds its own content
         * view, set in the constructor.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(map.getContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(map.getContext());
        private LayoutInflater getLayoutInflater() {
            return LayoutInflater.from(map.getContext());
        }
        private Resources getResources() {
            return map.getResources();
        }
        private final ImageView mImageView;
        private final ImageView mClusterImageView;
        private final int mDimension;

        public LocationSharingRenderer() {
            // The super call needs the map and mClusterManager, so the renderer can only be built
            // after setupMap has assigned both.
            super(map.getContext(), googleMap, mClusterManager);

            // The cluster layout is inflated without a parent, and its image view receives the
            // combined photos.
            View multiProfile = getLayoutInflater().inflate(R.layout.details_map_marker_multi_friends, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterImageView = (ImageView) multiProfile.findViewById(R.id.image);

            mImageView = new ImageView(map.getContext());
            // Single icons are square, mDimension pixels per side, with padding around the photo.
            mDimension = (int) getResources().getDimension(R.dimen.location_sharing_custom_profile_image);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
            int padding = (int) getResources().getDimension(R.dimen.location_sharing_custom_profile_padding);
            mImageView.setPadding(padding, padding, padding, padding);
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(LocationIconClusterItem item, MarkerOptions markerOptions) {
            // Draw a single person.
            // Set the info window to show their name.
            mImageView.setImageBitmap(item.getBitmap());
            // makeIcon renders the current content view, so the same ImageView gets each item's
            // bitmap just before the call.
            Bitmap icon = mIconGenerator.makeIcon();
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
            markerOptions.icon(bitmapDescriptor).title(item.getTitle()).snippet(item.getSnippet()).alpha(item.getAlpha());
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<LocationIconClusterItem> cluster, MarkerOptions markerOptions) {
            // Draw multiple people.

            // skip rendering once the map view has been released
            if (map == null)
                return;

            // At most four photos are combined; for example a cluster of 7 shows 4 photos with 7
            // as the icon text.
            List<Drawable> profilePhotos = new ArrayList<Drawable>(Math.min(4, cluster.getSize()));
            int width = mDimension;
            int height = mDimension;

            for (LocationIconClusterItem p : cluster.getItems()) {
                // Draw maximum 4 user
                if (profilePhotos.size() == 4) break;

                Drawable drawable = new BitmapDrawable(getResources(), p.getBitmap());
                drawable.setBounds(0, 0, width, height);
                // Item alpha from 0 to 1 maps to 0 to 255; for example 0.5 becomes 127.
                drawable.setAlpha((int)(255f * p.getAlpha()));
                profilePhotos.add(drawable);
            }
            MultiDrawable multiDrawable = new MultiDrawable(profilePhotos);
            multiDrawable.setBounds(0, 0, width, height);

            mClusterImageView.setImageDrawable(multiDrawable);
            // The text given to makeIcon is the full item count, not the number of photos drawn.
            Bitmap icon = mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
            markerOptions.icon(bitmapDescriptor);
        }

        /**
         * Any two items close together merge into a cluster, instead of the renderer's default
         * minimum cluster size.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }
    }
}
