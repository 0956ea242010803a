/*
 * Makes an XY plot whose time axis the user pans with one finger and pinch-zooms with two. A
 * one-finger move turns the finger's pixel shift into an axis shift. A two-finger move scales the
 * visible window around its midpoint by the ratio of finger distances. Both paths fill
 * newMinX/newMaxX from the plot's calculated range, clamp them against the series' first and last
 * X, and set fixed boundaries, which also notifies the scroll listener. Snap mode starts on, and a
 * touch turns it off; while it is on, each updateSeries call pins the window to end at the newest
 * point.
 */
package com.jalrador.ble.hrm.chart;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.series.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesFormatter;
import com.jalrador.ble.hrm.OnScaleChangeListener;

public class MultitouchPlot extends XYPlot implements View.OnTouchListener{
	private static final String LOGTAG = "MultitouchPlot";
	/**
	 * Set from the first and last points in updateSeries and used as the clamping limits for pan
	 * and zoom.
	 */
	private double minXSeriesValue; // Minimum X value of the series
	private double maxXSeriesValue; // Maximum X value of the series

	private double newMinX; // Calculated new minimum of the domain (X value)
	private double newMaxX; // Calculated new maximum of the domain (X value)

	private static final int NONE = 0;
	private static final int ONE_FINGER_DRAG = 1;
	private static final int TWO_FINGERS_DRAG = 2;
	/**
	 * ACTION_DOWN sets one-finger drag, and a second pointer switches to two-finger drag.
	 * ACTION_POINTER_UP sets NONE, so the finger left on screen does nothing until the next
	 * ACTION_DOWN.
	 */
	private int mode = NONE;

	private PointF firstFinger;
	private float distBetweenFingers;
	private float lastScrolling;

	private OnSnapChangeListener mOnSnapChangeListener;
	private boolean mIsSnap = true;
	
	/**
	 * Span values: 1000*60*2 = 120000, MIN 60000 and MAX 1000*60*60*3 = 10800000. Zoom keeps the
	 * span between MIN and MAX.
	 */
	public static final double INIT_TIME_ON_GRAPH = 1000 * 60 * 2;
	private static final double MIN_TIME_ON_GRAPH = 1000 * 60;
	private static final double MAX_TIME_ON_GRAPH = 1000 * 60 * 60 * 3;
	private double mTimeOnGraph = INIT_TIME_ON_GRAPH;

	private OnScaleChangeListener mOnScaleChangeListener;
	private com.jalrador.ble.hrm.OnScrollChangeListener mOnScrollChangeListener;

	public MultitouchPlot(Context context, String plotName) {
		super(context, plotName);
		init();
	}

	public MultitouchPlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MultitouchPlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnSnapChangeListener(OnSnapChangeListener listener) {
		mOnSnapChangeListener = listener;
	}

	/**
	 * Turning snap on keeps the span shown, the one the user last panned or zoomed to, so the next
	 * update shows that much time ending at the newest point.
	 */
	public void setSnapEnabled(boolean isSnap) {
		mIsSnap = isSnap;
		if (isSnap) {
			mTimeOnGraph = getCalculatedMaxX().doubleValue() - getCalculatedMinX().doubleValue();
		}
		if (mOnSnapChangeListener != null) {
			mOnSnapChangeListener.onSnapChange(isSnap);
		}
	}

	private void init() {
		setOnTouchListener(this);
	}

	@Override
	public boolean addSeries(XYSeries series, XYSeriesFormatter formatter) {
		updateSeries(series);
		return super.addSeries(series, formatter);
	}

	public void updateSeries(XYSeries series) {
		if (series != null && series.size() > 0) {
			minXSeriesValue = series.getX(0).doubleValue();
			maxXSeriesValue = series.getX(series.size() - 1).doubleValue();
		}
		updateSnap(series);
	}

