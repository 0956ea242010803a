// Small replacement of the androidplot chart library API used by ChartFragment and
// MultitouchPlot, written for this project (not the library's code).
package com.androidplot.xy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.androidplot.series.XYSeries;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A view drawing XY series as lines inside a grid, with value labels along the bottom (domain, X)
 * and the left (range, Y), plus an optional title and axis names. The legend is never drawn.
 */
public class XYPlot extends View {
    private static final float DEFAULT_TEXT_DP = 10f;
    private static final double DEFAULT_STEP_PIXELS = 50;
    private static final int MAX_TICKS = 200;
    private static final float LABEL_GAP = 4f;

    private final Map<XYSeries, XYSeriesFormatter> seriesMap =
            new LinkedHashMap<XYSeries, XYSeriesFormatter>();
    private final Paint borderPaint = new Paint();
    private XYGraphWidget graphWidget;
    private TextLabelWidget titleWidget;
    private TextLabelWidget domainLabelWidget;
    private TextLabelWidget rangeLabelWidget;
    private Widget legendWidget;

    // {min, max} set with BoundaryMode.FIXED, or null to fit the series. Replaced as a whole
    // because they may be set off the UI thread.
    private volatile Number[] domainBounds;
    private volatile Number[] rangeBounds;
    // {min, max} in force, worked out by calculateMinMaxVals().
    private volatile double[] calculatedX = {0, 1};
    private volatile double[] calculatedY = {0, 1};
    private Format domainFormat = new DecimalFormat("0.##");
    private Format rangeFormat = new DecimalFormat("0.##");
    private XYStepMode domainStepMode = XYStepMode.INCREMENT_BY_PIXELS;
    private double domainStep = DEFAULT_STEP_PIXELS;
    private XYStepMode rangeStepMode = XYStepMode.INCREMENT_BY_PIXELS;
    private double rangeStep = DEFAULT_STEP_PIXELS;
    private int ticksPerDomainLabel = 1;
    private int ticksPerRangeLabel = 1;
    private boolean drawBorderEnabled = true;

    public XYPlot(Context context, String title) {
        super(context);
        init(title);
    }

