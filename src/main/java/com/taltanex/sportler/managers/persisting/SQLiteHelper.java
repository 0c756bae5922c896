/*
 * Defines the schema of the app's SQLite database file and moves it between schema versions. Three
 * tables are described by the name constants here: historic entries, data rows that point back to
 * an entry by its id, and manually entered contact addresses. SQLiteOpenHelper calls onCreate for
 * a new file, which builds every table at the current version, and calls onUpgrade or onDowngrade
 * when the stored version differs; both rely on switch fall-through so that one call applies every
 * step between the stored and the target version. The name constants are public so other classes
 * can build their queries from them.
 */
package com.taltanex.sportler.managers.persisting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taltanex.sportler.logoutput.Log;

/**
 * Helper class to SQLiteDataSource to handle table definitions for all "subclasses" of SQLiteDataSource.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Log tag for the upgrade and downgrade messages written below.
	 */
	private static final String TAG = "SQLiteHelper";
	
	/**
	 * Each row of this table summarizes one recording: start and end time, start and end position,
	 * maxima, total distance, the units of these values and free text; the columns from comment to
	 * is_trimmed were added later by the steps in onUpgrade.
	 */
	public static final String TABLE_HISTORIC_ENTRY = "historicentry";
	/**
	 * Named _id, the row id column name that Android cursor adapters expect; its value is what
	 * data rows store in their entry id column.
	 */
	public static final String COLUMN_HISTORIC_ENTRY_ID = "_id";
	public static final String COLUMN_HISTORIC_ENTRY_TIMESTAMP_START = "timestampstart";
	public static final String COLUMN_HISTORIC_ENTRY_TIMESTAMP_END = "timestampend";
	public static final String COLUMN_HISTORIC_ENTRY_LATITUDE_START = "latitudestart";
	public static final String COLUMN_HISTORIC_ENTRY_LONGITUDE_START = "longitudestart";
    public static final String COLUMN_HISTORIC_ENTRY_LOCATION_START = "locationstart";
	public static final String COLUMN_HISTORIC_ENTRY_LATITUDE_END = "latitudeend";
	public static final String COLUMN_HISTORIC_ENTRY_LONGITUDE_END = "longitudeend";
    public static final String COLUMN_HISTORIC_ENTRY_LOCATION_END = "locationend";
	/**
	 * Speed, distance and altitude are stored as plain numbers next to a text column naming their
	 * unit, so a reader must use the unit column to interpret the number.
	 */
	public static final String COLUMN_HISTORIC_ENTRY_SPEED_MAX = "speedmax";
	public static final String COLUMN_HISTORIC_ENTRY_SPEED_UNIT = "speedunit";
    public static final String COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL = "distancetotal";
    public static final String COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT = "distanceunit";
    public static final String COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX = "altitudemax"; // Highest altitude point
    public static final String COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT = "altitudeunit";
    public static final String COLUMN_HISTORIC_ENTRY_COMMENT = "comment";
    public static final String COLUMN_HISTORIC_ENTRY_NOTES = "notes";
    public static final String COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID = "data_version_id";
    /**
     * SQLite has no boolean type, so this flag and is_trimmed are stored as integers, with
     * upgraded databases filling 0 into existing rows.
     */
    public static final String COLUMN_HISTORIC_ENTRY_IS_MERGED = "is_merged";
    public static final String COLUMN_HISTORIC_ENTRY_IS_TRIMMED = "is_trimmed";

    /**
     * Holds the individual logged points; many rows can share one entry id, and the table declares
     * no key of its own.
     */
    public static final String TABLE_HISTORY_DATA = "historicdata";
	public static final String COLUMN_HISTORY_DATA_ENTRY_ID = "_entryid";
    public static final String COLUMN_HISTORY_DATA_LOGTYPE = "logtype";
    public static final String COLUMN_HISTORY_DATA_PROVIDER = "provider";
	public static final String COLUMN_HISTORY_DATA_ACCURACY = "accuracy";
	/**
	 * The column in the database is named exactly by this string, spelling included; changing it
	 * would leave existing databases with a column the code no longer asks for, since no step
	 * below renames columns.
	 */
	public static final String COLUMN_HISTORY_DATA_TIMESTAMP = "timestmap";
    public static final String COLUMN_HISTORY_DATA_ELAPSEDREALTIMENANOS = "elapsedrealtimenanos";
	public static final String COLUMN_HISTORY_DATA_LATITUDE = "latitude";
	public static final String COLUMN_HISTORY_DATA_LONGITUDE = "longitude";
	public static final String COLUMN_HISTORY_DATA_SPEED = "speed";
	public static final String COLUMN_HISTORY_DATA_BEARING= "bearing";
	public static final String COLUMN_HISTORY_DATA_ALTITUDE = "altitude";

    /**
     * Contact addresses entered by hand; the table is created by the version 1 upgrade step and
     * dropped again when downgrading below version 2.
     */
    public static final String TABLE_MANUAL_CONTACT_ENTRY = "manualcontactentry";
    public static final String COLUMN_MANUAL_CONTACT_ENTRY_ID = "_id";
    public static final String COLUMN_MANUAL_CONTACT_ENTRY_EMAIL = "email";
    
	/**
	 * File name of the database in the app's database directory; a different name would open a
	 * new, empty database instead of the existing one.
	 */
	private static final String DATABASE_NAME = "sportler.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide between
	 * onCreate, onUpgrade and onDowngrade; raising it needs a matching new case in onUpgrade and
	 * the same change in the create statements.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Full current schema of the entry table; its column order matches the order the alter-table
	 * steps in onUpgrade produce, so a freshly created table and an upgraded one have the same
	 * layout for the positional copies in onDowngrade. Here is_merged and is_trimmed have no
	 * default, while upgraded tables get default 0, so inserts have to set both.
	 */
	private static final String DATABASE_CREATE_HISTORIC_ENTRY = 
			"create table if not exists " 
					+ TABLE_HISTORIC_ENTRY 
					+ "("
					+ COLUMN_HISTORIC_ENTRY_ID + " integer primary key autoincrement, "
					+ COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + " integer not null, "
					+ COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + " integer not null, "
					+ COLUMN_HISTORIC_ENTRY_LATITUDE_START + " real not null, "
					+ COLUMN_HISTORIC_ENTRY_LONGITUDE_START + " real not null, "
                    + COLUMN_HISTORIC_ENTRY_LOCATION_START + " text, "
					+ COLUMN_HISTORIC_ENTRY_LATITUDE_END + " real not null, "
					+ COLUMN_HISTORIC_ENTRY_LONGITUDE_END + " real not null, "
					+ COLUMN_HISTORIC_ENTRY_LOCATION_END + " text, "
					+ COLUMN_HISTORIC_ENTRY_SPEED_MAX + " real not null, "
                    + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + " text not null, "
                    + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + " real not null, "
                    + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + " text not null, "
                    + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + " real not null, "
                    + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + " text not null, "
                    + COLUMN_HISTORIC_ENTRY_COMMENT + " text, "
                    + COLUMN_HISTORIC_ENTRY_NOTES + " text, "
                    + COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID + " text, "
                    + COLUMN_HISTORIC_ENTRY_IS_MERGED + " integer not null, "
                    + COLUMN_HISTORIC_ENTRY_IS_TRIMMED + " integer not null"
                    + ");";
	
	/**
	 * Data rows link to their entry through the nullable entry id column, so one entry can own any
	 * number of rows; bearing is the only value column allowed to be null.
	 */
	private static final String DATABASE_CREATE_HISTORY_DATA = 
			"create table if not exists " 
					+ TABLE_HISTORY_DATA 
					+ "("
					+ COLUMN_HISTORY_DATA_ENTRY_ID + " integer, "
					+ COLUMN_HISTORY_DATA_LOGTYPE + " text not null, "
					+ COLUMN_HISTORY_DATA_PROVIDER + " text not null, "
					+ COLUMN_HISTORY_DATA_ACCURACY + " real not null, "
					+ COLUMN_HISTORY_DATA_TIMESTAMP + " integer not null, "
                    + COLUMN_HISTORY_DATA_ELAPSEDREALTIMENANOS + " integer not null, "
                    + COLUMN_HISTORY_DATA_LATITUDE + " real not null, "
					+ COLUMN_HISTORY_DATA_LONGITUDE + " real not null, "
                    + COLUMN_HISTORY_DATA_SPEED + " real not null, "
					+ COLUMN_HISTORY_DATA_BEARING + " real, "
					+ COLUMN_HISTORY_DATA_ALTITUDE + " real not null, "
					+ "foreign key(" + COLUMN_HISTORY_DATA_ENTRY_ID + ") references " + TABLE_HISTORIC_ENTRY + "(COLUMN_HISTORIC_ENTRY_ID)"
					+ ");";

    /**
     * The if-not-exists clause lets the same statement run from onCreate and from the version 1
     * upgrade step without failing when the table is already there.
     */
    private static final String DATABASE_CREATE_MANUAL_CONTACT_ENTRY =
            "create table if not exists "
                    + TABLE_MANUAL_CONTACT_ENTRY
                    + "("
                    + COLUMN_MANUAL_CONTACT_ENTRY_ID + " integer primary key autoincrement, "
                    + COLUMN_MANUAL_CONTACT_ENTRY_EMAIL + " text not null"
                    + ");";

	/**
	 * Passing the application context means the helper keeps no reference to a shorter-lived
	 * context such as an activity; a null cursor factory selects the default cursors.
	 */
	public SQLiteHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called only when the file has no schema version yet; it builds all three tables directly at
	 * the current version, so no upgrade step runs for a new install and these statements must
	 * always produce the final schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_HISTORIC_ENTRY);
		database.execSQL(DATABASE_CREATE_HISTORY_DATA);
        database.execSQL(DATABASE_CREATE_MANUAL_CONTACT_ENTRY);
	}

	/**
	 * No case ends with break, so execution starts at the stored version and falls through every
	 * later step; for a stored version 4 this adds data_version_id, is_merged and is_trimmed in
	 * that order, reaching the version 7 layout. newVersion is only logged, and a stored version
	 * outside 1 to 6 matches no case and changes nothing. SQLiteOpenHelper runs this method inside
	 * a transaction, so a failing statement rolls back every step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		switch (oldVersion) {
		    case 1:
                Log.i(TAG, "Upgrading database from version 1");
                // The contact table is what version 2 introduced; the statement does nothing if
                // the table already exists.
                db.execSQL(DATABASE_CREATE_MANUAL_CONTACT_ENTRY);
            case 2:
                Log.i(TAG, "Upgrading database from version 2");
                // Added columns are appended at the end of the table, which is why the create
                // statement above lists comment, notes, data_version_id, is_merged and is_trimmed
                // last and in this order.
                db.execSQL("alter table " + TABLE_HISTORIC_ENTRY + " add column " + COLUMN_HISTORIC_ENTRY_COMMENT + " text");
		    case 3:
                Log.i(TAG, "Upgrading database from version 3");
		        db.execSQL("alter table " + TABLE_HISTORIC_ENTRY + " add column " + COLUMN_HISTORIC_ENTRY_NOTES + " text");
		    case 4:
                Log.i(TAG, "Upgrading database from version 4");
                db.execSQL("alter table " + TABLE_HISTORIC_ENTRY + " add column " + COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID + " text");
            case 5:
                Log.i(TAG, "Upgrading database from version 5");
                // SQLite refuses to add a not-null column without a non-null default, and the
                // default 0 also fills every existing row, so older entries read as not merged.
                db.execSQL("alter table " + TABLE_HISTORIC_ENTRY + " add column " + COLUMN_HISTORIC_ENTRY_IS_MERGED + " integer not null default 0");
            case 6:
                Log.i(TAG, "Upgrading database from version 6");
                // Same rule as the step above; after this step the table has the version 7 layout,
                // so a further version needs a new case after this one.
                db.execSQL("alter table " + TABLE_HISTORIC_ENTRY + " add column " + COLUMN_HISTORIC_ENTRY_IS_TRIMMED + " integer not null default 0");
        }
        Log.i(TAG, "DB upgrade to version " + newVersion + " completed");
	}
	
	/**
	 * Cases run from the stored version downward and fall through; each first checks whether the
	 * target version is already reached and breaks if so, otherwise it removes what that version
	 * introduced. Example: stored 7, target 5 runs case 7, which drops is_trimmed, then case 6,
	 * which drops is_merged, and stops in case 5 because 5 >= 5. Like onUpgrade, SQLiteOpenHelper
	 * runs this inside a transaction.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
	    switch (oldVersion) {
            // Each downgrade case mirrors the upgrade case one below it, for example case 7 undoes
            // the is_trimmed column added by upgrade case 6.
            case 7:
                if (newVersion >= 7) break;
                Log.i(TAG, "Downgrading database from version 7");
                // Removing a column is done by rebuilding the table in four steps: create
                // new_historicentry without the column, copy the remaining columns, drop the old
                // table and rename the new one. The columns here keep the order of
                // DATABASE_CREATE_HISTORIC_ENTRY minus is_trimmed, because the copy below matches
                // by position.
                db.execSQL(
                        "create table if not exists "
                                + "new_" + TABLE_HISTORIC_ENTRY
                                + "("
                                + COLUMN_HISTORIC_ENTRY_ID + " integer primary key autoincrement, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_START + " text, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_END + " text, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_COMMENT + " text, "
                                + COLUMN_HISTORIC_ENTRY_NOTES + " text,"
                                + COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID + " text,"
                                + COLUMN_HISTORIC_ENTRY_IS_MERGED + " integer not null"
                                   + ");");
                // Insert with select copies by position, not by name, so this list must name the
                // same columns in the same order as the table just created; copying _id keeps each
                // entry's id, so data rows still point to the right entry.
                db.execSQL("insert into new_" + TABLE_HISTORIC_ENTRY + " select "
                        + COLUMN_HISTORIC_ENTRY_ID + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_END + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_COMMENT + ", "
                        + COLUMN_HISTORIC_ENTRY_NOTES + ", "
                        + COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID + ", "
                        + COLUMN_HISTORIC_ENTRY_IS_MERGED + " from " + TABLE_HISTORIC_ENTRY + ";");
                // The old table has to be gone before the rename, since the new table cannot take
                // a name that is still in use; only the entry table is rebuilt, the data and
                // contact tables stay untouched.
                db.execSQL("drop table if exists " + TABLE_HISTORIC_ENTRY);
                // After the rename the table has its usual name again, so the next case can
                // rebuild it the same way.
                db.execSQL("alter table new_" + TABLE_HISTORIC_ENTRY + " rename to " + TABLE_HISTORIC_ENTRY);
            // Reached by fall-through from case 7 or directly when the stored version is 6.
            case 6:
                if (newVersion >= 6) break;
                Log.i(TAG, "Downgrading database from version 6");
                // Same layout as the version 7 rebuild above, now without is_merged.
                db.execSQL(
                        "create table if not exists "
                                + "new_" + TABLE_HISTORIC_ENTRY
                                + "("
                                + COLUMN_HISTORIC_ENTRY_ID + " integer primary key autoincrement, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_START + " text, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_END + " text, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_COMMENT + " text, "
                                + COLUMN_HISTORIC_ENTRY_NOTES + " text,"
                                + COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID + " text"
                                + ");");
                // Copies every column of the version 6 layout except is_merged, in declaration
                // order.
                db.execSQL("insert into new_" + TABLE_HISTORIC_ENTRY + " select "
                        + COLUMN_HISTORIC_ENTRY_ID + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_END + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_COMMENT + ", "
                        + COLUMN_HISTORIC_ENTRY_NOTES + ", "
                        + COLUMN_HISTORIC_ENTRY_DATA_VERSION_ID + " from " + TABLE_HISTORIC_ENTRY + ";");
                db.execSQL("drop table if exists " + TABLE_HISTORIC_ENTRY);
                db.execSQL("alter table new_" + TABLE_HISTORIC_ENTRY + " rename to " + TABLE_HISTORIC_ENTRY);
            // Reached by fall-through or directly for a stored version 5; removes data_version_id,
            // the column upgrade case 4 added.
            case 5:
                if (newVersion >= 5) break;
                Log.i(TAG, "Downgrading database from version 5");
                // Layout without data_version_id; notes is now the last column.
                db.execSQL(
                        "create table if not exists "
                                + "new_" + TABLE_HISTORIC_ENTRY
                                + "("
                                + COLUMN_HISTORIC_ENTRY_ID + " integer primary key autoincrement, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_START + " text, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_END + " text, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_COMMENT + " text, "
                                + COLUMN_HISTORIC_ENTRY_NOTES + " text"
                                + ");");
                // The column list ends at notes, matching the table just created.
                db.execSQL("insert into new_" + TABLE_HISTORIC_ENTRY + " select "
                        + COLUMN_HISTORIC_ENTRY_ID + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_END + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_COMMENT + ", "
                        + COLUMN_HISTORIC_ENTRY_NOTES
                        + " from " + TABLE_HISTORIC_ENTRY + ";");
                // Drop and rename as in case 7, leaving the version 4 layout.
                db.execSQL("drop table if exists " + TABLE_HISTORIC_ENTRY);
                db.execSQL("alter table new_" + TABLE_HISTORIC_ENTRY + " rename to " + TABLE_HISTORIC_ENTRY);
            // Removes notes, the column upgrade case 3 added.
            case 4:
                if (newVersion >= 4) break;
                Log.i(TAG, "Downgrading database from version 4");
                // Layout without notes; comment is now the last column.
                db.execSQL(
                        "create table if not exists "
                                + "new_" + TABLE_HISTORIC_ENTRY
                                + "("
                                + COLUMN_HISTORIC_ENTRY_ID + " integer primary key autoincrement, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_START + " text, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_END + " text, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_COMMENT + " text"
                                + ");");
                // The column list ends at comment, matching the table just created.
                db.execSQL("insert into new_" + TABLE_HISTORIC_ENTRY + " select "
                        + COLUMN_HISTORIC_ENTRY_ID + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_END + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_COMMENT
                        + " from " + TABLE_HISTORIC_ENTRY + ";");
                db.execSQL("drop table if exists " + TABLE_HISTORIC_ENTRY);
                db.execSQL("alter table new_" + TABLE_HISTORIC_ENTRY + " rename to " + TABLE_HISTORIC_ENTRY);
            // Removes comment, the column upgrade case 2 added; afterwards the entry table has
            // only the columns it had before any alter-table step.
            case 3:
                if (newVersion >= 3) break;
                Log.i(TAG, "Downgrading database from version 3");
                // Layout with only the columns that onUpgrade never added.
                db.execSQL(
                        "create table if not exists "
                                + "new_" + TABLE_HISTORIC_ENTRY
                                + "("
                                + COLUMN_HISTORIC_ENTRY_ID + " integer primary key autoincrement, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + " integer not null, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_START + " text, "
                                + COLUMN_HISTORIC_ENTRY_LATITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_LOCATION_END + " text, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + " text not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + " real not null, "
                                + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT + " text not null"
                                + ");");
                // Copies every column of the version 2 layout, ending at the altitude unit.
                db.execSQL("insert into new_" + TABLE_HISTORIC_ENTRY + " select "
                        + COLUMN_HISTORIC_ENTRY_ID + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_START + ", "
                        + COLUMN_HISTORIC_ENTRY_TIMESTAMP_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_START + ", "
                        + COLUMN_HISTORIC_ENTRY_LATITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LONGITUDE_END + ", "
                        + COLUMN_HISTORIC_ENTRY_LOCATION_END + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_SPEED_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_TOTAL + ", "
                        + COLUMN_HISTORIC_ENTRY_DISTANCE_UNIT + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_MAX + ", "
                        + COLUMN_HISTORIC_ENTRY_ALTITUDE_UNIT
                        + " from " + TABLE_HISTORIC_ENTRY + ";");
                db.execSQL("drop table if exists " + TABLE_HISTORIC_ENTRY);
                db.execSQL("alter table new_" + TABLE_HISTORIC_ENTRY + " rename to " + TABLE_HISTORIC_ENTRY);
            // Being the last case, this step tests the target with an if instead of breaking;
            // going below version 2 drops the contact table together with any addresses stored in
            // it.
            case 2:
                if (newVersion < 2) {
                    Log.i(TAG, "Downgrading database from version 2");
                    db.execSQL("drop table if exists " + TABLE_MANUAL_CONTACT_ENTRY);
                }
        }
        Log.i(TAG, "DB downgrade to version " + newVersion + " completed");
    }

    /**
     * Removes all three tables with every stored entry, data row and contact. The stored schema
     * version is left unchanged, so SQLiteOpenHelper will not call onCreate on the next open; a
     * caller that keeps using the database has to recreate the tables itself, for example by
     * calling onCreate with the same database.
     */
    public void drop(SQLiteDatabase database) {
		database.execSQL("drop table if exists " + TABLE_HISTORIC_ENTRY);
		database.execSQL("drop table if exists " + TABLE_HISTORY_DATA);
        database.execSQL("drop table if exists " + TABLE_MANUAL_CONTACT_ENTRY);
	}
}
