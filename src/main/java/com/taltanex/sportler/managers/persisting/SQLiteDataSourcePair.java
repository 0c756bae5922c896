/*
 * Pairs an entry table with a second table of data rows, so subclasses store an entry E together
 * with a list of D under an id of type K. Data rows are read the same way as entries in the base
 * class, through the shared database field, which openRead or openWrite must set first.
 */
package com.taltanex.sportler.managers.persisting;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class to read and write entries and corresponding data entries on a SQLite table (a SQLite database consists of several tables)
 */
abstract class SQLiteDataSourcePair<K, E, D> extends SQLiteDataSource<E>{
	private final String tableNameData;

	SQLiteDataSourcePair(Context context, String tableNameEntry, String tableNameData) {
		super(context, tableNameEntry);
		this.tableNameData = tableNameData;
	}
	
	protected abstract E insertEntry(E entry, List<D> data);

	protected abstract void addEntryData(K entryID, List<D> data);

	/**
	 * An empty result yields an empty list; the cursor is closed before the list is returned.
	 */
	protected List<D> getData(String whereClause, String sortOrder) {
		List<D> entryDataList = new ArrayList<D>();

		Cursor cursor = getSelectDataCursor(whereClause, sortOrder);
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			D data = cursorToData(cursor);
			entryDataList.add(data);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return entryDataList;
	}

    protected abstract List<D> getEntryData(long entryId);

    protected abstract String[] getAllDataColumns();

    /**
     * Selection arguments are passed as null, so any values must already be written into the
     * selection string.
     */
    public Cursor getSelectDataCursor(String selection, String sortOrder) {
        return database.query(
                tableNameData,
                getAllDataColumns(),
                selection,
                null,
                null,
                null,
                sortOrder);
	}
	
	public abstract void deleteEntry(E result);

	protected abstract D cursorToData(Cursor cursor);
}
