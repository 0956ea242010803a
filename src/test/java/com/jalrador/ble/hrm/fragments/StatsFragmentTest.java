/*
 * Checks the stats page of MainActivity against a workout run on the main looper's clock. setUp
 * stores a metric, 80 kg profile with tracking on, grants fine location, builds the activity and
 * runs the service it asked for; tearDown destroys both. runWorkout sends 180 heart-rate
 * broadcasts 10 seconds apart and two simulated GPS fixes. showStats selects the page and lets it
 * refresh, and the tests compare its text views with figures worked from those inputs.
 */
package com.jalrador.ble.hrm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.ble.hrm.HeartBeatFeedbackService;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrador.ble.hrm.HeartRateUtil") // its clock follows idleFor
public class StatsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ServiceController<HeartBeatFeedbackService> service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset(app);
        // Male, 30 years (max 190), 80 kg.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30)
                .putString("SEX", "Male").putFloat("WEIGHT", 80f).putString("MEASUREMENT_UNITS", "Metric")
                .putBoolean("LOCATION_TRACKING_ENABLED", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records a started service without running it; the step below builds it from
        // that recorded intent and gives it one start command.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The system's part: run the service MainActivity asked for.
        service = Robolectric.buildService(HeartBeatFeedbackService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** Job: a 30 minute, 5 km workout in metric units. */
    @Test
    public void showsWorkoutStatsInMetric() {
        runWorkout();
        showStats();

        assertEquals("30:00", text(R.id.statTimeTV));
        // 0.045 degrees of latitude north from the equator is about 4.98 km.
        assertEquals("4.98", text(R.id.statDistanceTV));
        assertEquals("120", text(R.id.statMinHRTV));
        assertEquals("180", text(R.id.statMaxHRTV));
        assertEquals("150", text(R.id.statAvgHRTV));
        assertEquals("441", text(R.id.statCaloriesTV));
        // Speed comes from the fix's 2.5 m/s: 2.5 × 3.6 = 9.0 km/h, and 60 / 9 = 6.67 minutes is
        // the 06:40 pace.
        assertEquals("9.0", text(R.id.statSpeedTV));
        assertEquals("06:40", text(R.id.statPaceTV));
        // Averages cover the whole workout, 4.98 km in 30 minutes: 30 / 4.98 is about 6.03 minutes
        // per km, shown as 06:01.
        assertEquals("9.9", text(R.id.statAvgSpeedTV));
        assertEquals("06:01", text(R.id.statAvgPaceTV));
        assertEquals("Distance (kilometers)", text(R.id.statDistanceUnitsTV));
        assertEquals("Pace (min/km)", text(R.id.statPaceUnitsTV));
    }

    /** Imperial, chosen while away from the screen, applies on return: miles, mph, min/mi. */
    @Test
    public void switchesToImperialOnReturn() {
        runWorkout();
        showStats();
        // The units change while the activity is stopped; restart and resume bring the page back,
        // and the idle lets it refresh.
        controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MEASUREMENT_UNITS", "Imperial").commit();
        controller.restart().resume();
        idle(500);

        // The same figures in miles: 4.98 km is 3.09 mi and 9.0 km/h is 5.6 mph, and 60 / 5.59 is
        // about 10.73 minutes, or 10:43 per mile.
        assertEquals("3.09", text(R.id.statDistanceTV));
        assertEquals("5.6", text(R.id.statSpeedTV));
        assertEquals("10:43", text(R.id.statPaceTV));
        assertEquals("6.2", text(R.id.statAvgSpeedTV));
        assertEquals("09:42", text(R.id.statAvgPaceTV));
        assertEquals("Distance (miles)", text(R.id.statDistanceUnitsTV));
    }

    /** With no workout there is nothing to show: N/A rather than zero rates, calories or paces. */
    @Test
    public void showsNotAvailableWithoutWorkout() {
        showStats();
        assertEquals("00:00", text(R.id.statTimeTV));
        assertEquals("0.00", text(R.id.statDistanceTV));
        assertEquals("N/A", text(R.id.statMinHRTV));
        assertEquals("N/A", text(R.id.statMaxHRTV));
        assertEquals("N/A", text(R.id.statAvgHRTV));
        assertEquals("N/A", text(R.id.statCaloriesTV));
        // Speed shows 0.0, while the paces, which would divide by a speed, show N/A.
        assertEquals("0.0", text(R.id.statSpeedTV));
        assertEquals("N/A", text(R.id.statPaceTV));
        assertEquals("N/A", text(R.id.statAvgPaceTV));
        assertEquals(View.GONE, activity.findViewById(R.id.statCaloriesWarningTV).getVisibility());
    }

    /** 30 minutes: a reading every 10 s (10 minutes each of 120, 150, 180); 5 km north. */
    private void runWorkout() {
        // Starts the workout, then sends the first fix, at the equator.
        activity.findViewById(R.id.startWorkoutButton1).performClick();
        fix(0.0);
        // 180 steps of 10 s make 1800 s, or 30 minutes; steps 1 to 60 send 120, 61 to 120 send 150
        // and 121 to 180 send 180, giving a minimum of 120, a maximum of 180 and an average of
        // 150.
        for (int i = 1; i <= 180; i++) {
            idle(10_000);
            // The second fix comes only at the last step, before that step's reading.
            if (i == 180) {
                fix(0.045);
            }
            rate(i <= 60 ? 120 : i <= 120 ? 150 : 180);
        }
    }

    private void showStats() {
        // Selects navigation item 3, the page whose views the tests read.
        activity.getActionBar().setSelectedNavigationItem(3);
        idle(500); // the page refreshes every 500 ms
    }

    private void rate(int bpm) {
        app.sendBroadcast(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", bpm));
        idle(0);
    }

    private void fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setSpeed(2.5f);
        // The fix is stamped with the current wall time and elapsed realtime.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the app's location listeners, and idle(0) runs what
        // that posts.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs every task due by then;
        // 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

}
