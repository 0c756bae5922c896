/*
 * Turns location updates into log entries and track statistics as a process-wide singleton, acting
 * on the global tracker state. In the Tracking state, each update goes both to a DataAnalyzer,
 * which computes statistics, and to a LogEntryList, which stores the entries. The latest
 * statistics message is cached and handed to the list whenever it adds, flushes or clears. A
 * registered listener receives each new message. resumeActiveTrackingSession refills both stores
 * from unsaved data, reset empties them, and onDestroy drops the singleton so the next getInstance
 * builds a fresh one.
 */
package com.taltanex.sportler.managers;

import android.content.Context;
import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.State;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.analysis.support.Track;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.support.LogEntryList;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.data.SystemResumeTrackingData;
import com.taltanex.sportler.shared.events.OnTrackStatisticsUpdateListener;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.shared.interfaces.iLocationChangeHandler;

import java.util.ArrayList;

public class DataManager implements iLocationChangeHandler, iLifeCycleElement {
    private static final String  TAG = DataManager.class.getSimpleName();
    private        final Context context;

    private static DataManager instance = null;

    public void setOnTrackStatisticsUpdateListener(OnTrackStatisticsUpdateListener onTrackStatisticsUpdateListener) {
        this.onTrackStatisticsUpdateListener = onTrackStatisticsUpdateListener;
    }

    private OnTrackStatisticsUpdateListener onTrackStatisticsUpdateListener;

    /**
     * Lazily creates the singleton without synchronization; once an instance exists, the context
     * passed on later calls is ignored.
     */
    public static DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }

        return instance;
    }

    private DataManager(Context context) {
        this.context = context;
        this.logEntryList = new LogEntryList(context);
        this.dataAnalyzer = new DataAnalyzer();
    }

    private final DataAnalyzer dataAnalyzer;
    private final LogEntryList logEntryList;

    private TrackStatisticsMessage currentTrackStatisticsMessage;

    /**
     * Replays the unsaved entries into both the list and the analyzer so statistics continue where
     * the session stopped. The cached message is rebuilt only when there is at least one entry;
     * with no entries the previous message stays.
     */
    public void resumeActiveTrackingSession(HistoryEntryData activeTrackingSessionHistoryEntry, LoggingData unsavedTrackingData) {
        logEntryList.resume(activeTrackingSessionHistoryEntry.getSessionId(), unsavedTrackingData.getData(false));
        for (LogEntry logEntry : unsavedTrackingData.getData(false)) {
            dataAnalyzer.add(logEntry);
        }

        if (unsavedTrackingData.size(false) > 0) {
            currentTrackStatisticsMessage = this.getTrackStatisticsMessage(unsavedTrackingData.getLastLogEntry(false));
        }
    }

    @Override
    public void onResume() {}

    @Override
    public void onStart() {}

    @Override
    public void onPause() {}

    @Override
    public void locationChanged(Location location) {
        // Stopped and Paused updates still produce a statistics message for the UI, but only
        // Tracking updates are added to the analyzer.
        switch (State.TrackerState.get()) {
            case Stopped:
                createLoggingStatisticsMessage(new LogEntry(LogEntryType.NotTracking, location));
                break;


            case Tracking:
                LogEntry trackingLogEntry = new LogEntry(LogEntryType.Tracking, location);
                dataAnalyzer.add(trackingLogEntry);
                // The message passed here is still the one from the previous update, because the
                // new message is only computed on the next line.
                logEntryList.add(context, trackingLogEntry, currentTrackStatisticsMessage);
                createLoggingStatisticsMessage(trackingLogEntry);
                break;

            case Paused:
                // If the last entry was still tracking, close it with a non-tracking entry and save the collected data
                if (logEntryList.size() > 0 && logEntryList.get(logEntryList.size()-1).getLogType() == LogEntryType.Tracking) {
                    logEntryList.add(context, new LogEntry(LogEntryType.NotTracking, location), currentTrackStatisticsMessage);
                    logEntryList.flush(context, currentTrackStatisticsMessage);
                }
                createLoggingStatisticsMessage(new LogEntry(LogEntryType.NotTracking, location));
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static reference lets getInstance create a new manager. The listener is
        // dropped so that updates no longer reach a destroyed component.
        instance = null;
        onTrackStatisticsUpdateListener = null;
    }

    private void createLoggingStatisticsMessage(LogEntry logEntry) {
        // Any exception while computing or delivering the message is recorded and logged instead
        // of thrown, so a failing listener does not interrupt location handling. The cached
        // message is already updated before the listener runs.
        try {

            currentTrackStatisticsMessage = getTrackStatisticsMessage(logEntry);
            if (onTrackStatisticsUpdateListener != null) {
                onTrackStatisticsUpdateListener.onUpdate(currentTrackStatisticsMessage);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "::sendDataMessages", e);
        }
    }

    /**
     * Recreates the statistics message from a copy of the last log entry, using NotTracking
     * as its LogEntryType.
     * The message is used to update the UI with the latest log entry.
     */
    public void recreateStatisticsAsInfoLogEntry() {
        // Does nothing when the list is empty, so the UI keeps its previous statistics.
        if (logEntryList != null && logEntryList.size() != 0) {
            createLoggingStatisticsMessage(logEntryList.get(logEntryList.size()-1).cloneAs(LogEntryType.NotTracking));
        }
    }

    private TrackStatisticsMessage getTrackStatisticsMessage(LogEntry logEntry) {
        return dataAnalyzer.getTrackStatisticsMessage(logEntry, false);
    }

    public TrackStatisticsMessage getCurrentStatisticsMessage() {return currentTrackStatisticsMessage;}

    /**
     * Bundles a copy of the logged entries with the analyzer's current track, so the pair can be
     * stored and later restored through resumeActiveTrackingSession.
     */
    public SystemResumeTrackingData getSystemResumeTrackingData() {
        ArrayList<LogEntry> copyOfTrackingData = getCopyOfTrackingData();
        LoggingData loggingData = new LoggingData(copyOfTrackingData);
        Track track = dataAnalyzer.userActivityAnalyzer.getTrack();
        return new SystemResumeTrackingData(loggingData, track);
    }

    public ArrayList<LogEntry> getCopyOfTrackingData() {
        // Only the list is new; the LogEntry objects in it are the same ones held by logEntryList,
        // not clones.
        ArrayList<LogEntry> trackingData = new ArrayList<>();
        if (logEntryList != null) {
            for (int i = 0; i < logEntryList.size(); i++) {
                LogEntry logEntry = logEntryList.get(i);
                trackingData.add(logEntry);
            }
        }

        return trackingData;
    }

    public void reset() {
        // The list is cleared before the message is nulled, because clear receives the current
        // message.
        logEntryList.clear(context, currentTrackStatisticsMessage);
        currentTrackStatisticsMessage = null;
        dataAnalyzer.reset();
    }
}
