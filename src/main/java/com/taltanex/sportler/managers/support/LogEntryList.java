/*
 * Collects the log entries of one tracking session and hands them to PersistingManager in batches.
 * The first add opens a session, every tenth pending entry pushes a batch, flush pushes whatever
 * is pending, and clear sends the rest and resets. logEntryList keeps every entry for size and
 * get, while unpersistedLogEntries keeps only those not yet handed over. All public methods
 * synchronize on the instance, so the lists and the session id share one lock.
 */
package com.taltanex.sportler.managers.support;

import android.content.Context;

import com.taltanex.sportler.R;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class LogEntryList {

    private static final String TAG          = LogEntryList.class.getSimpleName();

    /**
     * Pending count that triggers a write in add: with 10, the tenth, twentieth and so on entries
     * each push a batch of ten.
     */
    private static final int    PERSIST_THRESHOLD = 10;

    private PersistingManager persistingManager;

    private final String      trackingSessionCreated;
    private final String      trackingSessionInProgress;
    private final String      trackingSessionCompleted;

    private List<LogEntry>    logEntryList;
    private List<LogEntry>    unpersistedLogEntries;
    /**
     * Long.MIN_VALUE means no open session; add, flush and clear all test for it.
     */
    private long              sessionId  = Long.MIN_VALUE;




    public LogEntryList(Context context) {
        trackingSessionCreated    = context.getResources().getString(R.string.database_tracking_session_created);
        trackingSessionInProgress = context.getResources().getString(R.string.database_tracking_session_in_progress);
        // Unlike the other two statuses, this one is not read from resources; clear passes this
        // null value as the final status.
        trackingSessionCompleted = null;
    }

    public synchronized void resume(long sessionId, List<LogEntry> logEntryList) {
        // Also resets the pending list, so nothing from before resume is sent again; the caller's
        // list is kept by reference and later adds append to it.
        initialise();
        this.sessionId        = sessionId;
        this.logEntryList     = logEntryList;
    }

    public synchronized void add(Context context, LogEntry logEntry, TrackStatisticsMessage trackStatisticsMessage) {

        if (sessionId == Long.MIN_VALUE) {
            // Starting a session here replaces both lists, so any entries held from before are
            // discarded.
            initialise();
            sessionId = persistingManager.startTrackingSession(context, logEntry, trackingSessionCreated, false);
        }
        logEntryList.add(logEntry);
        unpersistedLogEntries.add(logEntry);

        if (unpersistedLogEntries.size() >= PERSIST_THRESHOLD && sessionId != Long.MIN_VALUE) {
            persistingManager.continueTrackingSession(context, sessionId, trackStatisticsMessage, unpersistedLogEntries, trackingSessionInProgress);
            // Replaced rather than cleared, so the list object just passed to
            // continueTrackingSession is left unchanged.
            unpersistedLogEntries  = new ArrayList<LogEntry>();
        }
    }



    private void initialise() {
        persistingManager      = PersistingManager.getInstance();
        logEntryList     = new ArrayList<LogEntry>();
        unpersistedLogEntries = new ArrayList<LogEntry>();
    }

    public synchronized int size() {
        if (logEntryList == null) {
            return 0;
        }
        else {
            return logEntryList.size();
        }
    }

    public synchronized LogEntry get(int index) {
        if (logEntryList == null || logEntryList.size() == 0) {
            return null;
        }
        else {
            // Only the empty case returns null; an index outside 0..size-1 on a non-empty list
            // throws IndexOutOfBoundsException.
            return logEntryList.get(index);
        }
    }

    public synchronized void flush(Context context, TrackStatisticsMessage trackStatisticsMessage) {
        if (sessionId != Long.MIN_VALUE) {
            persistingManager.continueTrackingSession(context, sessionId, trackStatisticsMessage, unpersistedLogEntries, trackingSessionInProgress);
        }
        // Runs even without a session, in which case the pending entries are dropped rather than
        // kept.
        unpersistedLogEntries  = new ArrayList<LogEntry>();
    }

    public synchronized void clear(Context context, TrackStatisticsMessage trackStatisticsMessage) {
        if (sessionId != Long.MIN_VALUE) {
            persistingManager.continueTrackingSession(context, sessionId, trackStatisticsMessage, unpersistedLogEntries, trackingSessionCompleted);
            sessionId = Long.MIN_VALUE;
        }
        // Afterwards size returns 0 and get returns null until resume or the next add rebuilds the
        // lists.
        logEntryList = null;
        unpersistedLogEntries = null;
        persistingManager = null;
    }


}
