/*
 * Callback that receives a new integer scale value.
 */
package com.jalrador.ble.hrm;

public interface OnScaleChangeListener {
    void onScaleChange(int scale);
}
