/*
 * Holds the disconnect broadcast action string, prefixed with this class's name.
 */
package com.jalrador.ble.hrm;

public class BleActions {

  public static final String ACTION_DISCONNECTED = BleActions.class.getName() + ".ACTION_DISCONNECTED";
}
