package com.taltanex.sportler.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.managers.fileformats.TrackInformation;
import com.taltanex.sportler.managers.persisting.FirebasePersister;
import com.taltanex.sportler.managers.persisting.SQLitePersister;
import com.taltanex.sportler.managers.support.LeaderboardKey;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Routes persistence calls to two backends: user, location, friends, resort, leaderboard and image
 * calls go to firebasePersister; manual contacts and tracking sessions go to sqLitePersister on
 * the device. Only the selected-friends list is cached here.
 */
public class PersistingManager {

    private static final String TAG = "PersistingManager";
    private static PersistingManager instance = null;
    /**
     * Holds a read-only list once loaded or stored; null means nothing is cached yet and the next
     * load goes to Firebase.
     */
    private final AtomicReference<List<ContactEntry>> cache_SelectedFriends = new AtomicReference<>();
    private final Object cacheLock = new Object();
    private FirebasePersister firebasePersister = new FirebasePersister();
    private SQLitePersister sqLitePersister = new SQLitePersister();

    private PersistingManager() {
    }

    /**
     * Lazily creates the single instance on first use. After onDestroy the next call builds a
     * fresh instance with new persisters.
     */
    public static PersistingManager getInstance() {
        if (instance == null) {
            instance = new PersistingManager();
        }

        return instance;
    }

    //region -----  USER INFORMATION  -----

    /**
     * Function to request contact details and user information for a whole bunch of contact-entries
     *
     * @param contactEntries which should be checked
     * @param dataCallback   to return results
     */
    public void loadUserInformation(List<ContactEntry> contactEntries, iDataCallback<List<Pair<ContactEntry, UserInformation>>> dataCallback) {
        firebasePersister.loadUserInformation(contactEntries, dataCallback);
    }

    /**
     * Function to request user information based on a single contact-entry
     *
     * @param contactEntry to retrieve details of
     * @param dataCallback to return results
     */
    public void loadUserInformation(ContactEntry contactEntry, iDataCallback<UserInformation> dataCallback) {
        firebasePersister.loadUserInformation(contactEntry, dataCallback);
    }

    /**
     * Function to request user information based on an user id
     *
     * @param userId       to retrieve information
     * @param dataCallback to return results
     */
    public void loadUserInformation(String userId, iDataCallback<UserInformation> dataCallback) {
        firebasePersister.loadUserInformation(userId, dataCallback);
    }

    /**
     * Function to request user information based on an email address
     *
     * @param emailAddress to retrieve information about
     * @param dataCallback to return results
     */
    public void loadUserInformationByEmail(String emailAddress, iDataCallback<UserInformation> dataCallback) {
        firebasePersister.loadUserInformationByEmail(emailAddress, dataCallback);
    }

    /**
     * Function to store user information in the database
     *
     * @param userInformation to store
     */
    public void storeUserInformation(UserInformation userInformation) {
        firebasePersister.storeUserInformation(userInformation);
    }

    public void migrateOldUserInformation(UserInformation userInformation, final iTaskCallback taskCallback) {
        firebasePersister.migrateOldUserInformation(userInformation, taskCallback);

    }

    //endregion

    //region -----  USER LOCATION  -----

    /**
     * Function to request user location
     *
     * @param userId       of which location should be retrieved
     * @param dataCallback to return the result
     */
    public void loadUserLocation(String userId, final iDataCallback<LocationSharingEntryData> dataCallback) {
        firebasePersister.loadUserLocation(userId, dataCallback);
    }

    /**
     * Function to store a location in the database
     *
     * @param locationSharingEntry to store
     */
    public void storeUserLocation(LocationSharingEntryData locationSharingEntry) {
        firebasePersister.storeUserLocation(locationSharingEntry);
    }

    public void addUserLocationListener(String userId, final iDataCallback<LocationSharingEntryData> locationSharingEntryDataDataCallback) {
        firebasePersister.addUserLocationListener(userId, locationSharingEntryDataDataCallback);
    }

    public void removeUserLocationListener(String userId) {
        firebasePersister.removeUserLocationListener(userId);
    }

    //endregion

    //region -----  SELECTED FRIENDS  -----

