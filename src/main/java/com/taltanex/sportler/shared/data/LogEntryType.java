/*
 * Kinds of logged point; their names are stored as text and parsed back by valueOf.
 */
package com.taltanex.sportler.shared.data;

// Location logging states
public enum LogEntryType {
    Tracking,
    NotTracking,
    MergePoint,
    StartPoint,
    EndPoint
}
