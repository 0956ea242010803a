/*
 * Stand-in for the Crashlytics crash-reporting kit, written for this project. It reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
