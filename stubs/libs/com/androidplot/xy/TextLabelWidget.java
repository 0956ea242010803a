// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A single line of text: the plot title or an axis name.
 */
public class TextLabelWidget extends Widget {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    TextLabelWidget(String text, float textSize) {
        this.text = text;
        labelPaint.setColor(Color.LTGRAY);
        labelPaint.setTextSize(textSize);
    }

    public Paint getLabelPaint() {
        return labelPaint;
    }

    void setText(String text) {
        this.text = text;
    }

    String getText() {
        return text;
    }

    /** Height the label takes up, or 0 when it is hidden or empty. */
    float getHeight() {
        return isShown() ? labelPaint.getFontSpacing() : 0f;
    }

    boolean isShown() {
        return isVisible() && text != null && text.length() > 0;
    }
}
