/*
 * Reads and writes the app's SQLite store of tracking history entries, their logged points, and
 * manually entered contacts. Each operation creates its own data source, opens it for reading or
 * writing, does its work and closes it again. The asynchronous variants run the same steps in an
 * AsyncTask and hand results to an iDataCallback on the main thread. Writes to the logging store
 * usually post a DatabaseChangedMessage on the application bus so listeners can refresh. A
 * tracking session is started as an empty entry, extended by continueTrackingSession, and
 * force-closed when it is too old or when a newer session starts; the active state is recognised
 * by comparing the entry's comment with localized marker strings.
 */
package com.taltanex.sportler.managers.persisting;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.managers.fileformats.TrackInformation;
import com.taltanex.sportler.shared.busmessages.ui.DatabaseChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state apart from the static TAG, so any instance behaves the same and
 * instances can be created freely.
 */
public class SQLitePersister {

    @SuppressWarnings("unused")
    private static final String TAG = SQLitePersister.class.getSimpleName();

    /**
     * Runs the full history load, including the stale-session cleanup, off the main thread;
     * onPostExecute delivers the list on the main thread, or calls onFailed(null) when the load
     * returned null.
     */
    public void loadHistoricEntries(final Context context, final iDataCallback<List<HistoryEntryData>> callback) {
        new AsyncTask<Void, Void, List<HistoryEntryData>>() {
            @Override
            protected List<HistoryEntryData> doInBackground(Void... params) {
                return loadHistoricEntriesSynchronous(context);
            }

            @Override
            protected void onPostExecute(List<HistoryEntryData> result) {
                if (result != null) {
                    callback.onDataReady(result);
                } else {
                    callback.onFailed(null);
                }
            }
        }.execute();
    }

    /**
     * Entries are ordered by the timestampstart column. The first list is returned as is unless
     * the cleanup force-closed a session, because then the stored rows no longer match the objects
     * already read.
     */
    public List<HistoryEntryData> loadHistoricEntriesSynchronous(Context context) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openRead();
        List<HistoryEntryData> result = dataSource.getAllEntries("timestampstart");
        dataSource.close();

        // Do some data cleanup; the list is read again only when a session was force-closed.
        if (doSimpleDataCleanUp(context, result)) {
            dataSource = new SQLiteLoggingDataSource(context);
            dataSource.openRead();
            result = dataSource.getAllEntries("timestampstart");
            dataSource.close();
        }

