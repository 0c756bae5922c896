/*
 * Persists recorded tracking sessions in SQLite as two linked tables: one summary row per session
 * in historicentry, and many log rows in historicdata whose _entryid equals that session's _id.
 * Rows are mapped to HistoryEntryData and LogEntry by fixed column positions, so the column arrays
 * and the cursor readers must stay in step. Multi-step writes, such as insert with data, delete,
 * replacing track data and upgrades, run inside non-exclusive transactions so summary and detail
 * rows change together. Errors there are reported to Crashlytics and logged. Location text is
 * derived from coordinates through Geotools, either during a write or later in a background pass
 * over rows still holding the unknown-location text.
 */
package com.taltanex.sportler.managers.persisting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.R;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;
import com.taltanex.sportler.tooling.DateTools;
import com.taltanex.sportler.tooling.Geotools;
import com.taltanex.sportler.tooling.UnitType;

import java.util.List;

public class SQLiteLoggingDataSource extends SQLiteDataSourcePair<Long, HistoryEntryData, LogEntry> {
    private static final String TAG = "SQLiteLoggingDataSource";

    /**
     * The order here fixes the cursor indexes used in cursorToEntry: index 0 is _id, 1 is
     * timestampstart, and so on up to 19, is_trimmed. Adding or reordering a column means changing
     * both places.
     */
    private final String[] allColumns_Entry = { "_id", "timestampstart",
            "timestampend", "latitudestart",
            "longitudestart", "locationstart",
            "latitudeend", "longitudeend",
            "locationend", "speedmax", "speedunit",
            "distancetotal", "distanceunit", "altitudemax",
            "altitudeunit", "comment", "notes",
            "data_version_id", "is_merged", "is_trimmed" };
    /**
     * cursorToData reads these columns in this order, from index 0 (_entryid, which becomes the
     * LogEntry id) to index 10 (altitude). The column is spelled timestmap, and the insert
     * statement in insertData uses the same spelling.
     */
    private final String[] allColumns_Data = { "_entryid", "logtype",
            "provider", "accuracy", "timestmap",
            "elapsedrealtimenanos", "latitude", "longitude",
            "speed", "bearing", "altitude" };

    /**
     * Binds the base class to the summary table and its detail table by name.
     */
    public SQLiteLoggingDataSource(Context context) {
        super(context
                , "historicentry"
                , "historicdata"
        );
    }

    protected String[] getAllColumns() {
        return allColumns_Entry;
    }

    protected String[] getAllDataColumns() {
        return allColumns_Data;
    }

    /**
     * Reads by position, so the cursor must have been queried with allColumns_Entry. The numeric
     * _id becomes the string key, e.g. 42 becomes "42". Unit columns go through UnitType.valueOf,
     * which throws if the stored name is not a constant. Stored integers become booleans: 0 is
     * false, any other value is true.
     */
    public HistoryEntryData cursorToEntry(Cursor cursor) {
        HistoryEntryData entry;

        entry = new HistoryEntryData(
                "" + cursor.getLong(0)  //key
                , cursor.getLong(1)     //timestampStart
                , cursor.getLong(2)     //timestampEnd
                , cursor.getDouble(3)   //latitudeStart
                , cursor.getDouble(4)   //longitudeStart
                , cursor.getString(5)   //locationStart
                , cursor.getDouble(6)   //latitudeEnd
                , cursor.getDouble(7)   //longitudeEnd
                , cursor.getString(8)   //locationEnd
                , cursor.getFloat(9)    //speedMax
                , UnitType.valueOf(cursor.getString(10))      //speedUnit
                , cursor.getFloat(11)   //distanceTotal
                , UnitType.valueOf(cursor.getString(12))      //distanceUnit
                , cursor.getDouble(13)  //altitudeMax
                , UnitType.valueOf(cursor.getString(14))      //altitudeUnit
                , cursor.getString(15)  //comment
                , cursor.getString(16)  //notes
                , cursor.getString(17)  //dataVersion
                , cursor.getInt(18) != 0    //isMerged
                , cursor.getInt(19) != 0    //isTrimmed
        );

        return entry;
    }

