package com.jalrador.ble.hrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.jalrador.ble.hrm.activities.DeviceListActivity;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.ble.hrm.activities.SetupActivity;
import com.jalrador.ble.hrm.device.HeartRateMonitorStandIn;
import com.jalrador.ble.hrm.fragments.HeartRateValueFragment;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** A user with a profile and a saved monitor connects, and the monitor's readings reach the app. */
public class ConnectFlowTest extends AppHost.HostedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final HeartRateMonitorStandIn monitor = new HeartRateMonitorStandIn("HRM Strap 4E21", "00:22:D0:4E:21:07");

    @Test
    public void connectAndReadTheMonitor() throws Exception {
        AppHost host = AppHost.startWithSavedMonitor(monitor);
        assertEquals("Connecting to device\nHRM Strap 4E21 - 00:22:D0:4E:21:07\nAttempt 1/3", status(host));
        host.elapse(1000).settleUntil(monitor::isNotifying); // link up; the app subscribes after 1 s
        assertEquals(90, last("ACTION_BATTERY_UPDATE").getIntExtra("BATTERY_UPDATE", 0));

        assertTrue(monitor.sendHeartRate(72));
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals("72", shownRate(host));

        monitor.sendMeasurement(81, true, 12, 800, 790);
        assertReading(host, 81, 12, 800, 790);
        assertEquals("81", shownRate(host));
        monitor.setBatteryLevel(55);
        host.settle();
        assertEquals(55, last("ACTION_BATTERY_UPDATE").getIntExtra("BATTERY_UPDATE", 0));
    }

    /** The measurement layouts: 8- or 16-bit rate, with or without energy expended and R-R intervals. */
    @Test
    public void measurementFieldsAreParsed() throws Exception {
        AppHost host = AppHost.startWithSavedMonitor(monitor);
        host.elapse(1000).settleUntil(monitor::isNotifying);
        monitor.sendHeartRate(70);
        host.settle();
        monitor.sendMeasurement(71, false, 5, 1000);
        assertReading(host, 71, 5, 1000);
        monitor.sendMeasurement(261, true, 40);
        assertReading(host, 261, 40);
        monitor.sendMeasurement(262, true, null, 900, 910);
        assertReading(host, 262, -1, 900, 910);
        monitor.sendMeasurement(73, false, null, 820);
        assertReading(host, 73, -1, 820);
        monitor.sendHeartRate(74);
        assertReading(host, 74, -1);
    }

    /** A monitor that never answers: three attempts of 20 s, then the could-not-connect message. */
    @Test
    public void unansweredConnectionIsTriedThreeTimes() throws Exception {
        monitor.setConnectable(false);
        AppHost host = AppHost.startWithSavedMonitor(monitor);
        host.elapse(20000);
        assertTrue(status(host).endsWith("Attempt 2/3"));
        // the app restarts its 20 s timer on a thread; the phone itself would give up only after 30 s
        assertEquals(20000, passTimeUntil(host, () -> status(host).endsWith("Attempt 3/3")), 2000);
        assertEquals(20000, passTimeUntil(host, () -> dialog() != null && dialog().isShowing()), 2000);
        assertEquals(app.getString(R.string.couldNotConnectToDeviceString), shadowOf(dialog()).getMessage());
        assertNull(app.getSharedPreferences(app.getPackageName(), 0).getString("Address", null));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(host.top() instanceof DeviceListActivity);
    }

    /** A link lost before the first reading counts as one failed attempt and is tried again. */
    @Test
    public void linkDroppedBeforeFirstReadingIsRetried() throws Exception {
        AppHost host = AppHost.startWithSavedMonitor(monitor);
        host.elapse(1000).settleUntil(monitor::isNotifying);
        monitor.dropConnection();
        host.settle();
        assertTrue(status(host).endsWith("Attempt 2/3"));
        host.elapse(1000).settleUntil(monitor::isNotifying);
        // still no reading after 20 s: the last attempt runs, the 20 s counted once
        passTimeUntil(host, () -> ReflectionHelpers.<Integer>getField(host.find(SetupActivity.class), "mDeviceConnectionAttempts") >= 3);
        assertNull(dialog());
        host.elapse(1000).settleUntil(monitor::isNotifying);
        monitor.sendHeartRate(70);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }

    /** A link lost during a workout: after the 20 s timeout the app connects again and resumes the workout. */
    @Test
    public void lostLinkIsReconnectedAndTheWorkoutResumed() throws Exception {
        AppHost host = AppHost.startWithSavedMonitor(monitor);
        host.elapse(1000).settleUntil(monitor::isNotifying);
        monitor.sendHeartRate(72);
        host.settle().top().findViewById(R.id.startWorkoutButton1).performClick();
        monitor.dropConnection();
        host.elapse(20000);
        assertEquals(app.getString(R.string.connectionLostString), ShadowToast.getTextOfLatestToast());
        host.elapse(1000).settleUntil(monitor::isNotifying);
        monitor.sendHeartRate(75);
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(app.getString(R.string.workoutResumedString), ShadowToast.getTextOfLatestToast());
        assertEquals(HeartRateUtil.E_WORKOUT_STATUS.ACTIVE, HeartRateUtil.getWorkoutStatus());
    }

    /**
     * Main-looper time passes in 2 s steps, letting the app's threads run in between, until the
     * condition holds; returns the main-looper milliseconds that passed. It starts once the app's
     * thread has restarted the 20 s timer, whose next tick then waits on the main looper.
     */
    private static long passTimeUntil(AppHost host, BooleanSupplier condition) throws InterruptedException {
        CountDownTimer timer = ReflectionHelpers.getField(host.find(SetupActivity.class), "mAndroid43DeviceConnectionTimer");
        host.settleUntil(() -> ReflectionHelpers.<Handler>getField(timer, "mHandler").hasMessages(1));
        long start = SystemClock.uptimeMillis();
        host.settleUntil(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            host.elapse(2000);
            return false;
        });
        return SystemClock.uptimeMillis() - start;
    }

    /** The broadcast the app makes of the monitor's latest measurement. */
    private void assertReading(AppHost host, int rate, int energy, int... rr) {
        host.settle();
        Intent reading = last("ACTION_STATUS_MESSAGE");
        assertEquals(rate, reading.getIntExtra("HEART_RATE_UPDATE", 0));
        assertEquals(energy, reading.getIntExtra("EE_UPDATE", 0));
        assertArrayEquals(rr, reading.getIntArrayExtra("RR_UPDATE"));
    }

    private Intent last(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).get();
    }

    private static String status(AppHost host) {
        return ((TextView) host.find(SetupActivity.class).findViewById(R.id.setupStatusTextView)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The heart-rate page's number (other pages reuse the id). */
    private static String shownRate(AppHost host) {
        for (Fragment page : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (page instanceof HeartRateValueFragment) {
                return ((TextView) page.getView().findViewById(R.id.heartrate)).getText().toString();
            }
        }
        return null;
    }
}