        return result;
    }

    /**
     * Same as the full load but limited to the given session ids; the result order comes from
     * timestampstart, not from the order of entryList.
     */
    public List<HistoryEntryData> loadHistoricEntriesSynchronous(Context context, List<Long> entryList) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openRead();

        String whereClause = "";
        // Joins the ids with commas between them and none after the last, so [3, 7, 12] becomes
        // "3,7,12" and the clause below becomes "_id in (3,7,12)".
        for (int i = 0; i < entryList.size(); i++) {
            whereClause = whereClause + String.valueOf(entryList.get(i));
            if (i < entryList.size() - 1)
                whereClause = whereClause + ",";
        }
        whereClause = "_id in (" + whereClause + ")";
        List<HistoryEntryData> result = dataSource.getEntries(whereClause, "timestampstart");
        dataSource.close();

        // Do some data cleanup; the list is read again only when a session was force-closed.
        if (doSimpleDataCleanUp(context, result)) {
            dataSource = new SQLiteLoggingDataSource(context);
            dataSource.openRead();
            // Reuses the same clause so the re-read returns the same set of sessions, now with
            // their updated values.
            result = dataSource.getEntries(whereClause, "timestampstart");
            dataSource.close();
        }

        return result;
    }

    /**
     * Returns true when a session was force-closed, so the stored rows differ from result.
     */
    private boolean doSimpleDataCleanUp(Context context, List<HistoryEntryData> result) {
        // 1. Close active tracking entries that are too old

        // Get the comment for active tracking sessions
        String save_as_created = context.getString(R.string.database_tracking_session_created);
        String in_progress = context.getString(R.string.database_tracking_session_in_progress);
        String force_closed = context.getResources().getString(R.string.database_tracking_session_force_closed);

        boolean closedAny = false;
        // Taken once, so every entry is judged against the same instant; the age check is strict,
        // so an entry exactly at the maximum age is kept.
        long now = System.currentTimeMillis();
        for (HistoryEntryData entry:result) {
            // The emptiness check guards the equals calls below against a null comment; entries
            // with any other comment, such as finished sessions, are left untouched.
            if (!TextUtils.isEmpty(entry.getComment())) {
                if (entry.getComment().equals(save_as_created) || entry.getComment().equals(in_progress)) {
                    // Should be in progress, check date
                    if (now - entry.getTimestampEnd() > Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME) {
                        // Entry exceeds max lifetime
                        continueTrackingSession(context, entry.getSessionId(), null, null, force_closed);
                        // continueTrackingSession gets no statistics and no new points, so nothing
                        // is appended and only the force-closed text is handed over as the
                        // comment; it opens its own write source and posts a change message for
                        // each entry. One flag covers all entries, so the caller re-reads at most
                        // once.
                        closedAny = true;
                    }
                }
            }
        }
        return closedAny;
    }

    /**
     * Returns null both when no row matches and when more than one does, since exactly one row is
     * required.
     */
    public HistoryEntryData loadHistoricEntryDataSynchronous(Context context, long sessionId) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openRead();
        List<HistoryEntryData> entry = dataSource.getEntries("_id='" + sessionId + "'");
        dataSource.close();
        if (entry != null && entry.size() == 1) {
            return entry.get(0); // Entry data succesfully loaded
        } else {
            return null; // No entry found
        }
    }

    public HistoryEntryData loadHistoricEntryDataSynchronous(Context context, long timestampStart, long timestampEnd) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openRead();
        // Start and end must both match exactly. If several rows share the same pair, the first
        // one is returned.
        List<HistoryEntryData> entry = dataSource.getEntries("timestampstart='" + timestampStart + "' AND timestampend='" + timestampEnd + "'");
        dataSource.close();
        // Unlike the lookup by id, any non-empty result is accepted here.
        if (entry != null && !entry.isEmpty()) {
            return entry.get(0); // Entry data succesfully loaded
        } else {
            return null; // No entry found
        }
    }

    /**
     * Performs a full entry load; true when at least one row has exactly this start and end pair.
     */
    public boolean doHistoricEntryDataExist(Context context, long timestampStart, long timestampEnd) {
        return loadHistoricEntryDataSynchronous(context, timestampStart, timestampEnd) != null;
    }

    public void loadTrackingData(final Context context, final long sessionId, final iDataCallback<LoggingData> callback) {
        // The application context is passed so the task does not keep a shorter-lived caller
        // context alive; the session id becomes params[0] in the task.
        new LoadTrackingDataTask(context.getApplicationContext(), callback).execute(sessionId);
    }

    /**
     * AsyncTask used to load tracking data
     */
    private static class LoadTrackingDataTask extends AsyncTask<Long, Void, LoggingData> {
        /**
         * If the context has been collected before the background step runs, doInBackground
         * returns null and the callback receives onFailed(null).
         */
        private final WeakReference<Context> contextReference;
        private final iDataCallback<LoggingData> callback;

        LoadTrackingDataTask(Context context, iDataCallback<LoggingData> callback) {
            this.contextReference = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected LoggingData doInBackground(Long... params) {
            LoggingData loggingData = null;
            Context context = contextReference.get();
            if (context != null) {
                SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context.getApplicationContext());
                dataSource.openRead();
                List<LogEntry> logEntryDataList = dataSource.getEntryData(params[0]);
                loggingData = new LoggingData(logEntryDataList);
                dataSource.close();
            }
            return loggingData;
        }

        @Override
        protected void onPostExecute(LoggingData result) {
            // A null callback is tolerated here: the result is then simply dropped.
            if (result != null && callback != null) {
                callback.onDataReady(result);
            } else {
                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        }
    }

    /**
     * Same steps as LoadTrackingDataTask, but on the calling thread and without the weak
     * reference.
     */
    public LoggingData loadTrackingDataSynchronous(Context context, long sessionId) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context.getApplicationContext());
        dataSource.openRead();
        List<LogEntry> logEntryDataList = dataSource.getEntryData(sessionId);
        LoggingData loggingData = new LoggingData(logEntryDataList);
        dataSource.close();

        return loggingData;
    }

    public void loadManualContacts(final Context context, final iDataCallback<List<ContactEntry>> callback) {
        new AsyncTask<Void, Void, List<ContactEntry>>() {
            @Override
            protected List<ContactEntry> doInBackground(Void... params) {
                SQLiteManualContactEntryDataSource dataSource = new SQLiteManualContactEntryDataSource(context);
                List<ContactEntry> result = new ArrayList<>();
                try {
                    // The finally block closes the source even when opening or reading throws;
                    // onFailed is reached only if getAllEntries itself returns null.
                    dataSource.openRead();
                    result = dataSource.getAllEntries();
                } finally {
                    dataSource.close();
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<ContactEntry> result) {
                if (result != null) {
                    callback.onDataReady(result);
                } else {
                    callback.onFailed(null);
                }
            }
        }.execute();
    }

    public void storeTrackingDataSynchronous(final Context context, final TrackStatisticsMessage trackStatistics, TrackInformation trackInformation, final String comment) {
        LoggingData loggingData = trackInformation.getLoggingData();
        // Nothing is stored when the track has no points at all or no statistics are given; in
        // that case no change message is posted either.
        if (loggingData.size(false) == 0 || trackStatistics == null) {
            return;
        }
        String notes = trackInformation.getNotes();
        boolean merged = trackInformation.getIsMerged();

        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);

        // The first and last entries of the active range give the stored time range of the entry,
        // as a trim stores it, so restore's de-duplication finds a trimmed track again.
        HistoryEntryData sd = HistoryEntryData.createHistoricEntry(context, trackStatistics, loggingData.getFirstLogEntry(true), loggingData.getLastLogEntry(true), comment, notes, merged);
        dataSource.openWrite();
        // The entry header is stored together with the full point list (getData(false)), not only
        // the active range; the returned copy carries the generated session id.
        HistoryEntryData inserted = dataSource.insertEntry(sd, loggingData.getData(false));

        // Store unknown location
        boolean forceUpdate = true;
        // Forces the location lookup for the inserted row, which carries the generated id, while
        // the write source is still open. A failed insert returns null and leaves nothing to update.
        if (inserted != null) {
            dataSource.updateUnknownLocationSynchronous(context, inserted, forceUpdate);
        }
        dataSource.close();

        // Posted after close, so listeners that reload see the committed row.
        SportlerApplication.bus.post(new DatabaseChangedMessage());
    }

    /**
     * Fire-and-forget: there is no callback and no DatabaseChangedMessage, and a null contact is
     * ignored before any thread starts.
     */
    public void storeManualContact(final Context context, final ContactEntry contactEntry) {
        if (contactEntry == null)
            return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SQLiteManualContactEntryDataSource dataSource = new SQLiteManualContactEntryDataSource(context);
                try {
                    dataSource.openWrite();
                    dataSource.insertEntry(contactEntry);
                } finally {
                    dataSource.close();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Only the session id and the notes are taken from the given entry; its other fields are not
     * written.
     */
    public void updateHistoryEntryDataNotesSynchronous(final Context context, HistoryEntryData willBeUpdatedValues) {
        if (willBeUpdatedValues == null)
            return;

        long sessionId = willBeUpdatedValues.getSessionId();
        updateTrackingNotes(context, sessionId, willBeUpdatedValues.getNotes());
    }

    public void updateTrackingNotes(final Context context, final long sessionId, final String notes) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        try {
            dataSource.openWrite();
            dataSource.updateNotesSynchronous(sessionId, notes);
            // Posted only after the update returns, so a throwing update posts nothing, while the
            // finally block still closes the source.
            SportlerApplication.bus.post(new DatabaseChangedMessage());
        } finally {
            dataSource.close();
        }
    }

    /**
     * Order matters: the empty entry is inserted first, so its id is known before other active
     * sessions are closed in the background with this id excluded. Missing locations are filled in
     * afterwards either way. Long.MIN_VALUE is returned when the insert fails, and callers must
     * check for it before continuing the session.
     */
    public long startTrackingSession(Context context, LogEntry firstLogEntry, String startComment, boolean isMerged) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        HistoryEntryData activeTrack = HistoryEntryData.createEmptyHistoricEntry(context, firstLogEntry, startComment, isMerged);
        dataSource.openWrite();
        HistoryEntryData inserted = dataSource.insertEntry(activeTrack, null);
        dataSource.close();

        if (inserted != null) {
            SportlerApplication.bus.post(new DatabaseChangedMessage());
            closeOldActiveEntries(context, inserted.getSessionId());
        }

        updateUnknownLocations(context);

        return inserted != null ? inserted.getSessionId() : Long.MIN_VALUE;
    }

    /**
     * Serves both live appending and force-closing. Points are written only when the list is
     * non-empty, and the last of them is passed as the new end point; updateEntry runs in every
     * case, so statistics and comment are applied even without new points.
     */
    public void continueTrackingSession(final Context context, final long sessionId, final TrackStatisticsMessage trackStatistics,
                                        final List<LogEntry> logentrydata_to_append, final String comment)
    {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openWrite();
        if (logentrydata_to_append != null && logentrydata_to_append.size() > 0) {
            dataSource.addEntryData(sessionId, logentrydata_to_append);
        }
        LogEntry lastLog = logentrydata_to_append != null && logentrydata_to_append.size() > 0 ? logentrydata_to_append.get(logentrydata_to_append.size() - 1) : null;
        dataSource.updateEntry(context, sessionId, trackStatistics, null, lastLog, comment);
        dataSource.close();

        SportlerApplication.bus.post(new DatabaseChangedMessage());
    }

    /**
     * Hands the given statistics and logging data for the session to the data source in one write,
     * then notifies listeners.
     */
    public void updateTrackingData(Context context, long sessionId, TrackStatisticsMessage statistics, LoggingData loggingData) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openWrite();
        dataSource.updateTrackingDataSynchronous(context, sessionId, statistics, loggingData);
        dataSource.close();

        SportlerApplication.bus.post(new DatabaseChangedMessage());
    }

    /**
     * Among the active sessions whose end lies strictly less than maxTimeInMS before now, picks
     * the one with the highest session id. With now = 1,000,000 and maxTimeInMS = 60,000, id 4
     * ending at 990,000 (age 10,000) qualifies, while id 5 ending at 930,000 (age 70,000) does
     * not, so id 4 is returned; null is returned when none qualifies.
     */
    public HistoryEntryData getActiveTrackingSession(Context context, int maxTimeInMS) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openRead();
        List<HistoryEntryData> activeSessionsList = dataSource.getActiveHistoricEntries(context);
        dataSource.close();

        long now = System.currentTimeMillis();
        HistoryEntryData latest = null;
        for (HistoryEntryData tmp: activeSessionsList) {
            if (now - tmp.getTimestampEnd() < maxTimeInMS) {
                // Entry is still valid
                if (latest == null || latest.getSessionId() < tmp.getSessionId()) {
                    latest = tmp;
                }
            }
        }

        return latest;
    }

    /**
     * For each active session other than currentActiveEntry, loads its points, recomputes
     * statistics with DataAnalyzer and stores them with the force-closed comment. loadTrackingData
     * starts a further task per session, so the message in onPostExecute can arrive before those
     * writes finish; each continueTrackingSession call posts its own message afterwards.
     */
    private void closeOldActiveEntries(final Context context, final long currentActiveEntry) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // First retrieve all active sessions
                SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
                dataSource.openRead();
                List<HistoryEntryData> activeSessions = dataSource.getActiveHistoricEntries(context);
                dataSource.close();

                for (final HistoryEntryData session:activeSessions) {
                    if (session.getSessionId() == currentActiveEntry) {
                        continue;
                    }

                    loadTrackingData(context, session.getSessionId(), new iDataCallback<LoggingData>() {
                        @Override
                        public void onDataReady(LoggingData resultData) {
                            TrackStatisticsMessage newStatistics = DataAnalyzer.recalculateTrackStatistics(resultData, false);
                            String forceClosedGPS = context.getResources().getString(R.string.database_tracking_session_force_closed);
                            continueTrackingSession(context, session.getSessionId(), newStatistics, null, forceClosedGPS);
                        }

                        @Override
                        public void onFailed(String message) {
                            // The session stays active in this case; the failure is only recorded
                            // in crash reporting, and the message may be null because the load
                            // task reports onFailed(null).
                            FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
                        }
                    });
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                SportlerApplication.bus.post(new DatabaseChangedMessage());
            }
        }.execute();
    }

    private void updateUnknownLocations(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
                // Opened for writing because the same source is used to store the locations that
                // are found.
                dataSource.openWrite();
                List<HistoryEntryData> entriesWithoutLocation = dataSource.getHistoricEntriesWithUnknownLocations(context);

                if (entriesWithoutLocation.size() > 0) {
                    // The data source stays open until the location update has finished
                    dataSource.updateUnknownLocations(context, entriesWithoutLocation, new iTaskCallback() {

                        @Override
                        public void onTaskProgress(int progress, int totalItemCount, int percentage) {
                        }

                        @Override
                        public void onTaskCompleted() {
                            // On completion and on failure the source is closed in the callback;
                            // only a successful run notifies listeners.
                            dataSource.close();
                            SportlerApplication.bus.post(new DatabaseChangedMessage());
                        }

                        @Override
                        public void onTaskFailed(String errorMessage) {
                            dataSource.close();
                        }

                    });
                } else {
                    // With nothing to update, the source is closed at once and no change message
                    // is posted.
                    dataSource.close();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Updates a single entry with its own write source, as opposed to the batch run over all
     * entries without a location; forceUpdate is passed straight to the data source.
     */
    public void updateUnknownLocationSynchronous(Context context, HistoryEntryData singleEntry, boolean forceUpdate) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        try {
            dataSource.openWrite();
            dataSource.updateUnknownLocationSynchronous(context, singleEntry, forceUpdate);
            SportlerApplication.bus.post(new DatabaseChangedMessage());
        } finally {
            dataSource.close();
        }
    }

    /**
     * A null contact is ignored; deleting a contact posts no DatabaseChangedMessage.
     */
    public void deleteManualContact(final Context context, final ContactEntry event) {
        if (event == null)
            return;

        SQLiteManualContactEntryDataSource dataSource = new SQLiteManualContactEntryDataSource(context);
        try {
            dataSource.openWrite();
            dataSource.deleteEntry(event);
        } finally {
            dataSource.close();
        }
    }

    /**
     * Neither delete overload posts a DatabaseChangedMessage, so listeners are not notified by
     * these calls.
     */
    public void deleteHistoryEntry(Context context, HistoryEntryData entry) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openWrite();
        dataSource.deleteEntry(entry);
        dataSource.close();
    }

    /**
     * Deletes by session id alone, for callers that hold only the id and not a loaded entry.
     */
    public void deleteHistoryEntry(Context context, long sessionId) {
        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(context);
        dataSource.openWrite();
        dataSource.deleteEntry(sessionId);
        dataSource.close();
    }
}
