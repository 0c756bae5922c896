/*
 * Shows one recorded session's track on a map, with a seek-bar chart for moving along it and an
 * info window with time, speed and altitude for the selected point. onCreate reads the
 * HistoryEntryData extra, fills in the date and the start and end times, and wires the seek bar,
 * the info window and path taps to the map wrapper. Through a listener passed to
 * addOnMapIsReadyListener it places a continent-level start view and loads the session's data
 * asynchronously. updateData then stores that data, redraws the track, places the marker and
 * initializes the seek bar. The listeners share loggingData, currentIndex and seekBarIsZoomed, and
 * the lifecycle methods pass each call on to the map wrapper and the seek bar.
 */
package com.taltanex.sportler;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.events.OnMapIsReadyListener;
import com.taltanex.sportler.shared.events.OnSeekBarChangeEventListener;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.maps.GoogleMapWrapper;
import com.taltanex.sportler.view.maps.MapMode;
import com.taltanex.sportler.view.maps.SeekBarChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity holding the GoogleMap to show map details of a track log.
 */
public class HistoryDetailMapActivity extends ServiceBindingActivity
{
    /**
     * Intent extra key under which callers must put the HistoryEntryData; onCreate reads it with
     * extras.get and casts it.
     */
    public static final  String EXTRADATA_ENTRY_DATA = "DATAKEY"; //$NON-NLS$

    private static final String TAG                  = HistoryDetailMapActivity.class.getSimpleName();

    /**
     * Cleared in onPause and set again when the logger service connects.
     */
    private final AtomicBoolean     isActivityInFocus    = new AtomicBoolean(false);
    /**
     * Null until updateData receives non-empty data, and null again after onDestroy; the info
     * window and the path-tap listener check for null before using it.
     */
    private       LoggingData       loggingData;
    /**
     * Last index chosen on the seek bar; onZoomChanged puts the marker back on this point.
     */
    private       int               currentIndex         = 0;
    /**
     * Mirrors the seek bar's zoom state; render uses it to choose whether the time shows seconds.
     */
    private       boolean           seekBarIsZoomed      = false;

    private GoogleMapWrapper mapPresenter;

    private SeekBarChart mapSeekBar;

