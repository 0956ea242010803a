/*
 * Shows live workout statistics (elapsed time, distance, current and average speed and pace,
 * minimum, maximum and average heart rate, and estimated calories) in imperial or metric units,
 * refreshed about every half second while the fragment is started. onCreateView binds the views
 * and builds the number formatters and the refresh timer, onResume reads the unit preference and
 * sets the unit labels, and onStart and onStop switch the refresh loop and the heart-rate listener
 * on and off. Each refresh in updateTvs pulls totals from HeartRateUtil and CaloriesHelper and
 * derives speeds and paces from them. Heart-rate pushes arrive through onHeartRateChange and are
 * written to the overlay on the UI thread.
 */
package com.jalrador.ble.hrm.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrador.ble.hrm.CaloriesHelper;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.OnHeartRateChangeListener;
import com.jalrador.ble.hrm.SharedPreferenceHelper;
import com.jalrador.ble.hrm.activities.WorkoutSummaryActivity;
import com.jalrador.htc.ble.hrm.R;

import java.text.NumberFormat;

/**
 * Registered with HeartRateUtil as a heart-rate listener between onStart and onStop, so new
 * readings update the overlay text.
 */
public class StatsFragment extends Fragment implements OnHeartRateChangeListener {

    private static final String LOGTAG = "JPTEST";

    private TextView statTimeTV;
    private TextView statDistanceTV;

    private TextView statDistanceUnitsTV;

    private TextView statMinHRTV;
    private TextView statMaxHRTV;
    private TextView statAvgHRTV;
    private TextView statCaloriesTV;


    private TextView statSpeedTV;
    private TextView statSpeedUnitsTV;

    private TextView statPaceTV;
    private TextView statPaceUnitsTV;

    private TextView statAvgSpeedTV;
    private TextView statAvgSpeedUnitsTV;

    private TextView statAvgPaceTV;
    private TextView statAvgPaceUnitsTV;

    private TextView statCaloriesWarningTV;


    private TextView mHeartrate;

    /**
     * Picks miles and mph or kilometres and kph for every distance, speed and pace shown. It is
     * set in onResume, so the first updateTvs call from onCreateView sees the default false and
     * shows metric values.
     */
    private boolean mIsMeasurementTypeImperial;

    /**
     * Set in onAttach. When true, the heart-rate overlay stays hidden regardless of the
     * preference.
     */
    private boolean mIsWorkoutSummaryActivity;

    /**
     * Fires once after 500 ms, and onFinish re-arms it, which makes the repeating refresh loop.
     */
    private CountDownTimer mCountDownTimer;

    private NumberFormat mDistanceNumberFormatter;

    private NumberFormat mSpeedNumberFormatter;

    /**
     * Starts at 0, so a first reading of 0 counts as no change and posts nothing.
     */
    private int mCurrentHeartRate;

    /**
     * Key returned by addOnHeartRateChangeListener in onStart and handed back in onStop to
     * unregister this listener.
     */
    private int mListenerKey;

    /**
     * Checked in onFinish before re-arming. onStop clears it, so the refresh chain ends after the
     * current cycle.
     */
    private boolean mIsTimerActive;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Recorded here because onAttach runs before onResume, which reads this through
        // getStatHrOverlayEnabled.
        mIsWorkoutSummaryActivity = (activity instanceof WorkoutSummaryActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stats, container, false);

        statTimeTV = (TextView)v.findViewById(R.id.statTimeTV);
        statDistanceTV = (TextView)v.findViewById(R.id.statDistanceTV);

        statMinHRTV = (TextView)v.findViewById(R.id.statMinHRTV);
        statMaxHRTV = (TextView)v.findViewById(R.id.statMaxHRTV);
        statAvgHRTV = (TextView)v.findViewById(R.id.statAvgHRTV);
        statCaloriesTV = (TextView)v.findViewById(R.id.statCaloriesTV);

        statSpeedTV = (TextView)v.findViewById(R.id.statSpeedTV);

        statPaceTV = (TextView)v.findViewById(R.id.statPaceTV);

        statAvgSpeedTV = (TextView)v.findViewById(R.id.statAvgSpeedTV);
        statAvgPaceTV = (TextView)v.findViewById(R.id.statAvgPaceTV);

        statDistanceUnitsTV = (TextView)v.findViewById(R.id.statDistanceUnitsTV);
        statSpeedUnitsTV = (TextView)v.findViewById(R.id.statSpeedUnitsTV);
        statPaceUnitsTV = (TextView)v.findViewById(R.id.statPaceUnitsTV);

        statAvgSpeedUnitsTV = (TextView)v.findViewById(R.id.statAvgSpeedUnitsTV);
        statAvgPaceUnitsTV = (TextView)v.findViewById(R.id.statAvgPaceUnitsTV);

        mHeartrate = (TextView) v.findViewById(R.id.heartrate);

