/*
 * Adapter hook with one method for being told that the underlying database changed.
 */
package com.taltanex.sportler.shared.interfaces;

public interface iDatabaseRecyclerViewAdapter {
    void notifyDatabaseChanged();
}
