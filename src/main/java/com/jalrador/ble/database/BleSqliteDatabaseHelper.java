/*
 * Defines the SQLite schema behind the provider: a table of timestamped sensor samples, each
 * tagged with a workout id, and a table of workouts with a start time and an active flag.
 * SQLiteOpenHelper calls onCreate when the database is first created and onUpgrade when
 * DATABASE_VERSION exceeds the stored version. onUpgrade drops both tables and reruns onCreate.
 * Column names and projections are public, so the provider and its callers build queries from the
 * same strings.
 */
package com.jalrador.ble.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Creates the database and its tables, and recreates them on upgrade
 * 
 */

public class BleSqliteDatabaseHelper extends SQLiteOpenHelper
{
	private static final String LOGTAG = "JPTEST";

	/**
	 * Raising this number makes the next open run onUpgrade, which deletes every stored sample and
	 * workout.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "sensor_data.sqlite";

	public static final String DATA_TABLE_NAME = "table_heart_rate";
	/**
	 * IF NOT EXISTS lets this statement run against a database that already holds the table
	 * without failing.
	 */
	private static final String DATA_DB_SCHEMA =
		"CREATE TABLE IF NOT EXISTS " + DATA_TABLE_NAME + "("
				+ BleSqliteDatabaseHelper.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BleSqliteDatabaseHelper.COL_WORKOUT_ID + " INTEGER, "
				+ BleSqliteDatabaseHelper.COL_LAT     + " REAL, "
				+ BleSqliteDatabaseHelper.COL_LNG     + " REAL, "
				+ BleSqliteDatabaseHelper.COL_ALT     + " REAL, "
				+ BleSqliteDatabaseHelper.COL_SPEED    + " REAL, "
				+ BleSqliteDatabaseHelper.COL_TOTAL_DISTANCE    + " REAL, "
				+ BleSqliteDatabaseHelper.COL_HR     + " INTEGER, "
				+ BleSqliteDatabaseHelper.COL_TIME    + " INTEGER, "
				+ BleSqliteDatabaseHelper.COL_BATTERY_LEVEL     + " INTEGER, "
				+ BleSqliteDatabaseHelper.COL_CALORIES + " INTEGER, "
				+ BleSqliteDatabaseHelper.COL_RRVAL    + " STRING, "
				+ BleSqliteDatabaseHelper.COL_TIME_ELAPSED     + " INTEGER);";


	public static final String WORKOUT_TABLE_NAME = "table_workouts";
	private static final String WORKOUT_DB_SCHEMA =
		"CREATE TABLE IF NOT EXISTS " + WORKOUT_TABLE_NAME + "("
				+ BleSqliteDatabaseHelper.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ BleSqliteDatabaseHelper.COL_START_TIME + " INTEGER, "
				+ BleSqliteDatabaseHelper.COL_IS_ACTIVE  + " INTEGER);";


	/**
	 * _id is the key column name that Android cursor adapters expect, and the provider's item-URI
	 * filter matches on it.
	 */
	public static final String COL_ID = "_id";
	public static final String COL_WORKOUT_ID = "workout_id";
	public static final String COL_LAT     = "lat";
	public static final String COL_LNG     = "lng";
	public static final String COL_ALT     = "altitude";
	public static final String COL_SPEED   = "speed";
	public static final String COL_TOTAL_DISTANCE = "total_distance";
	public static final String COL_HR      = "heart_rate";
	public static final String COL_TIME    = "time";
	public static final String COL_BATTERY_LEVEL   = "battery_level";
	public static final String COL_CALORIES     = "calories";
	public static final String COL_RRVAL    = "rrval";
	public static final String COL_TIME_ELAPSED     = "time_elapsed";

	public static final String COL_START_TIME = "start_time";
	public static final String COL_IS_ACTIVE  = "is_active";

	/**
	 * Lists every data column in schema order. A column added to the schema must also be added
	 * here for callers using this projection to read it.
	 */
	public static final String[] DATA_PROJECTION = {COL_ID, COL_WORKOUT_ID, COL_LAT, COL_LNG, COL_ALT, COL_SPEED, COL_TOTAL_DISTANCE, COL_HR, COL_TIME, COL_BATTERY_LEVEL,  COL_CALORIES, COL_RRVAL, COL_TIME_ELAPSED};
	public static final String[] WORKOUTS_PROJECTION = {COL_ID, COL_START_TIME, COL_IS_ACTIVE};

	/**
	 * Package-private, so only classes in this package, such as the provider, create the helper.
	 */
	BleSqliteDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// If the first statement throws, the workouts statement is skipped and the exception is
		// only printed.
		try {
			// Table creation sql statements
			db.execSQL(DATA_DB_SCHEMA);
			db.execSQL(WORKOUT_DB_SCHEMA);

		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop the old tables and recreate them; existing data is discarded.
		db.execSQL("DROP TABLE IF EXISTS " + DATA_TABLE_NAME);		
		db.execSQL("DROP TABLE IF EXISTS " + WORKOUT_TABLE_NAME);		
		onCreate(db);
	}

}
