/*
 * Builds the app's settings screen from an XML preference resource and attaches a change listener
 * to each preference. The listeners validate input, keep each summary in step with the stored
 * value, and call restartService so the heart beat feedback service is started again after a
 * change. All values live in the default SharedPreferences, which both the listeners and the small
 * private getters at the bottom read. A change listener runs before the new value is stored, so
 * while it decides, the getters still return the previous value; returning false rejects the
 * value, and an alert explains why. Location tracking and auto pause are linked: turning tracking
 * off clears auto pause, enabling auto pause needs tracking, and enabling tracking needs GPS to be
 * on.
 */
package com.jalrador.ble.hrm.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.jalrador.ble.hrm.HeartBeatFeedbackService;
import com.jalrador.ble.hrm.activities.SettingsActivity;
import com.jalrador.htc.ble.hrm.R;

/**
 * Settings preference screen
 */
public class SettingsFragment extends PreferenceFragment {

    private final static String LOGTAG = "JPTEST SettingsFragment";

    /**
     * The range checks below all use strict comparisons, so both bounds are excluded: with MIN_AGE
     * 0 and MAX_AGE 120, only ages 1 through 119 are accepted.
     */
    private static final int   MAX_AGE = 120;
    private static final int   MIN_AGE = 0;
    private static final float MAX_WEIGHT_IMPERIAL = 1000;
    /**
     * Every lower bound here aliases MIN_AGE, so weights and zone values must all be strictly
     * above 0.
     */
    private static final float MIN_WEIGHT_IMPERIAL = MIN_AGE;
    /**
     * Equals MAX_WEIGHT_IMPERIAL converted with the 2.20462 factor used below: 1000 / 2.20462 ≈
     * 453.592, so the metric limit matches the imperial one.
     */
    private static final float MAX_WEIGHT_METRIC = 453.592f;
    private static final float MIN_WEIGHT_METRIC = MIN_AGE;
    /**
     * Zone alert values are accepted from 1 to 249 bpm, because both bounds are excluded.
     */
    private static final int   MAX_ZONE_ALERT_VALUE = 250;
    private static final int   MIN_ZONE_ALERT_VALUE = MIN_AGE;