    /**
     * Overwrites every summary column except _id with the entry's current values, in the row
     * chosen by getSessionId. Units are stored as their enum names so cursorToEntry can parse them
     * back.
     */
    protected void updateEntry(HistoryEntryData entry) {
        ContentValues values = new ContentValues();

        values.put("timestampstart", entry.getTimestampStart());
        values.put("timestampend", entry.getTimestampEnd());
        values.put("latitudestart", entry.getLatitudeStart());
        values.put("longitudestart", entry.getLongitudeStart());
        values.put("locationstart", entry.getLocationStart());
        values.put("latitudeend", entry.getLatitudeEnd());
        values.put("longitudeend", entry.getLongitudeEnd());
        values.put("locationend", entry.getLocationEnd());
        values.put("speedmax", entry.getSpeedMax());
        values.put("speedunit", entry.getSpeedUnit().toString());
        values.put("distancetotal", entry.getDistanceTotal());
        values.put("distanceunit", entry.getDistanceUnit().toString());
        values.put("altitudemax", entry.getAltitudeMax());
        values.put("altitudeunit", entry.getAltitudeUnit().toString());
        values.put("comment", entry.getComment());
        values.put("notes", entry.getNotes());
        values.put("data_version_id", entry.getDataVersion());
        values.put("is_merged", entry.getIsMerged());
        values.put("is_trimmed", entry.getIsTrimmed());

        database.update("historicentry", values
                , "_id = ?", new String[] { "" + entry.getSessionId() });  //row to update
    }

    /**
     * A positional read matching allColumns_Data. The logtype column holds a LogEntryType name,
     * and the id given to LogEntry is the owning session's _entryid, not a per-row key.
     */
    protected LogEntry cursorToData(Cursor cursor) {
        LogEntry entry;

        entry = new LogEntry(
            cursor.getLong(0)       //id
            , LogEntryType.valueOf(cursor.getString(1))       //logtype
            , cursor.getString(2)   //provider
            , cursor.getFloat(3)    //accuracy
            , cursor.getLong(4)     //timestamp
            , cursor.getLong(5)     //elapsed realtime nanos
            , cursor.getDouble(6)   //latitude
            , cursor.getDouble(7)   //longitude
            , cursor.getFloat(8)    //speed
            , cursor.getFloat(9)    //bearing
            , cursor.getDouble(10)  //altitude
        );

        return entry;
    }

    /**
     * Writes the summary row and, when data is non-null, all its log rows in one transaction, so a
     * failure leaves neither. Detail rows are keyed by the session id of the re-read inserted
     * entry, not the caller's object. After any exception setTransactionSuccessful is skipped,
     * endTransaction rolls back, and the method returns null.
     */
    protected HistoryEntryData insertEntry(HistoryEntryData entry, List<LogEntry> data) {
        HistoryEntryData insertedEntry = null;

        database.beginTransactionNonExclusive();

        try {
            insertedEntry = insertEntry(entry);

            if(data != null)
                insertData(insertedEntry.getSessionId(), data);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            database.endTransaction();
        }

        return insertedEntry;
    }

    /**
     * Appends rows without opening a transaction of its own.
     */
    protected void addEntryData(Long sessionId, List<LogEntry> data) {
        insertData(sessionId, data);
    }

    /**
     * Builds the filter by appending the numeric id, e.g. session 7 gives "_entryid=7".
     */
    public List<LogEntry> getEntryData(long sessionId) {
        return getData("_entryid=" + sessionId, null);
    }

    public void deleteEntry(HistoryEntryData entry) {
        deleteEntry(entry.getSessionId());
    }

