/*
 * Keeps a process-wide static cache of the current workout's heart-rate samples, statistics,
 * elapsed time, distance and speed, backed by rows in a content provider. Samples enter through
 * addHeartRate, which, only while the status is ACTIVE, accrues time, appends to the in-memory
 * lists, updates min, max and average, and inserts a data row; every value is also passed to the
 * heart-rate listeners. Each cached value uses -1 as not loaded and is lazily reloaded from the
 * database for the active workout id on first read, and clearHeartRateList returns all of them to
 * -1 when the workout changes. setWorkoutStatus drives the STOPPED, ACTIVE and PAUSED states,
 * creating workout rows and writing zero-rate boundary samples so that paused time stays out of
 * elapsed time. The remaining helpers turn rates into zones, colours, percentages, periods and
 * display strings, using age and sex from SharedPreferenceHelper.
 */
package com.jalrador.ble.hrm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.database.BleSqliteDatabaseHelper;
import com.jalrador.htc.ble.hrm.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HeartRateUtil {

    private final static String LOGTAG = "JPTEST "+HeartRateUtil.class.getSimpleName();

    public static final String ACTION_STATUS_MESSAGE = "ACTION_STATUS_MESSAGE";
    public static final String ACTION_BATTERY_UPDATE = "ACTION_BATTERY_UPDATE";
    public static final String HEART_RATE_UPDATE = "HEART_RATE_UPDATE";
    public static final String RR_UPDATE = "RR_UPDATE";
    public static final String BATTERY_UPDATE = "BATTERY_UPDATE";
    public static final String EE_UPDATE = "EE_UPDATE";

    public static String mDeviceName;

    /**
     * Read once per sample in addHeartRate; its value at that moment fills the data row's location
     * and speed columns, or zeros when it is null.
     */
    public static Location mMyLastLocation;

    /**
     * In-memory copies of the active workout's heart_rate and time columns, one entry per stored
     * row including zero-rate boundary samples; null means not loaded, and the check methods
     * rebuild them from the provider. Guarded by mLock.
     */
    private static List<Integer> mHeartRateList;
    private static List<Long> mHeartRateTimeList;
    /**
     * Each cached statistic here uses -1 as not loaded: the matching check method reloads it from
     * the database for the active workout while it is negative, and clearHeartRateList puts every
     * one back to -1.
     */
    private static int mMinHeartRateValue = -1;
    private static int mMaxHeartRateValue = -1;
    private static int mAvgHeartRateValue = -1;
    private static long mSumHeartRateValue = -1;
    private static long mNumberHeartRateValues = -1;
    /**
     * mTimeElapsed counts active milliseconds only, mHeartRateTimeLast is the last accrual point
     * and mStartTime the moment of the latest switch to ACTIVE; a positive mStartTime is used by
     * the next accrual and then set to 0, so counting restarts at the resume instead of at the
     * sample taken before the pause.
     */
    private static long mTimeElapsed = -1;
    private static long mHeartRateTimeLast = -1;
    private static int mBatteryLevel = -1;
    private static float mTotalDistance = -1;
    private static float mMaxSpeed = -1;
    /**
     * -1 means no cached id; getActiveWorkoutId then searches the workouts table for a row that is
     * not stopped.
     */
    private static int mActiveWorkoutId = -1;
    private static long mWorkoutStartTime = -1;
    private static long mStartTime = -1;

    /**
     * Guards the status and the lists; Java monitors are reentrant, so the lazy loaders may call
     * getActiveWorkoutId, which can clear the caches, while this lock is already held.
     */
    private static final Object mLock = new Object();

    /**
     * Listeners keyed by the int that addOnHeartRateChangeListener returns; the key is the only
     * handle for removing one.
     */
    private static HashMap<Integer, OnHeartRateChangeListener> mOnHeartRateChangeListenerHashMap
            = new HashMap<Integer, OnHeartRateChangeListener>();

    private static int mKeyIndex;

    /**
     * Null until first set; getActiveWorkoutId sets PAUSED when it recovers an unfinished workout,
     * and clearHeartRateList sets STOPPED.
     */
    private static E_WORKOUT_STATUS mWorkoutStatus;

    public enum E_WORKOUT_STATUS{
        STOPPED,
        ACTIVE,
        PAUSED
    }

    /**
     * Zone upper bounds as fractions of getMaxHeartRate; for a max of 190, getHRZMax with
     * HRZ_2_MAX gives 133.
     */
    public static final float HRZ_0_MAX = 0.50f;
    public static final float HRZ_1_MAX = 0.60f;
    public static final float HRZ_2_MAX = 0.70f;
    public static final float HRZ_3_MAX = 0.80f;
    public static final float HRZ_4_MAX = 0.90f;
    public static final float HRZ_5_MAX = 1.00f;

    private static OnWorkoutStatusChangeListener mOnWorkoutStatusChangeListener;

    public interface OnWorkoutStatusChangeListener{
        public void onWorkoutStatusChange(E_WORKOUT_STATUS status);
    }


    /**
     * Distance is not accumulated here: callers supply it through setTotalDistance, and after a
     * reset it is read back from the total_distance column of the workout's last data row.
     */
    public static float getTotalDistance(Context context) {
        checkTotalDistance(context);
        return mTotalDistance;
    }

    public static void setTotalDistance(float mTotalDistance) {
        HeartRateUtil.mTotalDistance = mTotalDistance;
    }

    public static float getMaxSpeed(Context context) {
        checkMaxSpeed(context);
        return mMaxSpeed;
    }

    public static void setMaxSpeed(float mMaxSpeed) {
        HeartRateUtil.mMaxSpeed = mMaxSpeed;
    }

    /**
     * Changing the id drops every cached value so later reads reload for the new id;
     * clearHeartRateList also forces STOPPED and sends 0 to listeners.
     */
    public static void setActiveWorkoutId(Context context, int workoutId){
        HeartRateUtil.mActiveWorkoutId = workoutId;
        clearHeartRateList(context);
    }

    public static void setBatteryLevel(int batteryLevel){
        mBatteryLevel = batteryLevel;
    }

    public static int getBatteryLevel(){
        return mBatteryLevel;
    }

    /**
     * Keys start at 0 and grow by one per call. A new listener gets the latest stored rate at
     * once, but only when it is above 0, so an empty list or a trailing zero-rate boundary sample
     * sends nothing; this read may load the list from the database.
     */
    public static int addOnHeartRateChangeListener(Context context, OnHeartRateChangeListener listener){
        int key = mKeyIndex;
        mKeyIndex++;
        mOnHeartRateChangeListenerHashMap.put(key, listener);
        if( listener != null ){
            int heartRateValue = getLastHeartRate(context);
            if( heartRateValue > 0 ) {
                listener.onHeartRateChange(heartRateValue);
            }
        }
        return key;
    }

    public static void removeOnHeartRateChangeListener(int key){
        mOnHeartRateChangeListenerHashMap.remove(key);
    }

    /**
     * True when the rate is at or below percentageMax times the max heart rate, truncated to int:
     * with a max of 190 and 0.60 the bound is 114, so 114 gives true and 115 false.
     */
    public static boolean isHRZ(Context context, float percentageMin, float percentageMax, int heartRateValue){
        boolean ret = false;

        int maxValue = (int)(percentageMax*getMaxHeartRate(context));

        if( heartRateValue <= maxValue ){
            ret = true;
        }

        return ret;
    }

    public static int getHRZMax(Context context, float percentage){
        return (int)(percentage*getMaxHeartRate(context));
    }

    /**
     * The integer division truncates before formatting: value 150 with max 190 gives 15000 / 190 =
     * 78. A max of 0 or less formats 0.
     */
    public static String getMaxPercent(Context context, int value){
        int max = getMaxHeartRate(context);
        double percent = 0;
        if( max > 0 ) {
            percent = (value * 100 / max);
        }

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);

        return nf.format(percent);
    }

    private final static int MAX_MALE_RATE = 220;
    private final static int MAX_FEMALE_RATE = 226;

    /**
     * 220 minus age for male and 226 minus age otherwise, so a 30-year-old gets 190 as male and
     * 196 otherwise.
     */
    public static int getMaxHeartRate(Context context){
        int maxHeartRate = 0;

        int age = SharedPreferenceHelper.getAge(context);
        if( SharedPreferenceHelper.isSexMale(context) ){
            maxHeartRate = MAX_MALE_RATE - age;
        }
        else{
            maxHeartRate = MAX_FEMALE_RATE - age;
        }

        return maxHeartRate;
    }

    /**
     * Only one status listener is held; registering replaces the previous one.
     */
    public static void registerOnWorkoutStatusChangeListener(OnWorkoutStatusChangeListener listener){
        mOnWorkoutStatusChangeListener = listener;
    }

    public static void unregisterOnWorkoutStatusChangeListener(){
        mOnWorkoutStatusChangeListener = null;
    }

    /**
     * Passing the current status again changes nothing and notifies no one. Otherwise the order
     * is: reset for a new workout, a closing sample under the old status, the switch itself with a
     * workout row insert for a new active workout, an opening sample under the new status, and
     * finally the listener call with the requested status.
     */
    public static void setWorkoutStatus(E_WORKOUT_STATUS status, boolean isNewWorkout, Context context){
        boolean isAlreadySet = false;

        if( status == mWorkoutStatus ){
            isAlreadySet = true;
        }
        else {
            // No workout is active until the new one is inserted, so listeners notified by the
            // clear reload nothing of the previous workout.
            if( isNewWorkout ){
                setActiveWorkoutId(context, -1);
            }

            // addHeartRate acts only while the stored status is ACTIVE. So this zero-rate sample
            // is recorded only when leaving ACTIVE, stopping included, closing the active interval
            // in the elapsed time and the database before the status changes.
            if (status != E_WORKOUT_STATUS.STOPPED || mWorkoutStatus == E_WORKOUT_STATUS.ACTIVE) {
                addHeartRate(context, 0, null);
            }

            synchronized (mLock) {
                mWorkoutStatus = status;

                if( mWorkoutStatus == E_WORKOUT_STATUS.ACTIVE ) {
                    // Marks the resume point so the next accrual starts here and the paused gap is
                    // left out of elapsed time.
                    mStartTime = System.currentTimeMillis();
                    if( isNewWorkout ) {
                        mWorkoutStartTime = mStartTime;
                        //create new workout in db
                        ContentValues values = new ContentValues();
                        // is_active stores ACTIVE's ordinal so getActiveWorkoutId can later find
                        // this row by is_active differing from STOPPED's ordinal; the new id is
                        // parsed from the last segment of the returned uri.
                        values.put("start_time", mWorkoutStartTime);
                        values.put("is_active", E_WORKOUT_STATUS.ACTIVE.ordinal());

                        Uri uri = context.getContentResolver().insert(BleContentProvider.WORKOUTS_CONTENT_URI, values);

                        mActiveWorkoutId = Integer.valueOf(uri.getLastPathSegment());
                    }
                }
            }

            // Under ACTIVE this writes a zero-rate row that opens the interval, adding about
            // nothing to elapsed time since mStartTime was just set; under PAUSED it only sends 0
            // to listeners.
            if (mWorkoutStatus != E_WORKOUT_STATUS.STOPPED) {
                addHeartRate(context, 0, null);
            }
        }

        if( !isAlreadySet ){
            if( mOnWorkoutStatusChangeListener != null ){
                mOnWorkoutStatusChangeListener.onWorkoutStatusChange(status);
            }
        }
    }

    /**
     * Returns null until a status has been set or recovered.
     */
    public static E_WORKOUT_STATUS getWorkoutStatus(){
        E_WORKOUT_STATUS workoutStatus = E_WORKOUT_STATUS.STOPPED;
        synchronized (mLock) {
            workoutStatus = mWorkoutStatus;
        }
        return workoutStatus;
    }

    /**
     * start_time is loaded from the active workout row once per reset; when no row matches, 0 is
     * stored and kept without further queries.
     */
    public static long getWorkoutStartTime(Context context){
        checkWorkoutStartTime(context);

        return mWorkoutStartTime;
    }

    /**
     * Searches only while no id is cached; with several unfinished workouts the first row the
     * provider returns wins. When none is found the id stays -1, so the query repeats on every
     * call.
     */
    public static int getActiveWorkoutId(Context context){

        if( mActiveWorkoutId < 0 ){
            int workoutId = -1;

            Cursor cursor = context.getContentResolver().query(BleContentProvider.WORKOUTS_CONTENT_URI,
                    BleSqliteDatabaseHelper.WORKOUTS_PROJECTION,
                    "is_active!=?",
                    new String[] {String.valueOf(E_WORKOUT_STATUS.STOPPED.ordinal())},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                workoutId = cursor.getInt(0); //_id
            }

            if (cursor != null) {
                cursor.close();
            }

            // A found workout resets every cache for it; the clear sets STOPPED, so PAUSED must be
            // assigned after it, and a recovered workout never resumes as ACTIVE without
            // setWorkoutStatus.
            if(workoutId != mActiveWorkoutId) {
                mActiveWorkoutId = workoutId;
                clearHeartRateList(context);
                mWorkoutStatus = E_WORKOUT_STATUS.PAUSED; //if there is a found workout It should be paused
            }
        }

        return mActiveWorkoutId;
    }

    /**
     * Outside ACTIVE nothing is stored and only listeners hear the value. In ACTIVE, time is
     * accrued, the value and timestamp are appended, positive values update min, max and average,
     * and a data row is inserted; zero-rate samples are stored but leave the statistics untouched.
     */
    public static void addHeartRate(Context context, int heartRateValue, int[] hrv) {
        long timeElapsed = 0;
        int listIndex = 0;

        if (mWorkoutStatus == E_WORKOUT_STATUS.ACTIVE) {
            long heartRateTime = System.currentTimeMillis();

            // Loads the stored elapsed time first, so accrual continues from the last saved row
            // after a restart.
            checkTimeElapsed(context);

            timeElapsed = mTimeElapsed;
            if (mStartTime > 0) {
                // Example: resumed with 60,000 stored and mStartTime 10,000, a sample at 12,500
                // makes 62,500 and zeroes mStartTime; the next at 13,500 adds 1,000 since
                // mHeartRateTimeLast, giving 63,500.
                timeElapsed += (heartRateTime - mStartTime);
            } else if (mHeartRateTimeLast > 0) {
                timeElapsed += (heartRateTime - mHeartRateTimeLast);
            }

            mTimeElapsed = timeElapsed;

            mHeartRateTimeLast = heartRateTime;

            if (mStartTime > 0) {
                mStartTime = 0;
            }

            // Copied once so the row gets a single location even if the field is replaced
            // meanwhile.
            Location myLastLocation = mMyLastLocation;

            synchronized (mLock) {
                // The size call also loads the list from the database when needed, before the new
                // value is appended.
                listIndex = getHeartRateListSize(context);

                //add heart rate to list
                mHeartRateList.add(heartRateValue);

                //add time to time list
                checkHeartRateTimeList(context);
                mHeartRateTimeList.add(heartRateTime);

                // The lazy reload runs before comparing; it gives 0 when no positive rate is stored
                // yet, so the minimum treats 0 as "none" rather than as a real value.
                if (heartRateValue > 0) {
                    //check to see if min heart rate value has changed
                    checkMinHeartRateValue(context);

                    // After the reload the max is 0 when nothing positive is stored, so the first
                    // positive rate replaces it just as with the min.
                    if ((heartRateValue < mMinHeartRateValue) || (mMinHeartRateValue <= 0)) {
                        mMinHeartRateValue = heartRateValue;
                    }

                    //check to see if max heart rate value has changed
                    checkMaxHeartRateValue(context);

                    if ((heartRateValue > mMaxHeartRateValue) || (mMaxHeartRateValue == -1)) {
                        mMaxHeartRateValue = heartRateValue;
                    }

                    //calculate avg heart rate
                    int workoutId = getActiveWorkoutId(context);

                    // Sum and count load from the database only while negative and then continue
                    // in memory, so they cover the same rows as calculateAverageHeartRateValue.
                    checkSumHeartRateValue(context, workoutId);

                    checkNumberHeartRateValues(context, workoutId);

                    mSumHeartRateValue += heartRateValue;
                    mNumberHeartRateValues++;

                    // Integer division: a sum of 450 over 3 values plus a new 160 gives 610 / 4 =
                    // 152.
                    mAvgHeartRateValue = (int) (mSumHeartRateValue / mNumberHeartRateValues);
                }
            }

            //insert values in database
            insert(context, listIndex, heartRateValue, heartRateTime, myLastLocation, hrv);
        }

        // Runs on every call, so listeners also see zero-rate boundary samples and values received
        // while paused or stopped.
        notifyListeners(heartRateValue);
    }

    /**
     * The same accrual as addHeartRate, done under the lock, so elapsed time advances on reads
     * while ACTIVE; moving mHeartRateTimeLast forward keeps each span from being counted twice
     * however often this is called. Outside ACTIVE it returns the stored total.
     */
    public static long getTimeElapsed(Context context) {
        synchronized (mLock) {
            checkTimeElapsed(context);

            if (mWorkoutStatus == E_WORKOUT_STATUS.ACTIVE) {
                long heartRateTime = System.currentTimeMillis();

                long timeElapsed = mTimeElapsed;
                if (mStartTime > 0) {
                    timeElapsed += (heartRateTime - mStartTime);
                } else if (mHeartRateTimeLast > 0) {
                    timeElapsed += (heartRateTime - mHeartRateTimeLast);
                }

                mTimeElapsed = timeElapsed;

                mHeartRateTimeLast = heartRateTime;

                if (mStartTime > 0) {
                    mStartTime = 0;
                }
            }

            return mTimeElapsed;
        }
    }

    /**
     * Runs right after addHeartRate accrued time, so the time_elapsed read here adds only the
     * moments since. Each row also carries the current cumulative distance, battery level and
     * calories, so a workout's last row holds its latest totals, which the FromDb readers take.
     */
    private static void insert(Context context, int listIndex, int heartRateValue, long time, Location location, int[] hrv) {

        ContentValues values = new ContentValues();
        double latitude = 0;
        double longitude = 0;
        double altitude = 0;
        double speed = 0;

        // Without a location, lat, lng, altitude and speed are stored as 0, and that zero speed
        // also enters the max-speed scan.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            speed = location.getSpeed();
        }

        int estimatedCaloriesBurned = CaloriesHelper.getEstimatedCaloriesBurned(context);
        String rrValues = formatHrv(hrv);
        long timeElapsed = getTimeElapsed(context);
        int workoutId = getActiveWorkoutId(context);
        float totalDistanceFloat = getTotalDistance(context);

        values.put("workout_id", workoutId);
        values.put("lat", latitude);
        values.put("lng", longitude);
        values.put("altitude", altitude);
        values.put("speed", speed);
        values.put("total_distance", totalDistanceFloat);
        values.put("heart_rate", heartRateValue);
        values.put("time", time);
        values.put("battery_level", mBatteryLevel);
        values.put("calories", estimatedCaloriesBurned);
        values.put("rrval", rrValues);
        values.put("time_elapsed", timeElapsed);
        context.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
    }

    /**
     * Example: 3,725,000 ms is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05, while 65,000 ms
     * shows as 01:05; minutes and seconds are padded to two digits, hours and days are not and
     * appear only when above 0.
     */
    public static String formatTime(long milliseconds){
        StringBuilder sb = new StringBuilder();

        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        nf.setMaximumFractionDigits(3);

        int seconds = (int)(milliseconds/1000%60);
        int minutes = (int)(milliseconds/1000/60%60);
        int hours = (int)(milliseconds/1000/60/60%24);
        int days = (int)(milliseconds/1000/60/60/24);

        if( days > 0 ){
            sb.append(days);
            sb.append(":");
        }

        if( hours > 0 ){
            sb.append(hours);
            sb.append(":");
        }

        sb.append(nf.format(minutes));
        sb.append(":");
        sb.append(nf.format(seconds));

        return sb.toString();
    }

    /**
     * The index counts every stored sample, zero-rate rows included; an index at or past the size
     * gives 0, and callers must pass 0 or more.
     */
    public static int getHeartRateAt(Context context, int index) {
        int heartRateValue = 0;
        synchronized (mLock) {
            if (getHeartRateListSize(context) > index) {
                heartRateValue = mHeartRateList.get(index);
            }
        }
        return heartRateValue;
    }

    /**
     * An empty list gives 0, the same as a trailing zero-rate boundary sample.
     */
    public static int getLastHeartRate(Context context) {
        int heartRateValue = 0;

        int heartRateListSize = getHeartRateListSize(context);
        if (heartRateListSize > 0 && mHeartRateList != null) {
            heartRateValue = mHeartRateList.get(heartRateListSize - 1);
        }

        return heartRateValue;
    }

    public static int getHeartRateListSize(Context context) {
        int size = 0;
        synchronized (mLock) {
            checkHeartRateList(context);

            if (mHeartRateList != null) {
                size = mHeartRateList.size();
            }
        }
        return size;
    }

    /**
     * The active workout is checked against the in-memory list, zero-rate rows included; any other
     * id counts its data rows in the database.
     */
    public static boolean isHeartRateListNotEmpty(Context context, int workoutId){
        boolean notEmpty = false;

        //get current workout id
        int curWorkoutId = getActiveWorkoutId(context);
        if (workoutId == curWorkoutId) {
            synchronized (mLock) {
                checkHeartRateList(context);
                if (mHeartRateList != null && !mHeartRateList.isEmpty()) {
                    notEmpty = true;
                }
            }
        }
        else{
            //check selected workout id
            Cursor cursor = context.getContentResolver().query(BleContentProvider.DATA_CONTENT_URI,
                    new String[]{"count(*) AS count"},
                    "workout_id=?",
                    new String[]{String.valueOf(workoutId)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(0);

                if( count > 0 ){
                    notEmpty = true;
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        return notEmpty;
    }

    /**
     * May query the database through the max reload; 0 when no positive rate is stored.
     */
    public static int getMaxHeartRateValue(Context context) {
        int heartRateValue = 0;

        //check all heart rate values until finding max
        checkMaxHeartRateValue(context);

        synchronized (mLock) {
            heartRateValue = mMaxHeartRateValue;
        }

        return heartRateValue;
    }

    public static int getMinHeartRateValue(Context context) {
        int heartRateValue = 0;

        //check all heart rate values until finding min
        checkMinHeartRateValue(context);

        synchronized (mLock) {
            heartRateValue = mMinHeartRateValue;
        }

        return heartRateValue;
    }

    public static int getAvgHeartRateValue(Context context) {
        return getAvgHeartRateValue(context, getActiveWorkoutId(context));
    }

    /**
     * The active workout uses the running average kept by addHeartRate; any other id is computed
     * from the database on every call.
     */
    public static int getAvgHeartRateValue(Context context, int workoutId) {
        int avgHeartRateValue = 0;

        int curWorkoutId = getActiveWorkoutId(context);
        if (workoutId == curWorkoutId) {
            //check all heart rate values until finding avg
            checkAvgHeartRateValue(context);

            synchronized (mLock) {
                avgHeartRateValue = mAvgHeartRateValue;
            }
        }
        else{
            avgHeartRateValue = calculateAverageHeartRateValue(context, workoutId);
        }
        return avgHeartRateValue;
    }

    /**
     * Joins the RR values with single spaces, so {812, 790} becomes "812 790"; null gives an empty
     * string.
     */
    private static String formatHrv(int[] hrv) {
        String hrvString = "";
        if (hrv != null) {
            for (int i = 0; i < hrv.length; i++) {
                if (i > 0) {
                    hrvString += " ";
                }
                hrvString += String.valueOf(hrv[i]);
            }
        }
        return hrvString;
    }

    /**
     * Resets every cache to its not-loaded value, so each getter reloads from the database for
     * whatever id getActiveWorkoutId then returns; listeners then receive 0.
     */
    public static void clearHeartRateList(Context context) {
        synchronized (mLock) {
            mWorkoutStatus = E_WORKOUT_STATUS.STOPPED;
            mHeartRateList = null;
            mHeartRateTimeList = null;
            mMinHeartRateValue = -1;
            mMaxHeartRateValue = -1;
            mAvgHeartRateValue = -1;
            mSumHeartRateValue = -1;
            mNumberHeartRateValues = -1;
            mTimeElapsed = -1;
            mHeartRateTimeLast = -1;
            mTotalDistance = -1;
            mMaxSpeed = -1;
            mWorkoutStartTime = -1;
            mStartTime = -1;
        }

        notifyListeners(0);
    }

    /**
     * Runs on the caller's thread outside the lock; null entries are skipped.
     */
    private static void notifyListeners(int heartRateValue){
        Iterator<OnHeartRateChangeListener> iterator = mOnHeartRateChangeListenerHashMap.values().iterator();
        while( iterator.hasNext() ){
            OnHeartRateChangeListener listener = iterator.next();
            if( listener != null ){
                listener.onHeartRateChange(heartRateValue);
            }
        }
    }

    /**
     * checkHeartRateTimeList always leaves the list non-null, so the size check is enough; past
     * the end gives 0.
     */
    public static long getTimeAt(Context context, int index) {
        long time = 0;
        synchronized (mLock) {
            checkHeartRateTimeList(context);

            if (mHeartRateTimeList.size() > index) {
                time = mHeartRateTimeList.get(index);
            }
        }
        return time;
    }

    public static long getLastTime(Context context) {
        long time = 0;
        synchronized (mLock) {
            checkHeartRateTimeList(context);

            int size = mHeartRateTimeList.size();
            if (size > 0) {
                time = mHeartRateTimeList.get(size - 1);
            }
        }
        return time;
    }

    /**
     * Hue falls linearly from HUE_MAX at minHeartRate to HUE_MIN at maxHeartRate, then clamps.
     * With min 100 and max 180 the slope is -240 / 80 = -3 and the intercept 240 + 300 = 540, so
     * 140 gives hue 120, and 200 gives -60, clamped to 0.
     */
    public static int getMapLineColorForHeartRate(int heartRate, int minHeartRate, int maxHeartRate) {

        float hueM = 0.0f;
        float hueB = 0.0f;

        // linear hue mapping: HUE_MAX at the min rate down to HUE_MIN at the max rate
        hueM = (0 - HUE_MAX) / (maxHeartRate - minHeartRate);
        hueB = HUE_MAX - (minHeartRate * hueM);

        float hue = hueM * heartRate + hueB;

        if( hue < HUE_MIN ){
            hue = HUE_MIN;
        }
        else if(hue > HUE_MAX){
            hue = HUE_MAX;
        }

        // Full saturation and value, so only the hue varies: 240 is blue, 120 green and 0 red.
        int color = Color.HSVToColor(new float[]{hue,1f,1f});

        return color;
    }

    /**
     * A negative bound means open-ended: min -1 with max 114 gives the lessThanString resource, a
     * space and 114; min 171 with max -1 gives greaterThanString and 171; with both set, the
     * toString resource sits between them with spaces.
     */
    public static String formatZoneMinMax(Context context, int min, int max){
        String minMaxString = "";

        if (min < 0) {
            minMaxString = context.getResources()
                    .getString(R.string.lessThanString) + " ";
        } else if (max < 0) {
            minMaxString = context.getResources()
                    .getString(R.string.greaterThanString)+" ";
        }

        if (min >= 0) {
            minMaxString += String.valueOf(min);

            if (max >= 0) {
                minMaxString += " "+context.getResources()
                        .getString(R.string.toString)+" ";
            }
        }

        if (max >= 0) {
            minMaxString += String.valueOf(max);
        }
        return minMaxString;
    }

    /**
     * Hue bounds in degrees, as Color.HSVToColor takes them.
     */
    private static final float HUE_MAX = 240f;
    private static final float HUE_MIN = 0;

    /**
     * Used only by addHeartRate before incrementing, so the count continues from the stored rows.
     */
    private static void checkNumberHeartRateValues(Context context, int workoutId) {
        if (mNumberHeartRateValues < 0) {
            mNumberHeartRateValues = getNumberHeartRateValuesFromDb(context, workoutId);
        }
    }

    /**
     * Counts only rows above zero, like the in-memory count, so zero-rate status rows never move
     * the average.
     */
    private static long getNumberHeartRateValuesFromDb(Context context, int workoutId){
        long count = 0;

        Cursor cursor = context.getContentResolver().query(BleContentProvider.DATA_CONTENT_URI,
                new String[]{"count(*) AS count"},
                "workout_id=? AND heart_rate>0",
                new String[]{String.valueOf(workoutId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            // count(*) yields one row, so this reads it once.
            do {
                count = cursor.getInt(0);
            } while (false);
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    private static void checkSumHeartRateValue(Context context, int workoutId) {
        if (mSumHeartRateValue < 0) {
            mSumHeartRateValue = getSumHeartRateValueFromDb(context, workoutId);
        }
    }

    /**
     * Sums every row of the workout; zero-rate rows add nothing, so the sum pairs correctly with
     * the positive-only count.
     */
    private static long getSumHeartRateValueFromDb(Context context, int workoutId) {
        long sum = 0;

        Cursor cursor = context.getContentResolver().query(BleContentProvider.DATA_CONTENT_URI,
                new String[]{"sum(heart_rate)"},
                "workout_id=?",
                new String[]{String.valueOf(workoutId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                sum = cursor.getInt(0);
            } while (false);
        }

        if (cursor != null) {
            cursor.close();
        }

        return sum;
    }

    /**
     * getActiveWorkoutId runs before the assignment, so any reset it triggers cannot overwrite the
     * loaded value.
     */
    private static void checkMinHeartRateValue(Context context) {
        if (mMinHeartRateValue < 0) {
            mMinHeartRateValue = getMinHeartRateValueFromDb(context, getActiveWorkoutId(context));
        }
    }

    /**
     * Scans every row and keeps the smallest positive rate; 0 when none is positive. An empty
     * result leaves the loop at once.
     */
    public static int getMinHeartRateValueFromDb(Context context, int workoutId) {
        int min = 0;

		Cursor cursor = context.getContentResolver()
				.query(BleContentProvider.DATA_CONTENT_URI,
						BleSqliteDatabaseHelper.DATA_PROJECTION,
						"workout_id=?",
                        new String[]{String.valueOf(workoutId)},
                        null);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
				int heartRateValueColIndex = cursor
						.getColumnIndex("heart_rate");
				int heartRateValue = cursor.getInt(heartRateValueColIndex);

				if ((heartRateValue > 0) && ((heartRateValue < min) || (min <= 0))) {
					min = heartRateValue;
				}

				cursor.moveToNext();
			}

			cursor.close();
		}
		else{
			Log.e(LOGTAG, "checkMaxHeartRateValue() ERROR cursor is NULL");
		}

        return min;
    }

    private static void checkMaxHeartRateValue(Context context) {
        if (mMaxHeartRateValue < 0) {
            mMaxHeartRateValue = getMaxHeartRateValueFromDb(context, getActiveWorkoutId(context));
        }
    }

    /**
     * Scans every row and keeps the largest positive rate; 0 when none is positive.
     */
    public static int getMaxHeartRateValueFromDb(Context context, int workoutId) {
        int max = 0;

        Cursor cursor = context.getContentResolver()
                .query(BleContentProvider.DATA_CONTENT_URI,
                        BleSqliteDatabaseHelper.DATA_PROJECTION,
                        "workout_id=?",
                        new String[] {String.valueOf(workoutId)},
                        null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                int heartRateValueColIndex = cursor
                        .getColumnIndex("heart_rate");
                int heartRateValue = cursor.getInt(heartRateValueColIndex);

                if ((heartRateValue > 0) && (heartRateValue > max)) {
                    max = heartRateValue;
                }

                cursor.moveToNext();
            }

            cursor.close();
        }
        else{
            Log.e(LOGTAG, "checkMaxHeartRateValue() ERROR cursor is NULL");
        }

        return max;
    }

    /**
     * Builds the list from every row of the active workout, zero-rate rows included, in the order
     * the provider returns them. The id is looked up while building the query arguments, before
     * the new list is assigned, so a reset triggered by that lookup cannot discard it. A null
     * cursor still leaves an empty list, which stops reloads until the next reset.
     */
    private static void checkHeartRateList(Context context) {

        if (mHeartRateList == null) {
            Cursor cursor = context.getContentResolver()
                    .query(BleContentProvider.DATA_CONTENT_URI,
                            BleSqliteDatabaseHelper.DATA_PROJECTION,
                            "workout_id=?",
                            new String[] {String.valueOf(getActiveWorkoutId(context))},
                            null);

            mHeartRateList = new ArrayList<Integer>();

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                    int heartRateValueColIndex = cursor
                            .getColumnIndex("heart_rate");
                    int heartRateValue = cursor.getInt(heartRateValueColIndex);

                    mHeartRateList.add(heartRateValue);

                    cursor.moveToNext();
                }

                cursor.close();
            }
            else{
                Log.e(LOGTAG, "checkHeartRateList() ERROR cursor is NULL");
            }
        }
    }

    /**
     * Uses the same selection as the heart-rate list and no sort order, and addHeartRate appends
     * to both in step, so equal indexes pair a rate with its timestamp.
     */
    private static void checkHeartRateTimeList(Context context) {

        if (mHeartRateTimeList == null) {
            Cursor cursor = context.getContentResolver()
                    .query(BleContentProvider.DATA_CONTENT_URI,
                            BleSqliteDatabaseHelper.DATA_PROJECTION,
                            "workout_id=?",
                            new String[] {String.valueOf(getActiveWorkoutId(context))},
                            null);

            mHeartRateTimeList = new ArrayList<Long>();

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                    int heartRateTimeColIndex = cursor
                            .getColumnIndex("time");
                    long heartRateTime = cursor.getLong(heartRateTimeColIndex);

                    mHeartRateTimeList.add(heartRateTime);

                    cursor.moveToNext();
                }

                cursor.close();
            }
            else{
                Log.e(LOGTAG, "checkHeartRateTimeList() ERROR cursor is NULL");
            }
        }
    }

    /**
     * Resumes from the time_elapsed of the last stored row, which insert writes with every sample.
     */
    private static void checkTimeElapsed(Context context) {

        if (mTimeElapsed < 0) {
            mTimeElapsed = getTimeElapsedFromDb(context, getActiveWorkoutId(context));
        }
    }

    /**
     * Takes time_elapsed from the last row the provider returns; 0 when the workout has no rows.
     */
    public static long getTimeElapsedFromDb(Context context, int workoutId){
        long elapsedTime = 0;

        Cursor cursor = context.getContentResolver()
                .query(BleContentProvider.DATA_CONTENT_URI,
                        BleSqliteDatabaseHelper.DATA_PROJECTION,
                        "workout_id=?",
                        new String[] {String.valueOf(workoutId)},
                        null);

        if (cursor != null && cursor.moveToLast()) {
            int heartRateTimeElapsedColIndex =
                    cursor.getColumnIndex("time_elapsed");
            elapsedTime = cursor.getLong(heartRateTimeElapsedColIndex);

        }

        if (cursor != null) {
            cursor.close();
        }
        return elapsedTime;
    }

    private static void checkWorkoutStartTime(Context context){

        if( mWorkoutStartTime < 0 ){
            long workoutStartTime = 0;
            Cursor cursor = context.getContentResolver()
                    .query(BleContentProvider.WORKOUTS_CONTENT_URI,
                            BleSqliteDatabaseHelper.WORKOUTS_PROJECTION,
                            "_id=?",
                            new String[]{String.valueOf(getActiveWorkoutId(context))},
                            null);

            if (cursor != null && cursor.moveToFirst()) {
                int workoutTimeColIndex =
                        cursor.getColumnIndex("start_time");
                workoutStartTime = cursor.getLong(workoutTimeColIndex);
            }

            mWorkoutStartTime = workoutStartTime;

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A reload gives 0 for a workout without rows; setTotalDistance replaces it.
     */
    private static void checkTotalDistance(Context context){
        if( mTotalDistance < 0 ){
            mTotalDistance = getTotalDistanceFromDb(context, getActiveWorkoutId(context));
        }
    }

    /**
     * Reads total_distance from the last row, which insert filled from the cumulative value at
     * that moment.
     */
    public static float getTotalDistanceFromDb(Context context, int workoutId) {
        float totalDistanceFloat = 0f;

        Cursor cursor = context.getContentResolver()
                .query(BleContentProvider.DATA_CONTENT_URI,
                        BleSqliteDatabaseHelper.DATA_PROJECTION,
                        "workout_id=?",
                        new String[]{String.valueOf(workoutId)},
                        null);

        if (cursor != null && cursor.moveToLast()) {
            int totalDistanceColIndex =
                    cursor.getColumnIndex("total_distance");
            totalDistanceFloat = cursor.getFloat(totalDistanceColIndex);
        }

        if (cursor != null) {
            cursor.close();
        }

        return totalDistanceFloat;
    }

    /**
     * Scans every row for the highest speed; rows without a location hold 0, and a null cursor
     * leaves 0.
     */
    private static void checkMaxSpeed(Context context){
        if( mMaxSpeed < 0 ){

            Cursor cursor = context.getContentResolver()
                    .query(BleContentProvider.DATA_CONTENT_URI,
                            BleSqliteDatabaseHelper.DATA_PROJECTION,
                            "workout_id=?",
                            new String[] {String.valueOf(getActiveWorkoutId(context))},
                            null);

            mMaxSpeed = 0;

            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                    int speedColIndex = cursor
                            .getColumnIndex("speed");
                    float speed = cursor.getFloat(speedColIndex);

                    mMaxSpeed = Math.max(mMaxSpeed, speed);

                    cursor.moveToNext();
                }

                cursor.close();
            }
            else{
                Log.e(LOGTAG, "checkMaxSpeed() ERROR cursor is NULL");
            }
        }
    }

    /**
     * Computed from the database once per reset; after that addHeartRate keeps it current.
     */
    private static void checkAvgHeartRateValue(Context context) {
        if (mAvgHeartRateValue < 0) {
            mAvgHeartRateValue = calculateAverageHeartRateValue(context, getActiveWorkoutId(context));
        }
    }

    /**
     * Example: rows 0, 150, 0 and 170 give a sum of 320 over a positive-only count of 2, so the
     * average is 160; a count of 0 gives 0.
     */
    public static int calculateAverageHeartRateValue(Context context, int workoutId){
        int avg = 0;

        long sum = getSumHeartRateValueFromDb(context, workoutId);
        long count = getNumberHeartRateValuesFromDb(context, workoutId);

        if( count > 0 ){
            avg = (int)(sum/count);
        }

        return avg;
    }

    /**
     * Beat period in milliseconds: 75 bpm is 1 / 1.25 = 0.8 s, so 800; a rate of 0 or less returns
     * -1.
     */
    public static int convertHeartRateToPeriodMilliseconds(int heartRateValue){
        int period = -1;

        if( heartRateValue > 0 ) {
            float periodS = 1f / (heartRateValue / 60f);
            period = (int) (periodS * 1000);
        }

        return period;
    }

}
