/*
 * Launches MainActivity again and again and checks on which launches the rating dialog appears,
 * with AppRater instrumented so ShadowSystemClock.advanceBy moves its clock. Each launch builds
 * and sets up a new MainActivity and returns the latest AlertDialog after resetting that record,
 * so null means no prompt on that launch. installStore makes the market intent resolvable; the
 * second test launches without it first.
 */
package com.jalrador.ble.hrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.jalrador.ble.hrm.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Job 16: MainActivity's launches lead to the rating prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrador.ble.hrm.AppRater") // fake clock
public class AppRaterTest {

    /**
     * The started intent's data must equal this URI after pressing rate.
     */
    private static final Uri MARKET = Uri.parse("market://details?id=com.jalrador.htc.ble.hrm");
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void resetState() {
        FreshApp.reset(app);
    }

    @Test
    public void promptsFromFifthLaunchOnceFiveDaysHavePassed() {
        installStore();
        // Three launches on day zero, then a fourth after five days, stay silent; the next launch
        // prompts.
        for (int i = 1; i <= 3; i++) {
            assertNull(launch());
        }
        ShadowSystemClock.advanceBy(Duration.ofDays(5));
        assertNull(launch()); // fourth launch
        AlertDialog prompt = launch();
        assertEquals("Rate BLE Heart Rate Monitor", shadowOf(prompt).getTitle().toString());

        // After maybe later, four days give no prompt; one more day makes five and the next launch
        // prompts again.
        press(prompt, DialogInterface.BUTTON_NEUTRAL); // maybe later: five more days
        ShadowSystemClock.advanceBy(Duration.ofDays(4));
        assertNull(launch()); // seventh launch, fourth day
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        press(launch(), DialogInterface.BUTTON_POSITIVE); // rate
        assertEquals(MARKET, shadowOf(main).getNextStartedActivity().getData());
        // Once rated, ten more days and a launch bring no prompt.
        ShadowSystemClock.advanceBy(Duration.ofDays(10));
        assertNull(launch());
    }

    @Test
    public void withoutStoreNeverPromptsAgain() {
        for (int i = 1; i <= 5; i++) {
            launch();
        }
        ShadowSystemClock.advanceBy(Duration.ofDays(5));
        // Without a store the fifth-day launch shows nothing and sets dontshowagain, which keeps
        // the prompt away after the store appears.
        assertNull(launch());
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        installStore();
        ShadowSystemClock.advanceBy(Duration.ofDays(5));
        assertNull(launch());
    }

    private AlertDialog launch() {
        // Clears the dialog an earlier launch left, so null reports this launch only.
        ShadowAlertDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void installStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Makes ACTION_VIEW on MARKET resolve to a store activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, MARKET), store);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the click posted to the main looper before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
