package com.taltanex.sportler.managers.persisting;

import android.content.Context;

/**
 * Generic class to read and write on a SQLite database of entries
 */
abstract class SQLiteDataSourceSingle<E> extends SQLiteDataSource<E> {
    /**
     * For a table with no data table attached, so insert and delete deal with the entry row alone.
     */
    SQLiteDataSourceSingle(Context context, String tableName) {
        super(context, tableName);
    }

    protected abstract E insertEntry(E entry);

    protected abstract void deleteEntry(E result);
}