    /**
     * function to load contact entries that the current user has flagged to be contacts
     *
     * @param dataCallback to return results
     */
    public void loadSelectedFriends(final iDataCallback<List<ContactEntry>> dataCallback) {
        // A cache hit answers synchronously on the caller's thread without any Firebase request.
        if (cache_SelectedFriends.get() != null) {
            dataCallback.onDataReady(cache_SelectedFriends.get());
        } else {
            firebasePersister.loadSelectedFriends(new iDataCallback<List<ContactEntry>>() {
                @Override
                public void onDataReady(List<ContactEntry> data) {
                    // The cache may have been filled by storeSelectedFriends or another load while
                    // this request was in flight. The value already present is kept, so a local
                    // store made during the fetch is not overwritten by older remote data.
                    synchronized (cacheLock) {
                        if (cache_SelectedFriends.get() == null) {
                            cache_SelectedFriends.set(Collections.unmodifiableList(data));
                        }
                    }
                    // Callers always get the cached read-only list, which can differ from the
                    // fetched data when the cache was filled first.
                    dataCallback.onDataReady(cache_SelectedFriends.get());
                }

                @Override
                public void onFailed(String sError) {
                    dataCallback.onFailed(sError);
                }
            });
        }
    }

    /**
     * function to store contacts that the current flags as contacts the can be shared with
     *
     * @param userId          current user
     * @param selectedFriends current list of selected friends
     */
    public void storeSelectedFriends(String userId, List<ContactEntry> selectedFriends) {
        synchronized (cacheLock) {
            // The cache is updated before the remote store, so later loads see the new selection
            // at once whatever the remote write does. The cache is a read-only view of the
            // caller's list, so the caller must not change that list afterwards.
            cache_SelectedFriends.set(Collections.unmodifiableList(selectedFriends));
        }

        firebasePersister.storeSelectedFriends(userId, selectedFriends);
    }

    //endregion

    //region -----  RESORT MANAGEMENT  -----

    /**
     * Function to retrieve list of all resorts from firebase
     *
     * @param dataCallback to return results
     */
    public void loadResortList(final iDataCallback<List<ResortEntry>> dataCallback) {
        firebasePersister.loadResortList(dataCallback);
    }

    //endregion

    //region -----  MANUAL CONTACTS  -----

    /**
     * Loads all manually added contacts asynchronously.
     *
     * @param context  of the caller to obtain database.
     * @param callback to return data on.
     */
    public void loadManualContacts(Context context, iDataCallback<List<ContactEntry>> callback) {
        sqLitePersister.loadManualContacts(context, callback);
    }

    /**
     * Stores manually created contact into the database.
     *
     * @param context      of the caller to obtain database.
     * @param contactEntry to store.
     */
    public void storeManualContact(Context context, ContactEntry contactEntry) {
        sqLitePersister.storeManualContact(context, contactEntry);
    }

    public void deleteManualContact(Context context, ContactEntry contactEntry) {
        sqLitePersister.deleteManualContact(context, contactEntry);
    }

    //endregion

    //region -----  LEADERBOARD  -----

    /**
     * Function to fetch a leaderboard from the backend asynchronously.
     *
     * @param key      of the leaderboard
     * @param callback to return results
     */
    public void fetchLeaderboard(LeaderboardKey key, iDataCallback<LeaderboardEntryData> callback) {
        firebasePersister.fetchLeaderboard(key, callback);
    }

    /**
     * Function to update a leaderboard in the background.
     *
     * @param leaderboardEntryData to store.
     */
    public void updateLeaderboard(LeaderboardEntryData leaderboardEntryData) {
        firebasePersister.updateLeaderboard(leaderboardEntryData);
    }

    public void addLeaderboardListener(LeaderboardKey key, final iDataCallback<LeaderboardEntryData> dataCallback) {
        firebasePersister.addLeaderboardListener(key, dataCallback);
    }

    public void removeLeaderboardListener(LeaderboardKey key) {
        firebasePersister.removeLeaderboardListener(key);
    }

    //endregion

    //region -----  SESSION DATA MANAGEMENT  -----

