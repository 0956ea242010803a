// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.series;

/**
 * An ordered list of (x, y) points with a title.
 */
public interface XYSeries {
    String getTitle();

    int size();

    Number getX(int index);

    Number getY(int index);
}
