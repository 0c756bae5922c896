/*
 * Runs GPX backups of recorded runs and restores of GPX or SPT files on the worker thread of an
 * IntentService, and reports to the caller through a ResultReceiver passed in the intent. The
 * static start methods pack an action, the receiver and its arguments into an intent, and
 * onHandleIntent sends each intent to one handler. Each handler sends START, then PROGRESS
 * messages, and ends with COMPLETED or ERROR, all in one Bundle tagged with the action type.
 * Backups load data through PersistingManager, write a temporary file in the external cache
 * directory and announce it to the media scanner. Restores pick a persister from the file
 * extension and store each imported track. Cancelling stops the service, and onDestroy then sets a
 * volatile flag that the handlers check between steps; after that no further message is sent.
 */
package com.taltanex.sportler.backup;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.R;
import com.taltanex.sportler.analysis.DataAnalyzer;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.managers.fileformats.GPXFilePersister;
import com.taltanex.sportler.managers.fileformats.SPTFilePersister;
import com.taltanex.sportler.managers.fileformats.TrackInformation;
import com.taltanex.sportler.managers.fileformats.iFilePersister;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.DataUpgraderHelper;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.enums.BackupRestoreActionType;
import com.taltanex.sportler.shared.exceptions.RestoreException;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataProgressCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackupRestoreIntentService extends IntentService {
    private static final String TAG = BackupRestoreIntentService.class.getSimpleName();

    // IntentService can perform, e.g. BACKUP/RESTORE with different parameters
    private static final String ACTION_BACKUP_RUN = "com.taltanex.sportler.action.BACKUP_RUN";
    private static final String ACTION_BACKUP_RUNS = "com.taltanex.sportler.action.BACKUP_RUNS";
    private static final String ACTION_BACKUP_ALL_RUNS = "com.taltanex.sportler.action.BACKUP_ALL_RUNS";
    private static final String ACTION_RESTORE = "com.taltanex.sportler.action.RESTORE";
    private static final String ACTION_CANCEL_BACKUP_RESTORE = "com.taltanex.sportler.action.CANCEL_BACKUP_RESTORE";

    // Key names for Parcels that will be transferred between IntentService and Activity/Dialog
    private static final String EXTRA_TRACK_IDS = "com.taltanex.sportler.extra.EXTRA_TRACK_IDS";
    /**
     * Read back with a default of 0, so an intent without this extra backs up session id 0.
     */
    private static final String EXTRA_TRACK_ID = "com.taltanex.sportler.extra.EXTRA_TRACK_ID";
    private static final String EXTRA_RESULT_RECEIVER = "BACKUP_RESTORE_RESULT_RECEIVER";

    /**
     * Used as the suffix for createTempFile and appended to the base name reported in
     * PARAM_FILE_NAME. Every backup path writes through GPXFilePersister, so the two agree.
     */
    private final String CURRENT_FILE_TYPE_FOR_BACKUP = ".gpx";

    /**
     * Written on the main thread by onDestroy and read on the worker thread by the handlers and
     * callbacks, hence volatile. It is never reset, so a destroyed instance stays cancelled.
     */
    private volatile boolean isBackupRestoreCanceled = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public BackupRestoreIntentService() {
        super(BackupRestoreIntentService.class.getName());
    }

    /**
     * Queues a backup of one run. The id goes under EXTRA_TRACK_ID and the receiver under
     * EXTRA_RESULT_RECEIVER, which every action reads back.
     */
    public static void startActionBackupRun(Context context, long sessionId, ResultReceiver backupRestoreResultReceiver) {
        Intent intent = new Intent(context, BackupRestoreIntentService.class);
        intent.setAction(ACTION_BACKUP_RUN);
        intent.putExtra(EXTRA_RESULT_RECEIVER, backupRestoreResultReceiver);
        intent.putExtra(EXTRA_TRACK_ID, sessionId);

        context.startService(intent);
    }

    /**
     * Queues one combined backup file for the given runs. onHandleIntent turns the array into a
     * List of boxed ids.
     */
    public static void startActionBackupRuns(Context context, long[] sessionIds, ResultReceiver backupRestoreResultReceiver) {
        Intent intent = new Intent(context, BackupRestoreIntentService.class);
        intent.setAction(ACTION_BACKUP_RUNS);
        intent.putExtra(EXTRA_RESULT_RECEIVER, backupRestoreResultReceiver);
        intent.putExtra(EXTRA_TRACK_IDS, sessionIds);

        context.startService(intent);
    }

    /**
     * Queues a backup of every stored run, which the parameterless fetchHistoryDataSynchronous
     * loads later.
     */
    public static void startActionBackupAllRuns(Context context, ResultReceiver backupRestoreResultReceiver) {
        Intent intent = new Intent(context, BackupRestoreIntentService.class);
        intent.setAction(ACTION_BACKUP_ALL_RUNS);
        intent.putExtra(EXTRA_RESULT_RECEIVER, backupRestoreResultReceiver);

        context.startService(intent);
    }

    /**
     * The file to restore travels as the intent data rather than as an extra, and onHandleIntent
     * reads it back with getData.
     */
    public static void startActionRestore(Context context, Uri selectedfileUri, ResultReceiver backupRestoreResultReceiver) {
        Intent intent = new Intent(context, BackupRestoreIntentService.class);
        intent.setAction(ACTION_RESTORE);
        intent.putExtra(EXTRA_RESULT_RECEIVER, backupRestoreResultReceiver);

        intent.setData(selectedfileUri);

        context.startService(intent);
    }

    /**
     * The action set here is never matched in onHandleIntent. stopService ends the service, so
     * onDestroy raises the cancel flag and the running handler returns at its next check.
     */
    public static void cancelBackupRestore(Context context) {
        Intent intent = new Intent(context, BackupRestoreIntentService.class);
        intent.setAction(ACTION_CANCEL_BACKUP_RESTORE);

        context.stopService(intent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the handlers may block on
     * database and file work. An intent without an action, or with an action no case matches, is
     * ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final ResultReceiver exportResultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        final String action = intent.getAction();
        if (action == null) { return; }

        switch (action) {
            case ACTION_BACKUP_RUN: {
                final long sessionId = intent.getLongExtra(EXTRA_TRACK_ID, 0);
                handleActionBackupRun(sessionId, exportResultReceiver);
                break;
            }
            case ACTION_BACKUP_RUNS: {
                // Copied into a List because handleActionBackupRuns and the persistence manager
                // take List<Long>.
                final long[] sessionIdsAsArray = intent.getLongArrayExtra(EXTRA_TRACK_IDS);
                final List<Long> sessionIds = new ArrayList<>();
                for (long sessionId : sessionIdsAsArray) {
                    sessionIds.add(sessionId);
                }
                handleActionBackupRuns(sessionIds, exportResultReceiver);
                break;
            }
            case ACTION_BACKUP_ALL_RUNS: {
                handleActionBackupAllRuns(exportResultReceiver);
                break;
            }
            case ACTION_RESTORE: {
                Uri uri = intent.getData();
                handleActionRestore(uri, exportResultReceiver);
                break;
            }
        }
    }

    // region ACTION_BACKUP_RUN

    private void handleActionBackupRun(long sessionId, ResultReceiver backupRestoreResultReceiver){
        // This one Bundle is reused for every message of the run, so the PARAM_ACTION_TYPE set
        // here goes along with the start, progress, error and completion messages, and keys put in
        // earlier stay in it.
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_ACTION_TYPE", BackupRestoreActionType.BackupSingle);
        // The flag is checked before and after each send and each slow step. Once it is set, the
        // method returns without further messages, so the receiver gets no error or completion for
        // a cancelled run.
        if (isBackupRestoreCanceled) { return; }
        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_START, bundle);
        if (isBackupRestoreCanceled) { return; }

        HistoryEntryData historyEntryData;
        LoggingData loggingData;
        // Only the two database loads are guarded for SQLiteDiskIOException. It is reported to the
        // receiver as a disk error instead of leaving the service.
        try{
            historyEntryData = fetchHistoryEntryDataSynchronous(sessionId);
            loggingData = fetchTrackingDataSynchronous(sessionId);
        }
        catch (SQLiteDiskIOException ex){
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, ex.getMessage(), ex);
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__disk_io_exception));
            backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
            return;
        }
        if (isBackupRestoreCanceled) { return; }

        // A missing history entry, missing logging data, or logging data of size 0 all get the
        // same load error. The null check on the first entry below covers the case where
        // getFirstLogEntry still returns null.
        if (loggingData == null || loggingData.size(false) == 0
            || historyEntryData == null){
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__data_could_not_be_loaded_disk_io));
            backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
        } else {

            // Declared outside the try so the IOException handler can attach them to the crash
            // report; either may still be null there.
            String trackName = null;
            File outputDirectory = null;
            try {
                if (isBackupRestoreCanceled) { return; }

                LogEntry firstLogEntry = loggingData.getFirstLogEntry(false);
                if (firstLogEntry == null) {
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException("Unable to backup selected run. Contained no data"));
                    if (isBackupRestoreCanceled) { return; }
                    bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__run_contained_no_data));
                    backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
                } else {

                    // The name comes from the time of the run's first entry, so it shows when the
                    // run began, not when the backup was made.
                    trackName = createTrackName(firstLogEntry.getTime());
                    outputDirectory = getExternalCacheDir();
                    // createTempFile inserts generated characters between prefix and suffix. The
                    // file on disk is therefore named differently from trackName plus extension,
                    // which is the name later sent to the receiver.
                    File outputFile = File.createTempFile(trackName, CURRENT_FILE_TYPE_FOR_BACKUP, outputDirectory);

                    if (isBackupRestoreCanceled) { return; }

                    // Parses to 0.85. The multi-track export passes the same value to
                    // TrackInformation.
                    double gradientSmoothing = Double.parseDouble("0.85");

                    // Include all LogEntries (i.e. not only the ones included in the history statistics)
                    TrackInformation trackInformation = new TrackInformation(true, gradientSmoothing, historyEntryData.getNotes(), loggingData);
                    // Completion, progress and export errors are reported from the callbacks in
                    // exportSingleTrackToFile, not here.
                    exportSingleTrackToFile(trackName, CURRENT_FILE_TYPE_FOR_BACKUP, outputFile, trackInformation, backupRestoreResultReceiver, bundle);
                }
            } catch (IOException ex) {
            // Reached from createTempFile or the exporter. The crash report gets the track name
            // and the directory, with the text null when the directory was never set.
            Log.e(TAG, ex.getMessage(), ex);

            FirebaseCrashlytics.getInstance().setCustomKey("message", "IOException caught in 'handleActionBackupRun'!");
            FirebaseCrashlytics.getInstance().setCustomKey("fileName", trackName);
            FirebaseCrashlytics.getInstance().setCustomKey("directory", outputDirectory != null ? outputDirectory.getAbsolutePath() : "null");
            FirebaseCrashlytics.getInstance().recordException(ex);

            if (isBackupRestoreCanceled) { return; }
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__io_exception));
            backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
            }
        }
    }

    /**
     * Blocking load through the PersistingManager singleton with the application context. It is
     * fine here because it runs on the worker thread of onHandleIntent.
     */
    private HistoryEntryData fetchHistoryEntryDataSynchronous(long sessionId){
        return PersistingManager.getInstance().loadHistoricEntryDataSynchronous(getApplicationContext(), sessionId);
    }

    /**
     * Loads the logged points of one run. exportMultipleTracksToFile also calls it once per run
     * and catches SQLiteDiskIOException from it.
     */
    private LoggingData fetchTrackingDataSynchronous(long sessionId){
        return PersistingManager.getInstance().loadTrackingDataSynchronous(getApplicationContext(), sessionId);
    }

    // endregion


    // region ACTION_BACKUP_RUNS

    private void handleActionBackupRuns(List<Long> selectedSessionIds, ResultReceiver backupRestoreResultReceiver){
        // Same message pattern as the single-run backup, but tagged BackupMultiple so the receiver
        // can tell the two apart.
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_ACTION_TYPE", BackupRestoreActionType.BackupMultiple);

        if (isBackupRestoreCanceled) { return; }
        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_START, bundle);
        if (isBackupRestoreCanceled) { return; }

        // Called outside the try below, so an exception from this load is not turned into an ERROR
        // message by the IOException handler.
        List<HistoryEntryData> historyEntries = fetchHistoryDataSynchronous(selectedSessionIds);

        try {
            if (isBackupRestoreCanceled) { return; }

            // The name holds the number of loaded entries. For example, 3 entries give
            // sportler_3_tracks_ followed by the formatted current date and time.
            String fileName = createTracksFileName(historyEntries.size());
            File outputFile = File.createTempFile(fileName, CURRENT_FILE_TYPE_FOR_BACKUP, getExternalCacheDir());

            if (isBackupRestoreCanceled) { return; }

            // An IOException from opening the output inside exportMultipleTracksToFile also lands
            // in the catch below. Errors after opening are reported by that method itself.
            exportMultipleTracksToFile(fileName, CURRENT_FILE_TYPE_FOR_BACKUP, outputFile, historyEntries, backupRestoreResultReceiver, bundle);

        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);

            if (isBackupRestoreCanceled) { return; }
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__io_exception));
            backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
        }
    }

    /**
     * Loads the history entries for the chosen ids. The progress maths in the export uses the size
     * of this returned list, not the number of ids requested.
     */
    private List<HistoryEntryData> fetchHistoryDataSynchronous(List<Long> selectedSessionIds){
        return PersistingManager.getInstance().loadHistoricEntriesSynchronous(getApplicationContext(), selectedSessionIds);
    }

    // endregion


    // region ACTION_BACKUP_ALL_RUNS

    private void handleActionBackupAllRuns(ResultReceiver backupRestoreResultReceiver) {
        // Works like handleActionBackupRuns, but over every stored run and with a sportler_backup_
        // file name. The crash report on IOException also gets that name and the directory.
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_ACTION_TYPE", BackupRestoreActionType.BackupAll);

        if (isBackupRestoreCanceled) { return; }
        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_START, bundle);
        if (isBackupRestoreCanceled) { return; }

        // Also called outside the try, so only IOExceptions from creating or opening the file
        // reach the handler below.
        List<HistoryEntryData> historyEntries = fetchHistoryDataSynchronous();
        String backupFileName = null;
        File outputDirectory = null;
        try {
            if (isBackupRestoreCanceled) { return; }

            backupFileName = createBackupFileName();
            outputDirectory = getExternalCacheDir();
            File outputFile = File.createTempFile(backupFileName, CURRENT_FILE_TYPE_FOR_BACKUP, outputDirectory);

            if (isBackupRestoreCanceled) { return; }

            exportMultipleTracksToFile(backupFileName, CURRENT_FILE_TYPE_FOR_BACKUP, outputFile, historyEntries, backupRestoreResultReceiver, bundle);
        } catch (IOException ex) {
                Log.e(TAG, ex.getMessage(), ex);
                FirebaseCrashlytics.getInstance().setCustomKey("message", "IOException caught in 'handleActionBackupAllRuns'!");
                FirebaseCrashlytics.getInstance().setCustomKey("fileName", backupFileName == null ? "null" : backupFileName);
                FirebaseCrashlytics.getInstance().setCustomKey("directory", outputDirectory != null ? outputDirectory.getAbsolutePath() : "null");
                FirebaseCrashlytics.getInstance().recordException(ex);

                if (isBackupRestoreCanceled) { return; }
                bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__io_exception));
                backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
        }
    }

    /**
     * Loads the history entries of all stored runs. Each entry's session id is later used to load
     * its logged points.
     */
    private List<HistoryEntryData> fetchHistoryDataSynchronous(){
        return PersistingManager.getInstance().loadHistoricEntriesSynchronous(getApplicationContext());
    }

    // endregion


    // region Shared functionality for exporting (backups) to file


    /**
     *
     * @param trackName Note, the trackName is used as file name but has file extension added during export
     * @param fileType File type as string by the user (should match actual file format - maybe not validated)
     * @param outputFile File object to be created by the exporter process
     * @param trackInformation Superset containing actual tracking data and meta data
     * @param backupResultReceiver Allows for calls back to the Service for progress and completion
     * @param bundle Bundle with parameters that has to be send to the Receiving object - can be reused
     */
    private void exportSingleTrackToFile(final String trackName, final String fileType, final File outputFile,
                                         final TrackInformation trackInformation,
                                         final ResultReceiver backupResultReceiver,
                                         final Bundle bundle) {

        // A new persister is made for each export. This path leaves opening, writing and closing
        // to the persister's single-track export and only maps its three callbacks to receiver
        // messages.
        GPXFilePersister gpxFilePersister = new GPXFilePersister();
        gpxFilePersister.exportSingleTrackToFile(
            trackName,
            outputFile,
            trackInformation,
            new iTaskCallback() {
                @Override
                public void onTaskCompleted() {
                    // Each callback returns at once when cancelled, so nothing reaches the
                    // receiver after a cancel.
                    if (isBackupRestoreCanceled) { return; }

                    // The media scanner is asked to index the new file before the receiver is told
                    // the backup is done.
                    sendMediaScannerIntent(Uri.fromFile(outputFile));

                    // PARAM_FILE_NAME is the base name plus extension. PARAM_DATA carries the File
                    // itself, whose real name includes the characters that createTempFile added.
                    bundle.putString("PARAM_FILE_NAME", trackName + fileType);
                    bundle.putSerializable("PARAM_DATA", outputFile);
                    backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_COMPLETED, bundle);

                }

                @Override
                public void onTaskProgress(int currentCount, int maxCount, int percentage) {
                    if (isBackupRestoreCanceled) { return; }
                    // The exporter's own counts and percentage are passed straight through; only
                    // the multi-track path rescales them.
                    bundle.putInt("PARAM_PROGRESS_CURRENT_INDEX", currentCount);
                    bundle.putInt("PARAM_PROGRESS_MAX_INDEX", maxCount);
                    bundle.putInt("PARAM_PROGRESS_PERCENT", percentage);
                    backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_PROGRESS, bundle);
                }

                @Override
                public void onTaskFailed(String errorMessage) {
                    if (isBackupRestoreCanceled) { return; }
                    // The exporter's errorMessage is dropped, and the user sees a fixed export
                    // error text.
                    bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__exception_during_export));
                    backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
                }
            }
        );
    }

    /**
     *
     * @param fileName Note, the fileName is used as file name but has file extension added during export
     * @param fileType File type as string by the user (should match actual file format - maybe not validated)
     * @param outputFile File object to be created by the exporter process
     * @param historyEntries A list of historic entries to be exported
     * @param backupResultReceiver Allows for calls back to the Service for progress and completion
     * @param bundle Bundle with parameters that has to be send to the Receiving object - can be reused
     * @throws IOException Exceptions related to processing of the export file
     */
    private void exportMultipleTracksToFile(final String fileName, final String fileType, final File outputFile,
                                    final List<HistoryEntryData> historyEntries,
                                    final ResultReceiver backupResultReceiver,
                                    final Bundle bundle) throws IOException {

        // Opening, adding each track and closing must happen in that order on the same persister.
        // Every early exit after opening calls cancelExportDuringMultiTrackExport, except a normal
        // close. An IOException from opening is not caught here and goes to the caller's handler.
        if (isBackupRestoreCanceled) { return; }

        GPXFilePersister gpxFilePersister = new GPXFilePersister();
        // The persister is told how many tracks to expect, counting runs that the loop may later
        // skip for having no data.
        gpxFilePersister.openFileForMultiTrackExport(fileName, outputFile, historyEntries.size());

        try {
            for (HistoryEntryData historyEntryData : historyEntries) {

                // indexOf returns the first equal entry, so for distinct entries it matches the
                // loop position that drives the progress maths. It scans the list again on each
                // pass.
                final int index = historyEntries.indexOf(historyEntryData);

                if (isBackupRestoreCanceled) { gpxFilePersister.cancelExportDuringMultiTrackExport(); return; }
                LoggingData loggingData = fetchTrackingDataSynchronous(historyEntryData.getSessionId());
                // Runs with no data are skipped silently. No track is written and no progress is
                // sent for them, so the next reported index jumps ahead.
                if (loggingData == null || loggingData.size(false) == 0) { continue; }

                if (isBackupRestoreCanceled) { gpxFilePersister.cancelExportDuringMultiTrackExport(); return; }
                // The first entry's time names the track inside the combined file, in the same way
                // as in the single-run backup.
                LogEntry firstLogEntry = loggingData.getFirstLogEntry(false);
                String trackName = createTrackName(firstLogEntry.getTime());

                // Notes about the tracking data is packaged into the 'TrackInformation'. This object is
                // devised so that import/export routines know the shared "standard" (contract) for
                // how to handle tracking data.
                double gradientSmoothing = Double.parseDouble("0.85");
                TrackInformation trackInformation = new TrackInformation(true, gradientSmoothing, historyEntryData.getNotes(), loggingData);

                // A failed track only goes to the crash report, and the loop goes on with the next
                // run, so the combined file can hold fewer tracks than entries. The loop treats
                // the track as finished once this call returns.
                gpxFilePersister.addTrackToFileDuringMultiTrackExport(trackName, trackInformation, new iTaskCallback() {
                    // Left empty because the loop reports each finished track after the call
                    // returns.
                    @Override
                    public void onTaskCompleted() {
                    }

                    @Override
                    public void onTaskProgress(int currentTrackCurrentCount, int currentTrackMaxCount, int currentTrackPercentage) {
                        if (isBackupRestoreCanceled) { return; }

                        // Progress callbacks from GPX Exporter has to be neutralized, because total progress has to be
                        // calculated in the surrounding iteration
                        int completedTrackCount = index;

                        // The overall percentage is the share of finished tracks plus this track's
                        // percentage scaled to one track's share. With 4 entries, index 1 and the
                        // track at 50: 1*100/4 = 25, then 1/4*50 = 12.5, rounded to 13, giving 38,
                        // sent as track 2 of 4.
                        int currentTracksCompletedPercentage = completedTrackCount * 100 / historyEntries.size();
                        currentTracksCompletedPercentage = Math.max(0, Math.min(100, currentTracksCompletedPercentage));

                        double percentageOfTrackLeft = 1d / ((double) (historyEntries.size()));
                        percentageOfTrackLeft = percentageOfTrackLeft * (double) currentTrackPercentage;
                        int totalPercentage = currentTracksCompletedPercentage + (int) Math.round(percentageOfTrackLeft);

                        // Reports the 1-based number of the track being written, against the total
                        // entry count.
                        bundle.putInt("PARAM_PROGRESS_CURRENT_INDEX", completedTrackCount + 1);
                        bundle.putInt("PARAM_PROGRESS_MAX_INDEX", historyEntries.size());
                        bundle.putInt("PARAM_PROGRESS_PERCENT", totalPercentage);
                        backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_PROGRESS, bundle);
                    }

                    @Override
                    public void onTaskFailed(String errorMessage) {
                        // Recorded only. The receiver gets no error, and the export continues.
                        String shortErrorMessage = "Error encountered while backing up one of several tracks: " + errorMessage;
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(shortErrorMessage));
                    }
                });

                if (isBackupRestoreCanceled) { gpxFilePersister.cancelExportDuringMultiTrackExport(); return; }

                // After each track only the finished share is sent. With 4 entries, index 1 gives
                // 2*100/4 = 50 percent and track 2 of 4.
                int completedTrackCount = index + 1;

                int currentTracksCompletedPercentage = completedTrackCount * 100 / historyEntries.size();
                currentTracksCompletedPercentage = Math.max(0, Math.min(100, currentTracksCompletedPercentage));

                bundle.putInt("PARAM_PROGRESS_CURRENT_INDEX", completedTrackCount);
                bundle.putInt("PARAM_PROGRESS_MAX_INDEX", historyEntries.size());
                bundle.putInt("PARAM_PROGRESS_PERCENT", currentTracksCompletedPercentage);
                backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_PROGRESS, bundle);
            }
        } catch (SQLiteDiskIOException ex) {
            // A disk error while loading any run stops the whole export. The user gets the disk
            // error text, and the partly written export is cancelled.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, ex.getMessage(), ex);

            if (isBackupRestoreCanceled) { gpxFilePersister.cancelExportDuringMultiTrackExport(); return; }
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__disk_io_exception));
            backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);

            gpxFilePersister.cancelExportDuringMultiTrackExport();
            return;
        } catch (IOException ex) {
            // Writing a track failed with an IOException. The export stops as in the disk error
            // case, but with its own message.
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, ex.getMessage(), ex);

            if (isBackupRestoreCanceled) { gpxFilePersister.cancelExportDuringMultiTrackExport(); return; }
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__io_exception_while_serializing_data));
            backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);

            gpxFilePersister.cancelExportDuringMultiTrackExport();
            return;
        }

        // With an empty list the loop never divides by the size. This sends 0 of 0 at 100 percent
        // and then closes a file with no tracks.
        if (isBackupRestoreCanceled) { gpxFilePersister.cancelExportDuringMultiTrackExport(); return; }

        bundle.putInt("PARAM_PROGRESS_CURRENT_INDEX", historyEntries.size());
        bundle.putInt("PARAM_PROGRESS_MAX_INDEX", historyEntries.size());
        bundle.putInt("PARAM_PROGRESS_PERCENT", 100);
        backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_PROGRESS, bundle);

        try {
            // Closing must succeed before the file is announced. A failure sends a close error and
            // cancels the export.
            gpxFilePersister.closeFileAfterMultiTrackExport();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);

            if (isBackupRestoreCanceled) { return; }
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__backup_error__io_exception_while_closing_file));
            backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);

            gpxFilePersister.cancelExportDuringMultiTrackExport();
            return;
        }

        if (isBackupRestoreCanceled) { return; }

        // Only a closed, complete file reaches the media scan and the COMPLETED message.
        sendMediaScannerIntent(Uri.fromFile(outputFile));

        // Same naming as the single-run path: base name plus extension, with the File under
        // PARAM_DATA.
        bundle.putString("PARAM_FILE_NAME", fileName + fileType);
        bundle.putSerializable("PARAM_DATA", outputFile);
        backupResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_COMPLETED, bundle);
    }

    // endregion


    // region ACTION_RESTORE
    private void handleActionRestore(final Uri selectedfileUri, final ResultReceiver backupRestoreResultReceiver){
        // Tagged Restore. Unlike the backups, data goes into the database, and the receiver only
        // gets progress and a final status.
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_ACTION_TYPE", BackupRestoreActionType.Restore);

        if (isBackupRestoreCanceled) { return; }
        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_START, bundle);
        if (isBackupRestoreCanceled) { return; }

        // Get the file's file extension (and/or mime type) selected by the user
        String fileExtension = getFileExtension(selectedfileUri);
        // Without any usable extension the restore stops with an error before any persister is
        // tried.
        if (fileExtension == null || fileExtension.isEmpty()) {
            if (isBackupRestoreCanceled) { return; }
            bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__restore_error__no_file_extension));
            backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
        } else {
            if (isBackupRestoreCanceled) { return; }

            // Try to provide a file persister based on the file extension
            iFilePersister filePersister = getFilePersister(fileExtension);
            if (filePersister == null) {
                if (isBackupRestoreCanceled) { return; }
                bundle.putSerializable("PARAM_ERROR_MESSAGE", getString(R.string.backup_restore__restore_error__unsupported_file_extension) + " " + fileExtension + ".");
                backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
            } else {

                if (isBackupRestoreCanceled) { return; }

                // Import the tracks from the file
                filePersister.importFromFile(getContentResolver(), selectedfileUri, new iDataProgressCallback<TrackInformation>() {
                    @Override
                    public void onDataReady(TrackInformation trackInformation) {
                        if (isBackupRestoreCanceled) { return; }

                        // Utility function to upgrade the track, in case it was recorded with an older app version (i.e. data schema)
                        DataUpgraderHelper.Companion.doUpgradeWhenImportingTrack(trackInformation);

                        if (isBackupRestoreCanceled) { return; }
                        LoggingData loggingData = trackInformation.getLoggingData();
                        // A track with no entries is skipped without any message.
                        if (loggingData == null || loggingData.size(true) <= 0) { return; }

                        PersistingManager persistingManager = PersistingManager.getInstance();
                        long startTime = loggingData.getFirstLogEntry(true).getTime();
                        long endTime = loggingData.getLastLogEntry(true).getTime();
                        // If the manager reports an existing history entry for this first and last
                        // entry time, the track is skipped without a message, so no error reaches
                        // the user for it.
                        boolean preventSave = persistingManager.doHistoricEntryDataExist(getApplicationContext(), startTime, endTime);
                        if (preventSave) { return; }

                        // Calculate track's history statistics, which is used for showing the track's meta data on history list items
                        TrackStatisticsMessage statistics = DataAnalyzer.recalculateTrackStatistics(loggingData, false);

                        if (isBackupRestoreCanceled) { return; }

                        // Without statistics the track is not stored. Only a crash report is
                        // written, and the import goes on with later tracks.
                        if (statistics != null) {
                            if (isBackupRestoreCanceled) { return; }
                            // Stores the statistics and the track together, with a fixed restore
                            // comment taken from the resources.
                            persistingManager.storeTrackingDataSynchronous(
                                getApplicationContext(),
                                statistics, trackInformation,
                                getResources().getString(R.string.backup_restore__restore_completed__comment)
                            );
                        } else {
                           FirebaseCrashlytics.getInstance().recordException(new SportlerException("(Restore) Data was present, but no statistics was created"));
                        }
                    }

                    @Override
                    public void onDataProgress(int currentCount, int maxCount, int percentage) {
                        if (isBackupRestoreCanceled) { return; }

                        // The importer's counts and percentage are passed through unchanged.
                        bundle.putInt("PARAM_PROGRESS_CURRENT_INDEX", currentCount);
                        bundle.putInt("PARAM_PROGRESS_MAX_INDEX", maxCount);
                        bundle.putInt("PARAM_PROGRESS_PERCENT", percentage);
                        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_PROGRESS, bundle);
                    }

                    @Override
                    public void onCompleted() {
                        if (isBackupRestoreCanceled) { return; }

                        // The completion bundle carries no file name or data, only the action type
                        // and any progress values sent earlier.
                        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_COMPLETED, bundle);
                    }

                    @Override
                    public void onFailed(Exception ex){
                        if (isBackupRestoreCanceled) { return; }

                        FirebaseCrashlytics.getInstance().recordException(ex);

                        String errorMessage;
                        // A RestoreException's message is shown after a generic prefix. Any other
                        // exception gets a fixed text instead of its own message.
                        if (ex instanceof RestoreException){
                            errorMessage = getString(R.string.backup_restore__restore_error__generic_start) + ex.getMessage();
                        } else {
                            errorMessage = getString(R.string.backup_restore__restore_error__exception_during_import);
                        }

                        bundle.putSerializable("PARAM_ERROR_MESSAGE", errorMessage);
                        backupRestoreResultReceiver.send(BackupRestoreResultReceiverForActivity.RESULT_CODE_ERROR, bundle);
                    }
                });
            }
        }
    }

    /**
     * Tries three sources in order: the display name from the content resolver, then the MIME
     * type, then the Uri path. The name and path sources only accept .gpx, .spt or .xml, compared
     * case-sensitively, so a name ending in .GPX falls through to the MIME type. Returns null when
     * nothing fits.
     */
    private String getFileExtension(Uri fileUri) {

        String fileExtension;
        String fileName = queryName(getContentResolver(), fileUri);
        if (fileName != null && fileName.length() > 0 && fileName.contains(".")) {

            // Takes the text from the last dot, so backup.tar.gpx gives .gpx.
            fileExtension = fileName.substring(fileName.lastIndexOf("."));
            if (isValidFileExtension(fileExtension)){
                return fileExtension;
            }
        }

        String mimeType = getContentResolver().getType(fileUri);
        if (mimeType != null) {
            // A MIME type that the platform map knows takes priority over the two fixed cases
            // below, and its extension is not checked against the supported list.
            String extensionOnMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extensionOnMimeType != null && extensionOnMimeType.length() > 0) {
                fileExtension = "." + extensionOnMimeType;
                return fileExtension;
            }
            else if (mimeType.equals("application/gpx+xml")){
                fileExtension = ".gpx";
                return fileExtension;
            }
            else if (mimeType.equals("application/xml")){
                fileExtension = ".xml";
                return fileExtension;
            }
        }

        // If all else fails
        String filePath = fileUri.getPath();
        // Same last-dot rule as for the display name. For a path /a.b/file, the result .b/file
        // fails the check, and null is returned.
        int extensionStartIndex = filePath.lastIndexOf(".");
        if (extensionStartIndex > -1) {
            fileExtension = filePath.substring(extensionStartIndex);
            if (isValidFileExtension(fileExtension)){
                return fileExtension;
            }
        }

        return null;
    }

    /**
     * Returns the DISPLAY_NAME column of the first row, or null when the resolver returns no
     * cursor. The cursor is closed before returning.
     */
    private String queryName(ContentResolver resolver, Uri uri) {
        Cursor returnCursor =
                resolver.query(uri, null, null, null, null);
        // A file:// Uri has no provider to ask, so there is no name and the lookup goes on with
        // the MIME type and the path.
        if (returnCursor == null) { return null; }
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String name = returnCursor.getString(nameIndex);
        returnCursor.close();
        return name;
    }

    /**
     * Exact lowercase matches only. This list decides which name- or path-derived extensions are
     * accepted.
     */
    private boolean isValidFileExtension(String fileExtension){
        switch (fileExtension){
            case ".gpx":
            case ".spt":
            case ".xml":
                return true;
            default:
                return false;
        }
    }

    /**
     * .xml is read with the same persister as .spt. Anything else gives null, which the caller
     * turns into an unsupported-extension error.
     */
    private iFilePersister getFilePersister(String fileExtension){
        iFilePersister filePersister;

        // It is possible to provide more file persisters
        switch (fileExtension){
            case ".gpx":
                filePersister = new GPXFilePersister();
                break;
            case ".spt":
            case ".xml":
                filePersister = new SPTFilePersister();
                break;
            default:
                // File extension is not supported
                filePersister = null;
        }

        return filePersister;
    }

    // endregion


    // region File Management

    private static String createTrackName(long timeInMilliseconds){
        // Formats the given time in the default locale's short date and time style. Spaces become
        // underscores, and slashes and colons become dashes, so a time part 3:07 PM turns into
        // 3-07_PM. The result depends on the device locale.
        Date currentTime = new Date();
        currentTime.setTime(timeInMilliseconds);
        String dateTimeString =
                SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault())
                        .format(currentTime);
        dateTimeString = dateTimeString.replace(' ', '_');
        dateTimeString = dateTimeString.replace('/', '-');
        dateTimeString = dateTimeString.replace(':', '-');
        String tracksZipFileName = "sportler_track_" + dateTimeString;
        return tracksZipFileName;
    }

    /**
     * Same formatting as createTrackName, but with the current time and the track count in the
     * prefix.
     */
    private static String createTracksFileName(int numTracks){
        Date currentTime = new Date();
        String dateTimeString =
                SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault())
                        .format(currentTime);
        dateTimeString = dateTimeString.replace(' ', '_');
        dateTimeString = dateTimeString.replace('/', '-');
        dateTimeString = dateTimeString.replace(':', '-');
        String tracksZipFileName = "sportler_" + numTracks + "_tracks_" + dateTimeString;
        return tracksZipFileName;
    }

    /**
     * Same formatting with the current time, so two full backups in the same minute share a prefix
     * and differ only by the characters createTempFile adds.
     */
    private static String createBackupFileName(){
        Date currentTime = new Date();
        String dateTimeString =
                SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault())
                        .format(currentTime);
        dateTimeString = dateTimeString.replace(' ', '_');
        dateTimeString = dateTimeString.replace('/', '-');
        dateTimeString = dateTimeString.replace(':', '-');
        String tracksZipFileName = "sportler_backup_" + dateTimeString;
        return tracksZipFileName;
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with the file Uri so the media scanner indexes the
     * backup.
     */
    private void sendMediaScannerIntent(Uri data) {
        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScannerIntent.setData(data);
        this.sendBroadcast(mediaScannerIntent);
    }

    // endregion


    // Mark running work as canceled once the service is stopped
    @Override
    public void onDestroy() {
        // Runs on the main thread when stopService ends the service, and also after the last
        // queued intent is done, when no handler checks the flag any more.
        isBackupRestoreCanceled = true;
        super.onDestroy();
    }
}
