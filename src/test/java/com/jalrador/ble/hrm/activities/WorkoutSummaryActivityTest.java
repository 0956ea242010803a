/*
 * A Robolectric test that stores two workouts through BleContentProvider and opens the summary for
 * the inactive one to check its chart. It then closes the summary and checks that the workout
 * active before is active again with its own readings. workout() inserts a workout row and one
 * data row per rate, and returns the new row's id.
 */
package com.jalrador.ble.hrm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.androidplot.series.XYSeries;
import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.chart.ChartFragment;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: the summary shows the chosen workout and gives the active one back when closed. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSummaryActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        FreshApp.reset(app);
    }

    @Test
    public void showsChosenWorkoutAndRestoresActiveOneOnClose() {
        // chosen is inactive with rates 90, 200, 90; active has is_active 1 and two readings of
        // 120.
        int chosen = workout(0, 90, 200, 90);
        int active = workout(1, 120, 120);
        assertEquals(active, HeartRateUtil.getActiveWorkoutId(app));

        Intent intent = new Intent(app, WorkoutSummaryActivity.class).putExtra("workoutId", chosen);
        ActivityController<WorkoutSummaryActivity> controller =
                Robolectric.buildActivity(WorkoutSummaryActivity.class, intent).setup();
        WorkoutSummaryActivity summary = controller.get();
        // Opening the summary makes the chosen workout the active id while it is shown.
        assertEquals(chosen, HeartRateUtil.getActiveWorkoutId(app));

        ChartFragment chart = (ChartFragment) summary.getSupportFragmentManager()
                .findFragmentById(R.id.workoutSummaryChart);
        XYSeries series = ReflectionHelpers.getField(chart, "mDynamicSeries");
        assertEquals(3, series.size());
        // Three points, one per stored rate, with the 200 reading at index 1.
        assertEquals(200, series.getY(1).intValue());

        summary.findViewById(R.id.workoutSummaryCloseButton).performClick();
        assertTrue(summary.isFinishing());
        // After the activity is finished and destroyed, the earlier workout is active again and
        // its list holds its two readings.
        controller.pause().stop().destroy();
        assertEquals(active, HeartRateUtil.getActiveWorkoutId(app));
        assertEquals(2, HeartRateUtil.getHeartRateListSize(app));
    }

    /** A workout with one sensor row per rate. */
    private int workout(int isActive, int... rates) {
        ContentValues values = new ContentValues();
        values.put("is_active", isActive);
        Uri uri = app.getContentResolver().insert(BleContentProvider.WORKOUTS_CONTENT_URI, values);
        for (int rate : rates) {
            values = new ContentValues();
            // The last path segment of the inserted URI is the new workout's id; it is used here
            // as the foreign key and returned as an int.
            values.put("workout_id", uri.getLastPathSegment());
            values.put("heart_rate", rate);
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
        return Integer.parseInt(uri.getLastPathSegment());
    }
}
