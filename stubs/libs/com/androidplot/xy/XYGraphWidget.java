// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.androidplot.OnGridRectUpdateListener;

/**
 * Holds the paints of the graph area and its grid rectangle, the part of the view the series are
 * drawn in. The rectangle is the area left by the plot minus the paddings and the room for the
 * axis value labels.
 */
public class XYGraphWidget extends Widget {
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint gridLinePaint = new Paint();
    private final Paint domainLabelPaint;
    private final Paint domainOriginLabelPaint;
    private final Paint rangeLabelPaint;
    private final Paint rangeOriginLabelPaint;
    private float paddingLeft;
    private float paddingBottom;
    private RectF gridRect;
    private OnGridRectUpdateListener listener;

    XYGraphWidget(float textSize) {
        gridBackgroundPaint.setColor(Color.DKGRAY);
        gridLinePaint.setColor(Color.GRAY);
        gridLinePaint.setStrokeWidth(1f);
        domainLabelPaint = makeTextPaint(textSize);
        domainOriginLabelPaint = makeTextPaint(textSize);
        rangeLabelPaint = makeTextPaint(textSize);
        rangeOriginLabelPaint = makeTextPaint(textSize);
    }

    private static Paint makeTextPaint(float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setTextSize(textSize);
        return paint;
    }

    public Paint getGridBackgroundPaint() {
        return gridBackgroundPaint;
    }

    Paint getGridLinePaint() {
        return gridLinePaint;
    }

    public Paint getDomainLabelPaint() {
        return domainLabelPaint;
    }

    public Paint getDomainOriginLabelPaint() {
        return domainOriginLabelPaint;
    }

    public Paint getRangeLabelPaint() {
        return rangeLabelPaint;
    }

    public Paint getRangeOriginLabelPaint() {
        return rangeOriginLabelPaint;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    /**
     * Returns a copy of the grid rectangle, or null before the plot has been laid out with a
     * non-empty size.
     */
    public RectF getGridRect() {
        return gridRect == null ? null : new RectF(gridRect);
    }

    public void setOnGridRectUpdateListener(OnGridRectUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Fits the grid into the given area, keeping rangeLabelWidth free on the left and
     * domainLabelHeight free at the bottom. Tells the listener when the rectangle changed; an
     * area too small for a grid leaves the previous rectangle in place.
     */
    void layout(RectF area, float rangeLabelWidth, float domainLabelHeight) {
        RectF rect = new RectF(area.left + paddingLeft + rangeLabelWidth, area.top,
                area.right, area.bottom - paddingBottom - domainLabelHeight);
        if (rect.width() < 1f || rect.height() < 1f || rect.equals(gridRect)) {
            return;
        }
        gridRect = rect;
        if (listener != null) {
            listener.onRectUpdate();
        }
    }
}
