package com.jalrador.ble.hrm.chart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.androidplot.series.XYSeries;
import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.FreshApp;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** Job 7: the chart page (page 1 of MainActivity) plots the active workout's rates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalrador.ble.hrm.HeartRateUtil") // its clock is Robolectric's
public class ChartFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MultitouchPlot plot;
    private XYSeries series;

    @Before
    public void resetState() {
        FreshApp.reset(app);
    }

    @Test
    public void recordedRatesArePlottedAndSnapFollowsNewestPoint() {
        openChart(200); // 0..199 s, rates 100..149
        assertEquals(199_000L, series.getX(199));
        assertEquals(149, series.getY(199));
        assertWindow(79_000, 199_000); // the last two minutes
        touch(MotionEvent.ACTION_DOWN, 10); // a tap, no drag: snap off
        ((ToggleButton) ((android.view.View) plot.getParent()).findViewById(R.id.snapButton)).performClick(); // live again

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        long before = ShadowSystem.currentTimeMillis();
        HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.ACTIVE, false, app);
        HeartRateUtil.addHeartRate(app, 150, null); // as the monitor service does
        assertEquals(150, series.getY(series.size() - 1));
        double newest = series.getX(series.size() - 1).doubleValue();
        assertTrue(newest >= before);
        assertWindow(newest - 120_000, newest);
    }

    @Test
    public void touchStopsSnapAndPanAndZoomStayWithinRecording() {
        openChart(600); // ten minutes
        ToggleButton live = (ToggleButton) ((android.view.View) plot.getParent()).findViewById(R.id.snapButton);
        touch(MotionEvent.ACTION_DOWN, 10);
        assertFalse(live.isChecked());
        touch(MotionEvent.ACTION_MOVE, 100_000); // drag far right: back to the start
        assertWindow(0, 120_000);
        assertEquals(0L, series.getX(0));

        touch(MotionEvent.ACTION_MOVE, -100_000); // drag far left: stops at the newest point
        assertWindow(599_000, 719_000);
        // the datasource now skips the points left of the window (a power of two of them)
        assertEquals(512_000L, series.getX(0));
        assertEquals(88, series.size());

        touch(MotionEvent.ACTION_MOVE, 100_000);
        touch(MotionEvent.ACTION_POINTER_DOWN, 10, 210);
        touch(MotionEvent.ACTION_MOVE, 10, 11); // pinch 200 px -> 1 px: zoom far out
        assertWindow(0, 3 * 3_600_000); // three hours at most
        assertTrue(series.size() < 10); // wide spans serve every n-th point
        touch(MotionEvent.ACTION_MOVE, 10, 210); // 1 px -> 200 px: zoom far in
        assertWindow(599_000, 659_000); // one minute at least, not past the newest point

        live.performClick(); // live again: the next point pulls the window to the end
        assertTrue(live.isChecked());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        HeartRateUtil.setWorkoutStatus(HeartRateUtil.E_WORKOUT_STATUS.ACTIVE, false, app);
        double newest = series.getX(series.size() - 1).doubleValue();
        assertTrue(newest > 20 * 60_000);
        assertWindow(newest - 60_000, newest);
    }

    /** A first workout long enough that points are skipped, then a second one: its chart plots its own readings at once. */
    @Test
    public void secondWorkoutIsPlottedFromItsFirstReading() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        findSeries(main);
        main.findViewById(R.id.startWorkoutButton1).performClick();
        readEverySecond(240, 120); // four minutes
        assertTrue(series.size() < 241); // points left of the window are skipped
        main.findViewById(R.id.stopWorkoutButton1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.startWorkoutButton1).performClick();
        readEverySecond(1, 130);
        assertEquals(2, series.size()); // the start marker and 130
        assertEquals(130, series.getY(1));
        double start = series.getX(0).doubleValue();
        assertWindow(start, start + 120_000); // a short recording is shown from its start
        readEverySecond(150, 130);
        double newest = series.getX(series.size() - 1).doubleValue();
        assertEquals(start + 151_000, newest, 0);
        assertWindow(newest - 120_000, newest);
    }

    private void readEverySecond(int readings, int rate) {
        for (int i = 0; i < readings; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            HeartRateUtil.addHeartRate(app, rate, null);
        }
    }

    private void openChart(int points) {
        ContentValues values = new ContentValues();
        values.put("is_active", HeartRateUtil.E_WORKOUT_STATUS.PAUSED.ordinal());
        String id = app.getContentResolver().insert(BleContentProvider.WORKOUTS_CONTENT_URI, values)
                .getLastPathSegment();
        for (int i = 0; i < points; i++) {
            values.clear();
            values.put("workout_id", id);
            values.put("heart_rate", 100 + i % 50);
            values.put("time", i * 1000L);
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
        findSeries(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(points, series.size());
    }

    private void findSeries(MainActivity main) {
        plot = (MultitouchPlot) main.findViewById(R.id.multitouchPlot);
        Map<?, ?> plotted = ReflectionHelpers.getField(plot, "seriesMap");
        assertEquals(1, plotted.size());
        series = (XYSeries) plotted.keySet().iterator().next();
    }

    private void assertWindow(double min, double max) {
        assertEquals(min, plot.getCalculatedMinX().doubleValue(), 0);
        assertEquals(max, plot.getCalculatedMaxX().doubleValue(), 0);
    }

    private void touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action == MotionEvent.ACTION_POINTER_DOWN
                ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action,
                xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        plot.onTouch(plot, event);
        event.recycle();
    }
}
