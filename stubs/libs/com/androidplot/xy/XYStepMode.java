// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

/**
 * How an axis step is measured: in axis units or in screen pixels.
 */
public enum XYStepMode {
    INCREMENT_BY_VAL,
    INCREMENT_BY_PIXELS
}
