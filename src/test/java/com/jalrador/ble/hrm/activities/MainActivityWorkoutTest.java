package com.jalrador.ble.hrm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.androidplot.series.XYSeries;
import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.AppHost;
import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.HeartRateUtil.E_WORKOUT_STATUS;
import com.jalrador.ble.hrm.chart.ChartFragment;
import com.jalrador.ble.hrm.device.HeartRateMonitorStandIn;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 5: workout control through MainActivity's buttons. */
@Config(instrumentedPackages = "com.jalrador.ble.hrm.HeartRateUtil") // its clock follows idleFor
public class MainActivityWorkoutTest extends AppHost.HostedTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by startWorkout or taken from the host; click() uses it, so it must be set before any
     * click.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        FreshApp.reset(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30)
                .putString("SEX", "Male").putFloat("WEIGHT", 80f).commit();
    }

    /** MainActivity opened on its own, and Start pressed. */
    private void startWorkout() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking Start creates the workout row and makes the status ACTIVE, as the first test
        // checks.
        click(R.id.startWorkoutButton1);
    }

    @Test
    public void startPauseResumeStopStoresWorkoutAndOpensSummary() throws Exception {
        startWorkout();
        assertEquals(E_WORKOUT_STATUS.ACTIVE, HeartRateUtil.getWorkoutStatus());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.startWorkoutButton1).getVisibility());
        int id = HeartRateUtil.getActiveWorkoutId(main);
        // is_active reads back as a string, so "1" marks the running workout.
        assertEquals("1", query(BleContentProvider.WORKOUTS_CONTENT_URI, "is_active", "_id=" + id));

        // Time trace: start at 0 s, reading 120 at 10 s, pause at 20 s. The 100 paused seconds are
        // not counted, so resume is also at 20 s, then reading 140 at 25 s and stop at 30 s. This
        // gives the six rows checked after stopping.
        idle(10);
        HeartRateUtil.addHeartRate(main, 120, new int[]{500, 510});
        idle(10);
        click(R.id.pauseWorkoutButton1);
        assertEquals(E_WORKOUT_STATUS.PAUSED, HeartRateUtil.getWorkoutStatus());
        assertEquals(View.VISIBLE, main.findViewById(R.id.resumeWorkoutButton1).getVisibility());
        idle(100);
        HeartRateUtil.addHeartRate(main, 99, null); // paused: not stored, time not counted
        click(R.id.resumeWorkoutButton1);
        assertEquals(E_WORKOUT_STATUS.ACTIVE, HeartRateUtil.getWorkoutStatus());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pauseWorkoutButton1).getVisibility());
        idle(5);
        HeartRateUtil.addHeartRate(main, 140, null);
        idle(5);

        click(R.id.stopWorkoutButton1);
        // Stop only opens a confirmation dialog; the workout stays active until its positive
        // button is pressed.
        assertEquals(E_WORKOUT_STATUS.ACTIVE, HeartRateUtil.getWorkoutStatus()); // asks first
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("End workout", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation posts before the stopped state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(E_WORKOUT_STATUS.STOPPED, HeartRateUtil.getWorkoutStatus());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startWorkoutButton1).getVisibility());
        // is_active back at "0" shows the workout row is closed.
        assertEquals("0", query(BleContentProvider.WORKOUTS_CONTENT_URI, "is_active", "_id=" + id));
        // rate/elapsed seconds/rr of: start, 120, pause marker, resume marker, 140, stop marker
        assertEquals("0/0/ 120/10/500 510 0/20/ 0/20/ 140/25/ 0/30/", query(BleContentProvider.DATA_CONTENT_URI,
                "heart_rate||'/'||(time_elapsed/1000)||'/'||rrval", "workout_id=" + id));

        Intent summary = shadowOf(main).getNextStartedActivity(); // no workoutId: the one just stopped
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The summary is built by hand from the captured intent so its chart can be inspected.
        WorkoutSummaryActivity shown = Robolectric.buildActivity(WorkoutSummaryActivity.class, summary)
                .setup().get();
        ChartFragment chart = (ChartFragment) shown.getSupportFragmentManager()
                .findFragmentById(R.id.workoutSummaryChart);
        // The chart's series is read by reflection: six points, one per stored row, with the 140
        // reading at index 4.
        XYSeries plotted = ReflectionHelpers.getField(chart, "mDynamicSeries");
        assertEquals(6, plotted.size());
        assertEquals(140, plotted.getY(4).intValue());
    }

    /** A second workout starts from its own readings only (chart, map and summary read the list). */
    @Test
    public void secondWorkoutHoldsOnlyItsOwnReadings() {
        startWorkout();
        // 171 belongs to the first workout only; after that workout stops, the second workout's
        // list must not contain it.
        HeartRateUtil.addHeartRate(main, 171, null);
        click(R.id.stopWorkoutButton1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.startWorkoutButton1);
        HeartRateUtil.addHeartRate(main, 120, null);
        assertEquals(2, HeartRateUtil.getHeartRateListSize(main)); // the start marker and 120
        // A maximum of 120 rather than 171 shows the first workout's readings were dropped.
        assertEquals(120, HeartRateUtil.getMaxHeartRateValue(main));
    }

    @Test
    public void cancellingStopKeepsWorkoutRunning() {
        startWorkout();
        click(R.id.stopWorkoutButton1);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the dismissal before checking that nothing changed and no summary was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(E_WORKOUT_STATUS.ACTIVE, HeartRateUtil.getWorkoutStatus());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Turning the phone during a workout, from the start: the workout keeps running and storing readings. */
    @Test
    public void turningThePhoneKeepsTheWorkoutRunning() throws Exception {
        HeartRateMonitorStandIn monitor = new HeartRateMonitorStandIn("HRM Strap 4E21", "00:22:D0:4E:21:07");
        AppHost host = AppHost.startWithSavedMonitor(monitor);
        // Waits until the app has enabled notifications on the monitor, so the readings sent next
        // are delivered.
        host.elapse(1000).settleUntil(monitor::isNotifying);
        // 72 arrives before Start, so it is not stored for the workout.
        monitor.sendHeartRate(72);
        main = (MainActivity) host.settle().top();
        click(R.id.startWorkoutButton1);
        host.rotate("land");
        assertEquals(E_WORKOUT_STATUS.ACTIVE, HeartRateUtil.getWorkoutStatus());
        // The landscape layout is in use after rotation, and the workout status survived it.
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.landscapeButtonGroup).getVisibility());
        monitor.sendHeartRate(130);
        host.settle();
        // The start marker with rate 0, then 130; the 72 reading sent before Start is absent.
        assertEquals("0 130", query(BleContentProvider.DATA_CONTENT_URI, "heart_rate",
                "workout_id=" + HeartRateUtil.getActiveWorkoutId(app)));
    }

    private void click(int id) {
        // Idles the main looper after each click so posted work has run before the caller asserts.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int seconds) {
        // idleFor moves the looper clock, and HeartRateUtil's timestamps follow that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The column's values, in row order, joined by spaces. */
    private String query(android.net.Uri uri, String column, String selection) {
        // Rows are ordered by _id and values are joined by single spaces, so an empty result gives
        // an empty string.
        StringBuilder sb = new StringBuilder();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = app.getContentResolver().query(uri, new String[]{column}, selection, null, "_id")) {
            while (c.moveToNext()) {
                sb.append(sb.length() > 0 ? " " : "").append(c.getString(0));
            }
        }
        return sb.toString();
    }
}
