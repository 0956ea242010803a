/*
 * Checks that the zone description page opens at the zone of the latest heart rate and keeps
 * following new readings. Each test broadcasts a reading, switches to tab 4, then reads the zone
 * spinner and the description text. Readings are broadcast only after setUp has clicked the start
 * workout button. Each step drains the main looper so that broadcasts, tab changes and spinner
 * picks are handled before the assertions run.
 */
package com.jalrador.ble.hrm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;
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

@RunWith(RobolectricTestRunner.class)
public class ZoneDescriptionFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset(app);
        // Male, 30 years: max heart rate 190.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("AGE", 30).putString("SEX", "Male").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.startWorkoutButton1).performClick();
    }

    @After
    public void tearDown() {
        // Drives the activity through its remaining lifecycle so the next test builds its own
        // instance.
        controller.pause().stop().destroy();
    }

    /** Job: the page opens at the zone of the last reading and shows its range and description. */
    @Test
    public void opensAtZoneOfLastReading() {
        rate(150);
        selectTab(4);

        // The spinner lists zones from the top down, so position p shows zone 5-p: position 2 is
        // zone 3.
        assertEquals(2, spinner().getSelectedItemPosition());
        String text = description();
        // The expected bounds 95, 133, 152 and 171 are 50, 70, 80 and 90 percent of the maximum of
        // 190, and 150 falls between 133 and 152.
        assertTrue(text, text.startsWith("Heart rate range: 133 to 152\n\n"
                + app.getString(R.string.zone3LongDesc)));
    }

    /** Zone bounds belong to the upper zone; returning to the tab follows a new reading; picks show their range. */
    @Test
    public void followsNewReadingsAndUserPicks() {
        rate(152);
        selectTab(4);
        assertEquals(1, spinner().getSelectedItemPosition());

        rate(94);
        selectTab(0);
        // Leaving the tab and coming back is what makes the page pick up the reading of 94, which
        // is below 95 and so is zone 0.
        selectTab(4);
        assertEquals(5, spinner().getSelectedItemPosition());
        assertTrue(description().startsWith("Heart rate range: 0 to 95\n\n" + app.getString(R.string.zone0LongDesc)));

        spinner().setSelection(0);
        // The selection listener runs through the looper, so the text changes only after idling.
        idle();
        assertTrue(description().startsWith("Heart rate range: 171 to 190\n\n" + app.getString(R.string.zone5LongDesc)));
    }

    /** A language change rebuilds the screen: the page it shows still follows new readings. */
    @Test
    public void followsReadingsAfterTheScreenIsRebuilt() {
        rate(152);
        selectTab(4);
        RuntimeEnvironment.setQualifiers("+fr");
        // The rebuilt activity replaces the old one, so later view lookups must use the instance
        // returned here.
        activity = controller.configurationChange().get();
        rate(94);
        selectTab(0);
        selectTab(4);
        assertEquals(5, spinner().getSelectedItemPosition());
    }

    private void rate(int bpm) {
        app.sendBroadcast(new Intent("ACTION_STATUS_MESSAGE").putExtra("HEART_RATE_UPDATE", bpm));
        idle();
    }

    private void selectTab(int position) {
        activity.getActionBar().setSelectedNavigationItem(position);
        idle();
    }

    private Spinner spinner() {
        return (Spinner) activity.findViewById(R.id.zoneDescSpinner);
    }

    private String description() {
        return ((TextView) activity.findViewById(R.id.zoneDescTextView)).getText().toString();
    }

    private static void idle() {
        // Runs only tasks that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
