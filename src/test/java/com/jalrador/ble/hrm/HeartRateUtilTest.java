/*
 * Robolectric tests for HeartRateUtil and CaloriesHelper, run against a fixed profile: a
 * 30-year-old male, metric units and a weight of 80. Each test starts from FreshApp.reset, so no
 * static workout state carries over from an earlier test. Time moves only through the idle helper.
 * Workouts come about in one of two ways: they are driven live through setWorkoutStatus and
 * addHeartRate, or they are inserted as finished rows through BleContentProvider by workout().
 */
package com.jalrador.ble.hrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.HeartRateUtil.E_WORKOUT_STATUS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Rules under the workout jobs: rate limits and zones, elapsed time, stats, and CaloriesHelper. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrador.ble.hrm.HeartRateUtil") // its clock follows idleFor
public class HeartRateUtilTest {

    /**
     * This one context serves both the calls under test and the content resolver that workout()
     * inserts through.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every expected number below comes from the profile written here. For example, age 30 and
     * "Male" give the maximum rate of 190.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // This must run before the profile is written, because the static active workout id and
        // listeners would otherwise still hold the previous test's values.
        FreshApp.reset(app);
        // commit() stores the values synchronously, so they are in place before the first call
        // under test reads them.
        prefs.edit().putInt("AGE", 30).putString("SEX", "Male").putString("MEASUREMENT_UNITS", "Metric")
                .putFloat("WEIGHT", 80f).commit();
    }

    @Test
    public void maximumRateAndZonesFollowAgeAndSex() {
        assertEquals(190, HeartRateUtil.getMaxHeartRate(app));
        assertEquals(95, HeartRateUtil.getHRZMax(app, HeartRateUtil.HRZ_0_MAX));
        // 0.7 × 190 = 133.0, so 133 falls inside the 0.6–0.7 zone and 134 is just above it.
        assertTrue(HeartRateUtil.isHRZ(app, 0.6f, 0.7f, 133)); // the upper bound belongs to the zone
        assertFalse(HeartRateUtil.isHRZ(app, 0.6f, 0.7f, 134));
        prefs.edit().putInt("AGE", 40).putString("SEX", "Female").commit();
        // At age 40, "Female" gives 186 while any other sex string gives 180. The sex string alone
        // makes that difference of 6.
        assertEquals(186, HeartRateUtil.getMaxHeartRate(app));
        prefs.edit().putString("SEX", "someone").commit(); // only the female string counts as female
        assertEquals(180, HeartRateUtil.getMaxHeartRate(app));

        // A bound of -1 marks that side of the zone as open, so only the other bound is written
        // out.
        assertEquals("Less than 100", HeartRateUtil.formatZoneMinMax(app, -1, 100));
        assertEquals("Greater than 80", HeartRateUtil.formatZoneMinMax(app, 80, -1));
        assertEquals("60 to 70", HeartRateUtil.formatZoneMinMax(app, 60, 70));
        // With a range of 60..180: 50 is below the range and gives blue, 120 is inside and gives
        // green, and 200 is above and gives red.
        assertEquals(Color.BLUE, HeartRateUtil.getMapLineColorForHeartRate(50, 60, 180));
        assertEquals(Color.GREEN, HeartRateUtil.getMapLineColorForHeartRate(120, 60, 180));
        assertEquals(Color.RED, HeartRateUtil.getMapLineColorForHeartRate(200, 60, 180));
    }

    @Test
    public void elapsedTimeSkipsPausesAndStatsIgnoreStatusMarkers() {
        // Starting the workout passes true. The resume further down passes false, so that it
        // continues the same workout.
        HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.ACTIVE, true, app);
        idle(60);
        HeartRateUtil.addHeartRate(app, 100, null);
        idle(30);
        // 60 s + 30 s of active time = 90 000 ms. The rate added at 60 s does not affect the
        // timer.
        assertEquals(90000, HeartRateUtil.getTimeElapsed(app));
        HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.PAUSED, false, app);
        idle(600);
        // The 600 s spent paused are not counted, so the elapsed time stays at 90 000 ms.
        assertEquals(90000, HeartRateUtil.getTimeElapsed(app));
        HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.ACTIVE, false, app);
        idle(5);
        HeartRateUtil.addHeartRate(app, 140, null);
        // Elapsed time is 90 000 + 5 000 = 95 000 ms. The rates give a minimum of 100, a maximum
        // of 140 and an average of (100 + 140) / 2 = 120.
        assertEquals("95000 100 140 120", stats());

        // Reloaded from the stored rows, which hold the zero-rate start/pause/resume markers too.
        int id = HeartRateUtil.getActiveWorkoutId(app);
        // Setting the same id again makes HeartRateUtil reload the list from the stored rows
        // instead of using its in-memory values.
        HeartRateUtil.setActiveWorkoutId(app, id);
        // There are 5 rows: the start, rate 100, pause and resume markers, plus rate 140.
        assertEquals(5, HeartRateUtil.getHeartRateListSize(app));
        // The three zero-rate markers leave the minimum and the average unchanged, so they are
        // left out of the stats.
        assertEquals("95000 100 140 120", stats());
    }

    @Test
    public void caloriesOfFinishedWorkoutFollowSexAndWeightUnits() {
        // This inserts two rows, each with a rate of 150 and an elapsed time of one hour.
        int hour = workout(3600000L, 150, 150); // average 150 for one hour
        assertEquals(881, CaloriesHelper.getEstimatedCaloriesBurned(app, hour));
        prefs.edit().putString("SEX", "Female").commit();
        assertEquals(846, CaloriesHelper.getEstimatedCaloriesBurned(app, hour));
        prefs.edit().putString("SEX", "Male").putString("MEASUREMENT_UNITS", "Imperial").commit();
        // Under "Imperial" the stored weight of 80 is read as pounds, which lowers the estimate
        // from 881 to 757.
        assertEquals(757, CaloriesHelper.getEstimatedCaloriesBurned(app, hour)); // 80 lb
        prefs.edit().remove("MEASUREMENT_UNITS").commit();
        assertEquals(757, CaloriesHelper.getEstimatedCaloriesBurned(app, hour)); // unset: imperial
        // A workout with no rows, or with only zero rates, gives -1 rather than an estimate.
        assertEquals(-1, CaloriesHelper.getEstimatedCaloriesBurned(app, workout(3600000L)));
        assertEquals(-1, CaloriesHelper.getEstimatedCaloriesBurned(app, workout(3600000L, 0, 0)));
    }

    @Test
    public void caloriesOfActiveWorkoutUseTheRunningTimer() {
        HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.ACTIVE, true, app);
        assertFalse(CaloriesHelper.isCaloriesBurnedAccurate(app)); // no rate yet
        idle(1800);
        HeartRateUtil.addHeartRate(app, 150, null);
        idle(1800);
        // The timer reads 60 min, but the row was stored at 30 min. The result is the same 881 as
        // the finished one-hour workout above.
        assertEquals(881, CaloriesHelper.getEstimatedCaloriesBurned(app)); // last row says 30 min
        assertTrue(CaloriesHelper.isCaloriesBurnedAccurate(app)); // 150 >= 64% of 190
    }

    private String stats() {
        // The four values are joined with spaces, so one assertion checks all of them and the live
        // and reloaded cases compare the same way.
        return HeartRateUtil.getTimeElapsed(app) + " " + HeartRateUtil.getMinHeartRateValue(app) + " "
                + HeartRateUtil.getMaxHeartRateValue(app) + " " + HeartRateUtil.getAvgHeartRateValue(app);
    }

    private static void idle(int seconds) {
        // This advances the main looper by whole seconds and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A finished workout with one row per rate, each holding the elapsed time. */
    private int workout(long elapsed, int... rates) {
        ContentValues values = new ContentValues();
        // is_active 0 stores the workout as finished, so it does not affect the active-workout
        // state.
        values.put("is_active", 0);
        Uri uri = app.getContentResolver().insert(BleContentProvider.WORKOUTS_CONTENT_URI, values);
        for (int rate : rates) {
            values = new ContentValues();
            // The new workout's id is the last path segment of the uri that the provider returned
            // on insert.
            values.put("workout_id", uri.getLastPathSegment());
            values.put("heart_rate", rate);
            values.put("time_elapsed", elapsed);
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
        // The same id is parsed into an int for CaloriesHelper.
        return Integer.parseInt(uri.getLastPathSegment());
    }
}
