/*
 * Single setter for attaching an iBackupHandler that receives backup and restore callbacks.
 */
package com.taltanex.sportler.shared.interfaces;

public interface iResultReceiver {
    void setReceiver(iBackupHandler handler);
}
