/*
 * Checks what SettingsFragment accepts and stores. open() builds SettingsActivity with an
 * IsFromMainActivity extra and finds the fragment, and every test calls it first; enter(),
 * choose() and click() then act on preferences by key through their dialogs. Results are read from
 * the default SharedPreferences, from the summaries, from the title of any error dialog, and from
 * the services or activities the activity started.
 */
package com.jalrador.ble.hrm.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.jalrador.ble.hrm.HeartBeatFeedbackService;
import com.jalrador.ble.hrm.activities.SettingsActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: the settings screen checks what is entered before it is stored. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the default store the fragment saves to, so reads here show what was committed.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Test
    public void ageAndWeightAreCheckedPerUnitAndConvertedWithUnits() {
        open(false);
        // null means OK brought up no new dialog, so the value was accepted.
        assertNull(enter("AGE", "45"));
        assertEquals(45, prefs.getInt("AGE", -1));
        assertEquals("45", fragment.findPreference("AGE").getSummary());
        // An out-of-range age is refused with an error dialog, and the stored 45 stays.
        assertEquals("Invalid age", enter("AGE", "120"));
        assertEquals(45, prefs.getInt("AGE", -1));

        assertNull(enter("WEIGHT", "180")); // no units chosen yet: pounds
        // The summary shows the stored float followed by the unit.
        assertEquals("180.0 pounds", fragment.findPreference("WEIGHT").getSummary());
        assertEquals("Invalid weight", enter("WEIGHT", "1000"));
        assertEquals(180f, prefs.getFloat("WEIGHT", -1), 0);

        choose("MEASUREMENT_UNITS", 1); // Metric
        assertEquals("Metric", prefs.getString("MEASUREMENT_UNITS", null));
        // Switching to metric converts the stored weight: 180 / 2.20462 is about 81.65 kg.
        assertEquals(180f / 2.20462f, prefs.getFloat("WEIGHT", -1), 0.001);
        assertTrue(fragment.findPreference("WEIGHT").getSummary().toString().endsWith(" kilograms"));
        assertEquals(app.getString(R.string.enterWeightKilogramsString),
                ((DialogPreference) fragment.findPreference("WEIGHT")).getDialogTitle());
        // 453.592 is 1000 / 2.20462, the kilogram form of the pound value refused above.
        assertEquals("Invalid weight", enter("WEIGHT", "500")); // over 453.592 kg
        assertNull(enter("WEIGHT", "80"));
        assertEquals(80f, prefs.getFloat("WEIGHT", -1), 0);
        choose("MEASUREMENT_UNITS", 0); // back to Imperial
        // Back in imperial the stored value is multiplied by 2.20462: 80 kg becomes about 176.37
        // pounds.
        assertEquals(80f * 2.20462f, prefs.getFloat("WEIGHT", -1), 0.001);
        assertNull(shadowOf(activity).getNextStartedService()); // not opened from MainActivity
    }

    @Test
    public void zoneAlertMinimumStaysBelowMaximumAndRestartsFeedback() {
        open(true);
        assertEquals("Invalid zone alert", enter("ZONE_ALERTS_MIN_VALUE", "100")); // no maximum yet
        // A refused entry starts no service.
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(enter("ZONE_ALERTS_MAX_VALUE", "170"));
        assertEquals(170, prefs.getInt("ZONE_ALERTS_MAX_VALUE", -1));
        assertEquals("170 bpm", fragment.findPreference("ZONE_ALERTS_MAX_VALUE").getSummary());
        // A valid save, with the screen opened from MainActivity, starts HeartBeatFeedbackService.
        Intent restart = shadowOf(activity).getNextStartedService();
        assertEquals(HeartBeatFeedbackService.class.getName(), restart.getComponent().getClassName());

        // A minimum equal to the maximum of 170 is refused; it has to be strictly lower.
        assertEquals("Invalid zone alert", enter("ZONE_ALERTS_MIN_VALUE", "170"));
        assertNull(enter("ZONE_ALERTS_MIN_VALUE", "100"));
        assertEquals(100, prefs.getInt("ZONE_ALERTS_MIN_VALUE", -1));
        // A maximum of 90, under the stored minimum of 100, is refused and 170 stays.
        assertEquals("Invalid zone alert", enter("ZONE_ALERTS_MAX_VALUE", "90"));
        assertEquals(170, prefs.getInt("ZONE_ALERTS_MAX_VALUE", -1));
    }

    @Test
    public void trackingNeedsGpsAndAutoPauseNeedsTracking() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off before the screen opens.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(true);
        CheckBoxPreference tracking = (CheckBoxPreference) fragment.findPreference("LOCATION_TRACKING_ENABLED");
        CheckBoxPreference autoPause = (CheckBoxPreference) fragment.findPreference("AUTO_PAUSE_WORKOUT_ENABLED");

        // With GPS off, checking tracking shows a prompt and leaves the box unchecked; OK on that
        // prompt opens the system location settings.
        click(tracking);
        assertEquals(app.getString(R.string.askUserToTurnOnGpsForLocationTrackingString), latestMessage());
        assertFalse(tracking.isChecked());
        pressOk();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Auto-pause while tracking is off shows its own prompt and stays unchecked.
        click(autoPause);
        assertEquals(app.getString(R.string.autoPauseRequiresLocationTrackingString), latestMessage());
        assertFalse(autoPause.isChecked());
        // GPS is turned back on before OK, and after OK both boxes end up checked and stored.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pressOk();
        assertTrue(tracking.isChecked() && autoPause.isChecked());
        assertTrue(prefs.getBoolean("LOCATION_TRACKING_ENABLED", false));
        assertTrue(prefs.getBoolean("AUTO_PAUSE_WORKOUT_ENABLED", false));

        click(tracking); // tracking off takes auto-pause with it
        assertFalse(tracking.isChecked() || autoPause.isChecked());
        assertFalse(prefs.getBoolean("AUTO_PAUSE_WORKOUT_ENABLED", true));
        assertFalse(prefs.getBoolean("LOCATION_TRACKING_ENABLED", true));
    }

    private void open(boolean fromMain) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("IsFromMainActivity", fromMain);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // SettingsFragment is a platform fragment, so it is found through getFragmentManager in
        // the content view, not through a support manager.
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(Preference preference) {
        // performClick with the screen is how a preference opens its dialog or toggles its
        // checkbox.
        preference.performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the preference's dialog and presses OK; returns the error title, if any. */
    private String enter(String key, String text) {
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        click(preference);
        preference.getEditText().setText(text);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // Presses OK on the preference's own entry dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // If OK raised an error, the latest dialog is a newer one and its title is returned; if
        // the latest is still the entry dialog, null.
        return latest == dialog ? null : shadowOf(latest).getTitle().toString();
    }

    private void choose(String key, int item) {
        click(fragment.findPreference(key));
        // Picks a list entry by position in the dialog the preference opened; for the units, 0 is
        // Imperial and 1 is Metric.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressOk() {
        // Presses OK on whatever dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
