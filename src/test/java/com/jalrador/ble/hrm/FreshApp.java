package com.jalrador.ble.hrm;

import android.content.Context;
import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric reuses its sandbox between tests, so the app's static state outlives a test: put
 * back what the tests rely on, as a fresh start of the app has it.
 */
public final class FreshApp {

    private FreshApp() {
    }

    public static void reset(Context context) {
        ReflectionHelpers.<Map<?, ?>>getStaticField(HeartRateUtil.class, "mOnHeartRateChangeListenerHashMap").clear();
        ReflectionHelpers.setStaticField(HeartBeatFeedbackService.class, "mCurrentHeartRate", 0);
        HeartRateUtil.unregisterOnWorkoutStatusChangeListener();
        HeartRateUtil.mMyLastLocation = null;
        HeartRateUtil.setBatteryLevel(-1);
        HeartRateUtil.setActiveWorkoutId(context, -1);
        // a new process finds the shared files' folder again
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
