// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a series as a line, optional points at the vertices and an optional fill under the line.
 * A null or fully transparent colour turns that part off.
 */
public class LineAndPointFormatter extends XYSeriesFormatter {
    private final Paint linePaint;
    private final Paint vertexPaint;
    private final Paint fillPaint;

    public LineAndPointFormatter(Integer lineColor, Integer vertexColor, Integer fillColor) {
        linePaint = makePaint(lineColor, Paint.Style.STROKE, 3f);
        vertexPaint = makePaint(vertexColor, Paint.Style.STROKE, 6f);
        fillPaint = makePaint(fillColor, Paint.Style.FILL, 0f);
        vertexPaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    private static Paint makePaint(Integer color, Paint.Style style, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color == null ? Color.TRANSPARENT : color);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        return paint;
    }

    /** Returns the paint, or null when its colour is fully transparent. */
    private static Paint visible(Paint paint) {
        return Color.alpha(paint.getColor()) == 0 ? null : paint;
    }

    Paint getLinePaint() {
        return visible(linePaint);
    }

    Paint getVertexPaint() {
        return visible(vertexPaint);
    }

    Paint getFillPaint() {
        return visible(fillPaint);
    }
}
