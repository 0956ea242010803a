/*
 * Drives page 0 of MainActivity with broadcasts and reads its views. setUp stores a male, 30-year
 * profile before building the activity. Each test sends battery and status intents through the
 * application context and idles the main looper so the receivers run, and tearDown takes the
 * activity through pause, stop and destroy.
 */
package com.jalrador.ble.hrm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jalrador.ble.hrm.FreshApp;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HeartRateValueFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset(context);
        // Male, 30 years: max heart rate 190.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("AGE", 30).putString("SEX", "Male").commit();
        // setup() runs create, start and resume, so page 0 is showing before a test sends its
        // first broadcast.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Job: the live page shows rate, zone, range, battery and the zone's long description. */
    @Test
    public void showsLiveRateZoneBatteryAndZoneInfo() {
        send(new Intent("ACTION_BATTERY_UPDATE").putExtra("BATTERY_UPDATE", 85));
        send(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", 150));

        assertEquals("150", text(R.id.heartrate));
        assertEquals("Moderate", text(R.id.heartRateZone));
        // 133 and 152 are 70% and 80% of the maximum of 190.
        assertEquals("133 to 152", text(R.id.heartRateZoneMinMax));
        assertEquals("Battery: 85%", text(R.id.batteryLevelTextView));

        // The info button opens a dialog titled with the zone name, whose message begins with that
        // zone's long description.
        activity.findViewById(R.id.heartRateZoneInfoButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Moderate", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
                context.getString(R.string.zone3LongDesc)));
    }

    /** Open-ended zones at both ends, a zero rate keeps the last value, no battery clears it. */
    @Test
    public void zoneEdgesZeroRateAndMissingBattery() {
        View info = activity.findViewById(R.id.heartRateZoneInfoButton);

        send(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", 95));
        assertEquals("Resting", text(R.id.heartRateZone));
        // A rate of 95, half of 190, falls in the resting zone, whose range has only an upper
        // bound; the info button is hidden for it.
        assertEquals("Less than 95", text(R.id.heartRateZoneMinMax));
        assertEquals(View.GONE, info.getVisibility());
        // No battery broadcast is sent in this test, so the battery text is empty.
        assertEquals("", text(R.id.batteryLevelTextView));

        // 191, one over the maximum, gives the open-ended top zone, again with the info button
        // hidden.
        send(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", 191));
        assertEquals("Above maximum", text(R.id.heartRateZone));
        assertEquals("Greater than 190", text(R.id.heartRateZoneMinMax));
        assertEquals(View.GONE, info.getVisibility());

        send(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", 0));
        // The rate of 0 leaves the previous 191 on screen.
        assertEquals("191", text(R.id.heartrate));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Idling runs the receivers for the broadcast before the caller reads any view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Looks inside page 0 only: other pages have a "heartrate" view too. */
    private String text(int id) {
        View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        return ((TextView) page.findViewById(id)).getText().toString();
    }

}
