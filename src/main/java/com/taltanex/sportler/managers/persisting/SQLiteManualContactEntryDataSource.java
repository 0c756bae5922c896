/*
 * Keeps manually entered email addresses in a one-column SQLite table on top of the single-table
 * base class. Inserts re-read the new row and return a ContactEntry that holds only the email.
 * Updates do nothing, and deletes match on the email text, removing every row with that address.
 */
package com.taltanex.sportler.managers.persisting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.taltanex.sportler.shared.data.ContactEntry;

/**
 * this is a "single table" version of the central data source class
 */
public class SQLiteManualContactEntryDataSource extends SQLiteDataSourceSingle<ContactEntry> {
	private static final String TAG = "SQLiteManualContactEntryDataSource";

	/**
	 * This order fixes the index read in cursorToEntry, where email is index 1.
	 */
	private final String[] allColumns = { "_id", "email" };

	public SQLiteManualContactEntryDataSource(Context context) {
		super(context
            , "manualcontactentry"
		);
	}

	protected String[] getAllColumns() {
		return allColumns;
	}

	/**
	 * Only the email is filled in. The other three constructor arguments are null, and the _id
	 * column is not carried into the object.
	 */
	public ContactEntry cursorToEntry(Cursor cursor) {

		return new ContactEntry(
				null
				, null
				, null
				, cursor.getString(1)
		);
	}

	protected void updateEntry(ContactEntry email) {
		//NO-OP
	}

	protected ContactEntry insertEntry(ContactEntry email) {
		ContentValues values = new ContentValues();

		values.put("email", email.getEmail());

		long insertId = database.insert("manualcontactentry", null, values);

		Cursor cursor = database.query("manualcontactentry", allColumns
            , "_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		email = cursorToEntry(cursor);
		cursor.close();

		return email;
	}

	public void deleteEntry(ContactEntry email) {
		database.delete("manualcontactentry", "email"
				+ " = ?", new String[] { String.valueOf(email.getEmail()) });
	}
}
