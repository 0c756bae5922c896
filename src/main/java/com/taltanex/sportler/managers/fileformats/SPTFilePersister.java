/*
 * Reads and writes the app's own XML track format. Its Sportler root carries a Version and a
 * Tracks count and holds one TrackingData element of LogEntry children per track. Import streams
 * the document with a pull parser and rejects versions above 0.85. For each TrackingData it builds
 * a TrackInformation for the callback, reporting progress per entry for a single track or across
 * tracks for several. Export keeps the stream, serializer and file in fields. A single track is
 * written in one call; several tracks need openFileForMultiTrackExport, then
 * addTrackToFileDuringMultiTrackExport per track, then closeFileAfterMultiTrackExport, or
 * cancelExportDuringMultiTrackExport to delete the partial file.
 */
package com.taltanex.sportler.managers.fileformats;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Xml;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.shared.ExceptionStrings;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.exceptions.RestoreException;
import com.taltanex.sportler.shared.interfaces.iDataProgressCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SPTFilePersister implements iFilePersister {
    public static final String fileType = ".spt";
    private final static String TAG = "SPTFilePersister";

    //used while writing files:
    private FileOutputStream fileOutputStream;
    private XmlSerializer serializer = null;
    private File outputFile;
    private String fileName;

    public SPTFilePersister() {
       super();
    }
    @Override
    public void importFromFile(ContentResolver contentResolver, Uri uri, final iDataProgressCallback<TrackInformation> callback) {
        // try-with-resources closes the stream on success and on every caught failure;
        // parser.nextTag moves to the root element that readTrackList expects.
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            parser.nextTag();
            readTrackList(parser, callback);
        }
        catch (XmlPullParserException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            callback.onFailed(ex);
        }
        catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            callback.onFailed(ex);
        }
        catch (RestoreException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            callback.onFailed(ex);
        }
    }
    private void readTrackList(XmlPullParser parser, final iDataProgressCallback<TrackInformation> callback) throws XmlPullParserException, IOException, RestoreException {
        int trackCount, runNo = 1;
        boolean multiTrackImport = false;
        Double version;

        parser.require(XmlPullParser.START_TAG, null, "Sportler");
        // The attribute holds only the digits after "0.", so "85" becomes 0.85, while "86" gives
        // 0.86 and is rejected.
        version = Double.parseDouble("0." + parser.getAttributeValue(null, "Version"));
        if (!doCompatibleVersionCheck(version)) {
            throw new RestoreException(ExceptionStrings.error_restoring_file_made_by_newer_sportler_version);
        }
        trackCount = Integer.parseInt(parser.getAttributeValue(null, "Tracks"));
        multiTrackImport = (trackCount > 1);
        if (multiTrackImport) {
            callback.onDataProgress(0, trackCount, 0);
        }
        // next() returns END_TAG here only for the root's closing tag, because readTrack and skip
        // consume every nested element through its own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("TrackingData")) {
                // The Notes attribute becomes the track's notes; the Name attribute written on
                // export is not read back.
                String trackName = parser.getAttributeValue(null, "Notes");
                List<LogEntry> loggedData = readTrack(parser, runNo, trackCount, callback);
                // runNo advances only for tracks that have entries, so empty tracks do not count
                // toward the progress steps.
                if (loggedData != null && loggedData.size() > 0) {
                    if (multiTrackImport) {
                        //data and multi-track should yield progress:
                        int progressPercent = Math.max(0, Math.min(100, runNo * 100 / trackCount));
                        callback.onDataProgress(runNo, trackCount, progressPercent); //approximation!
                        runNo++;
                    }
                }

                // A TrackInformation is passed on even when the track had no entries.
                LoggingData loggingData = new LoggingData(loggedData);

                TrackInformation trackInformation = new TrackInformation(true, version, trackName, loggingData);
                callback.onDataReady(trackInformation);
            } else {
                skip(parser);
            }
        }
        callback.onCompleted();
    }
    /**
     * Reads LogEntry children until the TrackingData end tag and returns them. For a single-track
     * file it reports progress against the Entries attribute; for a multi-track file it reports
     * overall progress across tracks.
     */
    private List<LogEntry> readTrack(XmlPullParser parser, int runNo, int trackCount, final iDataProgressCallback<TrackInformation> callback) throws IOException, XmlPullParserException {
        List<LogEntry> loggedData = new ArrayList<LogEntry>();
        LogEntry logEntry;
        parser.require(XmlPullParser.START_TAG, null, "TrackingData");
        String entriesCountString = parser.getAttributeValue(null, "Entries");
        int maxIndex = Integer.parseInt(entriesCountString);

        boolean multiTrackImport = (trackCount > 1);
        if (!multiTrackImport) {
            callback.onDataProgress(0, maxIndex, 0);
        }

        // nth thins progress to about 100 updates: 250 entries give nth 2, while 99 entries keep
        // nth at 1.
        int progressMax = 100;
        int nth = 1;
        if (maxIndex >= progressMax) {
            nth = (int)Math.floor((double)maxIndex / (double)progressMax);
        }

        while (true) {
            if (!(parser.next() != XmlPullParser.END_TAG)) break;

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("LogEntry")) {
                logEntry = LogEntry.parse(parser);
                loggedData.add(logEntry);

                if (loggedData.size() % nth == 0) {
                    if (!multiTrackImport) {
                        int progressPercent = Math.max(0, Math.min(100, loggedData.size() * 100 / maxIndex));
                        callback.onDataProgress(loggedData.size(), maxIndex, progressPercent); //approximation!
                    } else {
                        // Each track owns an equal slice of 100 percent. Example: with four
                        // tracks, runNo 2 and 50 of 200 entries read, the result is 25 + 25 × 0.25
                        // = 31.25, truncated to 31.
                        double fractionTrack =  100.0 / (double)trackCount;
                        int progressPercent = (int)Math.max(0, Math.min(100, ((double)(runNo-1)) * fractionTrack + fractionTrack * (double)loggedData.size() / (double)maxIndex));
                        callback.onDataProgress(runNo-1, trackCount, progressPercent); //approximation!
                    }
                }
            } else {
                skip(parser);
            }
        }
        // Forces 100 percent at the end of a single track, because the sampled updates may stop
        // short of it.
        if (!multiTrackImport) {
            callback.onDataProgress(maxIndex, maxIndex, 100);
        }
        return loggedData;
    }
    /**
     * Must be called on a START_TAG. It counts depth until the matching END_TAG, so <a><b/></a>
     * leaves the parser on </a> with everything inside skipped.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
    private boolean doCompatibleVersionCheck(Double fileVersion) {
        Double compatibilityVersion = Double.parseDouble("0.85");
        return (fileVersion <= compatibilityVersion);
    }

    //region export
    @Override
    public void exportSingleTrackToFile(String runName, File file, TrackInformation trackInformation, final iTaskCallback callback) {
        // The fields are set because the write helpers read them. On IOException the stream is
        // closed quietly and only the message reaches the callback.
        try {
            fileName = runName;
            outputFile = file;
            fileOutputStream = new FileOutputStream(file);
            writeStartOfFile(1);
            writeTrackToFile(runName, trackInformation, callback);
            writeEndOfFile();
            closeFileStream();
            callback.onTaskCompleted();
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            callback.onTaskFailed(ex.getMessage());
        }
    }
    @Override
    public void openFileForMultiTrackExport(String runName, File file, int trackCount) throws IOException {
        fileName = runName;
        outputFile = file;
        fileOutputStream = new FileOutputStream(file);
        writeStartOfFile(trackCount);
    }
    @Override
    public void addTrackToFileDuringMultiTrackExport(String trackName, TrackInformation trackInformation, iTaskCallback callback) throws IOException {
        writeTrackToFile(trackName, trackInformation, callback);
        callback.onTaskCompleted();
    }

    @Override
    public void closeFileAfterMultiTrackExport() throws IOException {
        writeEndOfFile();
        closeFileStream();
    }

    @Override
    public void cancelExportDuringMultiTrackExport() throws IOException {
        // Ends and flushes the partial document, closes the stream, then deletes the file; each
        // field is nulled afterwards, so a repeated call does nothing.
        if (serializer != null) {
            serializer.endDocument();
            serializer.flush();
            serializer = null;
        }

        if (fileOutputStream != null) {
            fileOutputStream.close();
            fileOutputStream = null;
        }

        if (outputFile != null) {
            outputFile.delete();
            outputFile = null;
        }
    }

    //region /export
    private void writeStartOfFile(int trackCount) throws IOException {
        // Version "85" is written so that readTrackList reads it back as 0.85 and accepts it; the
        // Tracks count lets import choose between per-entry and per-track progress.
        serializer = Xml.newSerializer();
        serializer.setOutput(fileOutputStream, "UTF-8");
        serializer.startDocument(null, true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null, "Sportler");
        serializer.attribute(null, "Version", "85");
        serializer.attribute(null, "Tracks", "" + trackCount);
    }
    private void writeTrackToFile(String runName, TrackInformation trackInformation, iTaskCallback callback) throws IOException {

        String notes = trackInformation.getNotes();
        List<LogEntry> loggedData = trackInformation.getLoggingData().getData(false);

        serializer.startTag(null, "TrackingData");
        serializer.attribute(null, "Name", runName);
        serializer.attribute(null, "Entries", "" + loggedData.size());
        serializer.attribute(null, "IsMerged", "" + trackInformation.getIsMerged());
        // A notes value that the serializer rejects with IllegalArgumentException is logged and
        // left out, so the track is still written without its Notes attribute.
        if (notes != null) {
            try {
                serializer.attribute(null, "Notes", notes);
            } catch (IllegalArgumentException illegalArgumentException) {
                FirebaseCrashlytics.getInstance().setCustomKey("message", "Error writing notes to track while exporting!");
                FirebaseCrashlytics.getInstance().setCustomKey("data", notes);
                FirebaseCrashlytics.getInstance().recordException(illegalArgumentException);
            }
        }

        int maxIndex = loggedData.size();

        int progressMax = 100;
        int nth = 1;
        if (maxIndex >= progressMax) {
            nth = (int)Math.floor((double)maxIndex / (double)progressMax);
        }

        int index = 0;
        for (LogEntry logEntry : loggedData) {
            LogEntry.serialize(logEntry, serializer);

            // Reports after the first entry and then after every nth; with 250 entries and nth 2
            // the reported counts are 1, 3, 5 and so on up to 249.
            if (index % nth == 0) {
                int progressPercent = Math.max(0, Math.min(100, (index + 1) * 100 / maxIndex));
                callback.onTaskProgress(index + 1, maxIndex, progressPercent); //approximation!
            }
            index++;
        }
        serializer.endTag(null, "TrackingData");
    }
    /**
     * Closes the root element; closeFileStream then flushes the serializer and closes the stream.
     */
    private void writeEndOfFile() throws IOException {
        serializer.endTag(null, "Sportler");
        serializer.endDocument();
    }
    //endregion

    private void closeFileStream() throws IOException {
        // Flushing before the close pushes any buffered XML into the file.
        if (serializer != null) {
            serializer.endDocument();
            serializer.flush();
        }

        if (fileOutputStream != null) {
            fileOutputStream.close();
        }
    }
    //endregion
}
