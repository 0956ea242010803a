/*
 * Runs as a started background service that turns heart-rate readings from HeartRateUtil into
 * audio beats, vibrations, heart-rate zone alerts and an ongoing notification, and can also track
 * GPS location for distance, top speed and automatic pause and resume of the workout. onCreate
 * registers the service as a heart-rate listener, prepares the SoundPool, the haptic Launcher and
 * the Vibrator, and starts a 20 second connection timer. onStartCommand rereads the feedback
 * preferences and applies them. Each positive reading restarts that timer; if it runs out with no
 * new reading, handleDisconnect alerts the user, opens SetupActivity and stops the service. The
 * pulse loop and the zone alert loop run on their own threads, read the shared volatile rate, and
 * exit once onDestroy sets mIsWaitingToClose.
 */
package com.jalrador.ble.hrm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.immersion.uhl.Launcher;
import com.jalrador.ble.hrm.HeartRateUtil.E_WORKOUT_STATUS;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.ble.hrm.activities.SetupActivity;
import com.jalrador.htc.ble.hrm.R;

/**
 * Implements OnHeartRateChangeListener so that HeartRateUtil can push each new reading into
 * onHeartRateChange; the registration key is kept in mListenerKey so onDestroy can remove the
 * listener again.
 */
public class HeartBeatFeedbackService extends Service implements OnHeartRateChangeListener {
    private static final String LOGTAG = HeartBeatFeedbackService.class.getSimpleName();

    private static final String AUTO_PAUSE_TAG = " AUTO_PAUSE";

    /**
     * Gap in milliseconds between the two pulses of beepTwice and of vibrateTwice.
     */
    private static final int SOUND_BEEP_DELAY = 400;
    /**
     * Gap between each of the three disconnect beeps, so the sequence spans about 800 ms plus
     * playback time.
     */
    private static final int DISCONNECT_BEEP_DELAY = 400;

    /**
     * Time without a fix faster than AUTO_PAUSE_MIN_SPEED after which the timer's onFinish pauses
     * an active workout.
     */
    private static final int AUTO_PAUSE_TIMEOUT = 3000; // milliseconds
    /**
     * onTick does nothing for this timer, so the tick interval only paces the countdown and has no
     * visible effect.
     */
    private static final int AUTO_PAUSE_TICK = 1000; // milliseconds
    /**
     * Window in which a new reading must arrive; when it ends with no change in HeartRateUtil's
     * last-reading time, the connection is treated as lost.
     */
    private static final int CONNECTION_TIMEOUT = 20000; // milliseconds
    /**
     * Interval between repeated zone alerts. The alert loop waits it out in
     * ZONE_ALERT_THREAD_PAUSE slices, 10000 / 500 = 20 checks, so it can stop early.
     */
    private static final int ZONE_ALERT_THREAD_DELAY = 10000; // milliseconds

    /**
     * Compared with Location.getSpeed(), which is in metres per second. At or below this value a
     * fix never restarts the auto-pause timer.
     */
    private static final float AUTO_PAUSE_MIN_SPEED = 0.25f; // velocity

    /**
     * Created with the service on the main thread and used to post toasts from timer and worker
     * code, so they are shown on that thread.
     */
    private Handler mHandler = new Handler();

    private boolean mIsAudioHeartBeatEnabled;
    private boolean mIsHapticHeartBeatEnabled;
    /**
     * Stops a second pulse thread from being started. It is set before the thread starts and
     * cleared when the thread's loop exits.
     */
    private volatile boolean mIsHeartPulseThreadRunning;
    private boolean mIsNotificationsEnabled;

    private boolean mIsZoneAlertsAudioEnabled;
    private boolean mIsZoneAlertsHapticEnabled;
    private boolean mIsAutoPauseWorkoutEnabled;
    private boolean mIsLocationTrackingEnabled;
    /**
     * Same guard as mIsHeartPulseThreadRunning, for the zone alert loop.
     */
    private volatile boolean mIsZoneAlertThreadRunning;

    /**
     * Shutdown flag checked by both worker loops. onDestroy sets it to true and onCreate resets it
     * to false.
     */
    private volatile boolean mIsWaitingToClose;

    /**
     * Static so that the static getConnectionStatus can read it, and volatile because
     * onHeartRateChange writes it while the worker threads read it. Zero means no current reading.
     */
    private static volatile int mCurrentHeartRate;
    /**
     * Set by updateHeartRateZone and shown as the notification text and title.
     */
    private String mCurrentHeartRatePercentOfMax;
    private String mCurrentHeartRateZone;
    /**
     * HeartRateUtil's last-reading time, captured at each onHeartRateChange. The connection timer
     * compares this copy with the live value to detect silence.
     */
    private long mLastReceivedTime;
    /**
     * Zone bounds from preferences, read in onStartCommand. Both default to -1 when the preference
     * has never been saved.
     */
    private int mZoneAlertMinValue;
    private int mZoneAlertMaxValue;
    private int mListenerKey;
    /**
     * Alert state. onHeartRateChange starts the alert thread only while this is E_GOOD, so an
     * alert that is already running is not started twice.
     */
    private ZONE_ALERT_STATUS mZoneAlertStatus = ZONE_ALERT_STATUS.E_GOOD;

    private LocationListener mGPSLocationListener;
    private LocationManager mLocationManager;

    private AudioManager mAudioManager;

    private SoundPool mSoundPool;
    private int mSoundBeatId;
    private int mSoundBeepId;
    /**
     * Set by the load-complete callback the first time either sample finishes loading. beep and
     * startAudioHeartRate play only when it is true.
     */
    private boolean mSoundLoaded;

    /**
     * Stays null when the Launcher cannot be created. Every haptic call then falls back to the
     * Vibrator, and only if mHasVibrator is true.
     */
    private Launcher mHapticLauncher;

    private Vibrator mVibrator;
    private boolean mHasVibrator;

    private NotificationManager mNotificationManager;

    /**
     * Static connection flag for getConnectionStatus. Each positive reading sets it;
     * handleDisconnect and onDestroy clear it.
     */
    private static boolean mIsConnected;

    public static enum CONNECTION_STATUS {
        E_INITIALIZING,
        E_CONNECTED,
        E_DISCONNETED
    }

    private enum ZONE_ALERT_STATUS {
        E_UNDER,
        E_GOOD,
        E_OVER
    }

