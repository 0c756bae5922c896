/*
 * Callbacks for a backup or restore run: start and progress are tagged with a
 * BackupRestoreActionType, and separate calls report an error message, backup completion with file
 * name and File, restore completion, or cancellation.
 */
package com.taltanex.sportler.shared.interfaces;

import com.taltanex.sportler.shared.enums.BackupRestoreActionType;

import java.io.File;

public interface iBackupHandler {
    void backupRestoreStart(final BackupRestoreActionType actionType);
    void backupRestoreProgress(final BackupRestoreActionType actionType, int progress);
    void backupRestoreError(final String errorMessage);
    void backupRestoreBackupCompleted(final String fileName, final File backupFile);
    void backupRestoreRestoreCompleted();
    void backupRestoreCancelled();
}