    /**
     * Removes the summary row and its detail rows together. If either delete throws, both roll
     * back and the error is only reported and logged.
     */
    public void deleteEntry(long sessionId) {
        database.beginTransactionNonExclusive();
        try {
            database.delete("historicentry", "_id = " + sessionId, null);
            database.delete("historicdata", "_entryid = " + sessionId, null);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * When inTransaction is true the caller already holds an open transaction, as doUpgrade does,
     * so the delete joins it and any exception reaches the caller. When false, the delete gets its
     * own transaction and errors are reported instead of thrown.
     */
    public void deleteEntryData(long sessionId, boolean inTransaction) {
        if(inTransaction) {
            database.delete("historicdata", "_entryid = " + sessionId, null);
        } else {
            database.beginTransactionNonExclusive();
            try {
                database.delete("historicdata", "_entryid = " + sessionId, null);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Inserts the summary row and then re-queries it by the new rowid, so the returned object
     * carries the database-assigned _id as its key. The passed object is replaced by the re-read
     * one, not modified.
     */
    private HistoryEntryData insertEntry(HistoryEntryData entry) {
        ContentValues values = new ContentValues();

        values.put("timestampstart", entry.getTimestampStart());
        values.put("timestampend", entry.getTimestampEnd());
        values.put("latitudestart", entry.getLatitudeStart());
        values.put("longitudestart", entry.getLongitudeStart());
        values.put("locationstart", entry.getLocationStart());
        values.put("latitudeend", entry.getLatitudeEnd());
        values.put("longitudeend", entry.getLongitudeEnd());
        values.put("locationend", entry.getLocationEnd());
        values.put("speedmax", entry.getSpeedMax());
        values.put("speedunit", entry.getSpeedUnit().toString());
        values.put("distancetotal", entry.getDistanceTotal());
        values.put("distanceunit", entry.getDistanceUnit().toString());
        values.put("altitudemax", entry.getAltitudeMax());
        values.put("altitudeunit", entry.getAltitudeUnit().toString());
        values.put("comment", entry.getComment());
        values.put("notes", entry.getNotes());
        values.put("data_version_id", entry.getDataVersion());
        values.put("is_merged", entry.getIsMerged());
        values.put("is_trimmed", entry.getIsTrimmed());

        long insertId = database.insert("historicentry", null, values);

        Cursor cursor = database.query("historicentry", getAllColumns()
                , "_id = " + insertId, null, null, null, null);
        try {
            cursor.moveToFirst();
            entry = cursorToEntry(cursor);
        } finally {
            cursor.close();
        }

        return entry;
    }

    /**
     * Compiles the insert once and reuses it for every log entry, binding values by position and
     * clearing the bindings between rows. An empty list inserts nothing, and the statement is
     * closed in finally even if a row fails.
     */
    private void insertData(long sessionId, List<LogEntry> entries) {
        SQLiteStatement insert = database.compileStatement(
                "INSERT INTO "
                        + "historicdata"
                        + " ( " + "_entryid"
                        + ", " + "logtype"
                        + ", " + "provider"
                        + ", " + "accuracy"
                        + ", " + "timestmap"
                        + ", " + "elapsedrealtimenanos"
                        + ", " + "latitude"
                        + ", " + "longitude"
                        + ", " + "speed"
                        + ", " + "bearing"
                        + ", " + "altitude"
                        + " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )"
        );

        try {
        for(LogEntry entry : entries) {
            insert.bindLong(1, sessionId);
            insert.bindString(2, entry.getLogType().toString());
            insert.bindString(3, entry.getProvider());
            insert.bindDouble(4, entry.getAccuracy());
            insert.bindLong(5, entry.getTime());
            insert.bindLong(6, entry.getElapsedRealtimeNanos());
            insert.bindDouble(7, entry.getLatitude());
            insert.bindDouble(8, entry.getLongitude());
            insert.bindDouble(9, entry.getSpeed());
            insert.bindDouble(10, entry.getBearing());
            insert.bindDouble(11, entry.getAltitude());

            insert.execute();

            insert.clearBindings();
        }
        } finally {
            insert.close();
        }
    }

    /**
     * Changes only the columns whose source is present: start fields from firstEntry, end fields
     * from lastEntry, unit and statistics columns from stats. The comment is written in every
     * case, even when null. Location text is looked up before the write, on the calling thread and
     * outside any transaction.
     */
    public void updateEntry(Context context, long sessionId, TrackStatisticsMessage stats, LogEntry firstEntry, LogEntry lastEntry, String comment) {
        ContentValues values = new ContentValues();

        if(firstEntry != null) {
            String locationStart = Geotools.getLocationString(context, firstEntry.getLatitude(), firstEntry.getLongitude());
            values.put("timestampstart", firstEntry.getTime());
            values.put("latitudestart", firstEntry.getLatitude());
            values.put("longitudestart", firstEntry.getLongitude());
            values.put("locationstart", locationStart);
        }

        if(lastEntry != null) {
            String locationEnd = Geotools.getLocationString(context, lastEntry.getLatitude(), lastEntry.getLongitude());
            values.put("timestampend", lastEntry.getTime());
            values.put("latitudeend", lastEntry.getLatitude());
            values.put("longitudeend", lastEntry.getLongitude());
            values.put("locationend", locationEnd);
        }

        if(stats != null) {
            values.put("speedmax", stats.getSpeedMax());
            values.put("speedunit", stats.getSpeedUnitType().toString());
            values.put("distancetotal", stats.getDistanceTotal());
            values.put("distanceunit", stats.getDistanceUnitType().toString());
            values.put("altitudemax", stats.getAltitudeMax());
            values.put("altitudeunit", stats.getAltitudeUnitType().toString());
        }

        values.put("comment", comment);

        database.update("historicentry", values
                , "_id = ?", new String[] { "" + sessionId });  //row to update
    }

    /**
     * Replaces a session's stored track in one transaction. When data is given, all existing
     * detail rows are deleted, data.getData(false) is inserted, and the summary times, stats and
     * trimmed flag are refreshed. When data is null, only the stats columns can change.
     */
    public void updateTrackingDataSynchronous(Context context, long sessionId, TrackStatisticsMessage stats, LoggingData data) {
        database.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues();

            if(data != null) {
                database.delete("historicdata", "_entryid = " + sessionId, null);

                insertData(sessionId, data.getData(false));
            }

            // Times are read with the true argument while the rows were written with false. The
            // size(true) check keeps the first and last lookups away from an empty set.
            if(data != null && data.size(true) > 0) {
                values.put("timestampstart", data.getFirstLogEntry(true).getTime());
                values.put("timestampend", data.getLastLogEntry(true).getTime());
            }

            if(stats != null) {
                values.put("speedmax", stats.getSpeedMax());
                values.put("speedunit", stats.getSpeedUnitType().toString());
                values.put("distancetotal", stats.getDistanceTotal());
                values.put("distanceunit", stats.getDistanceUnitType().toString());
                values.put("altitudemax", stats.getAltitudeMax());
                values.put("altitudeunit", stats.getAltitudeUnitType().toString());
            }

            if(data != null)
                values.put("is_trimmed", data.isTrimmed());

            database.update("historicentry", values
                    , "_id = ?", new String[] { "" + sessionId });  //row to update

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * An empty list completes the callback at once on the calling thread. Otherwise each entry is
     * processed in an AsyncTask, and the callback runs from the background thread after the loop.
     */
    public void updateUnknownLocations(final Context context, final List<HistoryEntryData> entries, final iTaskCallback callback) {
        if(entries.size() == 0) {
            callback.onTaskCompleted();
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                for(HistoryEntryData entry : entries) {
                    updateUnknownLocationSynchronous(context, entry, false);
                }

                callback.onTaskCompleted();

                return null;
            }

        }.execute();
    }

    /**
     * Compares the stored location texts with the localized unknown-location string. Only the side
     * that is unknown is looked up again, unless forceUpdate is set, in which case both are. A
     * null location text would throw here.
     */
    void updateUnknownLocationSynchronous(Context context, HistoryEntryData entry, boolean forceUpdate) {

        boolean startIsUnknown = entry.getLocationStart().equals(context.getResources().getString(R.string.gps_location_unknown));
        boolean endIsUnknown = entry.getLocationEnd().equals(context.getResources().getString(R.string.gps_location_unknown));

        if(forceUpdate || startIsUnknown)
            updateLocationStartText(context, entry);

        if(forceUpdate || endIsUnknown)
            updateLocationEndText(context, entry);
    }

    /**
     * Looks up a place name for the start coordinates. If the lookup still gives the unknown
     * string, nothing changes, so the row stays matched by getHistoricEntriesWithUnknownLocations.
     * Otherwise both the in-memory entry and the row, matched by its string key, are updated, and
     * update failures are reported rather than thrown.
     */
    private void updateLocationStartText(Context context, HistoryEntryData entry) {
        String locationStart = Geotools.getLocationString(context, entry.getLatitudeStart(), entry.getLongitudeStart());
        if(!locationStart.equals(context.getResources().getString(R.string.gps_location_unknown))) {
            entry.setLocationStart(locationStart);

            ContentValues values = new ContentValues();
            values.put("locationstart", locationStart);

            try {
                database.update("historicentry", values
                        , "_id = ?", new String[]{ entry.getKey() });  //row to update
            } catch(IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch(NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Works like the start variant but for the end coordinates. It also catches
     * SQLiteDatabaseLockedException, so a locked database skips this write without stopping the
     * loop in updateUnknownLocations.
     */
    private void updateLocationEndText(Context context, HistoryEntryData entry) {
        String locationEnd = Geotools.getLocationString(context, entry.getLatitudeEnd(), entry.getLongitudeEnd());
        if(!locationEnd.equals(context.getResources().getString(R.string.gps_location_unknown))) {
            entry.setLocationEnd(locationEnd);

            ContentValues values = new ContentValues();
            values.put("locationend", locationEnd);

            try {
                database.update("historicentry", values
                        , "_id = ?", new String[]{entry.getKey()});  //row to update
            } catch(IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch(NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch(SQLiteDatabaseLockedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Writes only the notes column of one summary row, outside a transaction.
     * IllegalStateException or NullPointerException is reported rather than thrown.
     */
    public void updateNotesSynchronous(long rowId, String notes) {
        ContentValues values = new ContentValues();

        values.put("notes", notes);

        try {
            database.update("historicentry", values
                    , "_id = ?", new String[]{"" + rowId});  //row to update
        } catch(IllegalStateException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch(NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Migrates one stored session by its data_version_id. A null version counts as 0, and a
     * non-numeric one makes parseDouble throw. The number is read once, so an entry below 0.57 is
     * still tested for the second step after being marked "0.85". For example, null gives 0, and
     * both steps run if the start is old enough, while 0.6 can only take the second step.
     */
    public void doUpgrade(Context context, HistoryEntryData entry) {
        String dataVersion = entry.getDataVersion();
        Double dataVersionNumber = dataVersion == null ? 0 : Double.parseDouble(dataVersion);

        if(dataVersionNumber < 0.57) {
            String locationStart = Geotools.getLocationString(context, entry.getLatitudeStart(), entry.getLongitudeStart());
            String locationEnd = Geotools.getLocationString(context, entry.getLatitudeEnd(), entry.getLongitudeEnd());
            entry.setLocationStart(locationStart);
            entry.setLocationEnd(locationEnd);
            entry.setDataVersion("0.85");
            updateEntry(entry);
        }

        //if data version < 0.78 and the data is 15 years or more old, shift all timestamps forward
        if(dataVersionNumber < 0.78 && DateTools.Companion.getYearsSince(entry.getTimestampStart()) >= 15) {
            database.beginTransactionNonExclusive();
            try {
                // Detail rows are read, shifted in memory by the same constant later added to the
                // summary start and end, deleted, and inserted again rather than updated in place.
                // deleteEntryData gets true so it joins this transaction, and any failure rolls
                // back both tables.
                List<LogEntry> data = getEntryData(entry.getSessionId());

                for (LogEntry datum : data) {
                    datum.setTime(datum.getTime() + 619315200000L);
                }

                deleteEntryData(entry.getSessionId(), true);
                insertData(entry.getSessionId(), data);

                entry.setTimestampStart(entry.getTimestampStart() + 619315200000L);
                entry.setTimestampEnd(entry.getTimestampEnd() + 619315200000L);
                entry.setDataVersion("0.85");
                updateEntry(entry);

                database.setTransactionSuccessful();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, e.getMessage());
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Uses the comment column as a session status: a row matches when its comment equals the
     * localized in-progress text or the localized created text, both quoted into the WHERE clause.
     */
    List<HistoryEntryData> getActiveHistoricEntries(Context context) {
        String historicSessionInProgress = context.getString(R.string.database_tracking_session_in_progress);
        String historicSessionCreated = context.getString(R.string.database_tracking_session_created);

        String whereStatement = "comment" + "='" + historicSessionInProgress + "' OR "
                + "comment" + "='" + historicSessionCreated + "'";

        return getEntries(whereStatement);
    }

    /**
     * Matches rows where either end still carries the localized unknown text. These are the rows
     * updateUnknownLocationSynchronous would look up again without forceUpdate.
     */
    List<HistoryEntryData> getHistoricEntriesWithUnknownLocations(Context context) {
        String unknownLocation = context.getString(R.string.gps_location_unknown);

        String whereStatement = "locationstart" + "='" + unknownLocation + "' OR "
                + "locationend" + "='" + unknownLocation + "'";

        return getEntries(whereStatement);
    }

}
