package com.jalrador.ble.hrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.jalrador.ble.hrm.HeartRateUtil.E_WORKOUT_STATUS;
import com.jalrador.ble.hrm.activities.SetupActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatFeedbackServiceTest {

    private static final E_WORKOUT_STATUS ACTIVE = E_WORKOUT_STATUS.ACTIVE;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HeartBeatFeedbackService> controller;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset(app);
        // Male, 30 years: max heart rate 190. Alert range 100..160.
        prefs().putInt("AGE", 30).putString("SEX", "Male").putInt("ZONE_ALERTS_MIN_VALUE", 100)
                .putInt("ZONE_ALERTS_MAX_VALUE", 160).putBoolean("ZONE_ALERTS_AUDIO_ENABLED", true)
                .putBoolean("LOCATION_TRACKING_ENABLED", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Job: the ongoing notification shows the zone, the percent of max and the rate's icon. */
    @Test
    public void notificationShowsZonePercentAndRateIcon() {
        prefs().putBoolean("NOTIFICATIONS_ENABLED", true).commit();
        start();
        rate(150);

        Notification n = notification();
        assertEquals("Moderate", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("78% of maximum heart rate", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.i_150, n.getSmallIcon().getResId());
        assertTrue(shadowOf(n).isOngoing());
    }

    /** Icons outside 25..220, the zone above the maximum, and none once turned off. */
    @Test
    public void notificationEdgesAndDisabled() {
        prefs().putBoolean("NOTIFICATIONS_ENABLED", true).commit();
        start();
        rate(24);
        assertEquals(R.drawable.i_less_than_25, notification().getSmallIcon().getResId());
        rate(221);
        assertEquals(R.drawable.i_max, notification().getSmallIcon().getResId());
        assertEquals("Above maximum", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        prefs().putBoolean("NOTIFICATIONS_ENABLED", false).commit();
        controller.startCommand(0, 2);
        rate(150);
        assertNull(notification());
    }

    /** Job: below the set range two beeps, above it one. */
    @Test
    public void zoneAlertsBelowAndAboveRange() throws Exception {
        HeartRateUtil.setWorkoutStatus(ACTIVE, true, app);
        ShadowSoundPool sounds = startWithSoundsLoaded();
        rate(90);
        assertEquals(2, beepsAfterWaiting(sounds, 2));

        controller.destroy(); // ends the alert loop
        HeartRateUtil.setWorkoutStatus(ACTIVE, false, app);
        sounds = startWithSoundsLoaded();
        rate(170);
        assertEquals(1, beepsAfterWaiting(sounds, 2));
    }

    /** No alert out of range while the workout is not active, nor on the bounds themselves. */
    @Test
    public void noZoneAlertWhenNotActiveOrOnBounds() throws Exception {
        ShadowSoundPool sounds = startWithSoundsLoaded();
        rate(90);
        HeartRateUtil.setWorkoutStatus(ACTIVE, true, app);
        rate(100);
        rate(160);
        assertEquals(0, beepsAfterWaiting(sounds, 1));
    }

    /** Job: GPS fixes add distance and raise the top speed, but only while the workout is active. */
    @Test
    public void gpsFixesAddDistanceAndTopSpeed() {
        start();
        HeartRateUtil.setWorkoutStatus(ACTIVE, true, app);
        fix(0.00, 2f);
        fix(0.01, 4f);
        fix(0.02, 3f);
        assertEquals(2.2, HeartRateUtil.getTotalDistance(app), 0.05);
        assertEquals(4f, HeartRateUtil.getMaxSpeed(app), 0f);

        // Paused: no distance; on resume it is measured from the last fix seen while paused.
        HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.PAUSED, false, app);
        fix(0.07, 2f);
        assertEquals(2.2, HeartRateUtil.getTotalDistance(app), 0.05);
        HeartRateUtil.setWorkoutStatus(ACTIVE, false, app);
        fix(0.08, 3f);
        assertEquals(3.3, HeartRateUtil.getTotalDistance(app), 0.05);
    }

    /** Job: 3 s without a moving fix pauses the workout; a moving fix (over 0.25 m/s) resumes it. */
    @Test
    public void autoPauseAndResume() {
        prefs().putBoolean("AUTO_PAUSE_WORKOUT_ENABLED", true).commit();
        HeartRateUtil.setWorkoutStatus(ACTIVE, true, app);
        start();

        idle(1000);
        fix(0.000, 2f); // at 2 s, moving: the 3 s start again
        idle(2500);
        assertEquals(ACTIVE, HeartRateUtil.getWorkoutStatus());
        idle(500);
        assertEquals(E_WORKOUT_STATUS.PAUSED, HeartRateUtil.getWorkoutStatus());
        assertEquals(app.getString(R.string.autoPauseToastString), ShadowToast.getTextOfLatestToast());

        fix(0.001, 0.2f);
        assertEquals(E_WORKOUT_STATUS.PAUSED, HeartRateUtil.getWorkoutStatus());
        fix(0.002, 1f);
        assertEquals(ACTIVE, HeartRateUtil.getWorkoutStatus());
    }

    /** Job: 20 s without a heart rate reopens SetupActivity to reconnect the active workout. */
    @Test
    public void lostConnectionReopensSetup() {
        HeartRateUtil.setWorkoutStatus(ACTIVE, true, app);
        start();
        rate(120);

        idle(19999);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IsReconnect", false));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    /** Each positive rate restarts the 20 s; with no active workout there is nothing to resume. */
    @Test
    public void newRateRestartsConnectionTimeout() {
        start();
        rate(120);
        idle(15000);
        rate(125);
        idle(19999);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1);
        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("IsReconnect", true));
    }

    private void start() {
        controller = Robolectric.buildService(HeartBeatFeedbackService.class).create().startCommand(0, 1);
    }

    private ShadowSoundPool startWithSoundsLoaded() throws Exception {
        start();
        // The system's part: report the beep sample as loaded.
        ShadowSoundPool sounds = shadowOf((SoundPool) field(HeartBeatFeedbackService.class, "mSoundPool").get(controller.get()));
        sounds.notifyResourceLoaded(R.raw.beep, true);
        return sounds;
    }

    /** Beeps come from the service's threads: wait up to 2 s of real time. */
    private static int beepsAfterWaiting(ShadowSoundPool sounds, int enough) throws InterruptedException {
        for (int i = 0; i < 20 && sounds.getResourcePlaybacks(R.raw.beep).size() < enough; i++) {
            Thread.sleep(100);
        }
        return sounds.getResourcePlaybacks(R.raw.beep).size();
    }

    private void rate(int bpm) {
        app.sendBroadcast(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", bpm));
        idle(0);
    }

    /** One second later, a GPS fix at the given latitude (on the equator) and speed in m/s. */
    private void fix(double latitude, float speed) {
        idle(1000);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
