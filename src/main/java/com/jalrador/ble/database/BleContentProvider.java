/*
 * Exposes the sensor-sample and workout tables through content URIs. A static UriMatcher maps each
 * incoming URI to a code, each method turns that code into a table name, and getDatabase lazily
 * opens the shared helper to run the statement. The write methods call notifyChange on the request
 * URI, and query registers that URI on its cursor, so observing cursors learn of changes. Only
 * query accepts per-row URIs; the write methods reject them with IllegalArgumentException, and
 * bulkInsert accepts only the sensor-data collection URI.
 */
package com.jalrador.ble.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/*
 * Accepts requests about content URI. Passes requests to a database helper object
 */
public class BleContentProvider extends ContentProvider
{
	private static final String LOGTAG = "JPTEST BleContentProvider";

	private BleSqliteDatabaseHelper mBleSqliteDatabaseHelper;

	/**
	 * Both content URIs and every matcher rule are built from this authority, so it must equal the
	 * authority the provider is registered under for resolvers to reach it.
	 */
	private static final String AUTHORITY = "com.jalrador.database.BleContentProvider";

	private static final String DATA_BASE_PATH = "sensordata";
	private static final String WORKOUTS_BASE_PATH = "workouts";

	public static final Uri DATA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATA_BASE_PATH);
	public static final Uri WORKOUTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + WORKOUTS_BASE_PATH);

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"+"jalrador.ble";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"+"jalrador.ble";

	/**
	 * The matcher returns these codes, and the if chains and switches compare against them, so
	 * each must stay distinct and differ from UriMatcher.NO_MATCH.
	 */
	public static final int SENSORDATA = 100;
	public static final int SENSORDATA_ID = 110;
	public static final int WORKOUTS = 120;
	public static final int WORKOUTS_ID = 130;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * The "/#" rules match only a numeric last segment, so sensordata/42 yields SENSORDATA_ID
	 * while sensordata/abc yields NO_MATCH and is rejected by every method.
	 */
	static
	{
		sURIMatcher.addURI(AUTHORITY, DATA_BASE_PATH, SENSORDATA);
		sURIMatcher.addURI(AUTHORITY, DATA_BASE_PATH + "/#", SENSORDATA_ID);
		sURIMatcher.addURI(AUTHORITY, WORKOUTS_BASE_PATH, WORKOUTS);
		sURIMatcher.addURI(AUTHORITY, WORKOUTS_BASE_PATH + "/#", WORKOUTS_ID);
	}


	/**
	 * Inserts every row in one transaction. Only when all inserts succeed is the transaction
	 * marked successful, one notification sent and values.length returned. If the third of five
	 * rows hits a constraint, the exception is logged, endTransaction also rolls back the first
	 * two, and 0 is returned.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		int uriType = sURIMatcher.match(uri);
		int rowsAffected = 0;

		// choose our table to insert new record into :
		if(uriType == SENSORDATA)
		{

			SQLiteDatabase db = getDatabase(true);
			db.beginTransaction();
			try
			{
				for(ContentValues contentValue : values)
				{
					long id = db.insertOrThrow(BleSqliteDatabaseHelper.DATA_TABLE_NAME, null, contentValue);

					// insertOrThrow already throws on failure, so this check is a second guard;
					// either path skips setTransactionSuccessful.
					if (id <=0)
					{
						throw new SQLException("Failed to insert row into " + uri);
					}
				}
				db.setTransactionSuccessful();
				getContext().getContentResolver().notifyChange(uri, null);

				rowsAffected = values.length;
			}
			catch (SQLiteConstraintException e)
			{
				Log.w(LOGTAG,"Warning: Ignoring constraint failure.");
				e.printStackTrace();
			}
			catch (SQLException e)
			{
				Log.e(LOGTAG,"ERROR: SQLException");
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.e(LOGTAG,"ERROR: Exception");
				e.printStackTrace();
			}
			finally
			{
				// Runs on every path and commits only if setTransactionSuccessful was reached;
				// otherwise it rolls back.
				db.endTransaction();
			}

		}
		else
		{
			throw new IllegalArgumentException("Invalid URI for insert");
		}

		return rowsAffected;
	}

	/**
	 * Returns the new row's URI, for example id 42 on DATA_CONTENT_URI gives .../sensordata/42. On
	 * a constraint failure or any other exception it logs and returns null, so callers must check
	 * for null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{

		// choose our table to insert new record into :
		int uriType = sURIMatcher.match(uri);
		String tableName;
		if(uriType == SENSORDATA)
		{
			tableName = BleSqliteDatabaseHelper.DATA_TABLE_NAME;
		}
		else if(uriType == WORKOUTS)
		{
			tableName = BleSqliteDatabaseHelper.WORKOUT_TABLE_NAME;
		}
		else
		{
			throw new IllegalArgumentException("Invalid URI for insert");
		}

		SQLiteDatabase db = getDatabase(true);

		Uri returnedUri = null;
		try
		{
			// throws on a constraint violation instead of returning -1
			final long id = db.insertOrThrow(tableName, null, values);

			if (id > 0)
			{
				returnedUri = ContentUris.withAppendedId(uri, id);
				getContext().getContentResolver().notifyChange(uri, null);
			}
			else
			{
				throw new SQLException("Failed to insert row into " + uri);
			}
		}
		catch(SQLiteConstraintException e)
		{
			Log.w(LOGTAG,"Warning: Ignoring constraint failure.");
		}
		catch (Exception e)
		{
			Log.e(LOGTAG,"ERROR: Exception");
			e.printStackTrace();
		}
		return returnedUri;
	}

	/**
	 * Deletes matching rows from the collection table, and a null selection removes every row. Any
	 * exception is printed and 0 returned. Observers are notified even when nothing matched.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// choose the table to delete from :
		int uriType = sURIMatcher.match(uri);
		String tableName;
		if(uriType == SENSORDATA)
		{
			tableName = BleSqliteDatabaseHelper.DATA_TABLE_NAME;
		}
		else if(uriType == WORKOUTS)
		{
			tableName = BleSqliteDatabaseHelper.WORKOUT_TABLE_NAME;
		}
		else
		{
			throw new IllegalArgumentException("Invalid URI for insert");
		}

		int numberOfEntries = 0;

		try
		{
			SQLiteDatabase db = getDatabase(true);
			numberOfEntries = db.delete(
					tableName,
					selection,
					selectionArgs);

			// Notifies observers registered with this ContentResolver of a change to URI.
			getContext().getContentResolver().notifyChange(uri, null);

		}
		catch(IllegalArgumentException iae)
		{
			iae.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return numberOfEntries;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * For item URIs, an _id filter from the numeric last segment is ANDed with any caller
	 * selection. The cursor comes from the readable database and watches the request URI.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{

		// using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = sURIMatcher.match(uri);
		String tableName;

		switch(uriType)
		{
		case SENSORDATA_ID:
			queryBuilder.appendWhere(BleSqliteDatabaseHelper.COL_ID + "=" + uri.getLastPathSegment());
			tableName = BleSqliteDatabaseHelper.DATA_TABLE_NAME;
			break;

		case SENSORDATA:
			tableName = BleSqliteDatabaseHelper.DATA_TABLE_NAME;
			break;

		case WORKOUTS_ID:
			queryBuilder.appendWhere(BleSqliteDatabaseHelper.COL_ID + "=" + uri.getLastPathSegment());
			tableName = BleSqliteDatabaseHelper.WORKOUT_TABLE_NAME;
			break;

		case WORKOUTS:
			tableName = BleSqliteDatabaseHelper.WORKOUT_TABLE_NAME;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		// Set the table
		queryBuilder.setTables(tableName);

		SQLiteDatabase db = getDatabase(false);
		// groupBy and having are always passed as null.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(),uri);

		return cursor;
	}

	/**
	 * Unlike the other writes, database exceptions are not caught here and reach the caller.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{

		int uriType = sURIMatcher.match(uri);
		String tableName;

		switch(uriType)
		{
		case SENSORDATA:
			tableName = BleSqliteDatabaseHelper.DATA_TABLE_NAME;
			break;

			// currently not supporting updates for individual rows.
		case WORKOUTS:
			tableName = BleSqliteDatabaseHelper.WORKOUT_TABLE_NAME;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI");
		}

		SQLiteDatabase db = getDatabase(true);
		int rowsUpdated = db.update(
				tableName,
				values,
				selection,
				selectionArgs);

		// Notifies observers registered with this ContentResolver of a change to URI.
		getContext().getContentResolver().notifyChange(uri,null);

		return rowsUpdated;
	}


	/**
	 * The helper is created lazily on first use, because onCreate does no setup; the lock makes
	 * first calls on several binder threads share one helper. getReadableDatabase can hand back
	 * the same writable connection.
	 */
	private synchronized SQLiteDatabase getDatabase(boolean writeable)
	{
		if(mBleSqliteDatabaseHelper == null)
			mBleSqliteDatabaseHelper = new BleSqliteDatabaseHelper(getContext());

		return writeable ? mBleSqliteDatabaseHelper.getWritableDatabase() : mBleSqliteDatabaseHelper.getReadableDatabase();
	}
}
