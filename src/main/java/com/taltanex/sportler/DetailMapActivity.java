/*
 * Shows a tracked route on a Google map, with a seek bar chart that moves a marker along the
 * track, plus markers for locations other users share. onCreate wires up the seek bar, the map
 * wrapper, an info-window adapter and a path-click listener, and each of these reads the shared
 * loggingData field. Track data arrives only after the logger service connects:
 * onLoggerServiceConnected registers on the event bus and calls requestViewData, whose callback
 * passes a LoggingData to updateData, which draws the path once the map is ready and initializes
 * the seek bar. isActivityInFocus makes callbacks that arrive after onPause skip their view
 * updates, onStop unregisters from the bus, and onDestroy releases the map, seek bar and data.
 */
package com.taltanex.sportler;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackingDataResetMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.data.LoggingSummaryEntry;
import com.taltanex.sportler.shared.data.SystemResumeTrackingData;
import com.taltanex.sportler.shared.events.OnMapIsReadyListener;
import com.taltanex.sportler.shared.events.OnSeekBarChangeEventListener;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.UnitConverter;
import com.taltanex.sportler.view.maps.GoogleMapWrapper;
import com.taltanex.sportler.view.maps.MapMode;
import com.taltanex.sportler.view.maps.SeekBarChart;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class DetailMapActivity extends ServiceBindingActivity
{
	/**
	 * Intent extra keys: the entry extra is read as a HistoryEntryData, and the coordinates extra
	 * as a LatLng that, when present, sets the first marker.
	 */
	public static final String EXTRADATA_ENTRY_DATA = "DATAKEY";
	public static final String EXTRADATA_ENTRY_LATEST_COORDINATES = "COORDINATES";
	private static final String TAG = "DetailMapActivity";
	/**
	 * Set true when the logger service connects and false in onPause; the asynchronous data
	 * callbacks check it before touching the map or views.
	 */
	private final AtomicBoolean isActivityInFocus = new AtomicBoolean(false);
	private GoogleMapWrapper mapPresenter;
	private SeekBarChart mapSeekBar;
	private LoggingData loggingData;
	/**
	 * Position in the filtered list (size(true)) of the point the marker shows; seek bar index
	 * changes update it, and a seek bar zoom change reuses it.
	 */
	private int currentIndex = 0;
	/**
	 * Mirrors the seek bar zoom state; the info window shows seconds in its time label only while
	 * this is true.
	 */
	private boolean seekBarIsZoomed = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_detailed_map);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras!= null)
		{
			final HistoryEntryData historyEntry = (HistoryEntryData) extras.get(EXTRADATA_ENTRY_DATA);
		}

		// Coordinates passed by the calling activity
		final LatLng latestCoordinates = (extras != null) ? (LatLng) extras.get(EXTRADATA_ENTRY_LATEST_COORDINATES) : null;

		// Track entry
		final Bundle bundle = new Bundle();
		bundle.putString("mode", MapMode.Live.toString());
		SportlerApplication.firebaseAnalytics.logEvent("datailed_map_entered", bundle);

		// Setup the app bar
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		// Setup the seek bar
		mapSeekBar = new SeekBarChart(findViewById(R.id.seek_bar_chart), MapMode.Live);
		mapSeekBar.setOnSeekBarChangeEventListener(new OnSeekBarChangeEventListener()
		{
			// Map zoom saved when the seek bar zooms in and restored when it zooms out.
			private float originalZoomLevel = 0f;

			@Override
			public void onIndexChange(final int index, final boolean isPlaying)
			{
				// Indexes refer to the filtered entry list, so seek positions outside it are
				// ignored instead of moving the marker.
				if (index >= 0 && index < loggingData.size(true))
				{
					currentIndex = index;
					final LogEntry newEntry = loggingData.getLogEntry(index, true);
					final LatLng latLng = new LatLng(newEntry.getLatitude(), newEntry.getLongitude());

					mapPresenter.updateMarker(latLng, true, index, !isPlaying);
				}
			}

			@Override
			public void onZoomChanged(boolean zoomedIn)
			{
				seekBarIsZoomed = zoomedIn;

				if (zoomedIn)
				{
					// Saved before any change, so zooming in from map zoom 12 and back out returns
					// the map to 12.
					originalZoomLevel = mapPresenter.getZoomLevel();
					if (originalZoomLevel < Configuration.MAP_ZOOM_LEVEL_ZOOMED)
					{
						// The minimum maps zoom level is set to 15 so we only need to zoom further when the current level is below 15.
						mapPresenter.setZoomLevel(Configuration.MAP_ZOOM_LEVEL_ZOOMED);
					}
				}

				if (!zoomedIn)
				{
					mapPresenter.setZoomLevel(originalZoomLevel);
				}

				// After either zoom change the marker is placed again at the current point.
				if (loggingData != null && currentIndex >= 0 && currentIndex < loggingData.size(true))
				{
					final LogEntry newEntry = loggingData.getLogEntry(currentIndex, true);
					final LatLng latLng = new LatLng(newEntry.getLatitude(), newEntry.getLongitude());

					mapPresenter.updateMarker(latLng, true, currentIndex, true);
				}
			}
		});

		// Setup the maps
		mapPresenter = new GoogleMapWrapper(savedInstanceState, (MapView)findViewById(R.id.detailsActivityMap), new GoogleMap.InfoWindowAdapter()
		{
			private View infoView;
			private TextView timeTextView;
			private TextView speedValueTextView;
			private TextView speedUnitTextView;
			private TextView altitudeValueTextView;
			private TextView altitudeUnitTextView;

			// Both adapter callbacks return the same lazily inflated view, refilled for the tapped
			// marker each time, so one layout instance serves every marker.
			@Override
			public View getInfoWindow(final Marker marker)
			{
				if (infoView == null)
				{
					setUpView();
				}

				render(marker, infoView);
				return infoView;
			}

			@Override
			public View getInfoContents(final Marker marker)
			{
				if (infoView == null)
				{
					setUpView();
				}

				render(marker, infoView);
				return infoView;
			}

			// Inflates the info window once and caches its text views, so render only has to set
			// text.
			private void setUpView()
			{
				infoView = getLayoutInflater().inflate(R.layout.details_map_marker_info_window, null);
				timeTextView = infoView.findViewById(R.id.timeValue);
				speedValueTextView = infoView.findViewById(R.id.speedValue);
				speedUnitTextView = infoView.findViewById(R.id.speedUnit);
				altitudeValueTextView = infoView.findViewById(R.id.altitudeValue);
				altitudeUnitTextView = infoView.findViewById(R.id.altitudeUnit);
			}

			private void render(final Marker marker, final View infoView)
			{
				try
				{
					// The marker's snippet carries the point index as text; a non-numeric snippet
					// throws NumberFormatException, which is recorded, and the reused view keeps
					// whatever it last rendered.
					final int pointIndex = Integer.parseInt(marker.getSnippet());
					if (pointIndex >= 0 && loggingData != null && pointIndex < loggingData.size(true))
					{
						final LogEntry logEntry = loggingData.getLogEntry(pointIndex, true);
						final Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(logEntry.getTime());
						// Pattern follows seek bar zoom, e.g. a point at 14:05:37 reads "14.05.37"
						// when zoomed and "14.05" otherwise.
						final SimpleDateFormat simpleDateFormat = (seekBarIsZoomed)
								? new SimpleDateFormat("HH.mm.ss", Locale.getDefault())
								: new SimpleDateFormat("HH.mm", Locale.getDefault());

						timeTextView.setText(simpleDateFormat.format(calendar.getTime()));

						// Speed and altitude are stored with their own unit types and converted to
						// the display units from Configuration before being formatted to one
						// decimal.
						final float convertedSpeed = UnitConverter.convert(logEntry.getSpeedUnitType(), Configuration.unitForDisplayedSpeed, logEntry.getSpeed());
						speedValueTextView.setText(String.format("%.1f", convertedSpeed));
						final String speedUnit = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedSpeed);
						speedUnitTextView.setText(speedUnit);

						final double convertedAltitude = UnitConverter.convert(logEntry.getAltitudeUnitType(), Configuration.unitForDisplayedAltitude, logEntry.getAltitude());
						altitudeValueTextView.setText(String.format("%.1f", convertedAltitude));
						final String altitudeUnit = UnitConverter.getUnitTypeAbbreviation(Configuration.unitForDisplayedAltitude);
						altitudeUnitTextView.setText(altitudeUnit);
					}
				}
				catch (NumberFormatException error)
				{
					FirebaseCrashlytics.getInstance().recordException(error);
				}
			}
		});
		// Tapping the path moves the marker to the tapped point and moves the seek bar to the same
		// index.
		mapPresenter.setOnMapPathClickListener(index ->
		{
			if (loggingData != null && loggingData.size(true) > index)
			{
				final LogEntry newEntry = loggingData.getLogEntry(index, true);
				final LatLng latLng = new LatLng(newEntry.getLatitude(), newEntry.getLongitude());
				mapPresenter.updateMarker(latLng, true, index, true);
				mapSeekBar.updateProgress(index);
			}
		});
		// Runs when the map is ready: with passed coordinates it places the marker there at zoom
		// 6, otherwise it uses the Europe start location for metric or the USA one for imperial at
		// continent zoom; any other unit type leaves the map as it is.
		mapPresenter.addOnMapIsReadyListener(() ->
		{
			if (latestCoordinates != null)
			{
				// here we add a marker only
				mapPresenter.updateMarker(latestCoordinates, true, -1, false, 6.0f);
			}
			else
			{
				switch (Configuration.unitTypeGeneral)
				{
					case Metric:
						mapPresenter.updateMarker(Configuration.GUI_MAP_START_LOCATION_EUROPE, false, -1,false, Configuration.MAP_ZOOM_LEVEL_CONTINENT);
						break;
					case Imperial:
						mapPresenter.updateMarker(Configuration.GUI_MAP_START_LOCATION_USA, false, -1, false, Configuration.MAP_ZOOM_LEVEL_CONTINENT);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Shows, in the device's time format, the times of the first and last entries of the
	 * unfiltered list; the list must be non-empty or get(0) throws, which the caller checks first.
	 */
	private void setTime(final SystemResumeTrackingData mLogEntryListWrapper)
	{
		final long startTime = mLogEntryListWrapper.getLogEntryList(false).get(0).getTime();
		final long endTime = mLogEntryListWrapper.getLogEntryList(false).get(mLogEntryListWrapper.getLogEntryList(false).size() - 1).getTime();
		final Calendar start = Calendar.getInstance();
		start.setTimeInMillis(startTime);
		final Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endTime);
		final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		final String timeStart = timeFormat.format(start.getTime());
		final String timeEnd = timeFormat.format(end.getTime());
		final TextView tvStart = findViewById(R.id.time_start);
		final TextView tvEnd = findViewById(R.id.time_end);
		tvStart.setText(timeStart);
		tvEnd.setText(timeEnd);
	}

	@Override
	public void onStart()
	{
		super.onStart();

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
		// Cleared before super.onPause, so data callbacks arriving from here on skip their view
		// updates.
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
		// Otto's unregister throws IllegalArgumentException when the object is not registered,
		// e.g. when the service never connected and onLoggerServiceConnected never ran; the error
		// is recorded instead of crashing.
		try
		{
			SportlerApplication.bus.unregister(DetailMapActivity.this);
		}
		catch (IllegalArgumentException error)
		{
			FirebaseCrashlytics.getInstance().recordException(error);
		}

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Nulling the references after release also makes any later lifecycle callback skip these
		// objects.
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

		// Detaches background drawable callbacks and removes child views below the root layout.
		unbindDrawables(findViewById(R.id.detailedMap));

		super.onDestroy();
	}

	/**
	 * Recursive walk that clears each view's background callback; AdapterView children are neither
	 * visited nor removed, because AdapterView.removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(final View view)
	{
		if (view == null)
		{
			return;
		}

		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Passes the bundle on to the map wrapper, which was also given savedInstanceState in
		// onCreate.
		if (mapPresenter != null)
		{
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

	//<editor-fold desc="Implementation of ServiceBindingActivity">
	@Override
	public void onLoggerServiceConnected()
	{
		// Set before registering and requesting, so the data callbacks see the activity as
		// focused.
		isActivityInFocus.set(true);

		SportlerApplication.bus.register(DetailMapActivity.this);
		// Data is requested only when none is loaded, so a reconnect keeps an existing track;
		// after a reset message empties loggingData, it is requested again.
		if (loggingData == null || loggingData.size(true) == 0)
		{
			requestViewData();
		}
	}
	//</editor-fold>

	private void requestViewData()
	{
		// Track data is fetched only when the stopwatch is not DISABLED; shared locations are
		// fetched on their own whenever a user is signed in.
		if (getLoggerService().getStopwatchState() != Stopwatch.State.DISABLED)
		{
			final iDataCallback<SystemResumeTrackingData> getTrackingDataCallback = new iDataCallback<SystemResumeTrackingData>()
			{
				@Override
				public void onFailed(final String error)
				{
					FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
				}

				@Override
				public void onDataReady(final SystemResumeTrackingData trackingData)
				{
					if (isActivityInFocus.get())
					{
						if (trackingData.getLogEntryList(false) != null && trackingData.getLogEntryList(false).size() != 0)
						{
							final LoggingData loggingData = new LoggingData(trackingData.getLogEntryList(false));
							// The marker starts at the last shown entry, indexed in the
							// filtered list.
							updateData(loggingData, loggingData.size(true) - 1);
							// trackingData is non-empty here, which setTime requires.
							setTime(trackingData);
						}
					}
				}
			};
			loggerService.getTrackingData(getTrackingDataCallback);
		}

		if (State.UserIsSignedIn.get() && FirebaseUserTools.getFirebaseUser() != null)
		{
			loggerService.getLocationData(new iDataCallback<Collection<LocationSharingEntryData>>()
			{
				@Override
				public void onFailed(final String error)
				{
					FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
				}

				@Override
				public void onDataReady(final Collection<LocationSharingEntryData> data)
				{
					// A shared location is shown only while the activity is in focus, when its
					// timestamp is inside the max-age window, and when it is not the user's own
					// entry while LocationSharingShowSelf is false.
					for (LocationSharingEntryData locationSharingData : data)
					{
						// filter out too old locations
						if (isActivityInFocus.get() && locationSharingData.getTimestamp() >= getLocationMaxAgeDateInMS())
						{
							// filter out own location if hidden by user
							if (!(locationSharingData.getId().equals(FirebaseUserTools.getFirebaseUser().getUid()) && !State.LocationSharingShowSelf.get()))
							{
								mapPresenter.updateLocationSharingMarker(locationSharingData);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Returns now minus LOCATION_SHARING_MAX_AGE_FOR_VISIBLE_ON_MAP_IN_DAYS days in epoch
	 * milliseconds; with 2 days, at noon the cutoff is noon two days earlier, and Calendar.add
	 * rolls across month and year ends.
	 */
	private long getLocationMaxAgeDateInMS()
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -Configuration.LOCATION_SHARING_MAX_AGE_FOR_VISIBLE_ON_MAP_IN_DAYS);
		return calendar.getTime().getTime();
	}

	//<editor-fold desc="EventBus listener">
	@Subscribe
	public void getMessage(TrackingDataResetMessage message)
	{
		// A tracking reset clears the map and the entries; loggingData stays non-null but empty,
		// so the next service connection requests data again.
		if (mapPresenter != null)
		{
			mapPresenter.clear();
		}

		if (loggingData != null)
		{
			loggingData.clear();
		}
	}
	//</editor-fold>

	private void updateData(final LoggingData loggingData, final int index)
	{
		// Null or empty data is ignored, leaving any previous track on screen.
		if (loggingData != null && loggingData.size(true) != 0)
		{
			this.loggingData = loggingData;
			if (mapPresenter != null)
			{
				// Drawing is queued as a map-ready listener; index must be valid in the filtered
				// list, e.g. size(true) - 1 for the last entry, as requestViewData passes.
				mapPresenter.addOnMapIsReadyListener(new OnMapIsReadyListener()
				{
					@Override
					public void onMapIsReady()
					{
						mapPresenter.redraw(loggingData, true, false, false);

						// Set the marker to the given start position
						final LatLng latLng = new LatLng(loggingData.getLogEntry(index, true).getLatitude(), loggingData.getLogEntry(index, true).getLongitude());
						mapPresenter.updateMarker(latLng, true, index, false);
					}
				});
			}
			if (mapSeekBar != null)
			{
				mapSeekBar.initialize(loggingData);
			}
		}
	}

	/**
	 * Recomputes track statistics over the filtered entries and pairs them with the filtered data;
	 * returns null when no entries are loaded or the analyzer returns null.
	 */
	public LoggingSummaryEntry generateSummaryEntry()
	{
		LoggingSummaryEntry result = null;

		if (loggingData != null && loggingData.size(true) > 0)
		{
			TrackStatisticsMessage trackStatisticsMessage = DataAnalyzer.recalculateTrackStatistics(loggingData, true);
			if (trackStatisticsMessage != null)
			{
				result = new LoggingSummaryEntry(trackStatisticsMessage, loggingData.getData(true));
			}
		}

		return result;
	}
}