    public XYPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init("");
    }

    public XYPlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init("");
    }

    private void init(String title) {
        float textSize = DEFAULT_TEXT_DP * getResources().getDisplayMetrics().density;
        graphWidget = new XYGraphWidget(textSize);
        titleWidget = new TextLabelWidget(title, textSize * 1.3f);
        domainLabelWidget = new TextLabelWidget("", textSize);
        rangeLabelWidget = new TextLabelWidget("", textSize);
        legendWidget = new Widget();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Adds a series drawn with the given formatter. Returns false when either is null or the
     * series is already in the plot. Series are added and drawn on the UI thread.
     */
    public boolean addSeries(XYSeries series, XYSeriesFormatter formatter) {
        if (series == null || formatter == null || seriesMap.containsKey(series)) {
            return false;
        }
        seriesMap.put(series, formatter);
        calculateMinMaxVals();
        postInvalidate();
        return true;
    }

    public void setDomainBoundaries(Number min, Number max, BoundaryMode mode) {
        domainBounds = (mode == BoundaryMode.AUTO || min == null || max == null)
                ? null : new Number[] {min, max};
        calculatedX = calculateBounds(domainBounds, true);
    }

    public void setRangeBoundaries(Number min, Number max, BoundaryMode mode) {
        rangeBounds = (mode == BoundaryMode.AUTO || min == null || max == null)
                ? null : new Number[] {min, max};
        calculatedY = calculateBounds(rangeBounds, false);
    }

    public void setDomainValueFormat(Format format) {
        domainFormat = format;
    }

    public void setRangeValueFormat(Format format) {
        rangeFormat = format;
    }

    public void setDomainStep(XYStepMode mode, double step) {
        domainStepMode = mode;
        domainStep = step;
        postInvalidate();
    }

    public void setRangeStep(XYStepMode mode, double step) {
        rangeStepMode = mode;
        rangeStep = step;
        postInvalidate();
    }

    public void setTicksPerDomainLabel(int ticks) {
        ticksPerDomainLabel = Math.max(1, ticks);
    }

    public void setTicksPerRangeLabel(int ticks) {
        ticksPerRangeLabel = Math.max(1, ticks);
    }

    public void setDrawBorderEnabled(boolean enabled) {
        drawBorderEnabled = enabled;
    }

    public void setTitle(String title) {
        titleWidget.setText(title);
    }

    public void setDomainLabel(String label) {
        domainLabelWidget.setText(label);
    }

    public void setRangeLabel(String label) {
        rangeLabelWidget.setText(label);
    }

    public XYGraphWidget getGraphWidget() {
        return graphWidget;
    }

    public TextLabelWidget getTitleWidget() {
        return titleWidget;
    }

    public TextLabelWidget getDomainLabelWidget() {
        return domainLabelWidget;
    }

    public TextLabelWidget getRangeLabelWidget() {
        return rangeLabelWidget;
    }

    public Widget getLegendWidget() {
        return legendWidget;
    }

    /** Asks for a new draw; safe to call from any thread. */
    public void redraw() {
        postInvalidate();
    }

    /**
     * Works out the domain and range bounds in force from the boundaries and the series. Done
     * before each draw and when boundaries or series are set.
     */
    public void calculateMinMaxVals() {
        calculatedX = calculateBounds(domainBounds, true);
        calculatedY = calculateBounds(rangeBounds, false);
    }

    public Number getCalculatedMinX() {
        return calculatedX[0];
    }

    public Number getCalculatedMaxX() {
        return calculatedX[1];
    }

    /**
     * Returns {min, max}: the fixed boundaries when set, otherwise the extent of the X (or Y)
     * values of all series; 0 and 1 when there are no points, and a span of 1 for a single value.
     */
    private double[] calculateBounds(Number[] fixed, boolean x) {
        if (fixed != null) {
            return new double[] {fixed[0].doubleValue(), fixed[1].doubleValue()};
        }
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (XYSeries series : seriesMap.keySet()) {
            for (int i = 0, n = series.size(); i < n; i++) {
                double value = (x ? series.getX(i) : series.getY(i)).doubleValue();
                min = Math.min(min, value);
                max = Math.max(max, value);
            }
        }
        if (min > max) {
            return new double[] {0, 1};
        }
        return new double[] {min, max > min ? max : min + 1};
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutGrid(calculatedY);
    }

    /**
     * Lays the grid out in the view minus its padding and the rows taken by the title and axis
     * names, leaving room for the value labels (the range labels are measured at the bounds).
     */
    private void layoutGrid(double[] yBounds) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        RectF area = new RectF(getPaddingLeft() + rangeLabelWidget.getHeight(),
                getPaddingTop() + titleWidget.getHeight(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom() - domainLabelWidget.getHeight());
        XYGraphWidget g = graphWidget;
        float rangeWidth = Math.max(
                g.getRangeLabelPaint().measureText(format(rangeFormat, yBounds[1])),
                g.getRangeOriginLabelPaint().measureText(format(rangeFormat, yBounds[0])));
        float domainHeight = Math.max(g.getDomainLabelPaint().getFontSpacing(),
                g.getDomainOriginLabelPaint().getFontSpacing());
        g.layout(area, rangeWidth + LABEL_GAP, domainHeight + LABEL_GAP);
    }

    private static String format(Format format, double value) {
        return format == null ? String.valueOf(value) : format.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculateMinMaxVals();
        double[] xb = calculatedX;
        double[] yb = calculatedY;
        layoutGrid(yb);
        RectF grid = graphWidget.getGridRect();
        if (grid == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        drawTexts(canvas);
        canvas.drawRect(grid, graphWidget.getGridBackgroundPaint());
        drawDomainAxis(canvas, grid, xb);
        drawRangeAxis(canvas, grid, yb);
        canvas.save();
        canvas.clipRect(grid);
        for (Map.Entry<XYSeries, XYSeriesFormatter> entry : seriesMap.entrySet()) {
            if (entry.getValue() instanceof LineAndPointFormatter) {
                drawSeries(canvas, grid, xb, yb, entry.getKey(),
                        (LineAndPointFormatter) entry.getValue());
            }
        }
        canvas.restore();
        if (drawBorderEnabled) {
            canvas.drawRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, borderPaint);
        }
    }

    /** Maps a value to a pixel along an axis running from p0 (at min) to p1 (at max). */
    private static float map(double value, double min, double max, float p0, float p1) {
        double span = max - min;
        if (!(span > 0) || Double.isInfinite(span)) {
            span = 1;
        }
        return (float) (p0 + (value - min) / span * (p1 - p0));
    }

    /**
     * Returns the values of the grid lines along an axis of the given length in pixels: every step
     * units from the first multiple of step, or every step pixels from the axis origin.
     */
    private static double[] ticks(double min, double max, XYStepMode mode, double step,
            float pixels) {
        double span = max - min;
        boolean byPixels = mode == XYStepMode.INCREMENT_BY_PIXELS;
        double inc = byPixels ? span * step / pixels : step;
        if (!(inc > 0) || !(span > 0) || Double.isInfinite(inc) || Double.isInfinite(span)) {
            return new double[0];
        }
        if (span / inc > MAX_TICKS) {
            inc *= Math.ceil(span / inc / MAX_TICKS);
        }
        double first = byPixels ? min : Math.ceil(min / inc - 1e-9) * inc;
        int count = Math.max(0, (int) Math.floor((max - first) / inc + 1e-9) + 1);
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            values[i] = first + i * inc;
        }
        return values;
    }

    private void drawDomainAxis(Canvas canvas, RectF grid, double[] xb) {
        XYGraphWidget g = graphWidget;
        double[] values = ticks(xb[0], xb[1], domainStepMode, domainStep, grid.width());
        for (int i = 0; i < values.length; i++) {
            float x = map(values[i], xb[0], xb[1], grid.left, grid.right);
            canvas.drawLine(x, grid.top, x, grid.bottom, g.getGridLinePaint());
            if (i % ticksPerDomainLabel != 0) {
                continue;
            }
            Paint paint = Math.abs(x - grid.left) < 0.5f
                    ? g.getDomainOriginLabelPaint() : g.getDomainLabelPaint();
            String text = format(domainFormat, values[i]);
            float width = paint.measureText(text);
            float left = Math.max(0, Math.min(x - width / 2, getWidth() - width));
            canvas.drawText(text, left, grid.bottom + LABEL_GAP - paint.ascent(), paint);
        }
    }

    private void drawRangeAxis(Canvas canvas, RectF grid, double[] yb) {
        XYGraphWidget g = graphWidget;
        double[] values = ticks(yb[0], yb[1], rangeStepMode, rangeStep, grid.height());
        for (int i = 0; i < values.length; i++) {
            float y = map(values[i], yb[0], yb[1], grid.bottom, grid.top);
            canvas.drawLine(grid.left, y, grid.right, y, g.getGridLinePaint());
            if (i % ticksPerRangeLabel != 0) {
                continue;
            }
            Paint paint = Math.abs(y - grid.bottom) < 0.5f
                    ? g.getRangeOriginLabelPaint() : g.getRangeLabelPaint();
            String text = format(rangeFormat, values[i]);
            float ascent = -paint.ascent();
            float baseline = y + (ascent - paint.descent()) / 2;
            baseline = Math.max(ascent, Math.min(baseline, getHeight() - paint.descent()));
            canvas.drawText(text, grid.left - LABEL_GAP - paint.measureText(text), baseline,
                    paint);
        }
    }

    /** Draws the line through the points, the fill down to the grid bottom and the vertices. */
    private void drawSeries(Canvas canvas, RectF grid, double[] xb, double[] yb,
            XYSeries series, LineAndPointFormatter formatter) {
        int n = series.size();
        if (n <= 0) {
            return;
        }
        Path line = new Path();
        float[] points = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float x = map(series.getX(i).doubleValue(), xb[0], xb[1], grid.left, grid.right);
            float y = map(series.getY(i).doubleValue(), yb[0], yb[1], grid.bottom, grid.top);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
            points[i * 2] = x;
            points[i * 2 + 1] = y;
        }
        Paint fill = formatter.getFillPaint();
        if (fill != null && n > 1) {
            Path area = new Path(line);
            area.lineTo(points[n * 2 - 2], grid.bottom);
            area.lineTo(points[0], grid.bottom);
            area.close();
            canvas.drawPath(area, fill);
        }
        Paint linePaint = formatter.getLinePaint();
        if (linePaint != null) {
            canvas.drawPath(line, linePaint);
        }
        Paint vertex = formatter.getVertexPaint();
        if (vertex != null) {
            canvas.drawPoints(points, vertex);
        }
    }

    /** Draws the title at the top and the axis names, when shown. */
    private void drawTexts(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        drawCentered(canvas, titleWidget, (left + right) / 2,
                top - titleWidget.getLabelPaint().ascent());
        drawCentered(canvas, domainLabelWidget, (left + right) / 2,
                bottom - domainLabelWidget.getLabelPaint().descent());
        if (rangeLabelWidget.isShown()) {
            float cy = (top + bottom) / 2;
            canvas.save();
            canvas.rotate(-90, left, cy);
            drawCentered(canvas, rangeLabelWidget, left,
                    cy - rangeLabelWidget.getLabelPaint().ascent());
            canvas.restore();
        }
    }

    private static void drawCentered(Canvas canvas, TextLabelWidget widget, float x, float y) {
        if (widget.isShown()) {
            Paint paint = widget.getLabelPaint();
            String text = widget.getText();
            canvas.drawText(text, x - paint.measureText(text) / 2, y, paint);
        }
    }
}