    /**
     * Loads all available sessions.
     *
     * @param context  of the caller to obtain database-access.
     * @param callback to return data.
     */
    public void loadHistoricEntries(Context context, iDataCallback<List<HistoryEntryData>> callback) {
        sqLitePersister.loadHistoricEntries(context, callback);
    }

    public List<HistoryEntryData> loadHistoricEntriesSynchronous(Context context) {
        return sqLitePersister.loadHistoricEntriesSynchronous(context);
    }

    public List<HistoryEntryData> loadHistoricEntriesSynchronous(Context context, List<Long> includedTrackSessionIds) {
        return sqLitePersister.loadHistoricEntriesSynchronous(context, includedTrackSessionIds);
    }

    public HistoryEntryData loadHistoricEntryDataSynchronous(Context context, long sessionId) {
        return sqLitePersister.loadHistoricEntryDataSynchronous(context, sessionId);
    }

    public boolean doHistoricEntryDataExist(Context context, long recordingStartTime, long recordingEndTime) {
        return sqLitePersister.doHistoricEntryDataExist(context, recordingStartTime, recordingEndTime);
    }

    public void loadTrackingData(final Context context, long idTrackEntry, final iDataCallback<LoggingData> callback) {
        sqLitePersister.loadTrackingData(context, idTrackEntry, callback);
    }

    public LoggingData loadTrackingDataSynchronous(Context context, long idTrackEntry) {
        return sqLitePersister.loadTrackingDataSynchronous(context, idTrackEntry);
    }

    public void storeTrackingDataSynchronous(Context context, TrackStatisticsMessage trackStatisticsMessage, TrackInformation trackInformation, String notes) {
        sqLitePersister.storeTrackingDataSynchronous(context, trackStatisticsMessage, trackInformation, notes);
    }

    public void updateHistoryEntryDataNotesSynchronous(final Context context, HistoryEntryData historyEntryData) {
        sqLitePersister.updateHistoryEntryDataNotesSynchronous(context, historyEntryData);
    }

    public void deleteHistoryEntry(Context context, HistoryEntryData historyEntryData) {
        sqLitePersister.deleteHistoryEntry(context, historyEntryData);
    }

    public void deleteHistoryEntry(Context context, long idHistoryEntry) {
        sqLitePersister.deleteHistoryEntry(context, idHistoryEntry);
    }

    public long startTrackingSession(Context context, LogEntry logEntry, String notes, boolean isMerged) {
        return sqLitePersister.startTrackingSession(context, logEntry, notes, isMerged);
    }

    public void continueTrackingSession(Context context, final long sessionId, TrackStatisticsMessage trackStatisticsMessage, List<LogEntry> logEntryList, final String notes) {
        sqLitePersister.continueTrackingSession(context, sessionId, trackStatisticsMessage, logEntryList, notes);
    }

    public void updateTrackingData(Context context, long idTrackEntry, TrackStatisticsMessage trackStatisticsMessage, LoggingData loggingData) {
        sqLitePersister.updateTrackingData(context, idTrackEntry, trackStatisticsMessage, loggingData);
    }

    public void updateTrackingNotes(Context context, long idOfSession, String notes) {
        sqLitePersister.updateTrackingNotes(context, idOfSession, notes);
    }

