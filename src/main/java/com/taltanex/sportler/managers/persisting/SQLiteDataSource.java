package com.taltanex.sportler.managers.persisting;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class to read and write entries of a database table
 */
abstract class SQLiteDataSource<E> {
	/**
	 * Null until openRead or openWrite runs. Every query dereferences it, so querying before
	 * opening throws a NullPointerException.
	 */
	protected SQLiteDatabase database;

	private final SQLiteHelper dbHelper;
	private final String tableName;
	
	SQLiteDataSource(Context context, String tableName) {
		// Each data source owns its own helper, so close only closes this helper's connection.
		dbHelper = new SQLiteHelper(context);
		this.tableName = tableName;
	}
	
    public void openRead() throws SQLException {
        database = dbHelper.getReadableDatabase();
    }
	
    public void openWrite() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }
	
	List<E> getAllEntries() {
		return getEntries(null, null);
	}

	List<E> getAllEntries(String sortOrder) {
		return getEntries(null, sortOrder);
	}
	
	List<E> getEntries(String whereClause) {
		return getEntries(whereClause, null);
	}

	List<E> getEntries(String whereClause, String sortOrder) {
		List<E> entries = new ArrayList<E>();

		Cursor cursor = getSelectCursor(whereClause, sortOrder);
		
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			E entry = cursorToEntry(cursor);
			entries.add(entry);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return entries;
	}

    /**
     * Retrieves all data entries present from the the database.
     * @param sortOrder A string defining the sort order for the data entries, e.g. {@link SQLiteHelper#COLUMN_HISTORY_DATA_TIMESTAMP}
     */
	public Cursor getSelectAllCursor(String sortOrder) {
		return getSelectCursor(null, sortOrder);
	}

    protected abstract String[] getAllColumns();

	public Cursor getSelectCursor(String selection, String sortOrder) {
        // No selection arguments are bound, so any values must be written into the selection
        // string itself. A null selection returns every row, and a null sort order leaves the
        // order to SQLite.
        return database.query(
                tableName,
                getAllColumns(),
                selection,
                null,
                null,
                null,
                sortOrder);
	}	

	public abstract E cursorToEntry(Cursor cursor);

	protected abstract void updateEntry(E entry);
}
