/*
 * Exercises the app's content provider through the application's ContentResolver under
 * Robolectric: each statement on the workouts and data URIs must reach the provider and return its
 * counts, rows and URIs. The three tests cover a full insert, query, update and delete cycle, an
 * all-or-nothing bulkInsert into data, and the IllegalArgumentException the provider throws for
 * URIs it does not serve. The helpers build one-column ContentValues, count a query's rows, and
 * read one long column from a query that must return exactly one row.
 */
package com.jalrador.ble.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's URIs, as the app reaches them through getContentResolver(). */
@RunWith(RobolectricTestRunner.class)
public class BleContentProviderTest {

    private static final Uri DATA = BleContentProvider.DATA_CONTENT_URI;
    private static final Uri WORKOUTS = BleContentProvider.WORKOUTS_CONTENT_URI;

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void insertQueryUpdateDeleteOnBothTables() {
        // The returned URI is the table URI with the new row id appended, which parseId reads back
        // and the next line checks.
        Uri workout = resolver.insert(WORKOUTS, values("start_time", 5L));
        long workoutId = ContentUris.parseId(workout);
        assertEquals(Uri.withAppendedPath(WORKOUTS, String.valueOf(workoutId)), workout);
        resolver.insert(WORKOUTS, values("start_time", 6L));
        // Two data rows: one tied to the new workout and one to 999, so the all-rows update below
        // counts 2 and the delete by workout_id counts 1.
        Uri row = resolver.insert(DATA, values("workout_id", workoutId));
        resolver.insert(DATA, values("workout_id", 999L));

        assertEquals(5L, single(workout, "start_time"));
        assertEquals(workoutId, single(row, "workout_id"));
        assertEquals(1, resolver.update(WORKOUTS, values("is_active", 1L), "_id=" + workoutId, null));
        assertEquals(1L, single(workout, "is_active"));
        // A null selection updates every data row, here both inserted above.
        assertEquals(2, resolver.update(DATA, values("heart_rate", 70L), null, null)); // all rows
        assertEquals(70L, single(row, "heart_rate"));

        assertEquals(1, resolver.delete(DATA, "workout_id=?", new String[]{"999"}));
        assertEquals(1, resolver.delete(WORKOUTS, "_id=" + workoutId, null));
        // A row URI whose row was deleted queries as zero rows; the data row tied to that workout
        // stays, hence 1.
        assertEquals(0, count(workout));
        assertEquals(1, count(DATA));
    }

    @Test
    public void bulkInsertStoresAllRowsOrNone() {
        ContentValues[] rows = {values("heart_rate", 60L), values("heart_rate", 61L)};
        assertEquals(2, resolver.bulkInsert(DATA, rows));
        ContentValues[] broken = {values("heart_rate", 62L), values("no_such_column", 1L)};
        // The second row names an unknown column; the call returns 0 and the first row, 62, is not
        // kept either, so the count stays 2.
        assertEquals(0, resolver.bulkInsert(DATA, broken));
        assertEquals(2, count(DATA));
    }

    @Test
    public void rejectsUrisItDoesNotServe() {
        // Row URIs are refused for insert, update and delete, bulkInsert is refused on workouts,
        // and a non-numeric id is refused on query.
        Uri dataRow = Uri.withAppendedPath(DATA, "1");
        Uri workoutRow = Uri.withAppendedPath(WORKOUTS, "1");
        assertRejected(() -> resolver.insert(workoutRow, values("start_time", 1L)));
        assertRejected(() -> resolver.bulkInsert(WORKOUTS, new ContentValues[]{values("start_time", 1L)}));
        assertRejected(() -> resolver.update(dataRow, values("heart_rate", 1L), null, null));
        assertRejected(() -> resolver.delete(workoutRow, null, null));
        assertRejected(() -> resolver.query(Uri.withAppendedPath(WORKOUTS, "abc"), null, null, null, null));
    }

    private static ContentValues values(String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    private int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Asserts exactly one row and returns column 0, the only column of the projection.
     */
    private long single(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, new String[]{column}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Passes only on IllegalArgumentException; a call that returns triggers fail, and any other
     * exception propagates and fails the test.
     */
    private static void assertRejected(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
