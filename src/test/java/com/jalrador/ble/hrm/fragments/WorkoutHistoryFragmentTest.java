/*
 * Checks the workout history list, pager item 5 of MainActivity. workout() inserts a stopped
 * workout and its data rows through BleContentProvider. openHistory builds the activity, pages to
 * the list and keeps its ListView in the list field, and waitForRows polls until the adapter shows
 * the expected count. The tests read row texts, switch units across a lifecycle cycle, delete
 * through the item dialog and through the multi-choice action mode, and use count() to confirm
 * that a deleted workout's data rows go with it.
 */
package com.jalrador.ble.hrm.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** Job 11: workout history, page 5 of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by openHistory and read by every helper after it.
     */
    private ListView list;

    @Before
    public void setUp() {
        FreshApp.reset(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30).putString("SEX", "Male")
                .putString("MEASUREMENT_UNITS", "Metric").putFloat("WEIGHT", 80f).commit();
    }

    @Test
    public void listsStoppedWorkoutsNewestFirstAndDeletesOne() throws Exception {
        // Older: 65000 ms is 01:05, and rates 100 and 140 average 120. Newer: 3723000 ms is
        // 1:02:03.
        int older = workout(at(Calendar.MARCH, 5, 14, 7), 65000, 3.5f, 100, 140);
        int newer = workout(at(Calendar.NOVEMBER, 20, 9, 30), 3723000, 10f, 150);
        ContentValues running = new ContentValues();
        running.put("is_active", 1);
        // Stored stopped like the others, then switched to active by the update below.
        int current = workout(at(Calendar.DECEMBER, 1, 8, 0), 1000, 0f, 90);
        app.getContentResolver().update(BleContentProvider.WORKOUTS_CONTENT_URI, running,
                "_id=" + current, null); // not listed
        ActivityController<MainActivity> controller = openHistory(2);
        // Rows come with the later start time first, and distance is in km under the metric
        // setting.
        assertEquals("11/20/24 9:30AM|Total time: 1:02:03|km: 10.00|Calories burned: 911|"
                + "Average heart rate: 150", row(0));
        assertEquals("3/05/24 2:07PM|Total time: 01:05|km: 3.50|Calories burned: 11|"
                + "Average heart rate: 120", row(1));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MEASUREMENT_UNITS", "Imperial").commit();
        // Cycling the lifecycle makes the page read the new units and reload.
        controller.pause().stop().start().resume();
        waitForRows(2);
        // 10 km is shown as 6.21 mi.
        assertEquals("mi: 6.21", ((TextView) rowView(0).findViewById(R.id.tv2)).getText().toString());

        // Clicking the older workout's row opens its item dialog.
        list.performItemClick(rowView(1), 1, list.getAdapter().getItemId(1));
        running.put("is_active", 0); // the current workout stops while the menu is open: it heads the list
        app.getContentResolver().update(BleContentProvider.WORKOUTS_CONTENT_URI, running, "_id=" + current, null);
        // The stopped workout now appears, giving three rows and moving the older one from
        // position 1 to 2.
        waitForRows(3);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // Delete workout
        confirmDelete();
        waitForRows(2);
        // The older workout and its data rows are gone even though the list reloaded after the
        // click; the newer one keeps its single data row.
        assertEquals(0, count(BleContentProvider.WORKOUTS_CONTENT_URI, "_id=" + older));
        assertEquals(0, count(BleContentProvider.DATA_CONTENT_URI, "workout_id=" + older));
        assertEquals(1, count(BleContentProvider.DATA_CONTENT_URI, "workout_id=" + newer));
    }

    @Test
    public void selectAllInActionModeDeletesEveryListedWorkout() throws Exception {
        // Three stopped workouts, one data row each.
        for (int day = 1; day <= 3; day++) {
            workout(at(Calendar.MARCH, day, 14, 7), 65000, 3.5f, 100);
        }
        openHistory(3);
        list.setItemChecked(0, true); // as a long press does: starts the multi-choice action mode
        // ListView keeps its action mode in the private field mChoiceActionMode, read here by
        // reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("1 Selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.selectAll, 0);
        // Select all checks every listed row.
        assertEquals(3, list.getCheckedItemCount());
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirmDelete();
        waitForRows(0);
        // A null selection counts every row, so all workouts and all their data rows are gone.
        assertEquals(0, count(BleContentProvider.WORKOUTS_CONTENT_URI, null));
        assertEquals(0, count(BleContentProvider.DATA_CONTENT_URI, null));
    }

    /** A row checked, then a workout stops and heads the list: delete takes the checked workout. */
    @Test
    public void checkedWorkoutIsDeletedAfterTheListReloads() throws Exception {
        int older = workout(at(Calendar.MARCH, 1, 14, 7), 65000, 3.5f, 100);
        int newer = workout(at(Calendar.MARCH, 2, 14, 7), 65000, 3.5f, 100);
        openHistory(2);
        list.setItemChecked(1, true); // the older one
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // A later workout heads the list and shifts the checked older one from position 1 to 2.
        workout(at(Calendar.MARCH, 3, 14, 7), 65000, 3.5f, 100);
        waitForRows(3);
        // Delete is pressed after the reload, and only the older workout may go.
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        confirmDelete();
        waitForRows(2);
        assertEquals(0, count(BleContentProvider.WORKOUTS_CONTENT_URI, "_id=" + older));
        assertEquals(1, count(BleContentProvider.WORKOUTS_CONTENT_URI, "_id=" + newer));
    }

    /**
     * Returns the controller so a test can cycle the activity's lifecycle.
     */
    private ActivityController<MainActivity> openHistory(int rows) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        list = ((WorkoutHistoryFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":5")).getListView();
        waitForRows(rows);
        return controller;
    }

    private void confirmDelete() {
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The button text confirms this is the delete confirmation and not another dialog.
        assertEquals("Delete workout", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The CursorLoader queries on a background thread; wait for the list to show the rows. */
    private void waitForRows(int rows) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about 2 seconds), until an adapter exists with
        // exactly rows items; the assertion after it reports a count that never settled.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != rows); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    private View rowView(int position) {
        // A new row view is built on each call, with no view to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    /** The row's five texts, tv0..tv4, joined by "|". */
    private String row(int position) {
        String text = "";
        for (int id : new int[]{R.id.tv0, R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4}) {
            text += (text.isEmpty() ? "" : "|") + ((TextView) rowView(position).findViewById(id)).getText();
        }
        return text;
    }

    private static long at(int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds are 0; the time is taken
        // in the default time zone.
        calendar.clear();
        calendar.set(2024, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    /** A stopped workout, one row per rate, each holding the elapsed time and distance. */
    private int workout(long start, long elapsed, float distance, int... rates) {
        // Every data row repeats the same elapsed time and distance; the list shows those as the
        // totals and the mean of rates as the average.
        ContentValues values = new ContentValues();
        values.put("start_time", start);
        values.put("is_active", 0);
        Uri uri = app.getContentResolver().insert(BleContentProvider.WORKOUTS_CONTENT_URI, values);
        for (int rate : rates) {
            values = new ContentValues();
            values.put("workout_id", uri.getLastPathSegment());
            values.put("heart_rate", rate);
            values.put("time_elapsed", elapsed);
            values.put("total_distance", distance);
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
        // The id is the last segment of the URI that insert returned.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private int count(Uri uri, String selection) {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