	private void updateSnap(XYSeries series) {
		if (mIsSnap && series != null && series.size() > 0) {
			// The window is [newest X - mTimeOnGraph, newest X], shifted right if it would start
			// before the first point. Example: first 0, newest 90000, span 120000 gives min
			// -30000, so the window becomes [0, 120000].
			double max = ((ChartFragment.DynamicSeries)series).getMaxX().doubleValue();
			double min = max - mTimeOnGraph;
			if (min < minXSeriesValue) {
				min = minXSeriesValue;
				max = minXSeriesValue + mTimeOnGraph;
			}

			setDomainBoundaries(min, max, BoundaryMode.FIXED);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Masking removes the pointer index bits, so ACTION_POINTER_DOWN/UP match for any pointer.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			firstFinger = new PointF(event.getX(), event.getY());
			mode = ONE_FINGER_DRAG;
			// Snap is turned off so that series updates don't override the user's pan or zoom.
			setSnapEnabled(false);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			distBetweenFingers = distance(event);
			// The second finger starts zooming only if it is more than 5 px from the first.
			if (distBetweenFingers > 5F || distBetweenFingers < -5F) {
				mode = TWO_FINGERS_DRAG;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == ONE_FINGER_DRAG) {
				calculateMinMaxVals();
				PointF oldFirstFinger = firstFinger;
				firstFinger = new PointF(event.getX(), event.getY());
				// Old minus new x, so dragging left gives a positive value and moves the window
				// toward later X.
				lastScrolling = oldFirstFinger.x - firstFinger.x;
				scroll(lastScrolling);
				fixBoundariesForScroll();
				setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
				redraw();
			} else if (mode == TWO_FINGERS_DRAG) {
				calculateMinMaxVals();
				float oldDist = distBetweenFingers;
				float newDist = distance(event);
				if (((oldDist > 0) && (newDist < 0))
						|| ((oldDist < 0) && (newDist > 0))) {
					//no triggering when fingers are crossed
					return true;
				}
				distBetweenFingers = newDist;
				// Spreading the fingers from 200 to 250 px gives 0.8, which shrinks the span by
				// 20%.
				float zoom = oldDist / distBetweenFingers;
				zoom(zoom);
				fixBoundariesForZoom();
				setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
				redraw();
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		return true;
	}

	@Override
	public void setDomainBoundaries(Number min, Number max,
			BoundaryMode boundaryMode) {
		super.setDomainBoundaries(min, max, boundaryMode);
		// Every boundary change, snap updates included, reaches the scroll listener with the
		// requested min and max.
		notifyOnScrollChangeListeners(min.doubleValue(), max.doubleValue());
	}	
	
	// Scale notifying------------------------------------------------------------------------------
	public void setOnScaleChangeListener(OnScaleChangeListener l) {
		mOnScaleChangeListener = l;
	}

	public void clearOnScaleChangeListener() {
		mOnScaleChangeListener = null;
	}

	private void notifyOnScaleChangeListeners(int milliseconds) {
		if (mOnScaleChangeListener != null) {
			mOnScaleChangeListener.onScaleChange(milliseconds);
		}
	}

	//Scroll notifying-------------------------------------------------------------------------------
	public void setOnScrollChangeListener(com.jalrador.ble.hrm.OnScrollChangeListener l) {
		mOnScrollChangeListener = l;
	}

	public void clearOnScrollChangeListener() {
		mOnScrollChangeListener = null;
	}

	private void notifyOnScrollChangeListeners(double minX, double maxX) {
		if (mOnScrollChangeListener != null) {
			mOnScrollChangeListener.onScrollChange(minX, maxX);
		}
	}

	// --------------------------------------------------------------------------------------------	
	private void scroll(float panX) {
		double minXmaxXDistance = getCalculatedMaxX().doubleValue()
				- getCalculatedMinX().doubleValue();
		// Axis units per pixel. For example, a 120000 span over 600 px gives 200, so a 30 px drag
		// shifts the window by 6000.
		double step = minXmaxXDistance / getWidth();
		double minXTransformed = getCalculatedMinX().doubleValue();
		double maxXTransformed = getCalculatedMaxX().doubleValue();
		newMinX = (minXTransformed + step * panX);
		newMaxX = (maxXTransformed + step * panX);
	}

	private void fixBoundariesForScroll() {
		double domainSpan = newMaxX - newMinX;
		// The span is kept. The start is pinned to the first point, or, if it is past the last
		// point, to the last point.
		if (newMinX < minXSeriesValue) {
			newMinX = minXSeriesValue;
			newMaxX = newMinX + domainSpan;
		} else if (newMinX > this.maxXSeriesValue) {
			newMinX = maxXSeriesValue;
			newMaxX = newMinX + domainSpan;
		}

	}

	private float distance(MotionEvent event) {
		// Only pointers 0 and 1 are measured, even if more fingers are down.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void zoom(float zoom) {
		if (Float.isInfinite(zoom) || Float.isNaN(zoom)
				|| (zoom > -0.001 && zoom < 0.001)) {
			return;
		}

		double minX = getCalculatedMinX().doubleValue();
		double maxX = getCalculatedMaxX().doubleValue();
		double absDomainSpan = maxX - minX;
		double domainMidpoint = maxX - absDomainSpan / 2;

		// The listener gets the new span truncated to int, before fixBoundariesForZoom clamps it,
		// so the value can fall outside 60000–10800000.
		notifyOnScaleChangeListeners((int) (absDomainSpan * zoom));
		// Example: span 120000, midpoint 60000 and zoom 0.8 give 12000..108000.
		newMinX = domainMidpoint - absDomainSpan * zoom / 2.0d;
		newMaxX = domainMidpoint + absDomainSpan * zoom / 2;
	}

	/**
	 * First the start is pinned to the first point. Then the span is clamped by moving only the
	 * end. If the start is past the last point, both ends shift back by the overshoot.
	 */
	private void fixBoundariesForZoom() {
		if (newMinX < this.minXSeriesValue) {
			newMinX = minXSeriesValue;
		}
		double domainSpan = newMaxX - newMinX;
		if (domainSpan < MIN_TIME_ON_GRAPH) {
			newMaxX = newMinX + MIN_TIME_ON_GRAPH;
		} else if (domainSpan > MAX_TIME_ON_GRAPH) {
			newMaxX = newMinX + MAX_TIME_ON_GRAPH;
		}
		if (newMinX > maxXSeriesValue) {
			double diff = newMinX - maxXSeriesValue;
			newMinX = maxXSeriesValue;
			newMaxX = newMaxX - diff;
		}
	}

	public interface OnSnapChangeListener {
		void onSnapChange(boolean isSnap);
	}
	
}
