/*
 * Kinds of backup or restore action, passed to the backup handler's start and progress callbacks.
 */
package com.taltanex.sportler.shared.enums;

public enum BackupRestoreActionType {
    BackupSingle,
    BackupMultiple,
    BackupAll,
    Restore
}
