/*
 * Imports GPX files into TrackInformation objects and writes tracks out through GPXWriter. Import
 * rejects files whose app version is above 0.85. It then pulls tracks from the parser until its
 * iterator runs out, converts each into LoggingData and hands it to the callback, with progress
 * for multi-track files. Export writes a single track in one call. For several tracks, the calls
 * must run in order: openFileForMultiTrackExport, then addTrackToFileDuringMultiTrackExport per
 * track, then closeFileAfterMultiTrackExport or cancelExportDuringMultiTrackExport, all sharing
 * the gpxWriter field.
 */
package com.taltanex.sportler.managers.fileformats;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.managers.fileformats.gpx.GPXParser;
import com.taltanex.sportler.managers.fileformats.gpx.GPXWriter;
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrack;
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrackPoint;
import com.taltanex.sportler.managers.fileformats.gpx.elements.GPXTrackSegment;
import com.taltanex.sportler.shared.ExceptionStrings;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.exceptions.RestoreException;
import com.taltanex.sportler.shared.interfaces.iDataProgressCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class GPXFilePersister implements iFilePersister {
    public static final String fileType = ".gpx";
    private final static String TAG = "GPXFilePersister";

    /**
     * Writer for the current export; set by exportSingleTrackToFile or openFileForMultiTrackExport
     * and used by the later multi-track calls.
     */
    private GPXWriter gpxWriter;

    public GPXFilePersister() {
        super();
    }
    @Override
    public void importFromFile(ContentResolver contentResolver, Uri fileUri, final iDataProgressCallback<TrackInformation> callback) {
        try {
            GPXParser gpxParser = new GPXParser(contentResolver, fileUri);

            // A RestoreException from the version check falls through to the outer catch, so the
            // callback gets onFailed and no data.
            doCompatibleVersionCheck(gpxParser);

            if (gpxParser.isMultiTrackImport()) {
                callback.onDataProgress(0, gpxParser.getTrackCount(), 0);
            }

            int runNo = 1;
            try {
                // The loop ends only when next() throws NoSuchElementException, which becomes
                // onCompleted; any other exception goes to onFailed.
                while(true) {
                    int progressPercent = 0;

                    GPXTrack nextTrack = gpxParser.getTracks().iterator().next();

                    LoggingData loggingData = trackToLoggingData(nextTrack);

                    if (gpxParser.isMultiTrackImport()) {
                        //data and multi-track should yield progress:
                        progressPercent = Math.max(0, Math.min(100, runNo * 100 / gpxParser.getTrackCount()));
                        callback.onDataProgress(runNo, gpxParser.getTrackCount(), progressPercent); //approximation!
                        runNo++;
                    }

                    Double dataVersion = gpxParser.getAppVersion();
                    TrackInformation trackInformation = new TrackInformation(gpxParser.isSportlerFile(), dataVersion, nextTrack.getDesc(), loggingData);
                    callback.onDataReady(trackInformation);
                }
            } catch(NoSuchElementException ex) {
                //Only thrown when done iterating through the group of tracks
                callback.onCompleted();
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            callback.onFailed(ex);
        }
    }
    /**
     * Example: a file version of 0.86 throws, while 0.85 or lower passes.
     */
    private void doCompatibleVersionCheck(GPXParser xmlFileReader) throws RestoreException {
        Double compatibilityVersion = Double.parseDouble("0.85");
        Double fileVersion = xmlFileReader.getAppVersion();
        if (fileVersion > compatibilityVersion) {
            throw new RestoreException(ExceptionStrings.error_restoring_file_made_by_newer_sportler_version);
        }
    }
    /**
     * Points from all segments go into one list. previousLogEntry restarts at null for each
     * segment, so each entry is parsed against the prior point of the same segment only. Returns
     * null for a null track or when no points were found.
     */
    private LoggingData trackToLoggingData(GPXTrack gpxTrack) {
        if (gpxTrack == null) return null;

        List<LogEntry> loggedData = new ArrayList<LogEntry>();

        for (GPXTrackSegment gpxTrackSegment : gpxTrack.getSegments()) {
            LogEntry previousLogEntry = null;
            for (GPXTrackPoint gpxTrackPoint : gpxTrackSegment.getTrackPoints()) {
                LogEntry nextLogEntry = LogEntry.parse(gpxTrackPoint, previousLogEntry);
                loggedData.add(nextLogEntry);
                previousLogEntry = nextLogEntry;
            }
        }

        if (loggedData.size() == 0) return null;

        LoggingData result = new LoggingData(loggedData);
        return result;
    }

    //region export
    @Override
    public void exportSingleTrackToFile(String runName, File file, TrackInformation trackInformation, final iTaskCallback callback) {
        try {
            gpxWriter = new GPXWriter(runName, file);
            gpxWriter.writeStartOfFile(1);
            gpxWriter.writeTrackToFile(runName, trackInformation, callback);
            gpxWriter.writeEndOfFile();
            callback.onTaskCompleted();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            callback.onTaskFailed(ex.getMessage());
        }
    }
    @Override
    public void openFileForMultiTrackExport(String runName, File file, int trackCount) throws IOException {
        gpxWriter = new GPXWriter(runName, file);
        gpxWriter.writeStartOfFile(trackCount);
    }
    @Override
    public void addTrackToFileDuringMultiTrackExport(String trackName, TrackInformation trackInformation, iTaskCallback callback) throws IOException {
        gpxWriter.writeTrackToFile(trackName, trackInformation, callback);
        callback.onTaskCompleted();
    }
    @Override
    public void closeFileAfterMultiTrackExport() throws IOException {
        gpxWriter.writeEndOfFile();
    }
    @Override
    public void cancelExportDuringMultiTrackExport() throws IOException {
        gpxWriter.cancel();
    }
    //endregion
}