    /**
     * A NullPointerException from the lookup is recorded in Crashlytics and reported as no active
     * session instead of being thrown.
     */
    public boolean doActiveTrackingSessionExist(Context context, int maxUndoTime) {
        try {
            return sqLitePersister.getActiveTrackingSession(context, maxUndoTime) != null;
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    public HistoryEntryData getActiveTrackingSession(Context context, int maxUndoTime) {
        return sqLitePersister.getActiveTrackingSession(context, maxUndoTime);
    }

    /**
     * Combines the given sessions, in list order, into one new session flagged as merged. Fewer
     * than two ids does nothing. Each source session is deleted inside the loop right after its
     * points are written, not after the whole merge.
     */
    public void mergeTrackingSessions(Context context, List<Long> idTrackList) {
        if (idTrackList == null || idTrackList.size() < 2) {
            // invalid call
            return;
        }

        DataAnalyzer dataAnalyzer = new DataAnalyzer();
        StringBuilder notesThatLastLonger = new StringBuilder();
        // Notes from different sources are joined with the platform line separator and trimmed
        // once at the end.
        String lineBreakCharacter = System.getProperty("line.separator");

        // Stays -1 until the first iteration creates the merged session; later iterations append
        // to that id.
        long idNewMergedTrack = -1;

        // ---- merging and storing new tracking session ----
        for (int i = 0; i < idTrackList.size(); i++) {
            Long idTrack = idTrackList.get(i);

            // 0. -- store note for update in merged track

            String notes = loadHistoricEntryDataSynchronous(context, idTrack).getNotes();
            // Empty notes are skipped. A note equal, after trimming, to the whole text gathered so
            // far is skipped too. Notes "A","A" give "A", but "A","B","A" give all three, because
            // the third is compared against "A\nB".
            if (notes != null && !notes.isEmpty() && !notes.trim().equals(notesThatLastLonger.toString().trim())) {
                notesThatLastLonger.append(notes + lineBreakCharacter);
            }

            // 1. -- load log-data and drop its start and end points
            LoggingData loggingData = loadTrackingDataSynchronous(context, idTrack);

            // Each source's start and end entries are removed before analysis and storage, so they
            // are neither counted in the statistics nor written into the merged session.
            // getLogEntry(0) below therefore returns the first remaining entry.
            loggingData.removeStartPoint();
            loggingData.removeEndPoint();

            // 2. -- add data to data analyser to create updated statistics
            for (LogEntry logEntry : loggingData.getData(false)) {
                dataAnalyzer.add(logEntry);
            }

            // 3. -- create/store the document in the merged track
            if (i == 0) {
                // first entry, create track and get track id
                idNewMergedTrack = startTrackingSession(context, loggingData.getLogEntry(0, false), null, true);
            }

            // Every track except the last gets a MergePoint cloned from its last entry;
            // splitTrackingSessions cuts at these. Merging 3 tracks writes 2 merge points.
            // startTrackingSession stores only the session's header, so every entry of each track,
            // its first included, is appended.
            if (i < idTrackList.size() - 1) {
                // not the last entry, so add a 'merge' log-entry to indicate a break
                loggingData.add(loggingData.getLastLogEntry(false).cloneAs(LogEntryType.MergePoint));
            }
            // add track locations to database
            continueTrackingSession(context, idNewMergedTrack, null, loggingData.getData(false), null);

            // Statistics are written only once, after the last track. They come from the analyzer
            // that has collected the entries of all tracks, using the final track's last entry.
            if (i == idTrackList.size() - 1) {
                // last entry -- so update statistics
                TrackStatisticsMessage trackStatisticsMessage = dataAnalyzer.getTrackStatisticsMessage(loggingData.getLastLogEntry(false), true);
                continueTrackingSession(context, idNewMergedTrack, trackStatisticsMessage, null, null);
                // update note
                updateTrackingNotes(context, idNewMergedTrack, notesThatLastLonger.toString().trim());
            }


            // 4. -- delete previous historic entry
            deleteHistoryEntry(context, idTrack);
        }

        // report 'merge' event to analytics
        Bundle bundle = new Bundle();
        // Counts the requested ids, i.e. the number of source sessions merged.
        bundle.putInt("quantity", idTrackList.size());
        SportlerApplication.firebaseAnalytics.logEvent("merge_tracks", bundle);
    }

    /**
     * Cuts each merged session at every MergePoint into separate unmerged sessions and then
     * deletes the original. Merge points themselves are not stored. Example: entries
     * [a,b,M,c,d,M,e] become sessions [a,b], [c,d] and [e], each with the original's notes. An
     * empty or null list does nothing.
     */
    public void splitTrackingSessions(Context context, List<Long> idTrackList) {
        if (idTrackList == null || idTrackList.size() == 0) {
            // invalid call
            return;
        }

        for (int i = 0; i < idTrackList.size(); i++) {
            Long idTrack = idTrackList.get(i);

            // 0. -- get historic entry data.
            HistoryEntryData historyEntryData = loadHistoricEntryDataSynchronous(context, idTrack);
            // Both the history flag and an actual merge point in the log data are required.
            // Sessions failing either check are skipped and not deleted.
            if (!historyEntryData.getIsMerged()) {
                continue;
            }

            // 1. -- load log-data -> assure it contains a merge-point log-point
            LoggingData loggingDataRest = loadTrackingDataSynchronous(context, idTrack);
            if (!loggingDataRest.isMerged()) {
                continue;
            }

            // 2. -- find the first 'merge' entry in the list, split to two parts. Create a new track with the first part, repeat 1 and 2 or finish a last track if no point exist.
            int indexFirstMergePoint = loggingDataRest.firstIndexOfMergePoint();
            // Each pass stores the part before the merge point and continues with the entries
            // after it, until no merge point remains.
            while (indexFirstMergePoint != -1) {
                // 2. -- store first run
                splitTrackingSessions_storeSubTrack(context, loggingDataRest.getData(false).subList(0, indexFirstMergePoint), historyEntryData.getNotes());

                // 2. -- setup rest parts
                loggingDataRest = new LoggingData(loggingDataRest.getData(false)
                        .subList(indexFirstMergePoint + 1, loggingDataRest.size(false)));

                // 3. -- find next merge-point
                indexFirstMergePoint = loggingDataRest.firstIndexOfMergePoint();

                // 4. -- last piece?
                if (indexFirstMergePoint == -1) {
                    // The remainder after the last merge point becomes the final session.
                    splitTrackingSessions_storeSubTrack(context, loggingDataRest.getData(false), historyEntryData.getNotes());
                }
            }

            // 5. ---- delete merged entry ----
            deleteHistoryEntry(context, idTrack);
        }

        // report 'split' event to analytics
        Bundle bundle = new Bundle();
        // Counts all requested ids, including those skipped because they were not merged.
        bundle.putInt("quantity", idTrackList.size());
        SportlerApplication.firebaseAnalytics.logEvent("split_track", bundle);
    }

    /**
     * Subfunction to store a subpart of a log-track in the database
     *
     * @param context          to retrieve database
     * @param trackLoggingData to store
     * @param notes            to append
     */
    private void splitTrackingSessions_storeSubTrack(Context context, List<LogEntry> trackLoggingData, String notes) {
        // 1. -- calculate statistics to be used in database
        DataAnalyzer dataAnalyzer = new DataAnalyzer();
        // Statistics cover every entry, including the first one that only opens the session. The
        // list must be non-empty because its first element starts the session.
        for (LogEntry logEntry : trackLoggingData) {
            dataAnalyzer.add(logEntry);
        }

        // 2. -- setup initial session in database
        long sessionId = startTrackingSession(context, trackLoggingData.get(0), null, false);

        // 3. -- add all data-points to the session; the start above stored only the header
        continueTrackingSession(context, sessionId, null, trackLoggingData, null);

        // 4. -- add statistics
        TrackStatisticsMessage trackStatisticsMessage = dataAnalyzer.getTrackStatisticsMessage(trackLoggingData.get(trackLoggingData.size() - 1), true);
        // Statistics are written in a separate call after all points have been added, using the
        // sub-track's last entry.
        continueTrackingSession(context, sessionId, trackStatisticsMessage, null, null);

        // 5. -- update notes
        updateTrackingNotes(context, sessionId, notes);
    }

    //endregion

    //region -----  IMAGE MANAGEMENT  -----

    public void storeProfileImageInStorage(Context context, String userId, String fileName, final iDataCallback<Uri> dataCallback) {
        firebasePersister.storeProfileImageInStorage(context, userId, fileName, dataCallback);
    }

    //endregion

    //region -----  MISC FUNCTIONS  -----

    /**
     * Function to update an unknown/missing location of a history entry
     *
     * @param context          to obtain database/geocoder
     * @param trackInformation history entry to update
     * @param forceUpdate      to force the update
     */
    public void updateUnknownLocationSynchronous(Context context, HistoryEntryData trackInformation, boolean forceUpdate) {
        sqLitePersister.updateUnknownLocationSynchronous(context, trackInformation, forceUpdate);
    }


    //endregion

    public void onDestroy() {
        // After this call the object has no persisters and must not be used; getInstance will
        // create a new instance.
        firebasePersister = null;
        sqLitePersister = null;
        instance = null;
    }
}
