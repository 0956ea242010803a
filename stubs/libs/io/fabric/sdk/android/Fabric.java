/*
 * Stand-in for the Fabric crash-reporting service, written for this project. There is no service
 * to report to, so starting it takes the kits and does nothing else.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