    /**
     * Uses the app's own preferences layout instead of the default list view; attachToRoot is
     * false because the framework adds the returned view to the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preferences, container, false);
    }

    /**
     * Loads the preference hierarchy, fills in the initial summaries from stored values and
     * registers every change listener; the listeners capture the preference objects found here as
     * final locals.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call below, since those lookups search the hierarchy
        // that this inflates.
        this.addPreferencesFromResource(R.xml.preferences);

        // The vibrator check decides, further down, whether the two haptic options can be used at
        // all.
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        boolean hasVibrator = v.hasVibrator();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final EditTextPreference ageEditTextPreference = (EditTextPreference)findPreference("AGE");
        // Shows the stored age, or -1 when AGE has never been saved.
        ageEditTextPreference.setSummary(String.valueOf(sharedPreferences.getInt("AGE", -1)));

        // newValue is the text typed in the dialog; "35" is accepted, while "0", "120" and "abc"
        // are all rejected.
        ageEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean valid = false;

                try {
                    if (null != newValue) {
                        int age = Integer.valueOf((String) newValue);

                        // age must be positive and less than MAX_AGE
                        if ((MIN_AGE < age) && (age < MAX_AGE)) {
                            valid = true;
                            ageEditTextPreference.setSummary(String.valueOf(age));
                        }
                    }
                } catch (ClassCastException e) {
                    // A value that is not a String or cannot be parsed ends up here and leaves
                    // valid false, so the alert below is shown.
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Every rejection, whether out of range or unparsable, leads to the same alert,
                // which states the valid range.
                if (!valid) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getResources().getString(R.string.invalidAgeString));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.validAgeRangeString));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

                    try {
                        // show() throws BadTokenException if the activity window is no longer
                        // valid; catching it lets the listener still return its result.
                        alertDialogBuilder.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }

                // Returning false makes the framework discard newValue, so the previously stored
                // age stays in place.
                return valid;
            }
        });

        final ListPreference sexListPreference = (ListPreference)findPreference("SEX");
        // Falls back to an empty summary when no SEX value has been saved.
        sexListPreference.setSummary(sharedPreferences.getString("SEX", ""));

        sexListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (null != newValue) {
                    // The summary is set here because the framework stores the new value only
                    // after this listener returns true.
                    sexListPreference.setSummary((String) newValue);
                }

                //Always force the dialog to save the data.
                return true;
            }
        });

        // Looked up ahead of the measurement listener, which rewrites this preference's summary,
        // dialog title and text.
        final EditTextPreference weightEditTextPreference = (EditTextPreference)findPreference("WEIGHT");

        // Change the weight and default units based on what Measurement Type was selected
        final ListPreference measurementTypeListPreference = (ListPreference)findPreference("MEASUREMENT_UNITS");
        measurementTypeListPreference.setSummary(sharedPreferences.getString("MEASUREMENT_UNITS", ""));

        measurementTypeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (null != newValue) {
                    measurementTypeListPreference.setSummary((String) newValue);
                }

                // A null value counts as imperial, matching the stored-value overload.
                boolean newValIsImperial = isMeasurementTypeImperial((String)newValue);
                // The no-argument check reads the stored unit, which is still the old one while
                // this listener runs; comparing it with the new one detects a real switch, so
                // choosing the same unit again leaves the weight untouched.
                if (isMeasurementTypeImperial() != newValIsImperial) {

                    // Worked example: 70 kg switched to imperial gives 70 × 2.20462 = 154.3234 lb,
                    // and switching back gives 154.3234 × (1/2.20462) ≈ 70 kg.
                    float newWeight = getWeight() * (newValIsImperial ? 2.20462f: 1/2.20462f);

                    // The converted weight is committed right away, so later reads of WEIGHT
                    // return it in the new units.
                    saveWeight(newWeight);

                    String units = newValIsImperial ? getResources().getString(R.string.poundsString) : getResources().getString(R.string.kilogramsString);
                    weightEditTextPreference.setSummary(String.valueOf(newWeight) + " " + units);

                    weightEditTextPreference.setDialogTitle(newValIsImperial ? getResources().getString(R.string.enterWeightPoundsString) : getResources().getString(R.string.enterWeightKilogramsString));

                    // Updates the edit dialog text so that it opens with the converted number
                    // rather than the old one.
                    weightEditTextPreference.setText(String.valueOf(newWeight));
                }

                //Always force the dialog to save the data.
                return true;
            }
        });

        // The initial units follow the stored measurement type; when none has been saved, this
        // shows pounds, because null counts as imperial.
        String units = isMeasurementTypeImperial() ? getResources().getString(R.string.poundsString) : getResources().getString(R.string.kilogramsString);
        // Shows -1.0 together with the units when no weight has been stored.
        weightEditTextPreference.setSummary(String.valueOf(sharedPreferences.getFloat("WEIGHT", -1.0f)) + " " + units);

        weightEditTextPreference.setDialogTitle(isMeasurementTypeImperial() ? getResources().getString(R.string.enterWeightPoundsString) : getResources().getString(R.string.enterWeightKilogramsString));

        // The accepted range depends on the unit stored when the change is made, not the unit that
        // was current when the screen opened.
        weightEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean valid = false;

                try {
                    if (null != newValue) {
                        // Float.valueOf accepts decimal text such as "72.5"; anything it cannot
                        // parse throws NumberFormatException and is caught below.
                        float weight = Float.valueOf((String) newValue);

                        // Metric bounds are the default, replaced when the stored unit is
                        // imperial; for example, 500 passes in pounds but fails in kilograms,
                        // since it is not below 453.592.
                        float min_weight = MIN_WEIGHT_METRIC;
                        float max_weight = MAX_WEIGHT_METRIC;
                        if (isMeasurementTypeImperial()) {
                            min_weight = MIN_WEIGHT_IMPERIAL;
                            max_weight = MAX_WEIGHT_IMPERIAL;
                        }

                        // weight must be positive and below max
                        if ((min_weight < weight) && (weight < max_weight)) {
                            valid = true;

                            String units = isMeasurementTypeImperial() ? getResources().getString(R.string.poundsString) : getResources().getString(R.string.kilogramsString);
                            weightEditTextPreference.setSummary(String.valueOf(weight) + " " + units);
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (!valid) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getResources().getString(R.string.invalidWeightString));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.validWeightRangeString));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

                    try {
                        alertDialogBuilder.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }

                return valid;
            }
        });

        // Both zone preferences are fetched here because each listener checks its value against
        // the other's stored value.
        final EditTextPreference zoneAlertMinEditTextPreference = (EditTextPreference)findPreference("ZONE_ALERTS_MIN_VALUE");
        final EditTextPreference zoneAlertMaxEditTextPreference = (EditTextPreference)findPreference("ZONE_ALERTS_MAX_VALUE");

        // Shows -1 bpm until a minimum has been saved.
        zoneAlertMinEditTextPreference.setSummary(String.valueOf(sharedPreferences.getInt("ZONE_ALERTS_MIN_VALUE", -1)) +
                " " + getResources().getString(R.string.bpmString));

        zoneAlertMinEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean valid = false;

                try {
                    if (null != newValue) {
                        int minHR = Integer.valueOf((String) newValue);
                        // The stored maximum is -1 when unset, and then minHR < maxHR is false for
                        // every positive minimum, so no minimum is accepted until a maximum
                        // exists.
                        int maxHR = getZoneAlertMax();

                        // min HR must be positive, less than MAX_ZONE_ALERT_VALUE and less than max HR
                        if ((MIN_ZONE_ALERT_VALUE < minHR) && (minHR < MAX_ZONE_ALERT_VALUE) &&
                            (minHR < maxHR)) {
                            valid = true;

                            zoneAlertMinEditTextPreference.setSummary(String.valueOf(minHR) + " " +
                                    getResources().getString(R.string.bpmString));

                            // The service restart is requested only for accepted values; rejected
                            // input never reaches this call.
                            restartService();
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (!valid) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getResources().getString(R.string.invalidZoneAlertString));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.validZoneAlertRangeMinString));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

                    try {
                        alertDialogBuilder.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }

                return valid;
            }
        });

        zoneAlertMaxEditTextPreference.setSummary(String.valueOf(sharedPreferences.getInt("ZONE_ALERTS_MAX_VALUE", -1)) +
                " " + getResources().getString(R.string.bpmString));

        zoneAlertMaxEditTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean valid = false;

                try {
                    if (null != newValue) {
                        int maxHR = Integer.valueOf((String) newValue);
                        // The stored minimum is -1 when unset, so any maximum from 1 to 249
                        // satisfies maxHR > minHR.
                        int minHR = getZoneAlertMin();

                        // max HR must be positive, less than MAX_ZONE_ALERT_VALUE and greater than min HR
                        if ((MIN_ZONE_ALERT_VALUE < maxHR) && (maxHR < MAX_ZONE_ALERT_VALUE) &&
                            (maxHR > minHR)) {
                            valid = true;

                            zoneAlertMaxEditTextPreference.setSummary(String.valueOf(maxHR) + " " +
                                    getResources().getString(R.string.bpmString));

                            restartService();
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if (!valid) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getResources().getString(R.string.invalidZoneAlertString));
                    alertDialogBuilder.setMessage(getResources().getString(R.string.validZoneAlertRangeMaxString));
                    alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

                    try {
                        alertDialogBuilder.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }

                return valid;
            }
        });

        //---------------------------------------------------------------------------------------//
        final CheckBoxPreference autoPauseWorkoutCheckBoxPreference = (CheckBoxPreference)findPreference("AUTO_PAUSE_WORKOUT_ENABLED");
        // Both check boxes are fetched before any listener is attached, since each listener reads
        // or changes the other box.
        final CheckBoxPreference locationTrackingCheckBoxPreference = (CheckBoxPreference)findPreference("LOCATION_TRACKING_ENABLED");

        // This listener is kept in a variable so that the auto pause dialog can call it directly,
        // outside the framework's change flow.
        final Preference.OnPreferenceChangeListener locationTrackingOnPreferenceChangeListener =
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        //---------------------------------------------------------------------------------------//
                        if (!(Boolean) newValue) {

                            // if the auto pause is checked
                            if (autoPauseWorkoutCheckBoxPreference.isChecked()) {

                                // disable it, data is saved inside
                                setBooleanPreference("AUTO_PAUSE_WORKOUT_ENABLED", false);

                                // update the auto pause value
                                autoPauseWorkoutCheckBoxPreference.setChecked(false);
                            }

                            //---------------------------------------------------------------------------------------//
                        } else {

                            // Check if location services are enabled
                            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                            // Tracking is only allowed to turn on while the GPS provider is
                            // enabled.
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                                alertDialogBuilder.setTitle(getResources().getString(R.string.noticeString));
                                alertDialogBuilder.setMessage(getResources().getString(R.string.askUserToTurnOnGpsForLocationTrackingString))
                                        .setPositiveButton(getResources().getString(R.string.enableGpsString),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Opens the system location settings; the tracking
                                                        // box stays unchecked, so the user must tick it
                                                        // again after turning GPS on.
                                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                                                        dialog.dismiss();
                                                    }
                                                })
                                        .setNegativeButton(getResources().getString(android.R.string.cancel),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        // Cancel only closes the dialog, and tracking stays
                                                        // off.
                                                        dialog.cancel();
                                                    }
                                                });

                                AlertDialog alertDialog = alertDialogBuilder.create();

                                try {
                                    alertDialog.show();
                                } catch (WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                }

                                // Returning false keeps tracking off while GPS is disabled.
                                return false;
                            }
                        }

                        // Reached when tracking is switched off, or switched on with GPS already
                        // enabled.
                        restartService();

                        return true;
                    }
                }; // pref change listener

        // add the pref change listeners
        locationTrackingCheckBoxPreference.setOnPreferenceChangeListener(locationTrackingOnPreferenceChangeListener);

        // Auto pause depends on location tracking, so enabling it while tracking is off opens a
        // dialog instead of saving.
        autoPauseWorkoutCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                //if the user has enabled the auto pause
                if ((Boolean)newValue && !locationTrackingCheckBoxPreference.isChecked()) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(getResources().getString(R.string.noticeString));

                    alertDialogBuilder.setMessage(getResources().getString(R.string.autoPauseRequiresLocationTrackingString));

                    // The button runs the tracking listener with true. That call returns true only
                    // if GPS is already on, and in that case it also restarts the service.
                    // Otherwise it shows its own GPS dialog and nothing is stored here. Because
                    // this bypasses the framework, both values and both check boxes are set by
                    // hand.
                    alertDialogBuilder.setPositiveButton(R.string.enableLocationTracking, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Dismiss the dialog
                            dialog.dismiss();

                            // Enable location tracking
                            if (locationTrackingOnPreferenceChangeListener.onPreferenceChange(locationTrackingCheckBoxPreference, true)) {

                                // data is saved inside method call below
                                setBooleanPreference("LOCATION_TRACKING_ENABLED", true);

                                // update the check box UI
                                locationTrackingCheckBoxPreference.setChecked(true);

                                // Enable auto pause
                                setBooleanPreference("AUTO_PAUSE_WORKOUT_ENABLED", true);

                                // update the check box UI
                                autoPauseWorkoutCheckBoxPreference.setChecked(true);
                            }
                        }
                    });

                    // Cancelling leaves both tracking and auto pause off.
                    alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    try {
                        alertDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }

                    // Returning false stops the framework from saving; the dialog's button sets
                    // both values itself if the user confirms.
                    return false;
                }

                // Reached when auto pause is switched off, or switched on while tracking is
                // already checked.
                restartService();

                return true;
            }
        });
        //---------------------------------------------------------------------------------------//

        final CheckBoxPreference notificationLightPreference = (CheckBoxPreference) findPreference("ZONE_ALERTS_NOTIFICATION_LIGHT_ENABLED");

        final CheckBoxPreference audioPreference = (CheckBoxPreference)findPreference("ZONE_ALERTS_AUDIO_ENABLED");
        final CheckBoxPreference hapticPreference = (CheckBoxPreference)findPreference("ZONE_ALERTS_HAPTIC_ENABLED");
        // On a device without a vibrator, the haptic zone alert option is shown disabled.
        hapticPreference.setEnabled(hasVibrator);

        // This is the only preference that is null-checked, and its listener is attached only when
        // the hierarchy contains it.
        if (null != notificationLightPreference) {
            notificationLightPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    restartService();

                    return true;
                }
            });
        }

        // This and the following check box listeners only request a service restart and always
        // accept the new value.
        audioPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                restartService();

                return true;
            }
        });

        hapticPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                restartService();

                return true;
            }
        });

        final CheckBoxPreference audioHeartBeatPreference = (CheckBoxPreference)findPreference("AUDIO_HEART_BEAT_ENABLED");
        audioHeartBeatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                restartService();

                return true;
            }
        });

        final CheckBoxPreference hapticHeartBeatPreference = (CheckBoxPreference)findPreference("HAPTIC_HEART_BEAT_ENABLED");
        // Disabled on a device without a vibrator, like the haptic zone alert option above.
        hapticHeartBeatPreference.setEnabled(hasVibrator);

        hapticHeartBeatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                restartService();

                return true;
            }
        });

        // Toggling notifications also requests a service restart.
        final CheckBoxPreference notificationsPreference = (CheckBoxPreference)findPreference("NOTIFICATIONS_ENABLED");
        notificationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                restartService();

                return true;
            }
        });
    }

    //---------------------------------------------------------------------------------------//
    // Restarts HeartBeatFeedbackService in case some setting changed
    private void restartService() {
        // getActivity() returns null once the fragment is detached, which the null check below
        // handles; the cast expects the fragment to be hosted by SettingsActivity.
        SettingsActivity settingsActivity = (SettingsActivity) getActivity();

        // The service is started only when the activity's getIsFromMainActivity flag is set.
        // Calling startService on a service that is already running does not create a second
        // instance; it delivers another onStartCommand.
        if(settingsActivity != null && settingsActivity.getIsFromMainActivity()) {
            settingsActivity.startService(new Intent(settingsActivity, HeartBeatFeedbackService.class));
        }
    }
    //---------------------------------------------------------------------------------------//

    private String getMeasurementType() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns null when no unit has been stored yet.
        return sharedPreferences.getString("MEASUREMENT_UNITS", null);
    }

    private boolean isMeasurementTypeImperial() {
        String measurementType = getMeasurementType();
        // A missing value counts as imperial; otherwise compareTo returning 0 means the stored
        // text exactly matches the imperial string resource.
        return ((null == measurementType) ||
                (0 == measurementType.compareTo(getResources().getString(R.string.imperialString))));
    }

    /**
     * Applies the same rule to a value that has not been stored yet, such as the newValue in the
     * measurement listener.
     */
    private boolean isMeasurementTypeImperial(String measurementType) {
        return ((null == measurementType) ||
                (0 == measurementType.compareTo(getResources().getString(R.string.imperialString))));
    }

    private float getWeight() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns -1.0 when no weight has been stored.
        return sharedPreferences.getFloat("WEIGHT", -1.0f);
    }

    private int getZoneAlertMin() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns -1 when no minimum has been stored, which lets every positive maximum pass the
        // comparison in the maximum listener.
        return sharedPreferences.getInt("ZONE_ALERTS_MIN_VALUE", -1);
    }

    private int getZoneAlertMax() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Returns -1 when no maximum has been stored, which makes every minimum fail the
        // comparison in the minimum listener.
        return sharedPreferences.getInt("ZONE_ALERTS_MAX_VALUE", -1);
    }

    private void saveWeight(float weight) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putFloat("WEIGHT", weight);

        // commit writes synchronously, so the weight is stored before the measurement listener
        // goes on to update the summary and dialog.
        editor.commit();
    }

    /**
     * Writes a boolean straight to the default preferences and returns whether the commit
     * succeeded; it is used where the framework's own save is bypassed.
     */
    private boolean setBooleanPreference(String key, boolean value) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);

        return editor.commit();
    }
}
