/*
 * Callback that receives a new heart-rate value as a whole number.
 */
package com.jalrador.ble.hrm;

public interface OnHeartRateChangeListener {
    void onHeartRateChange(int heartRate);
}
