/*
 * Declares track import from a content Uri, reported through a progress callback, plus
 * single-track and multi-track export of TrackInformation. The multi-track add, close and cancel
 * methods take no file or directory, so implementations act on the file kept open since
 * openFileForMultiTrackExport.
 */
package com.taltanex.sportler.managers.fileformats;

import android.content.ContentResolver;
import android.net.Uri;

import com.taltanex.sportler.shared.interfaces.iDataProgressCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;

import java.io.File;
import java.io.IOException;

public interface iFilePersister {
    void importFromFile(ContentResolver ctx, Uri fileUri, iDataProgressCallback<TrackInformation> callback);
    void exportSingleTrackToFile(String outputDescriptor, File directory, TrackInformation trackInfo, iTaskCallback callback);
    void openFileForMultiTrackExport(String fileName, File directory, int numberOfTracks) throws IOException;
    void addTrackToFileDuringMultiTrackExport(String outputDescriptor, TrackInformation trackInfo, iTaskCallback callback) throws IOException ;
    void closeFileAfterMultiTrackExport() throws IOException ;
    void cancelExportDuringMultiTrackExport() throws IOException;
}
