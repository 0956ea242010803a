/*
 * Callback that receives two doubles named as scroll and scale percentages.
 */
package com.jalrador.ble.hrm;

public interface OnScrollChangeListener {
    void onScrollChange(double scrollPercent, double scalePercent);
}