        statCaloriesWarningTV = (TextView)v.findViewById(R.id.statCaloriesWarningTV);

        // Always two decimals, with a locale-dependent separator. For example, 3.5 is shown as
        // 3.50.
        mDistanceNumberFormatter = NumberFormat.getInstance();
        mDistanceNumberFormatter.setMaximumFractionDigits(2);
        mDistanceNumberFormatter.setMinimumFractionDigits(2);

        // Always one decimal. For example, 12.345 is shown as 12.3 and 9 as 9.0.
        mSpeedNumberFormatter = NumberFormat.getInstance();
        mSpeedNumberFormatter.setMaximumFractionDigits(1);
        mSpeedNumberFormatter.setMinimumFractionDigits(1);

        // The view can be created again for the same fragment, so any earlier timer is cancelled
        // before it is replaced.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // Countdown and interval are equal, so onTick does nothing useful and all work happens in
        // onFinish.
        mCountDownTimer = new CountDownTimer(500, 500) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // When the fragment is stopped, onFinish neither refreshes nor restarts, so the
                // loop ends here.
                if (mIsTimerActive) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTvs();
                        }
                    });

                    // Restart the timer so the stats keep refreshing
                    new Thread(new Runnable() {
                        public void run() {
                            // Starting the timer from a fresh worker thread gives it a new
                            // CountDownTimer handler on that thread, not the main looper, so later
                            // onFinish calls may run off the UI thread. That is why updateTvs is
                            // posted through runOnUiThread here.
                            // Cancelled first, as in onStart, which may have started it meanwhile.
                            mCountDownTimer.cancel();
                            mCountDownTimer.start();
                        }
                    }).start();
                }
            }
        };

        // Update the tvs once right away just so they have some values when first navigating to this page
        updateTvs();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        mIsMeasurementTypeImperial = SharedPreferenceHelper.isMeasurementTypeImperial(getActivity());

        statDistanceUnitsTV.setText(mIsMeasurementTypeImperial ? getResources().getString(R.string.distanceMilesString) : getResources().getString(R.string.distanceKilometersString));
        statSpeedUnitsTV.setText(mIsMeasurementTypeImperial ? getResources().getString(R.string.currentSpeedMphString) : getResources().getString(R.string.currentSpeedKphString));
        statPaceUnitsTV.setText(mIsMeasurementTypeImperial ? getResources().getString(R.string.currentPaceMinutesPerMileString) : getResources().getString(R.string.currentPaceMinutesPerKilometerString));
        statAvgSpeedUnitsTV.setText(mIsMeasurementTypeImperial ? getResources().getString(R.string.averageSpeedMphString) : getResources().getString(R.string.averageSpeedKphString));
        statAvgPaceUnitsTV.setText(mIsMeasurementTypeImperial ? getResources().getString(R.string.averagePaceMinutesPerMileString) : getResources().getString(R.string.averagePaceMinutesPerKilometerString));

        // The overlay shows only when the preference is on and the host is not the workout summary
        // screen.
        mHeartrate.setVisibility(getStatHrOverlayEnabled() ? View.VISIBLE : View.GONE);
    }

    private boolean getStatHrOverlayEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference defaults to true when it was never set.
        return prefs.getBoolean("STAT_HEART_RATE_OVERLAY_ENABLED", true) && !mIsWorkoutSummaryActivity;
    }

    @Override
    public void onHeartRateChange(int newHeartRate) {
        // Only changed values post UI work, so repeated identical readings cost nothing.
        if (newHeartRate != mCurrentHeartRate) {
            mCurrentHeartRate = newHeartRate;
            updateHeartPulse(mCurrentHeartRate);
        }
    }

    private void updateHeartPulse(final int heartRate) {
        StatsFragment.this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A zero or negative reading leaves the previous value on screen.
                if (heartRate > 0) {
                    mHeartrate.setText(String.valueOf(heartRate));
                }
            }
        });
    }

    private void updateTvs() {
        // Every value is read fresh on each call. The only fragment state used here is the unit
        // flag.
        long timeElapsedMillis = HeartRateUtil.getTimeElapsed(getActivity());
        String timeElapsedStr = HeartRateUtil.formatTime(timeElapsedMillis);

        Location curLocation = HeartRateUtil.mMyLastLocation;
        double totalDistanceKilometers = HeartRateUtil.getTotalDistance(getActivity());
        // 0.621371 miles per kilometre. For example, 5 km gives 3.106855 miles.
        double totalDistanceMiles = 0.621371 * totalDistanceKilometers;

        float curSpeedKph = 0;
        // Speed stays 0 unless a location exists and the workout is ACTIVE, so a paused workout
        // shows 0 and a pace of N/A.
        if (curLocation != null && HeartRateUtil.getWorkoutStatus() == HeartRateUtil.E_WORKOUT_STATUS.ACTIVE) {
            // Location speed is in metres per second. Dividing by 1000 and multiplying by 3600
            // gives kph, so 2.5 m/s becomes 9 kph.
            curSpeedKph = ((curLocation.getSpeed() / 1000) * 60 * 60);
        }
        float curSpeedMph = 0.621371F * curSpeedKph;
        // Pace in milliseconds per kilometer / mile
        long curPaceKm = 0;
        // The guard avoids dividing by zero. 3,600,000 ms per hour divided by speed gives ms per
        // unit, so 10 kph gives 360,000 ms, or 6 minutes per km.
        if (curSpeedKph > 0) {
            curPaceKm = (long) (3600000F / curSpeedKph);
        }
        long curPaceMile = 0;
        if (curSpeedMph > 0) {
            curPaceMile = (long) (3600000F / curSpeedMph);
        }

        long paceToShow = 0;
        if (mIsMeasurementTypeImperial) {
            paceToShow = curPaceMile;
        } else {
            paceToShow = curPaceKm;
        }

        double avgSpeedKph = 0;
        if (timeElapsedMillis > 0) {
            // Elapsed ms divided by 3,600,000 gives hours. For example, 5 km in 1,800,000 ms is
            // 0.5 h, or 10 kph.
            avgSpeedKph = totalDistanceKilometers / (timeElapsedMillis / 3600000.0);
        }
        double avgSpeedMph = 0;
        if (timeElapsedMillis > 0) {
            avgSpeedMph = totalDistanceMiles / (timeElapsedMillis / 3600000.0);
        }

        long avgPaceKm = 0;
        if (avgSpeedKph > 0) {
            avgPaceKm = (long) (3600000.0 / avgSpeedKph);
        }
        long avgPaceMile = 0;
        if (avgSpeedMph > 0) {
            avgPaceMile = (long) (3600000.0 / avgSpeedMph);
        }

        long avgPaceToShow = 0;
        if (mIsMeasurementTypeImperial) {
            avgPaceToShow = avgPaceMile;
        } else {
            avgPaceToShow = avgPaceKm;
        }

        // An average pace slower than one hour per unit (average speed under 1 kph or mph) is
        // zeroed and shown as N/A. Current pace has no such cap.
        if (avgPaceToShow > (60 * 60 * 1000)) {
            avgPaceToShow = 0;
        }

        int minHeartRate = HeartRateUtil.getMinHeartRateValue(getActivity());
        int maxHeartRate = HeartRateUtil.getMaxHeartRateValue(getActivity());
        int avgHeartRate = HeartRateUtil.getAvgHeartRateValue(getActivity());

        int estCaloriesBurned = CaloriesHelper.getEstimatedCaloriesBurned(getActivity());

        boolean estimatesCaloriesBurnedBasedOnHr = CaloriesHelper.isCaloriesBurnedAccurate(getActivity());

        statTimeTV.setText(timeElapsedStr);
        statDistanceTV.setText(mDistanceNumberFormatter.format(mIsMeasurementTypeImperial ? totalDistanceMiles : totalDistanceKilometers));

        // A heart-rate value of 0 or less means no data and is shown as N/A.
        statMinHRTV.setText(minHeartRate > 0 ? String.valueOf(minHeartRate) : "N/A");
        statMaxHRTV.setText(maxHeartRate > 0 ? String.valueOf(maxHeartRate) : "N/A");
        statAvgHRTV.setText(avgHeartRate > 0 ? String.valueOf(avgHeartRate) : "N/A");
        // Calories use >= 0, so 0 is shown as 0 and only a negative estimate becomes N/A.
        statCaloriesTV.setText(estCaloriesBurned >= 0 ? String.valueOf(estCaloriesBurned) : "N/A");

        statSpeedTV.setText(mSpeedNumberFormatter.format(mIsMeasurementTypeImperial ? curSpeedMph : curSpeedKph));
        statPaceTV.setText(paceToShow > 0 ? HeartRateUtil.formatTime(paceToShow) : "N/A");

        statAvgSpeedTV.setText(mSpeedNumberFormatter.format(mIsMeasurementTypeImperial ? avgSpeedMph : avgSpeedKph));
        statAvgPaceTV.setText(avgPaceToShow > 0 ? HeartRateUtil.formatTime(avgPaceToShow) : "N/A");

        // The warning shows when the estimate is not based on heart rate and is above zero.
        statCaloriesWarningTV.setVisibility(!estimatesCaloriesBurnedBasedOnHr && estCaloriesBurned > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set before starting so the first onFinish re-arms the timer.
        mIsTimerActive = true;

        // Cancelling first keeps a timer that is already running from being started twice.
        mCountDownTimer.cancel();
        mCountDownTimer.start();

        mListenerKey = HeartRateUtil.addOnHeartRateChangeListener(getActivity(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsTimerActive = false;

        mCountDownTimer.cancel();

        HeartRateUtil.removeOnHeartRateChangeListener(mListenerKey);
    }
}
