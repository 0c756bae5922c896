/* Stand-in for Google Maps SDK (play-services-maps needs Google Play services' renderer): the map's view.
 * It shows a plain background and hands out its GoogleMap stand-in. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The hosting screen forwards its lifecycle. Nothing is loaded or rendered, so start, resume,
 * pause, stop and low memory have nothing to do; the saved state holds the camera.
 */
public class MapView extends FrameLayout {

    private static final String STATE_KEY = "MapViewCamera";
    /** Land colour of a map without tiles. */
    private static final int BACKGROUND_COLOR = 0xffe8e6df;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap googleMap = new GoogleMap(this, mainHandler);
    private boolean destroyed = false;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public void onCreate(Bundle savedInstanceState) {
        Bundle state = savedInstanceState != null ? savedInstanceState.getBundle(STATE_KEY) : null;
        if (state != null)
            googleMap.restoreCamera(state);
    }

    /**
     * Calls back on the main thread, never from within this call. Like the real map, the camera
     * then goes idle once after the map is first shown.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed)
                    return;
                callback.onMapReady(googleMap);
                googleMap.reportIdleLater();
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Drops the map-ready and camera callbacks that have not run yet. */
    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        Bundle state = new Bundle();
        googleMap.saveCamera(state);
        outState.putBundle(STATE_KEY, state);
    }
}
