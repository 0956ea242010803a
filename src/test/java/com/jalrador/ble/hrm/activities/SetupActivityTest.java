/*
 * Robolectric tests of the launch path through AppHost. InitActivity stays in the stack while
 * SetupActivity asks for age, sex, units and weight in that order, skipping any answer already in
 * the default shared preferences, then hands over to the device list. Each prompt is the latest
 * alert dialog, and host.settle() must run after each answer so the next prompt appears. The last
 * test follows a picked device back into SetupActivity, where the connection attempt begins and
 * the choice is saved.
 */
package com.jalrador.ble.hrm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalrador.ble.hrm.AppHost;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch, the profile prompts, and the device choice handed back to setup. */
public class SetupActivityTest extends AppHost.HostedTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences profile = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void profileIsAskedInTurnAndStored() {
        AppHost host = AppHost.start();
        assertTrue(host.find(InitActivity.class) != null && host.top() instanceof SetupActivity);
        // The age prompt holds a NumberPicker; the 40 set on it is stored as AGE.
        assertEquals("Enter your age", shadowOf(dialog()).getMessage());
        ((NumberPicker) shadowOf(dialog()).getView()).setValue(40);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals("Select your sex", shadowOf(dialog()).getTitle());
        // Item 1 is stored as "Female" here and as "Metric" in the next prompt; item 0 gives
        // "Imperial".
        shadowOf(dialog()).clickOnItem(1);
        host.settle();
        assertEquals("Select units of measurement", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(1);
        host.settle();
        // "0" is out of range and "." is not a number. Each error dialog is dismissed and the
        // weight prompt comes back.
        enterWeight(host, "0");
        assertEquals(app.getString(R.string.validWeightRangeString), shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enterWeight(host, ".");
        assertEquals(app.getString(R.string.youEnteredAnInvalidWeightString), shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid weight ends the prompts and opens the device list.
        enterWeight(host, "70.5");

        assertEquals(40, profile.getInt("AGE", -1));
        assertEquals("Female", profile.getString("SEX", null));
        assertEquals("Metric", profile.getString("MEASUREMENT_UNITS", null));
        assertEquals(70.5f, profile.getFloat("WEIGHT", -1), 0);
        assertTrue(host.top() instanceof DeviceListActivity);
    }

    @Test
    public void storedAnswersAreNotAskedAgain() {
        // AGE and SEX are already stored, so the first prompt is the units one.
        profile.edit().putInt("AGE", 30).putString("SEX", "Male").commit();
        AppHost host = AppHost.start();
        assertEquals("Select units of measurement", shadowOf(dialog()).getTitle());
        shadowOf(dialog()).clickOnItem(0);
        host.settle();
        assertEquals("Imperial", profile.getString("MEASUREMENT_UNITS", null));
        // Imperial units make the weight prompt ask for pounds.
        assertEquals("Enter your weight in pounds", shadowOf(dialog()).getMessage());
    }

    /** The picked device is connected and saved; backing out of the list closes the app. */
    @Test
    public void pickedDeviceIsConnectedAndBackingOutCloses() {
        profile.edit().putInt("AGE", 30).putString("SEX", "Male").putString("MEASUREMENT_UNITS", "Metric")
                .putFloat("WEIGHT", 80).commit();
        AppHost host = AppHost.start().answerPermissions(true);
        ListView list = host.top().findViewById(R.id.new_devices);
        // One device is listed; the status below shows it is HRM Strap 4E21.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        SetupActivity setup = (SetupActivity) host.top();
        // The status names the device as "name - address" and counts the first of three attempts.
        assertEquals("Connecting to device\nHRM Strap 4E21 - 00:22:D0:4E:21:07\nAttempt 1/3",
                ((TextView) setup.findViewById(R.id.setupStatusTextView)).getText().toString());
        // The choice is saved under Address and Name in preferences named after the package.
        SharedPreferences devicePrefs = app.getSharedPreferences(app.getPackageName(), 0);
        assertEquals("00:22:D0:4E:21:07", devicePrefs.getString("Address", null));
        assertEquals("HRM Strap 4E21", devicePrefs.getString("Name", null));

        // Cancel goes back to the list and removes the saved address.
        setup.findViewById(R.id.setupCancelButton).performClick();
        host.settle();
        assertTrue(host.top() instanceof DeviceListActivity);
        assertNull(devicePrefs.getString("Address", null));
        host.top().onBackPressed();
        host.settle();
        // Back from the list leaves no activity on top.
        assertNull(host.top());
    }

    private static void enterWeight(AppHost host, String text) {
        // Settles first so the weight prompt, or its return after an error, is the latest dialog.
        // The kilograms wording holds because these runs choose metric units.
        host.settle();
        assertEquals("Enter your weight in kilograms", shadowOf(dialog()).getMessage());
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
