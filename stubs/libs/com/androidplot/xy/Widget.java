// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

/**
 * A part of the plot that can be hidden.
 */
public class Widget {
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    boolean isVisible() {
        return visible;
    }
}
