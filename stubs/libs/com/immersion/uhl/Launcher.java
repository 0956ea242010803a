/*
 * Stand-in for the Immersion haptics Launcher, written for this project. Every effect is played
 * as one short pulse on the system Vibrator; nothing happens on a device without one.
 */
package com.immersion.uhl;

import android.content.Context;
import android.os.Vibrator;

public class Launcher {

    private static final long PULSE_MS = 40;

    private final Vibrator mVibrator;

    public Launcher(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * The effect number is ignored: every effect is the same short pulse.
     */
    public void play(int effect) {
        if (mVibrator != null && mVibrator.hasVibrator()) {
            mVibrator.vibrate(PULSE_MS);
        }
    }
}