    /**
     * Vibrator patterns in milliseconds: the first entry is the delay before the motor turns on
     * and the second is how long it stays on. The repeat index -1 used with them plays each
     * pattern once.
     */
    private static final long[] VIB_DISCONNECT = new long[]{0, 1000};
    private static final long[] VIB_HR1 = new long[]{0, 100};
    private static final long[] VIB_HR2 = new long[]{0, 75};
    private static final long[] VIB_ZONE = new long[]{0, 150};

    /**
     * Delay between an audio beat and its haptic pulse. At 0, each Thread.sleep that uses it
     * returns at once.
     */
    private static final int SOUND_FEEL_DELAY = 0;
    private static final int ZONE_ALERT_THREAD_PAUSE = 500;

    /**
     * Status comes from the two static fields. A rate of 0 or less gives E_INITIALIZING whatever
     * mIsConnected is; a positive rate gives E_CONNECTED or E_DISCONNETED by the flag. For
     * example, rate 72 with the flag cleared gives E_DISCONNETED.
     */
    public static CONNECTION_STATUS getConnectionStatus() {
        CONNECTION_STATUS status = CONNECTION_STATUS.E_INITIALIZING;

        if (mCurrentHeartRate > 0) {
            if (mIsConnected)
                status = CONNECTION_STATUS.E_CONNECTED;
            else
                status = CONNECTION_STATUS.E_DISCONNETED;
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Allows up to two streams at once on the music stream, so a heart beat and a beep can
        // overlap.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        mSoundPool
                .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId,
                                               int status) {
                        mSoundLoaded = true;
                    }
                });
        // Loading is asynchronous. The ids are returned at once, but mSoundLoaded stays false
        // until a load completes, and playback is skipped until then.
        mSoundBeatId = mSoundPool.load(this, R.raw.beat, 1);
        mSoundBeepId = mSoundPool.load(this, R.raw.beep, 1);

        // Cleared so that the worker loops started later in this instance keep running until
        // onDestroy.
        mIsWaitingToClose = false;

        // Readings start arriving through onHeartRateChange from here on. The key is needed for
        // removeOnHeartRateChangeListener in onDestroy.
        mListenerKey = HeartRateUtil.addOnHeartRateChangeListener(this, this);

        // Link and class-definition errors are caught as well as runtime ones, since the haptic
        // library's native or Java parts may fail to load. After any failure mHapticLauncher stays
        // null.
        try {
            mHapticLauncher = new Launcher(this);
        } catch (RuntimeException sRuntimeException) {
            sRuntimeException.printStackTrace();
            Log.e(LOGTAG, "new Launcher() sRuntimeException", sRuntimeException);
        } catch (UnsatisfiedLinkError sUnsatisfiedLinkError) {
            sUnsatisfiedLinkError.printStackTrace();
            Log.e(LOGTAG, "new Launcher() sUnsatisfiedLinkError", sUnsatisfiedLinkError);
        } catch (NoClassDefFoundError sNoClassDefFoundError) {
            sNoClassDefFoundError.printStackTrace();
            Log.e(LOGTAG, "new Launcher() sNoClassDefFoundError", sNoClassDefFoundError);
        }

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Checked once here. The Vibrator fallbacks vibrate only when this is true.
        mHasVibrator = mVibrator.hasVibrator();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only onLocationChanged does any work; provider and status callbacks are ignored.
        mGPSLocationListener = new LocationListener() {
            public void onLocationChanged(Location pLocation) {
                handleLocationChange(pLocation);
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {

            }

            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };

        // Cancelling before start gives a fresh, full 20 second countdown. Every restart of both
        // timers in this class uses the same pair of calls.
        mConnectionCountDownTimer.cancel();

        mConnectionCountDownTimer.start();

    }

    /**
     * Adds distance and top speed only while the workout is active and a previous fix exists. It
     * then always stores the fix as the last location, broadcasts it, and passes the speed to
     * auto-pause.
     */
    private void handleLocationChange(Location pNewLocation) {
        // In metres per second, as Location reports it.
        float tMyCurrentSpeed = pNewLocation.getSpeed();
        E_WORKOUT_STATUS tWorkoutStatus = HeartRateUtil.getWorkoutStatus();

        if ((HeartRateUtil.mMyLastLocation != null)
                && (tWorkoutStatus == E_WORKOUT_STATUS.ACTIVE)) {

            // Distance in kilometres
            float tNewDistance = HeartRateUtil.mMyLastLocation
                    .distanceTo(pNewLocation) / 1000;

            // Example: a stored total of 2.5 km plus a 12 m step adds 0.012, giving 2.512 km.
            HeartRateUtil.setTotalDistance((HeartRateUtil
                    .getTotalDistance(this) + tNewDistance));

            if (pNewLocation != null
                    && (tMyCurrentSpeed > HeartRateUtil.getMaxSpeed(this)))
                HeartRateUtil
                        .setMaxSpeed(tMyCurrentSpeed);

        }

        // Stored even while the workout is paused, so the first step after resuming is measured
        // from the latest position rather than from where the pause began.
        HeartRateUtil.mMyLastLocation = pNewLocation;

        sendLocation(this, pNewLocation);

        // Uses the status read at the start of this call, so auto-pause sees the state the fix
        // arrived in.
        if (mIsAutoPauseWorkoutEnabled)
            processAutoPauseLocation(tMyCurrentSpeed, tWorkoutStatus);
    }

    /**
     * Lets other components ask for the last fix to be sent again without waiting for a new one.
     * Nothing is sent before the first fix.
     */
    public static void updateLocation(Context context) {
        if (HeartRateUtil.mMyLastLocation != null)
            sendLocation(context, HeartRateUtil.mMyLastLocation);
    }

    /**
     * setPackage limits the broadcast to this app's own receivers. Receivers must read each extra
     * with its type: double for LATITUDE, LONGITUDE and ALTITUDE, float for ACCURACY, BEARING and
     * SPEED, long for TIME and String for PROVIDER.
     */
    private static void sendLocation(Context context,
                                     Location pMyLastLocation) {
        Intent i = new Intent();
        i.setAction("LOCATION_JALRADOR_BLE");
        i.setPackage(context.getPackageName());
        i.putExtra("LATITUDE", pMyLastLocation.getLatitude());
        i.putExtra("LONGITUDE", pMyLastLocation.getLongitude());
        i.putExtra("ALTITUDE", pMyLastLocation.getAltitude());
        i.putExtra("ACCURACY", pMyLastLocation.getAccuracy());
        i.putExtra("BEARING", pMyLastLocation.getBearing());
        i.putExtra("PROVIDER", pMyLastLocation.getProvider());
        i.putExtra("SPEED", pMyLastLocation.getSpeed());
        i.putExtra("TIME", pMyLastLocation.getTime());
        context.sendBroadcast(i);
    }

    /**
     * While the workout is active, each fix faster than 0.25 m/s restarts the three second timer,
     * so the pause fires only after 3 s without such a fix. While it is paused, a fast fix resumes
     * it and restarts the timer so it can pause again. Other states are ignored. Example: fixes at
     * 1.2 m/s and then 0.1 m/s restart the timer once, and it pauses the workout about 3 s after
     * the first fix.
     */
    private void processAutoPauseLocation(float pMyCurrentSpeed,
                                          E_WORKOUT_STATUS pWorkoutStatus) {
        if (pWorkoutStatus == E_WORKOUT_STATUS.ACTIVE) {
            if (pMyCurrentSpeed > AUTO_PAUSE_MIN_SPEED) {
                mAutoPauseCountDownTimer.cancel();

                mAutoPauseCountDownTimer.start();
            }
        } else if (pMyCurrentSpeed > AUTO_PAUSE_MIN_SPEED
                && pWorkoutStatus == E_WORKOUT_STATUS.PAUSED) {
            autoResumeWorkout();

            mAutoPauseCountDownTimer.cancel();

            mAutoPauseCountDownTimer.start();
        }
    }

    /**
     * Asks for GPS fixes at most every 500 ms and only after at least 1 m of movement, so a runner
     * standing still gets few fixes and the auto-pause timer runs out on its own. Any exception,
     * including a permission failure, is logged and tracking stays off.
     */
    private void registerForGpsUpdates() {
        if (mIsLocationTrackingEnabled) {
            try {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 500L, 1f,
                        mGPSLocationListener);
            } catch (IllegalArgumentException sIllegalArgumentException) {
                Log.e("JPTEST",
                        "registerForGpsUpdates() ERROR IllegalArgumentException");
                sIllegalArgumentException.printStackTrace();
            } catch (Exception sException) {
                Log.e("JPTEST", "registerForGpsUpdates() ERROR Exception");
                sException.printStackTrace();
            }
        }
    }

    /**
     * Called when onStartCommand finds tracking disabled and again from onDestroy. An
     * IllegalArgumentException from removeUpdates is printed and swallowed.
     */
    private void unregisterForGpsUpdates() {
        if (mLocationManager != null && mGPSLocationListener != null) {
            try {
                mLocationManager.removeUpdates(mGPSLocationListener);
            } catch (IllegalArgumentException sIllegalArgumentException) {
                sIllegalArgumentException.printStackTrace();
            }
        }
    }

    /**
     * The interval equals the total time, so no tick falls before the end and only onFinish
     * matters.
     */
    private CountDownTimer mConnectionCountDownTimer = new CountDownTimer(
            CONNECTION_TIMEOUT, CONNECTION_TIMEOUT) {
        public void onTick(long millisUntilFinished) {
        }

        // Runs 20 s after the latest restart. If no reading has come in since then, the stored
        // time still matches HeartRateUtil's, and the service treats the sensor as lost.
        public void onFinish() {
            // No new heart rate received since the timer was started
            if (HeartRateUtil.getLastTime(HeartBeatFeedbackService.this) == mLastReceivedTime) {
                handleDisconnect();
            }
        }

    };

    /**
     * Restarted by fast fixes and in onStartCommand; the timer runs out after three seconds
     * without a restart.
     */
    private CountDownTimer mAutoPauseCountDownTimer = new CountDownTimer(
            AUTO_PAUSE_TIMEOUT, AUTO_PAUSE_TICK) {
        public void onTick(long millisUntilFinished) {
        }

        // Checks the status again at expiry, so a workout the user has already paused or stopped
        // is left alone.
        public void onFinish() {
            if (HeartRateUtil.getWorkoutStatus() == E_WORKOUT_STATUS.ACTIVE)
                autoPauseWorkout();
        }

    };

    /**
     * The toast is posted through mHandler and the status change is applied directly. If
     * auto-pause is off, the else branch only logs.
     */
    private void autoResumeWorkout() {
        if (mIsAutoPauseWorkoutEnabled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.autoResumeToastString),
                            Toast.LENGTH_LONG).show();
                }
            });

            HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.ACTIVE, false,
                    getApplicationContext());
        } else {
            Log.e(LOGTAG,
                    "ERROR! This should never happen :( "
                            + "autoResumeWorkout() called while mIsAutoPauseWorkoutEnabled is false!");
        }
    }

    /**
     * Mirror of autoResumeWorkout, but switches the status to PAUSED.
     */
    private void autoPauseWorkout() {
        if (mIsAutoPauseWorkoutEnabled) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.autoPauseToastString),
                            Toast.LENGTH_LONG).show();
                }
            });

            HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.PAUSED, false,
                    getApplicationContext());
        } else {
            Log.e(LOGTAG,
                    "ERROR! This should never happen :( "
                            + "autoPauseWorkout() called while mIsAutoPauseWorkoutEnabled is false!");
        }
    }

    /**
     * Runs when the connection timer ends with no new reading, on the timer's thread.
     */
    private void handleDisconnect() {
        // Captured before anything changes, because SetupActivity gets it as the IsReconnect
        // extra.
        boolean tWorkoutWasActive = (HeartRateUtil.getWorkoutStatus() == E_WORKOUT_STATUS.ACTIVE);

        mIsConnected = false;

        // Pushes a zero reading through HeartRateUtil, so the rest of the app sees the rate drop
        // to 0.
        HeartRateUtil.addHeartRate(this, 0, null);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.connectionLostString),
                        Toast.LENGTH_LONG).show();
            }
        });

        // A haptic effect from the Launcher when available, otherwise a one second vibration from
        // VIB_DISCONNECT.
        if (mHapticLauncher != null) {
            try {
                mHapticLauncher.play(54);
            } catch (RuntimeException sRuntimeException) {
                Log.e(LOGTAG, "mHapticLauncher.play() sRuntimeException",
                        sRuntimeException);
            }
        } else if (mHasVibrator) {
            mVibrator.vibrate(VIB_DISCONNECT, -1);
        }

        // Three beeps 400 ms apart, played on a separate thread so the sleeps do not block the
        // caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                beep();

                try {
                    Thread.sleep(DISCONNECT_BEEP_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                beep();

                try {
                    Thread.sleep(DISCONNECT_BEEP_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                beep();
            }
        }).start();

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        // CLEAR_TOP brings an existing SetupActivity forward and removes the activities above it.
        Intent disconnect = new Intent(getApplicationContext(),
                SetupActivity.class);
        disconnect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        disconnect.putExtra("IsReconnect", tWorkoutWasActive);
        startActivity(disconnect);

        // onDestroy then runs and performs the rest of the cleanup, including pausing an active
        // workout.
        stopSelf();
    }

    /**
     * Runs on every startService call and rereads every preference, so new settings apply the next
     * time the service is started. The intent is not used, so the null intent a sticky restart
     * delivers is not a problem.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIsZoneAlertsAudioEnabled = getZoneAlertsAudioEnabled();

        mIsZoneAlertsHapticEnabled = getZoneAlertsHapticEnabled();

        mZoneAlertMinValue = getZoneAlertsMinValue();

        mZoneAlertMaxValue = getZoneAlertsMaxValue();

        mIsAutoPauseWorkoutEnabled = getAutoPauseWorkoutEnabled();

        mIsLocationTrackingEnabled = getLocationTrackingEnabled();

        mIsHapticHeartBeatEnabled = getHapticHeartBeatEnabled();

        mIsAudioHeartBeatEnabled = getAudioHeartBeatEnabled();

        mIsNotificationsEnabled = getNotificationsEnabled();

        // Id 0 is the id updateNotification posts with, so turning notifications off removes any
        // notification already shown.
        if (!mIsNotificationsEnabled)
            mNotificationManager.cancel(0);

        if (mIsLocationTrackingEnabled)
            registerForGpsUpdates();
        else
            unregisterForGpsUpdates();

        // Starts the countdown at once, so an active workout with no fast fix is paused after 3 s
        // even before the first GPS fix arrives.
        if (mIsAutoPauseWorkoutEnabled) {
            mAutoPauseCountDownTimer.cancel();

            mAutoPauseCountDownTimer.start();
        }

        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    /**
     * Started only; binding is not supported, so this returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets mIsWaitingToClose first so both loops exit at their next check. A sleeping loop
     * finishes its current sleep first; the zone loop checks every 500 ms.
     */
    @Override
    public void onDestroy() {
        mIsWaitingToClose = true;

        mIsConnected = false;

        // An active workout is switched to paused; every other status is left as it is.
        if (HeartRateUtil.getWorkoutStatus() == E_WORKOUT_STATUS.ACTIVE)
            HeartRateUtil.setWorkoutStatus(E_WORKOUT_STATUS.PAUSED, false,
                    this);

        // Publishes a zero reading through HeartRateUtil before the listener is removed.
        HeartRateUtil.addHeartRate(this, 0, null);

        HeartRateUtil.removeOnHeartRateChangeListener(mListenerKey);

        mNotificationManager.cancel(0);

        mAutoPauseCountDownTimer.cancel();

        mConnectionCountDownTimer.cancel();

        // mCurrentHeartRate and mIsConnected are static and outlive this instance, so they are
        // reset here; otherwise getConnectionStatus would keep reporting the old rate.
        mCurrentHeartRate = 0;

        mZoneAlertStatus = ZONE_ALERT_STATUS.E_GOOD;

        // Cleared before release so that later beat or beep calls take the not-loaded branch
        // instead of using the released pool.
        mSoundLoaded = false;

        mSoundPool.release();

        unregisterForGpsUpdates();

        super.onDestroy();
    }

    /**
     * Each getter reads the default shared preferences. Boolean settings default to false, so
     * every feedback feature stays off until its setting has been saved.
     */
    private boolean getZoneAlertsAudioEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "ZONE_ALERTS_AUDIO_ENABLED", false);
    }

    private boolean getZoneAlertsHapticEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "ZONE_ALERTS_HAPTIC_ENABLED", false);
    }

    /**
     * Returns -1 when the preference is unset; see mZoneAlertMinValue.
     */
    private int getZoneAlertsMinValue() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("ZONE_ALERTS_MIN_VALUE", -1);
    }

    private int getZoneAlertsMaxValue() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("ZONE_ALERTS_MAX_VALUE", -1);
    }

    private boolean getAutoPauseWorkoutEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "AUTO_PAUSE_WORKOUT_ENABLED", false);
    }

    private boolean getLocationTrackingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "LOCATION_TRACKING_ENABLED", false);
    }

    private boolean getHapticHeartBeatEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "HAPTIC_HEART_BEAT_ENABLED", false);
    }

    private boolean getAudioHeartBeatEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "AUDIO_HEART_BEAT_ENABLED", false);
    }

    private boolean getNotificationsEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "NOTIFICATIONS_ENABLED", false);
    }

    /**
     * Volume is the music stream's current level as a fraction of its maximum, used for both
     * channels. For example, level 9 of 15 gives 0.6. The sample plays at priority 1, with no loop
     * and at normal rate.
     */
    private void startAudioHeartRate() {
        float tCurrentVolume = (float) mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC)
                / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (mSoundLoaded) {
            mSoundPool.play(mSoundBeatId, tCurrentVolume, tCurrentVolume, 1, 0,
                    1.0f);
        } else
            Log.e(LOGTAG, "ERROR sound not loaded yet");
    }

    /**
     * First pulse of each beat: a Launcher effect when available, otherwise the 100 ms VIB_HR1
     * vibration.
     */
    private void startHapticHeartRate1() {
        if (mHapticLauncher != null) {
            try {
                mHapticLauncher.play(10);
            } catch (RuntimeException sRuntimeException) {
                Log.e(LOGTAG, "mHapticLauncher.play() sRuntimeException",
                        sRuntimeException);
            }
        } else if (mHasVibrator) {
            mVibrator.vibrate(VIB_HR1, -1);
        }
    }

    /**
     * Second pulse of each beat, with the shorter 75 ms VIB_HR2 vibration as the fallback.
     */
    private void startHapticHeartRate2() {
        if (mHapticLauncher != null) {
            try {
                mHapticLauncher.play(11);
            } catch (RuntimeException sRuntimeException) {
                Log.e(LOGTAG, "mHapticLauncher.play() sRuntimeException",
                        sRuntimeException);
            }
        } else if (mHasVibrator) {
            mVibrator.vibrate(VIB_HR2, -1);
        }
    }

    /**
     * Starts at most one pulse thread, which then reads mCurrentHeartRate on every cycle. The
     * argument only triggers the start, and later rate changes are picked up by the running loop.
     */
    private void updateHeartPulse(final int pNewHeartRate) {
        if (!mIsHeartPulseThreadRunning) {
            mIsHeartPulseThreadRunning = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only mIsWaitingToClose ends the loop, so once started it runs until
                    // onDestroy, even while the rate is zero.
                    while (!mIsWaitingToClose) {
                        final int tHeartBeatPeriodOne;
                        int tHeartBeatPeriodTwo;
                        int tSleepTime;

                        // Read fresh on each cycle, so a new rate changes the rhythm from the next
                        // beat.
                        tHeartBeatPeriodOne = HeartRateUtil
                                .convertHeartRateToPeriodMilliseconds(mCurrentHeartRate);

                        // When the period is 0 or less, no beat is played and the else branch uses
                        // 1000 ms, so the loop idles for 750 ms before checking again.
                        if (tHeartBeatPeriodOne > 0) {
                            if (mIsAudioHeartBeatEnabled)
                                startAudioHeartRate();

                            try {
                                Thread.sleep(SOUND_FEEL_DELAY);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (mIsHapticHeartBeatEnabled)
                                startHapticHeartRate1();

                            // Each beat has two pulses: the second starts a quarter period after
                            // the first, and the remaining three quarters pass after it. Example:
                            // an 800 ms period gives 200 ms, then 600 ms, so one cycle takes about
                            // 800 ms plus playback time.
                            tSleepTime = tHeartBeatPeriodOne / 4
                                    - SOUND_FEEL_DELAY;

                            if (tSleepTime > 0) {
                                try {
                                    Thread.sleep(tSleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (mIsAudioHeartBeatEnabled)
                                startAudioHeartRate();

                            try {
                                Thread.sleep(SOUND_FEEL_DELAY);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (mIsHapticHeartBeatEnabled)
                                startHapticHeartRate2();

                            tHeartBeatPeriodTwo = tHeartBeatPeriodOne;
                        } else {
                            tHeartBeatPeriodTwo = 1000;
                        }

                        // SOUND_FEEL_DELAY is subtracted so each of the two sleeps in a cycle
                        // makes up for the sleep before it.
                        tSleepTime = tHeartBeatPeriodTwo * 3 / 4 - SOUND_FEEL_DELAY;
                        if (tSleepTime > 0) {
                            try {
                                Thread.sleep(tSleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Cleared when the loop exits, so a later call to updateHeartPulse could start
                    // a new thread.
                    mIsHeartPulseThreadRunning = false;
                }
            }).start();
        }
    }

    /**
     * Repeats an alert every 10 s while the rate stays outside the bounds during an active
     * workout. The loop ends when the workout stops being active, when the rate returns to range,
     * or at shutdown.
     */
    private void startZoneAlertThread() {
        if (!mIsZoneAlertThreadRunning) {
            mIsZoneAlertThreadRunning = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!mIsWaitingToClose) {
                        // Copied once so that both comparisons in this pass use the same value.
                        int tCurrentHeartRate = mCurrentHeartRate;
                        E_WORKOUT_STATUS tWorkoutStatus = HeartRateUtil
                                .getWorkoutStatus();

                        // Resets to E_GOOD so that, after the workout resumes, the next
                        // out-of-range reading can start a new alert thread.
                        if (tWorkoutStatus != E_WORKOUT_STATUS.ACTIVE) {
                            mZoneAlertStatus = ZONE_ALERT_STATUS.E_GOOD;

                            break;
                        }

                        // Low is checked first, and a rate equal to either bound counts as in the
                        // zone. With min 120 and max 160: 110 alerts low, 165 alerts high, and 120
                        // ends the loop.
                        if (tCurrentHeartRate < mZoneAlertMinValue)
                            handleZoneAlertLow();
                        else if (tCurrentHeartRate > mZoneAlertMaxValue)
                            handleZoneAlertHigh();
                        else {
                            handleZoneAlertInTheZone();

                            break;
                        }

                        // Waits the 10 s in 20 slices of 500 ms, so shutdown or a return to range
                        // cuts the wait short.
                        for (int tIndex = 0; tIndex < ZONE_ALERT_THREAD_DELAY
                                / ZONE_ALERT_THREAD_PAUSE; tIndex++) {
                            try {
                                Thread.sleep(ZONE_ALERT_THREAD_PAUSE);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // After this break the outer loop checks mIsWaitingToClose again; if
                            // the rate is still in range, it leaves through
                            // handleZoneAlertInTheZone.
                            if (mIsWaitingToClose
                                    || (mCurrentHeartRate > mZoneAlertMinValue && mCurrentHeartRate < mZoneAlertMaxValue)) {
                                mZoneAlertStatus = ZONE_ALERT_STATUS.E_GOOD;

                                break;
                            }
                        }
                    }

                    // Cleared on exit so that onHeartRateChange can start a new alert thread
                    // later.
                    mIsZoneAlertThreadRunning = false;
                }
            }).start();
        }
    }

    /**
     * Under the zone: two vibrations and two beeps, each only if its setting is on.
     */
    private void handleZoneAlertLow() {
        mZoneAlertStatus = ZONE_ALERT_STATUS.E_UNDER;

        if (mIsZoneAlertsHapticEnabled) {
            vibrateTwice();
        }

        if (mIsZoneAlertsAudioEnabled) {
            beepTwice();
        }
    }

    /**
     * Over the zone: one vibration and one beep, against two for under, so the count tells the two
     * cases apart.
     */
    private void handleZoneAlertHigh() {
        mZoneAlertStatus = ZONE_ALERT_STATUS.E_OVER;

        if (mIsZoneAlertsHapticEnabled) {
            vibrateOnce();
        }

        if (mIsZoneAlertsAudioEnabled) {
            beepOnce();
        }
    }

    private void handleZoneAlertInTheZone() {
        mZoneAlertStatus = ZONE_ALERT_STATUS.E_GOOD;
    }

    /**
     * Runs on its own thread so the vibration does not delay the zone loop's wait.
     */
    private void vibrateOnce() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SOUND_FEEL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                zoneVibrate();
            }
        }).start();
    }

    /**
     * Two zone vibrations 400 ms apart on a separate thread, leaving the zone loop's 10 s timing
     * unchanged.
     */
    private void vibrateTwice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(SOUND_FEEL_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                zoneVibrate();

                try {
                    Thread.sleep(SOUND_BEEP_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                zoneVibrate();
            }
        }).start();
    }

    /**
     * A Launcher effect when available, otherwise the 150 ms VIB_ZONE pattern.
     */
    private void zoneVibrate() {
        if (mHapticLauncher != null) {
            try {
                mHapticLauncher.play(6);
                mHapticLauncher.play(6);
            } catch (RuntimeException sRuntimeException) {
                Log.e(LOGTAG, "mHapticLauncher.play() sRuntimeException",
                        sRuntimeException);
            }
        } else if (mHasVibrator) {
            mVibrator.vibrate(VIB_ZONE, -1);
            mVibrator.vibrate(VIB_ZONE, -1);
        }
    }

    /**
     * Plays on its own thread, in the same way as beepTwice.
     */
    private void beepOnce() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                beep();
            }
        }).start();
    }

    /**
     * Two beeps 400 ms apart on a separate thread so the sleep does not hold up the zone loop.
     */
    private void beepTwice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                beep();

                try {
                    Thread.sleep(SOUND_BEEP_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                beep();
            }
        }).start();
    }

    /**
     * Same volume scaling as startAudioHeartRate, but plays the beep sample.
     */
    private void beep() {
        float tCurrentVolume = (float) mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC)
                / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (mSoundLoaded) {
            mSoundPool.play(mSoundBeepId, tCurrentVolume, tCurrentVolume, 1, 0,
                    1.0f);
        } else
            Log.e(LOGTAG, "ERROR sound not loaded yet");
    }

    /**
     * Entry point for every reading. The timestamp is refreshed for each reading, but only
     * positive ones mark the link connected and restart the connection timer, so a run of zero
     * readings still lets the timer expire.
     */
    @Override
    public void onHeartRateChange(final int pNewHeartRate) {
        mLastReceivedTime = HeartRateUtil.getLastTime(this);
        if (pNewHeartRate > 0) {
            mIsConnected = true;
            mConnectionCountDownTimer.cancel();

            mConnectionCountDownTimer.start();
        }

        // The steps below run only when the rate changes, so repeated identical readings leave the
        // pulse thread, the notification and the alerts alone.
        int lastHeartRate = mCurrentHeartRate;

        mCurrentHeartRate = pNewHeartRate;

        if (mCurrentHeartRate != lastHeartRate) {
            // The first change starts the pulse thread; later calls return at once because the
            // thread is already running.
            updateHeartPulse(mCurrentHeartRate);

            if (mIsNotificationsEnabled) {
                // Must run before updateNotification, which reads the zone and percent fields that
                // this sets.
                updateHeartRateZone(pNewHeartRate);

                updateNotification();
            }

            // An alert thread starts only when the workout is active, no alert is in progress and
            // the rate is strictly outside the bounds.
            if (HeartRateUtil.getWorkoutStatus() == E_WORKOUT_STATUS.ACTIVE) {
                if (mZoneAlertStatus == ZONE_ALERT_STATUS.E_GOOD) {
                    if ((pNewHeartRate < mZoneAlertMinValue)
                            || (pNewHeartRate > mZoneAlertMaxValue)) {
                        startZoneAlertThread();
                    }
                }
            }
        }
    }

    /**
     * Posts or replaces notification id 0. It is ongoing and not auto-cancelled, so it stays until
     * onStartCommand or onDestroy cancels it. Tapping it opens MainActivity, with SINGLE_TOP and
     * CLEAR_TOP reusing an existing instance.
     */
    private void updateNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, 0);

        Notification n = new Notification.Builder(this)
                .setContentTitle(mCurrentHeartRateZone)
                .setContentText(
                        mCurrentHeartRatePercentOfMax + "% of maximum heart rate")
                .setSmallIcon(getSmIcon()).setContentIntent(pendingIntent)
                .setAutoCancel(false).setOngoing(true).build();

        mNotificationManager.notify(0, n);
    }

    /**
     * Tests the bands in rising order and takes the first match. The first band starts at 0, each
     * later band starts at the previous band's upper bound, and a rate past the last band gets the
     * max description.
     */
    private void updateHeartRateZone(int pNewHeartRate) {
        Resources tResources = getResources();

        mCurrentHeartRatePercentOfMax = HeartRateUtil.getMaxPercent(this,
                pNewHeartRate);

        if (HeartRateUtil.isHRZ(this, .00f, HeartRateUtil.HRZ_0_MAX, pNewHeartRate)) {
            mCurrentHeartRateZone = tResources.getString(R.string.zone0Desc);
        } else if (HeartRateUtil.isHRZ(this, HeartRateUtil.HRZ_0_MAX, HeartRateUtil.HRZ_1_MAX, pNewHeartRate)) {
            mCurrentHeartRateZone = tResources.getString(R.string.zone1Desc);
        } else if (HeartRateUtil.isHRZ(this, HeartRateUtil.HRZ_1_MAX, HeartRateUtil.HRZ_2_MAX, pNewHeartRate)) {
            mCurrentHeartRateZone = tResources.getString(R.string.zone2Desc);
        } else if (HeartRateUtil.isHRZ(this, HeartRateUtil.HRZ_2_MAX, HeartRateUtil.HRZ_3_MAX, pNewHeartRate)) {
            mCurrentHeartRateZone = tResources.getString(R.string.zone3Desc);
        } else if (HeartRateUtil.isHRZ(this, HeartRateUtil.HRZ_3_MAX, HeartRateUtil.HRZ_4_MAX, pNewHeartRate)) {
            mCurrentHeartRateZone = tResources.getString(R.string.zone4Desc);
        } else if (HeartRateUtil.isHRZ(this, HeartRateUtil.HRZ_4_MAX, HeartRateUtil.HRZ_5_MAX, pNewHeartRate)) {
            mCurrentHeartRateZone = tResources.getString(R.string.zone5Desc);
        } else {
            mCurrentHeartRateZone = tResources.getString(R.string.zoneMaxDesc);
        }
    }

    // Icon showing the current heart rate; i_max above 220
    private int getSmIcon() {
        int tIconId = R.drawable.i_max;

        // Each rate from 25 to 220 maps to the drawable with the same number. Any other rate keeps
        // the default until the check below.
        switch (mCurrentHeartRate) {
            case 25:
                tIconId = R.drawable.i_25;
                break;
            case 26:
                tIconId = R.drawable.i_26;
                break;
            case 27:
                tIconId = R.drawable.i_27;
                break;
            case 28:
                tIconId = R.drawable.i_28;
                break;
            case 29:
                tIconId = R.drawable.i_29;
                break;
            case 30:
                tIconId = R.drawable.i_30;
                break;
            case 31:
                tIconId = R.drawable.i_31;
                break;
            case 32:
                tIconId = R.drawable.i_32;
                break;
            case 33:
                tIconId = R.drawable.i_33;
                break;
            case 34:
                tIconId = R.drawable.i_34;
                break;
            case 35:
                tIconId = R.drawable.i_35;
                break;
            case 36:
                tIconId = R.drawable.i_36;
                break;
            case 37:
                tIconId = R.drawable.i_37;
                break;
            case 38:
                tIconId = R.drawable.i_38;
                break;
            case 39:
                tIconId = R.drawable.i_39;
                break;
            case 40:
                tIconId = R.drawable.i_40;
                break;
            case 41:
                tIconId = R.drawable.i_41;
                break;
            case 42:
                tIconId = R.drawable.i_42;
                break;
            case 43:
                tIconId = R.drawable.i_43;
                break;
            case 44:
                tIconId = R.drawable.i_44;
                break;
            case 45:
                tIconId = R.drawable.i_45;
                break;
            case 46:
                tIconId = R.drawable.i_46;
                break;
            case 47:
                tIconId = R.drawable.i_47;
                break;
            case 48:
                tIconId = R.drawable.i_48;
                break;
            case 49:
                tIconId = R.drawable.i_49;
                break;
            case 50:
                tIconId = R.drawable.i_50;
                break;
            case 51:
                tIconId = R.drawable.i_51;
                break;
            case 52:
                tIconId = R.drawable.i_52;
                break;
            case 53:
                tIconId = R.drawable.i_53;
                break;
            case 54:
                tIconId = R.drawable.i_54;
                break;
            case 55:
                tIconId = R.drawable.i_55;
                break;
            case 56:
                tIconId = R.drawable.i_56;
                break;
            case 57:
                tIconId = R.drawable.i_57;
                break;
            case 58:
                tIconId = R.drawable.i_58;
                break;
            case 59:
                tIconId = R.drawable.i_59;
                break;
            case 60:
                tIconId = R.drawable.i_60;
                break;
            case 61:
                tIconId = R.drawable.i_61;
                break;
            case 62:
                tIconId = R.drawable.i_62;
                break;
            case 63:
                tIconId = R.drawable.i_63;
                break;
            case 64:
                tIconId = R.drawable.i_64;
                break;
            case 65:
                tIconId = R.drawable.i_65;
                break;
            case 66:
                tIconId = R.drawable.i_66;
                break;
            case 67:
                tIconId = R.drawable.i_67;
                break;
            case 68:
                tIconId = R.drawable.i_68;
                break;
            case 69:
                tIconId = R.drawable.i_69;
                break;
            case 70:
                tIconId = R.drawable.i_70;
                break;
            case 71:
                tIconId = R.drawable.i_71;
                break;
            case 72:
                tIconId = R.drawable.i_72;
                break;
            case 73:
                tIconId = R.drawable.i_73;
                break;
            case 74:
                tIconId = R.drawable.i_74;
                break;
            case 75:
                tIconId = R.drawable.i_75;
                break;
            case 76:
                tIconId = R.drawable.i_76;
                break;
            case 77:
                tIconId = R.drawable.i_77;
                break;
            case 78:
                tIconId = R.drawable.i_78;
                break;
            case 79:
                tIconId = R.drawable.i_79;
                break;
            case 80:
                tIconId = R.drawable.i_80;
                break;
            case 81:
                tIconId = R.drawable.i_81;
                break;
            case 82:
                tIconId = R.drawable.i_82;
                break;
            case 83:
                tIconId = R.drawable.i_83;
                break;
            case 84:
                tIconId = R.drawable.i_84;
                break;
            case 85:
                tIconId = R.drawable.i_85;
                break;
            case 86:
                tIconId = R.drawable.i_86;
                break;
            case 87:
                tIconId = R.drawable.i_87;
                break;
            case 88:
                tIconId = R.drawable.i_88;
                break;
            case 89:
                tIconId = R.drawable.i_89;
                break;
            case 90:
                tIconId = R.drawable.i_90;
                break;
            case 91:
                tIconId = R.drawable.i_91;
                break;
            case 92:
                tIconId = R.drawable.i_92;
                break;
            case 93:
                tIconId = R.drawable.i_93;
                break;
            case 94:
                tIconId = R.drawable.i_94;
                break;
            case 95:
                tIconId = R.drawable.i_95;
                break;
            case 96:
                tIconId = R.drawable.i_96;
                break;
            case 97:
                tIconId = R.drawable.i_97;
                break;
            case 98:
                tIconId = R.drawable.i_98;
                break;
            case 99:
                tIconId = R.drawable.i_99;
                break;
            case 100:
                tIconId = R.drawable.i_100;
                break;
            case 101:
                tIconId = R.drawable.i_101;
                break;
            case 102:
                tIconId = R.drawable.i_102;
                break;
            case 103:
                tIconId = R.drawable.i_103;
                break;
            case 104:
                tIconId = R.drawable.i_104;
                break;
            case 105:
                tIconId = R.drawable.i_105;
                break;
            case 106:
                tIconId = R.drawable.i_106;
                break;
            case 107:
                tIconId = R.drawable.i_107;
                break;
            case 108:
                tIconId = R.drawable.i_108;
                break;
            case 109:
                tIconId = R.drawable.i_109;
                break;
            case 110:
                tIconId = R.drawable.i_110;
                break;
            case 111:
                tIconId = R.drawable.i_111;
                break;
            case 112:
                tIconId = R.drawable.i_112;
                break;
            case 113:
                tIconId = R.drawable.i_113;
                break;
            case 114:
                tIconId = R.drawable.i_114;
                break;
            case 115:
                tIconId = R.drawable.i_115;
                break;
            case 116:
                tIconId = R.drawable.i_116;
                break;
            case 117:
                tIconId = R.drawable.i_117;
                break;
            case 118:
                tIconId = R.drawable.i_118;
                break;
            case 119:
                tIconId = R.drawable.i_119;
                break;
            case 120:
                tIconId = R.drawable.i_120;
                break;
            case 121:
                tIconId = R.drawable.i_121;
                break;
            case 122:
                tIconId = R.drawable.i_122;
                break;
            case 123:
                tIconId = R.drawable.i_123;
                break;
            case 124:
                tIconId = R.drawable.i_124;
                break;
            case 125:
                tIconId = R.drawable.i_125;
                break;
            case 126:
                tIconId = R.drawable.i_126;
                break;
            case 127:
                tIconId = R.drawable.i_127;
                break;
            case 128:
                tIconId = R.drawable.i_128;
                break;
            case 129:
                tIconId = R.drawable.i_129;
                break;
            case 130:
                tIconId = R.drawable.i_130;
                break;
            case 131:
                tIconId = R.drawable.i_131;
                break;
            case 132:
                tIconId = R.drawable.i_132;
                break;
            case 133:
                tIconId = R.drawable.i_133;
                break;
            case 134:
                tIconId = R.drawable.i_134;
                break;
            case 135:
                tIconId = R.drawable.i_135;
                break;
            case 136:
                tIconId = R.drawable.i_136;
                break;
            case 137:
                tIconId = R.drawable.i_137;
                break;
            case 138:
                tIconId = R.drawable.i_138;
                break;
            case 139:
                tIconId = R.drawable.i_139;
                break;
            case 140:
                tIconId = R.drawable.i_140;
                break;
            case 141:
                tIconId = R.drawable.i_141;
                break;
            case 142:
                tIconId = R.drawable.i_142;
                break;
            case 143:
                tIconId = R.drawable.i_143;
                break;
            case 144:
                tIconId = R.drawable.i_144;
                break;
            case 145:
                tIconId = R.drawable.i_145;
                break;
            case 146:
                tIconId = R.drawable.i_146;
                break;
            case 147:
                tIconId = R.drawable.i_147;
                break;
            case 148:
                tIconId = R.drawable.i_148;
                break;
            case 149:
                tIconId = R.drawable.i_149;
                break;
            case 150:
                tIconId = R.drawable.i_150;
                break;
            case 151:
                tIconId = R.drawable.i_151;
                break;
            case 152:
                tIconId = R.drawable.i_152;
                break;
            case 153:
                tIconId = R.drawable.i_153;
                break;
            case 154:
                tIconId = R.drawable.i_154;
                break;
            case 155:
                tIconId = R.drawable.i_155;
                break;
            case 156:
                tIconId = R.drawable.i_156;
                break;
            case 157:
                tIconId = R.drawable.i_157;
                break;
            case 158:
                tIconId = R.drawable.i_158;
                break;
            case 159:
                tIconId = R.drawable.i_159;
                break;
            case 160:
                tIconId = R.drawable.i_160;
                break;
            case 161:
                tIconId = R.drawable.i_161;
                break;
            case 162:
                tIconId = R.drawable.i_162;
                break;
            case 163:
                tIconId = R.drawable.i_163;
                break;
            case 164:
                tIconId = R.drawable.i_164;
                break;
            case 165:
                tIconId = R.drawable.i_165;
                break;
            case 166:
                tIconId = R.drawable.i_166;
                break;
            case 167:
                tIconId = R.drawable.i_167;
                break;
            case 168:
                tIconId = R.drawable.i_168;
                break;
            case 169:
                tIconId = R.drawable.i_169;
                break;
            case 170:
                tIconId = R.drawable.i_170;
                break;
            case 171:
                tIconId = R.drawable.i_171;
                break;
            case 172:
                tIconId = R.drawable.i_172;
                break;
            case 173:
                tIconId = R.drawable.i_173;
                break;
            case 174:
                tIconId = R.drawable.i_174;
                break;
            case 175:
                tIconId = R.drawable.i_175;
                break;
            case 176:
                tIconId = R.drawable.i_176;
                break;
            case 177:
                tIconId = R.drawable.i_177;
                break;
            case 178:
                tIconId = R.drawable.i_178;
                break;
            case 179:
                tIconId = R.drawable.i_179;
                break;
            case 180:
                tIconId = R.drawable.i_180;
                break;
            case 181:
                tIconId = R.drawable.i_181;
                break;
            case 182:
                tIconId = R.drawable.i_182;
                break;
            case 183:
                tIconId = R.drawable.i_183;
                break;
            case 184:
                tIconId = R.drawable.i_184;
                break;
            case 185:
                tIconId = R.drawable.i_185;
                break;
            case 186:
                tIconId = R.drawable.i_186;
                break;
            case 187:
                tIconId = R.drawable.i_187;
                break;
            case 188:
                tIconId = R.drawable.i_188;
                break;
            case 189:
                tIconId = R.drawable.i_189;
                break;
            case 190:
                tIconId = R.drawable.i_190;
                break;
            case 191:
                tIconId = R.drawable.i_191;
                break;
            case 192:
                tIconId = R.drawable.i_192;
                break;
            case 193:
                tIconId = R.drawable.i_193;
                break;
            case 194:
                tIconId = R.drawable.i_194;
                break;
            case 195:
                tIconId = R.drawable.i_195;
                break;
            case 196:
                tIconId = R.drawable.i_196;
                break;
            case 197:
                tIconId = R.drawable.i_197;
                break;
            case 198:
                tIconId = R.drawable.i_198;
                break;
            case 199:
                tIconId = R.drawable.i_199;
                break;
            case 200:
                tIconId = R.drawable.i_200;
                break;
            case 201:
                tIconId = R.drawable.i_201;
                break;
            case 202:
                tIconId = R.drawable.i_202;
                break;
            case 203:
                tIconId = R.drawable.i_203;
                break;
            case 204:
                tIconId = R.drawable.i_204;
                break;
            case 205:
                tIconId = R.drawable.i_205;
                break;
            case 206:
                tIconId = R.drawable.i_206;
                break;
            case 207:
                tIconId = R.drawable.i_207;
                break;
            case 208:
                tIconId = R.drawable.i_208;
                break;
            case 209:
                tIconId = R.drawable.i_209;
                break;
            case 210:
                tIconId = R.drawable.i_210;
                break;
            case 211:
                tIconId = R.drawable.i_211;
                break;
            case 212:
                tIconId = R.drawable.i_212;
                break;
            case 213:
                tIconId = R.drawable.i_213;
                break;
            case 214:
                tIconId = R.drawable.i_214;
                break;
            case 215:
                tIconId = R.drawable.i_215;
                break;
            case 216:
                tIconId = R.drawable.i_216;
                break;
            case 217:
                tIconId = R.drawable.i_217;
                break;
            case 218:
                tIconId = R.drawable.i_218;
                break;
            case 219:
                tIconId = R.drawable.i_219;
                break;
            case 220:
                tIconId = R.drawable.i_220;
                break;
        }

        // Rates below 25, including 0 and negative values, replace the i_max default with the
        // low-rate icon.
        if (mCurrentHeartRate < 25)
            tIconId = R.drawable.i_less_than_25;

        return tIconId;
    }
}