    @SuppressWarnings ("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_map);

        Bundle              extras     = getIntent().getExtras();
        // Stays null when the intent has no extras, yet setTimeAndDate and the map-ready listener
        // read it directly, so callers must always supply the extra.
        HistoryEntryData    entryData  = null;

        if (extras != null)
        {
            entryData = (HistoryEntryData) extras.get(EXTRADATA_ENTRY_DATA);
        }

        Bundle bundle = new Bundle();
        bundle.putString("mode", MapMode.History.toString());
        SportlerApplication.firebaseAnalytics.logEvent("datailed_map_entered", bundle);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTimeAndDate(entryData);


        mapSeekBar = new SeekBarChart(findViewById(R.id.seek_bar_chart), MapMode.History);
        mapSeekBar.setOnSeekBarChangeEventListener(new OnSeekBarChangeEventListener() {
            // Map zoom saved when the seek bar zooms in and restored when it zooms out; it starts
            // at 0f.
            private float originalZoomLevel = 0f;

            @Override
            public void onIndexChange(int index, boolean rapidChange)
            {
                // Checks the index against the bounds before reading the entry; the last
                // updateMarker argument is false during rapid scrubbing and true otherwise.
                if ((index >= 0) && (index < loggingData.size(true)))
                {
                    currentIndex = index;
                    LogEntry entry = loggingData.getLogEntry(index, true);
                    LatLng   pos   = new LatLng(entry.getLatitude(), entry.getLongitude());
                    mapPresenter.updateMarker(pos, true, index, !rapidChange);
                }
            }

            @Override
            public void onZoomChanged(boolean zoomedIn)
            {
                seekBarIsZoomed = zoomedIn;
                if (zoomedIn)
                {
                    originalZoomLevel = mapPresenter.getZoomLevel();
                    // The zoom is only raised, never lowered: a map already closer than
                    // MAP_ZOOM_LEVEL_ZOOMED keeps its zoom.
                    if (originalZoomLevel< Configuration.MAP_ZOOM_LEVEL_ZOOMED)
                    {
                        mapPresenter.setZoomLevel(Configuration.MAP_ZOOM_LEVEL_ZOOMED);
                    }
                }
                if (!zoomedIn)
                {
                    mapPresenter.setZoomLevel(originalZoomLevel);
                }

                // Sets the marker again at the current point after each zoom change.
                LogEntry entry = loggingData.getLogEntry(currentIndex, true);
                LatLng   pos   = new LatLng(entry.getLatitude(), entry.getLongitude());
                mapPresenter.updateMarker(pos, true, currentIndex, true);

            }
        });


        MapView mapView = findViewById(R.id.detailsActivityMap);
        // getInfoWindow and getInfoContents return the same view; under the Maps API a non-null
        // result from getInfoWindow replaces the whole window, so getInfoContents is not called
        // then.
        mapPresenter = new GoogleMapWrapper(savedInstanceState, mapView, new GoogleMap.InfoWindowAdapter() {
            private View     infoView;
            private TextView timeTextView;
            private TextView speedValueTextView;
            private TextView speedUnitTextView;
            private TextView altitudeValueTextView;
            private TextView altitudeUnitTextView;


            @Override
            public View getInfoWindow(Marker marker)
            {
                // The view is inflated once, and its text views are looked up once and cached for
                // reuse by every marker.
                if (infoView == null)
                {
                    setUpView();
                }
                render(marker, infoView);
                return infoView;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                if (infoView == null)
                {
                    setUpView();
                }
                render(marker, infoView);
                return infoView;
            }

            private void setUpView()
            {
                infoView = getLayoutInflater().inflate(R.layout.details_map_marker_info_window, null);
                timeTextView         = infoView.findViewById(R.id.timeValue);
                speedValueTextView   = infoView.findViewById(R.id.speedValue);
                speedUnitTextView    = infoView.findViewById(R.id.speedUnit);
                altitudeValueTextView= infoView.findViewById(R.id.altitudeValue);
                altitudeUnitTextView = infoView.findViewById(R.id.altitudeUnit);
            }

            private void render(Marker marker, View view)
            {
                try
                {
                    // The marker snippet carries the entry index as a decimal string. The start
                    // marker uses index -1, which fails the range check, so nothing is filled in.
                    // A non-numeric snippet throws NumberFormatException, which is reported to
                    // Crashlytics, and the view keeps its previous texts.
                    int index = Integer.parseInt(marker.getSnippet());
                    if ((index >= 0) && (loggingData != null) && (index < loggingData.size(true)))
                    {
                        LogEntry entry       = loggingData.getLogEntry(index, true);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(entry.getTime());
                        SimpleDateFormat dateFormat;
                        // A time of 14:05:09 shows as "14.05.09" while the seek bar is zoomed and
                        // "14.05" otherwise.
                        if (seekBarIsZoomed) {
                             dateFormat = new SimpleDateFormat("HH.mm.ss", Locale.getDefault());
                        } else {
                            dateFormat = new SimpleDateFormat("HH.mm", Locale.getDefault());
                        }
                        timeTextView.setText(dateFormat.format(calendar.getTime()));

                        // Speed is converted from the entry's own unit to the display unit and
                        // formatted to one decimal in the default locale, so 12.345 becomes
                        // "12.3".
                        float convertedSpeed = UnitConverter.convert(entry.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, Float.valueOf(entry.getSpeed()));
                        String speedText = String.format("%.1f", convertedSpeed);
                        speedValueTextView.setText(speedText);
                        CharSequence speedUnitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
                        speedUnitTextView.setText(speedUnitText);


                        // Altitude follows the same steps as speed, with its own source unit and
                        // display unit.
                        double convertedAltitude = UnitConverter.convert(entry.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, Double.valueOf(entry.getAltitude()));
                        String altitudeText = String.format("%.1f", convertedAltitude);
                        altitudeValueTextView.setText(altitudeText);

                        CharSequence altitudeUnitText = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
                        altitudeUnitTextView.setText(altitudeUnitText);
                    }
                }
                catch (NumberFormatException e)
                {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // A tap on the drawn path gives the index of the point in the same list the seek bar uses,
        // so the marker and the seek bar stay in step.
        mapPresenter.setOnMapPathClickListener((int index) -> {

            if ((loggingData != null) && (loggingData.size(true) > index))
            {
                // Update the marker position (based on the tapped index in the map point list)
                LogEntry entry = loggingData.getLogEntry(index, true);
                LatLng   pos   = new LatLng(entry.getLatitude(), entry.getLongitude());
                mapPresenter.updateMarker(pos, true, index, true);
                // Update the seek position
                mapSeekBar.updateProgress(index);
            }

        });


        // The lambda needs an effectively final copy because entryData is assigned after its
        // declaration.
        final HistoryEntryData finalEntryData = entryData;
        mapPresenter.addOnMapIsReadyListener(() -> {

                // Set the start location based on unit type
                switch (Configuration.unitTypeGeneral)
                {
                    case Metric:
                        mapPresenter.updateMarker(Configuration.GUI_MAP_START_LOCATION_EUROPE, false, -1, false, Configuration.MAP_ZOOM_LEVEL_CONTINENT);
                        break;
                    case Imperial:
                        mapPresenter.updateMarker(Configuration.GUI_MAP_START_LOCATION_USA, false, -1, false, Configuration.MAP_ZOOM_LEVEL_CONTINENT);
                        break;
                    default:
                        break;
                }

                // On success the marker starts at the first point; on failure the message is only
                // logged, and the map keeps the start view with no track.
                PersistingManager.getInstance().loadTrackingData(this, finalEntryData.getSessionId(), new iDataCallback<LoggingData>() {
                    @Override
                    public void onDataReady(LoggingData result)
                    {
                        updateData(result, 0);
                    }

                    @Override
                    public void onFailed(String message)
                    {
                        Log.e(TAG, "Loading tracking data failed: " + message);
                    }
                });
        });

    }

    /**
     * Both times use the system time format, while the date is taken from the start time only, so
     * a session that runs past midnight shows just its start date.
     */
    private void setTimeAndDate(HistoryEntryData entryData)
    {
        long startTime = entryData.getTimestampStart();
        long endTime   = entryData.getTimestampEnd();
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(startTime);
        Calendar endDate   = Calendar.getInstance();
        endDate.setTimeInMillis(endTime);

        // Get the date and time in the correct format
        java.text.DateFormat  dateFormat    = DateFormat.getMediumDateFormat(this);
        java.text.DateFormat  timeFormat    = DateFormat.getTimeFormat(this);
        String                date          = dateFormat.format(startDate.getTime());
        String                startTimeText = timeFormat.format(startDate.getTime());
        String                endTimeText   = timeFormat.format(endDate.getTime());

        TextView timeStart = (TextView) findViewById(R.id.time_start);
        TextView timeEnd   = (TextView) findViewById(R.id.time_end);
        TextView dateText  = (TextView) findViewById(R.id.date);

        timeStart.setText(startTimeText);
        timeEnd.setText(endTimeText);
        dateText.setText(date);

    }


    @Override
    public void onStart()
    {
        super.onStart();

        // mapPresenter is null only after onDestroy, hence the checks here and in the other
        // lifecycle methods.
        if (mapPresenter != null)
        {
            mapPresenter.onStart();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapPresenter != null)
        {
            mapPresenter.onResume();
        }
        if (mapSeekBar != null)
        {
            mapSeekBar.onResume();
        }
    }

    @Override
    public void onPause()
    {
        // The flag is cleared before the superclass and the views pause.
        isActivityInFocus.set(false);

        super.onPause();

        if (mapPresenter != null)
        {
            mapPresenter.onPause();
        }
        if (mapSeekBar != null)
        {
            mapSeekBar.onPause();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }


    @Override
    public void onDestroy()
    {
        // Releases the wrapper, the seek bar and the track data before the superclass is
        // destroyed; the fields are nulled so later callbacks skip them.
        if (mapPresenter != null)
        {
            mapPresenter.onDestroy();
            mapPresenter = null;
        }
        if (mapSeekBar != null)
        {
            mapSeekBar.onDestroy();
            mapSeekBar = null;
        }
        if (loggingData != null)
        {
            loggingData.clear();
            loggingData = null;
        }
        // Detaches drawables from the whole view tree under the root layout.
        unbindDrawables(findViewById(R.id.detailedMap));

        super.onDestroy();
    }

    /**
     * Works depth first: it clears each background's callback and removes children after recursing
     * into them. AdapterView is skipped because it does not support removeAllViews and throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view)
    {
        if (view == null)
        {
            return;
        }

        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if ((view instanceof ViewGroup) && !(view instanceof AdapterView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);
        if (mapPresenter != null)
        {
            // Lets the MapView store its state; onCreate hands the restored bundle back to the
            // GoogleMapWrapper constructor.
            mapPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapPresenter != null)
        {
            mapPresenter.onLowMemory();
        }
    }


    @Override
    public void onLoggerServiceConnected()
    {
        isActivityInFocus.set(true);
    }

    /**
     * Null or empty data (size(true) == 0) is ignored and the previous data stays. The track is
     * redrawn and the marker placed at startPosition through a map-ready listener, while the seek
     * bar is initialized at once; startPosition must be below size(true).
     */
    final void updateData(final LoggingData loggingData, final int startPosition)
    {
        if ((loggingData != null) && (loggingData.size(true) != 0))
        {
            this.loggingData = loggingData;
            if (mapPresenter != null)
            {
                mapPresenter.addOnMapIsReadyListener(new OnMapIsReadyListener() {
                    @Override
                    public void onMapIsReady()
                    {
                        // Redraw the track
                        mapPresenter.redraw(loggingData, true, false, false);
                        // Set a default marker
                        LogEntry entry = loggingData.getLogEntry(startPosition, true);
                        LatLng   pos   = new LatLng(entry.getLatitude(), entry.getLongitude());
                        mapPresenter.updateMarker(pos, true, startPosition, false);
                    }
                });

            }

            if (mapSeekBar != null)
            {
                mapSeekBar.initialize(loggingData);
            }
        }
    }

}
