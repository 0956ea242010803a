// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot;

/**
 * Told when the plot's grid rectangle has changed.
 */
public interface OnGridRectUpdateListener {
    void onRectUpdate();
}
