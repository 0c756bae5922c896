/*
 * Lets the user trim a recorded session by choosing new start and end points on a map and a trim
 * bar chart. The session id arrives as an intent extra. Once the map reports ready, the tracking
 * data is loaded and handed to both the map wrapper and the trim bar. Dragging the trim-bar
 * handles writes start and end indices into the shared LoggingData, moves the map markers and
 * refreshes the time labels. Saving snaps near-edge trims back, recomputes track statistics,
 * persists the data and returns the session id as the activity result.
 */
package com.taltanex.sportler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.events.OnMapIsReadyListener;
import com.taltanex.sportler.shared.events.OnTrimBarChangeEventListener;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.maps.GoogleMapWrapper;
import com.taltanex.sportler.view.maps.MapMode;
import com.taltanex.sportler.view.maps.TrimBarChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class TrimDetailMapActivity extends ServiceBindingActivity
{
	private static final String TAG = "TrimDetailMapActivity";
	
	/**
	 * Key for reading the session id from the incoming extras and for putting it back on the
	 * result intent.
	 */
	public static final String DATA_SESSIONID = "SESSIONID";

	/**
	 * Made visible just before saving and finishing, from both the save button and the
	 * back-confirmation dialog.
	 */
	private View saveProgressView;

	private TrimBarChart mapTrimBar;
	/**
	 * Set true when the logger service connects and false on every pause.
	 */
	private final AtomicBoolean isActivityInFocus = new AtomicBoolean(false);
	private GoogleMapWrapper mapPresenter;	

	/**
	 * Updated by onZoomChanged. It selects the seconds-precision time format and decides whether
	 * plain index changes also move the dragged handle.
	 */
	private boolean trimBarIsZoomed = false;
	
    private long sessionId;

    /**
     * Stays null until initializeMapAndTrimbarData receives non-empty data. It is cleared and
     * dropped in onDestroy.
     */
    private LoggingData loggingData;
    
    /**
     * Percentages of the entry count. With 400 entries, a start index below 4 or an end index of
     * at least 390 counts as "no change" when saving.
     */
    private final double resetThresholdStartPercentage = 1;
    private final double resetThresholdEndPercentage = 2.5;
    
    /**
     * Selects which edge changeIsWithinNoChangeThreshold checks.
     */
    private enum Side { start, end }

	/**
	 * Becomes true on the first accepted start or end move. It decides whether the save button
	 * shows, whether saving happens, and whether exiting asks for confirmation.
	 */
	private boolean wasChanged = false;

    /**
     * Both stay -1 until data loads. They then default to 0 and to the last index when the data
     * has no stored trim.
     */
    private int startPointIndex = -1;
    private int endPointIndex = -1;

    // Save button.
	View doneButton = null;

	@Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       	
        setContentView(R.layout.activity_trim_detailed_map);

        saveProgressView = findViewById(R.id.progressView);

        final Bundle bundle = getIntent().getExtras();
        // The extras bundle must exist, and Bundle.getLong yields 0 when the key is missing.
        sessionId = bundle.getLong(DATA_SESSIONID);

		final Bundle bundle1 = new Bundle();
		bundle1.putString("mode", MapMode.Trim.toString());
    	SportlerApplication.firebaseAnalytics.logEvent("datailed_map_entered", bundle1);

		// Set up toolbar and click listener.
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			// The up affordance is drawn as a close icon; its click lands in
			// onOptionsItemSelected.
			ab.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
		}

        doneButton = findViewById(R.id.button_save);
        // Shows progress and disables the button against repeated taps. It saves only when
        // something moved, then closes.
        doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				saveProgressView.setVisibility(View.VISIBLE);
				disableButton(doneButton);
				// saveChanges calls setResult, which must happen before finish for the caller to
				// receive the result.
				if (wasChanged) saveChanges();
				finish();
			}

			private void disableButton(View doneButton)
			{
				doneButton.setEnabled(false);
				doneButton.setClickable(false);
			}
		});

        // Init Trim Bar Chart.
		mapTrimBar = new TrimBarChart(findViewById(R.id.trim_bar_chart));
        // The trim bar reports indices into the entries read with false. This listener keeps drag
        // state between its callbacks.
        mapTrimBar.setOnTrimBarChangeEventListener(new OnTrimBarChangeEventListener() {

            // Remembers the map zoom from before zooming in, so zooming out can restore it.
            private float originalZoomLevel = 0.0f;
			// Set when a start or end change is accepted and cleared on touch end. While zoomed,
			// they let plain index changes keep moving that handle.
			private boolean isMovingStartMarker = false;
        	private boolean isMovingEndMarker = false;

            @Override
            public void onIndexChange(int index, boolean isUpdateWhileMoving) {

                // Validate
                if (index < 0 || index >= loggingData.size(false))
                {
                    return;
                }

                // Validated, continue
                LogEntry entry = loggingData.getLogEntry(index, false);
                LatLng latLng = new LatLng(entry.getLatitude(), entry.getLongitude());
                // The last argument is true only once the index stops updating mid-drag.
                mapPresenter.updateMarker(latLng, false, index, !isUpdateWhileMoving);

       			// In zoomed mode the trim bar reports plain index changes, so they are forwarded
       			// to whichever handle is being dragged.
       			if (trimBarIsZoomed)
        		{
        			if (isMovingStartMarker) onStartIndexChanged(index);
        			if (isMovingEndMarker) onEndIndexChanged(index);
        		}
            }

            @Override
            public void onStartIndexChanged(int index)
            {
            	// Ignore indices outside the valid range before the end point.
                if (index < 0 || index >= endPointIndex)
                {
                    return;
                }
                isMovingStartMarker = true;
                startPointIndex = index;
                setWasChanged(true);
                // Stored on the data so the time labels, the marker update and a later save all
                // see the new start.
                loggingData.setStartPoint(startPointIndex);
                updateStartMarker(loggingData, true);
                setStartTime(loggingData);
            }

            @Override
            public void onEndIndexChanged(int index)
            {
            	// Ignore indices before the start point or beyond the data.
                if (index < startPointIndex || index >= loggingData.size(false))
                {
                    return;
                }
                isMovingEndMarker = true;
                endPointIndex = index;
                setWasChanged(true);
                loggingData.setEndPoint(endPointIndex);
                updateEndMarker(loggingData, true);
                setEndTime(loggingData);
            }

            @Override
            public void onZoomChanged(boolean isZoomedIn)
            {
                trimBarIsZoomed = isZoomedIn;

                // Zooming in raises the map to at least MAP_ZOOM_LEVEL_ZOOMED. A map already
                // closer than that keeps its zoom, and zooming out restores the remembered level.
                if (isZoomedIn)
                {
                    originalZoomLevel = mapPresenter.getZoomLevel();
                    if (originalZoomLevel < Configuration.MAP_ZOOM_LEVEL_ZOOMED)
                    {
                        mapPresenter.setZoomLevel(Configuration.MAP_ZOOM_LEVEL_ZOOMED);
                    }
                }
                if (!isZoomedIn)
                {
                    mapPresenter.setZoomLevel(originalZoomLevel);
                }

                // Both labels are redrawn because trimBarIsZoomed switches their format between
                // hours and minutes and hours, minutes and seconds.
                setStartTime(loggingData);
                setEndTime(loggingData);

                if (isZoomedIn)
                {
                    // Only refresh the start or end marker that is currently being moved.
        			if (isMovingStartMarker) updateStartMarker(loggingData, true);
        			if (isMovingEndMarker) updateEndMarker(loggingData, true);
                }
            }

            @Override
            public void onUserTouchEnd()
            {
            	// Ends the drag and redraws the whole track plus both markers, passing isUnzoomed
            	// as true.
            	isMovingStartMarker = false;
            	isMovingEndMarker = false;
				
                updateMapAndMarker(loggingData, false, false, true);
            }
        });

        MapView mapView = (MapView) findViewById(R.id.detailsActivityMap);
        // One info-window view is inflated lazily and reused for every marker. Each marker's
        // snippet carries the index of its log entry.
        mapPresenter = new GoogleMapWrapper(savedInstanceState, mapView, new GoogleMap.InfoWindowAdapter() {

            private TextView timeTextView;
            private TextView speedValueTextView;
            private TextView speedUnitTextView;
            private TextView altitudeValueTextView;
            private TextView altitudeUnitTextView;

            // Holds the custom marker info window.
            private View infoView;

            @Override
            public View getInfoWindow(Marker marker) {
                if (infoView == null) {
                    setUpView();
                }

                render(marker, infoView);
                return infoView;
            }

            @Override
            public View getInfoContents(Marker marker) {
                if (infoView == null) {
                    setUpView();
                }

                render(marker, infoView);
                return infoView;
            }

            // Configure & prepare the custom info-window marker.
            private void setUpView() {

                final LayoutInflater inflater = getLayoutInflater();
                infoView = inflater.inflate(R.layout.details_map_marker_info_window, null);
                timeTextView = (TextView) infoView.findViewById(R.id.timeValue);
                speedValueTextView = (TextView) infoView.findViewById(R.id.speedValue);
                speedUnitTextView = (TextView) infoView.findViewById(R.id.speedUnit);
                altitudeValueTextView = (TextView) infoView.findViewById(R.id.altitudeValue);
                altitudeUnitTextView = (TextView) infoView.findViewById(R.id.altitudeUnit);
            }

            // Renders the marker content depending on the selected unit- and locale-settings.
            private void render(Marker marker, View view) {

                try {
                    // A snippet that is not a number throws here and is reported to Crashlytics.
                    // The view then keeps whatever it showed last.
                    final int index = Integer.parseInt(marker.getSnippet());

                    // An out-of-range index, or data not yet loaded, returns early and leaves the
                    // previous content in place.
                    if (index < 0 || loggingData == null || index >= loggingData.size(false)) {
                        //this should not occur, but at least ;-) not crash if that should happen
                        return;
                    }

                    LogEntry logEntry = loggingData.getLogEntry(index, false);

                    // Config the calendar.
                    final Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(logEntry.getTime());

                    // Create the formatter.
                    SimpleDateFormat timeFormat;

                    // Matches the time labels: seconds are shown only while the trim bar is
                    // zoomed.
                    if (trimBarIsZoomed) {

                        timeFormat = new SimpleDateFormat("HH.mm.ss", java.util.Locale.getDefault());
                    } else {

                        timeFormat = new SimpleDateFormat("HH.mm", java.util.Locale.getDefault());
                    }

                    // Render the time.
                    String timeString = timeFormat.format(cal.getTime());
                    timeTextView.setText(timeString);

                    // Render the speed value.
                    float speedForDisplay = UnitConverter.convert(logEntry.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, logEntry.getSpeed());
                    // The speed is converted from the entry's own unit to the configured display
                    // unit. String.format uses the default locale, so the decimal separator
                    // follows it.
                    String speedForDisplayString = String.format("%.1f", speedForDisplay);
                    speedValueTextView.setText(speedForDisplayString);

                    // Render the speed unit.
                    String speedUnitString = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
                    speedUnitTextView.setText(speedUnitString);

                    // Render the altitude value.
                    double altitudeForDisplay = UnitConverter.convert(logEntry.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, logEntry.getAltitude());
                    String altitudeForDisplayString = String.format("%.1f", altitudeForDisplay);
                    altitudeValueTextView.setText(altitudeForDisplayString);

                    // Render the altitude unit.
                    String altitudeUnitString = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
                    altitudeUnitTextView.setText(altitudeUnitString);
                } catch (NumberFormatException nfe) {
                    FirebaseCrashlytics.getInstance().recordException(nfe);
                }
            }
        });
        // Loading starts only after the map is ready, so data never reaches an uninitialised map.
        // The camera is first placed over a continent chosen by the general unit setting.
        mapPresenter.addOnMapIsReadyListener(new OnMapIsReadyListener()
		{
            @Override
            public void onMapIsReady()
			{
                //set it to nearest from startposition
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
                
                final PersistingManager persistingManager = PersistingManager.getInstance();
                persistingManager.loadTrackingData(TrimDetailMapActivity.this, sessionId, new iDataCallback<LoggingData>() {

					@Override
					public void onDataReady(LoggingData loggingData)
                    {
                        // The date and time labels are filled before initializeMapAndTrimbarData
                        // checks for empty data.
                        setTimeAndDate(loggingData);
                        initializeMapAndTrimbarData(loggingData);
					}

					@Override
					public void onFailed(String errorMessage)
					{
						// On failure only a toast appears; loggingData stays null and the trim bar
						// is not initialised.
						Toast.makeText(TrimDetailMapActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
	
	/**
	 * Runs only when something changed. Near-edge trims are dropped, statistics are computed from
	 * the result, the data is persisted and the session id is returned with RESULT_OK.
	 */
	private void saveChanges()
	{
		// With 200 entries, a stored start of 0 or 1 is removed and the track starts at its first
		// entry again.
		if (changeIsWithinNoChangeThreshold(Side.start))
		{
			loggingData.removeStartPoint();
			startPointIndex = 0;
		}
		if (changeIsWithinNoChangeThreshold(Side.end))
		{
			loggingData.removeEndPoint();
			// With the end point removed, the field falls back to the last index, as in
			// initializeMapAndTrimbarData.
			endPointIndex = loggingData.size(false) - 1;
		}

		final PersistingManager persistingManager = PersistingManager.getInstance();
		TrackStatisticsMessage msg = calculateTrackStatisticsMessage();
		persistingManager.updateTrackingData(this.getApplicationContext(), sessionId, msg, loggingData);

		Intent data = new Intent();
		data.putExtra(DATA_SESSIONID, sessionId);
		setResult(RESULT_OK, data);

		SportlerApplication.firebaseAnalytics.logEvent("trim_completed", null);
	}

	/**
	 * Returns true when the stored trim lies so close to an edge that it is treated as untouched.
	 * The start check requires a stored start point, not -1.
	 */
	private boolean changeIsWithinNoChangeThreshold(Side side)
	{
		boolean result = false;
		int size = loggingData.size(false);
		switch (side)
		{
			case start:
				if (loggingData.getStartPointIndex() != -1 &&
						loggingData.getStartPointIndex() < (size * (resetThresholdStartPercentage / 100.0)))
				{
					result = true;
				}
				break;
			case end:
				// An unset end of -1 never passes, since for n entries the bound is 0.975 × n. For
				// 200 entries the bound is 195, so indices 195 to 199 reset.
				if (loggingData.getEndPointIndex() >= loggingData.size(false) - (size * (resetThresholdEndPercentage / 100.0)))
				{
					result = true;
				}
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Feeds every entry read with true into a fresh DataAnalyzer in order. The statistics are then
	 * built around the last such entry.
	 */
	private TrackStatisticsMessage calculateTrackStatisticsMessage()
	{
		DataAnalyzer analyzer = new DataAnalyzer();
		for (int index = 0; index < loggingData.getData(true).size(); index++)
		{
			analyzer.add(loggingData.getLogEntry(index, true));
		}
		return analyzer.getTrackStatisticsMessage(loggingData.getLastLogEntry(true), true);
	}

	/**
	 * Acts only on a change of value: false to true shows the save button, true to false hides it,
	 * and a repeated value changes nothing.
	 */
	private void setWasChanged(boolean hasBeenChanged)
	{
		if (!wasChanged && hasBeenChanged)
		{
			if (doneButton != null)
			{
				doneButton.setVisibility(View.VISIBLE);
			}
		}

		if (wasChanged && !hasBeenChanged)
		{
			if (doneButton != null)
			{
				doneButton.setVisibility(View.INVISIBLE);
			}
		}

		wasChanged = hasBeenChanged;
	}

    private void setTimeAndDate(LoggingData loggingData)
	{
		setDate(loggingData);
        setStartTime(loggingData);
        setEndTime(loggingData);
    }

    private void setDate(LoggingData loggingData)
	{
		// Returns without touching the label when there is no first entry.
		LogEntry firstLogEntry = loggingData.getFirstLogEntry(true);
		if (firstLogEntry == null)
		{
			return;
		}
		final long startMillis = firstLogEntry.getTime();
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startMillis);
		// Uses the medium date format from the device's locale and date settings.
		java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(this);
		String datetext = dateFormat.format(cal.getTime());
		TextView tvDate = (TextView) findViewById(R.id.date);
		tvDate.setText(datetext);
	}

    private void setStartTime(LoggingData loggingData) {

		// Reads the first entry with true, so after setStartPoint this reflects the trimmed start.
		final long startMillis = loggingData.getFirstLogEntry(true).getTime();
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startMillis);

		// Format the time for display.
		SimpleDateFormat timeFormat;

		if (trimBarIsZoomed) {
			timeFormat = new SimpleDateFormat("HH.mm.ss", java.util.Locale.getDefault());
		} else {
			timeFormat = new SimpleDateFormat("HH.mm", java.util.Locale.getDefault());
		}

		String timeString = timeFormat.format(cal.getTime());

		TextView tvTime = (TextView) findViewById(R.id.time_start);
        tvTime.setText(timeString);
	}

	private void setEndTime(LoggingData loggingData) {

		// Reads the last entry with true, mirroring setStartTime for the end label.
		final long endMillis = loggingData.getLastLogEntry(true).getTime();
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(endMillis);

		// Format the time for display.
		SimpleDateFormat timeFormat;

		if (trimBarIsZoomed) {
			timeFormat = new SimpleDateFormat("HH.mm.ss", java.util.Locale.getDefault());
		} else {
			timeFormat = new SimpleDateFormat("HH.mm", java.util.Locale.getDefault());
		}

		String timeString = timeFormat.format(cal.getTime());

		TextView tvTime = (TextView) findViewById(R.id.time_end);
        tvTime.setText(timeString);
    }

    /**
     * On options item selected callback.
     * 
     * Handle click to exit the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unsaved changes get a confirmation dialog; otherwise the activity closes at once.
        if(item.getItemId() == android.R.id.home)
        {
            if (wasChanged)
			{
				showHomeConfirmationDialog();
			}
            else
			{
				finish();
			}
        }
        // Every item is reported as handled, so none reaches the superclass.
        return true;
    }

    /**
     * Creates the warning dialog shown when navigating up ('Home') while there are unsaved changes.
     */
    private void showHomeConfirmationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.trimming_unsaved_changes_dialog_home_title);
        builder.setPositiveButton(R.string.trimming_unsaved_changes_dialog_home_positive_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
			{
                dialog.dismiss();
                // The positive choice closes without saving, which discards the trim. The negative
                // choice keeps the user here.
                finish();
            }
        });
        builder.setNegativeButton(R.string.trimming_unsaved_changes_dialog_home_negative_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
			{
                dialog.dismiss();
            }
        });
        builder.show();
    }

	/**
	 * Creates the warning dialog shown when navigating 'Back' while there are unsaved changes.
	 */
	private void showBackConfirmationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.trimming_unsaved_changes_dialog_back_title);
		builder.setPositiveButton(R.string.trimming_unsaved_changes_dialog_back_positive_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The positive choice saves first and then closes. The negative choice closes
				// without saving, and cancelling the dialog keeps the user here.
				saveProgressView.setVisibility(View.VISIBLE);
				dialog.dismiss();
				saveChanges();
				finish();
			}
		});
		builder.setNegativeButton(R.string.trimming_unsaved_changes_dialog_back_negative_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
		builder.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed here, so the default back handling never runs for this key.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (wasChanged)
			{
				showBackConfirmationDialog();
			}
			else
			{
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onStart()
    {
        super.onStart();

        // MapView needs the host's lifecycle calls forwarded to it, so each callback passes them
        // on to the wrapper.
        if (null != mapPresenter)
        {
            mapPresenter.onStart();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (null != mapPresenter)
        {
            mapPresenter.onResume();
        }

        if (null != mapTrimBar)
        {
        	mapTrimBar.onResume();
        }
    }

    @Override
    public void onPause()
    {
        // Cleared before the superclass runs, so the flag is false for the rest of the pause.
        isActivityInFocus.set(false);
        super.onPause();

        if (null != mapPresenter)
        {
            mapPresenter.onPause();
        }

        if (null != mapTrimBar)
        {
        	mapTrimBar.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
	public void onDestroy() {

		// Clear the map.
		if (null != mapPresenter)
		{
			// References are dropped after destroying, which the null checks in the other
			// lifecycle methods rely on.
			mapPresenter.onDestroy();
			mapPresenter = null;
		}

		// Clear the trim-bar.
		if (null != mapTrimBar)
		{
			mapTrimBar.onDestroy();
			mapTrimBar = null;
		}

		// Clear the data.
		if (null != loggingData)
		{
			// The data is cleared and released so its entries are not held past the activity.
			loggingData.clear();
			loggingData = null;
		}

		// Unbind the drawables.
		View drawableRootView = findViewById(R.id.detailedMap);
		// Starts from the layout's root view and walks the whole view tree.
		unbindDrawables(drawableRootView);

		// Call the super.
		super.onDestroy();
	}

	// Releases drawable callbacks and child views recursively to free memory.
	private void unbindDrawables(View view) {

		// Guard.
		if (view == null) {
			return;
		}

		// Detach the background drawable callback.
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}

		// Recurse into the children of view-groups and detach them.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (null != mapPresenter)
        {
            // Lets the map view store its own state in the same bundle, which it receives back in
            // onCreate.
            mapPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (null != mapPresenter)
        {
            mapPresenter.onLowMemory();
        }
    }

	@Override
	public void onLoggerServiceConnected() {
		
		this.isActivityInFocus.set(true);
	}

    /**
     * Null or empty data returns early, leaving loggingData null and the trim bar uninitialised.
     * Otherwise the fields take the stored trim or default to the full track.
     */
    private void initializeMapAndTrimbarData(final LoggingData data)
    {
		if (data == null || data.size(false) == 0)
		{
			return;
		}

        loggingData = data;

        // With no stored trim and 120 entries, startPointIndex becomes 0 and endPointIndex becomes
        // 119.
        startPointIndex = data.getStartPointIndex() == -1 ? 0 : data.getStartPointIndex();
		endPointIndex = data.getEndPointIndex() == -1 ? data.size(false) - 1 : data.getEndPointIndex();

        if (null != mapPresenter)
        {
	        // The first track draw is registered as a map-ready action rather than called
	        // directly.
	        mapPresenter.addOnMapIsReadyListener(new OnMapIsReadyListener()
			{
	            @Override
	            public void onMapIsReady()
				{
	                updateMapAndMarker(data, false, false, false);
	            }
	        });
        }

        // Initialize trim-bar data.
        if (null != mapTrimBar)
        {
        	mapTrimBar.initialize(data);
        }
    }

	/**
	 * Redraws the track, then both markers. updateTrimBar is passed to redraw as its
	 * touch-watching flag.
	 */
	private void updateMapAndMarker(final LoggingData data, boolean dominant, boolean updateTrimBar, boolean isUnzoomed) {

		updateMap(data, updateTrimBar, isUnzoomed);
		updateStartMarker(data, dominant);
		updateEndMarker(data, dominant);
	}

    private void updateMap(LoggingData data, boolean isWatchingTouchEvents, boolean isUnzoomed) {

        mapPresenter.redraw(data, false, isWatchingTouchEvents, isUnzoomed);
    }

    private void updateStartMarker(final LoggingData data, final boolean dominant)
    {
    	// This local shadows the field and reads the index stored on the data, falling back to the
    	// first entry when it is -1.
    	int startPointIndex = data.getStartPointIndex();
    	if (startPointIndex == -1)
		{
			startPointIndex = 0;
		}
        LogEntry logEntry = data.getLogEntry(startPointIndex, false);
        LatLng latLng = new LatLng(logEntry.getLatitude(), logEntry.getLongitude());
        mapPresenter.updateStartMarker(latLng, startPointIndex, dominant);
    }

    private void updateEndMarker(final LoggingData data, final boolean dominant)
    {
    	// Reads the stored end and falls back to the last entry read with false when it is -1.
    	int endPointIndex = data.getEndPointIndex();
    	if (endPointIndex == -1)
		{
			endPointIndex = data.size(false) - 1;
		}
        LogEntry logEntry = data.getLogEntry(endPointIndex, false);
        LatLng latLng = new LatLng(logEntry.getLatitude(), logEntry.getLongitude());
        mapPresenter.updateEndMarker(latLng, endPointIndex, dominant);
    }

}
