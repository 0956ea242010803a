/*
 * Estimates calories burned for a workout from its average heart rate, the user's sex, age and
 * weight from preferences, and the workout's elapsed time, using separate male and female linear
 * coefficients. The single-argument overload targets the active workout. Elapsed time comes from
 * the live timer for the active workout and from the database for any other. A result of -1 means
 * no estimate, and isCaloriesBurnedAccurate decides separately whether an estimate counts as
 * accurate.
 */
package com.jalrador.ble.hrm;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalrador.htc.ble.hrm.R;

public class CaloriesHelper {

    private static final String LOGTAG = "JPTEST " + CaloriesHelper.class.getSimpleName();

    public static int getEstimatedCaloriesBurned(final Context context) {
        final int activeWorkoutId = HeartRateUtil.getActiveWorkoutId(context);
        return getEstimatedCaloriesBurned(context, activeWorkoutId);
    }

    public static int getEstimatedCaloriesBurned(final Context context, int workoutId) {
        // Stays -1 when the workout has no heart-rate entries or its average is below 1.
        int estimatedCalories = -1;

        if(HeartRateUtil.isHeartRateListNotEmpty(context, workoutId)) {
            double heartRate = HeartRateUtil.getAvgHeartRateValue(context, workoutId);
            if (heartRate >= 1) {
                boolean isMale = SharedPreferenceHelper.isSexMale(context);
                int age = SharedPreferenceHelper.getAge(context);
                float floatWeight = getWeight(context);
                double weight = floatWeight;

                boolean isImperial = isMeasurementTypeImperial(context);
                // Imperial weights are in pounds; e.g. 176 lb becomes about 79.83 kg before use.
                if (isImperial) {
                    weight = convertPoundsToKilograms(floatWeight);
                }

                double elapsedHours = 0;
                if(workoutId == HeartRateUtil.getActiveWorkoutId(context)) {
                    long timeElapsedMilliseconds = HeartRateUtil.getTimeElapsed(context);
                    // Milliseconds to hours, e.g. 5,400,000 ms gives 1.5 h.
                    elapsedHours = (double) timeElapsedMilliseconds / 3600000.0;
                }
                else {
                    long timeElapsedMilliseconds = HeartRateUtil.getTimeElapsedFromDb(context, workoutId);
                    elapsedHours = (double) timeElapsedMilliseconds / 3600000.0;

                }
                // Worked male example: HR 150, 80 kg, age 30 and 1 h give -55.0969 + 94.635 +
                // 15.904 + 6.051 = 61.4931, divided by 4.184 is about 14.697, times 60 is about
                // 881.8.
                double calories = (((isMale ? MALE_P1 : FEMALE_P1) + (isMale
                        ? MALE_P2 : FEMALE_P2) * heartRate + (isMale ? MALE_P3
                        : FEMALE_P3) * weight + (isMale ? MALE_P4 : FEMALE_P4)
                        * age) / GENERIC_P5)
                        * GENERIC_P6
                        * (elapsedHours);

                // The cast truncates toward zero, so 881.8 becomes 881.
                estimatedCalories = (int) calories;

            }
        }

        return estimatedCalories;
    }

    /**
     * The size check short-circuits before the average is read; e.g. a max heart rate of 190 needs
     * an average of at least 121.6.
     */
    public static boolean isCaloriesBurnedAccurate(final Context context) {
        // The estimate is only treated as accurate once the average heart rate reaches 64% of the max heart rate
        boolean isResultAccurate = (HeartRateUtil.getHeartRateListSize(context) > 0)
                && HeartRateUtil.getAvgHeartRateValue(context) >= (HeartRateUtil.getMaxHeartRate(context) * .64);
        return isResultAccurate;
    }

    //a = -55.0969
    //b = +0.6309 x HR
    //c = + 0.1988 x W
    //d = + 0.2017 x A
    private static double MALE_P1 = -55.0969;
    private static double MALE_P2 = 0.6309;
    private static double MALE_P3 = 0.1988;
    private static double MALE_P4 = 0.2017;

    //a = -20.4022
    //b = +0.4472 x HR
    //c = + 0.1263 x W
    //d = + 0.074 x A
    private static double FEMALE_P1 = -20.4022;
    private static double FEMALE_P2 = 0.4472;
    private static double FEMALE_P3 = 0.1263;
    private static double FEMALE_P4 = 0.074;

    // C = ((a + b + c + d) / e) x f x g
    // C = Calories burned
    // e = Constant of 4.184
    // f = Constant of 60
    // g = T / 3600
    // T = Time in seconds
    private static double GENERIC_P5 = 4.184;
    /**
     * Multiplying by 60 and by elapsed hours equals multiplying by elapsed minutes, which matches
     * f x g above with time taken from milliseconds.
     */
    private static double GENERIC_P6 = 60;

    private static boolean isMeasurementTypeImperial(final Context context) {
        // With no stored unit setting, the weight is treated as pounds.
        boolean isImp = true;
        String measurementType = getMeasurementType(context);
        if(measurementType != null) {
            isImp = measurementType.compareTo(context.getResources().getString(R.string.imperialString)) == 0;
        }
        return isImp;
    }

    private static float getWeight(final Context context) {
        // Returns -1 when WEIGHT has never been stored.
        return PreferenceManager.getDefaultSharedPreferences( context).getFloat("WEIGHT", -1);
    }

    private static String getMeasurementType(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences( context).getString("MEASUREMENT_UNITS", null);
    }

    private static double convertPoundsToKilograms(double weight) {
        return weight * 0.453592;
    }

}
