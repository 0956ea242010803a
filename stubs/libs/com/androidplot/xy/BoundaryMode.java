// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

/**
 * FIXED uses the given boundaries; AUTO ignores them and fits the series.
 */
public enum BoundaryMode {
    FIXED,
    AUTO
}
