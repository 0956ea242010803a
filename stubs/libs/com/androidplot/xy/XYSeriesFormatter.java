// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

/**
 * Base type of the objects that tell the plot how to draw a series.
 */
public abstract class XYSeriesFormatter {
}
