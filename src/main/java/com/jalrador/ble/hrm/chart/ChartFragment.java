/*
 * Shows a live heart-rate line chart with the current rate printed over it, and a locked panel
 * over the chart until the chart feature is paid for. HeartRateUtil reports each new reading to
 * the inner DynamicXYDatasource, which notifies its observer, this fragment; the fragment then
 * refreshes the series and redraws on the UI thread. The plot's zoom and scroll callbacks also go
 * to the datasource, which turns them into a sampling stride and counts of points skipped at each
 * end. DynamicSeries reads stored points through that window. onAttach must run before the views
 * are built, and the listeners live from onStart to onStop.
 */
package com.jalrador.ble.hrm.chart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.OnGridRectUpdateListener;
import com.androidplot.series.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYStepMode;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.OnHeartRateChangeListener;
import com.jalrador.ble.hrm.OnScaleChangeListener;
import com.jalrador.ble.hrm.OnScrollChangeListener;
import com.jalrador.ble.hrm.activities.PaymentActivity;
import com.jalrador.ble.hrm.activities.WorkoutSummaryActivity;
import com.jalrador.htc.ble.hrm.R;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ChartFragment extends Fragment implements Observer, OnHeartRateChangeListener {

    private DynamicXYDatasource mDynamicXYDatasource;
    private DynamicSeries mDynamicSeries;
    private MultitouchPlot mMultitouchPlot;
    private ToggleButton mToggleButton;
    /**
     * Read when the views are built, so disableLiveButton can be called before onCreateView and
     * still hide the toggle.
     */
    private boolean mIsLiveButtonEnabled = true;
    private TextView mHeartrate;
    private View mChartOverlayViewGroup;
    private ViewGroup mChartLockedGroup;
    private static final int TEXT_SIZE = 11;
    /**
     * Grid rectangle last used for the overlay padding; when a layout pass reports the same
     * rectangle, the update is skipped.
     */
    private RectF mLastRect;
    private PaymentActivity mPaymentActivity;
    private boolean mIsWorkoutSummaryActivity;
    /**
     * Last rate passed to the readout; lets onHeartRateChange skip text updates when the rate is
     * unchanged.
     */
    private int mCurrentHeartRate;
    private static final String LOGTAG = "ChartFragment";
    /**
     * Keys returned by HeartRateUtil at registration; onStop needs them to unregister both
     * listeners.
     */
    private int mDatasourceListenerKey;
    private int mListenerKey;

    /**
     * Hides the locked panel once the feature is unlocked, otherwise shows it. Does nothing if
     * called before onAttach or before onCreateView has found the panel.
     */
    public void updateUi()
    {
        if (mPaymentActivity == null || mChartLockedGroup == null ||  getActivity() == null)
            return;

        final boolean bPurchased = mPaymentActivity.isHeartRateChartFeatureUnlocked();

        mChartLockedGroup.setVisibility((bPurchased == true) ? View.GONE : View.VISIBLE);

    }

    /**
     * The host must be a PaymentActivity, or the cast throws ClassCastException. A
     * WorkoutSummaryActivity host also turns off the rate overlay.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mPaymentActivity = (PaymentActivity)activity;

        mIsWorkoutSummaryActivity = (activity instanceof WorkoutSummaryActivity);

    }

    /**
     * Builds the chart with a fresh datasource and series each time the view is created. It links
     * the snap toggle to the plot in both directions: the plot's snap changes set the toggle, and
     * clicks on the toggle set the plot's snap.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.chart, container, false);

        Button button = (Button)rootView.findViewById(R.id.unlockChartFeatureButton);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mPaymentActivity.onUnlockHeartRateChartFeatureClicked();
            }
        });

        mHeartrate = (TextView) rootView.findViewById(R.id.heartrate);
        mChartOverlayViewGroup = rootView.findViewById(R.id.chartOverlayViewGroup);
        mChartLockedGroup = (ViewGroup) rootView.findViewById(R.id.chartLockedGroup);
        mMultitouchPlot = (MultitouchPlot) rootView.findViewById(R.id.multitouchPlot);

        mMultitouchPlot.setTitle("");
        mToggleButton = (ToggleButton) rootView.findViewById(R.id.snapButton);
        // Uses the flag because disableLiveButton may have run before this view existed.
        mToggleButton.setVisibility((mIsLiveButtonEnabled ? View.VISIBLE : View.GONE));

        mMultitouchPlot.setOnSnapChangeListener(new MultitouchPlot.OnSnapChangeListener()
        {
            @Override
            public void onSnapChange(boolean isSnapped)
            {
                mToggleButton.setChecked(isSnapped);
            }
        });

        mToggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mMultitouchPlot.setSnapEnabled(mToggleButton.isChecked());
            }
        });

        mDynamicXYDatasource = new DynamicXYDatasource();
        // With the fragment registered here, every notify from the datasource lands in update().
        mDynamicXYDatasource.addObserver(this);
        mDynamicSeries = new DynamicSeries(mDynamicXYDatasource, "Heart Rate");

        // Red line, transparent point markers, and a red fill at alpha 50 of 255.
        LineAndPointFormatter heartRateSeriesFormat = new LineAndPointFormatter(Color.RED,
                Color.TRANSPARENT, Color.argb(50, 255, 0, 0));

        // Converts 11 dp to pixels for this screen's density, so labels keep the same physical
        // size.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TEXT_SIZE, getResources().getDisplayMetrics());

        mMultitouchPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE );
        mMultitouchPlot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(textSize);
        mMultitouchPlot.getGraphWidget().getDomainLabelPaint().setTextSize(textSize);
        mMultitouchPlot.getGraphWidget().getDomainLabelPaint().setColor(Color.WHITE);
        mMultitouchPlot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(textSize);
        mMultitouchPlot.getGraphWidget().getRangeLabelPaint().setTextSize(textSize);
        mMultitouchPlot.getGraphWidget().getRangeLabelPaint().setColor(Color.WHITE);
        mMultitouchPlot.getDomainLabelWidget().getLabelPaint().setTextSize(textSize);
        mMultitouchPlot.getRangeLabelWidget().getLabelPaint().setTextSize(textSize);
        mMultitouchPlot.getLegendWidget().setVisible(false);
        mMultitouchPlot.getGraphWidget().setPaddingLeft(25);
        mMultitouchPlot.getGraphWidget().setPaddingBottom(25);

        mMultitouchPlot.addSeries(mDynamicSeries, heartRateSeriesFormat);

        mMultitouchPlot.setTicksPerRangeLabel(1);
        mMultitouchPlot.setTicksPerDomainLabel(1);

        mMultitouchPlot.setDrawBorderEnabled(false);

        // Puts a range label every 10 bpm; the "#" pattern drops decimals.
        mMultitouchPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 10.0f);
        mMultitouchPlot.setRangeValueFormat(new DecimalFormat("#"));

        mMultitouchPlot.setDomainValueFormat(new Format() {

            // domain values are timestamps in milliseconds, shown as clock time
            private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm:ss");

            private static final long serialVersionUID = -7431008061876438625L;

            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The value arrives as a Number of milliseconds and is shown in the device's local
                // time zone.
                long time = ((Number) object).longValue();
                Date date = new Date(time);
                return dateFormat.format(date, buffer, field);
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                // parsing is not needed for axis labels
                return null;
            }
        });

        mMultitouchPlot.setRangeLabel("");
        mMultitouchPlot.setDomainLabel("");
        mMultitouchPlot.getDomainLabelWidget().setVisible(false);
        mMultitouchPlot.getRangeLabelWidget().setVisible(false);
        mMultitouchPlot.getTitleWidget().setVisible(false);

        // The grid rectangle changes on layout, and the overlay padding has to follow it.
        mMultitouchPlot.getGraphWidget().setOnGridRectUpdateListener(new OnGridRectUpdateListener()
        {
            @Override
            public void onRectUpdate()
            {
                updateChartOverlayGroupMargins();
            }
        });
        return rootView;
    }

    /**
     * Defaults to true when the preference has never been set, and returns false whenever the host
     * is a workout summary.
     */
    private boolean getChartHrOverlayEnabled()
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean ret = sp.getBoolean("CHART_HEART_RATE_OVERLAY_ENABLED", true);
        return (ret == true) && !mIsWorkoutSummaryActivity;
    }

    public void disableLiveButton()
    {
        mIsLiveButtonEnabled = false;
        if (mToggleButton != null)
            mToggleButton.setVisibility(View.GONE);
    }

    /**
     * Returns false if either rectangle is null, so the first call after mLastRect is cleared
     * always goes on to apply padding. The sides are compared with exact float equality.
     */
    private boolean isRectEqual(RectF rect1, RectF rect2)
    {
        if (rect1 == null || rect2== null)
            return false;

        boolean ret = false;

        final float left = rect1.left;
        final float top = rect1.top;
        final float right = rect1.right;
        final float bottom = rect1.bottom;

        ret = (left == rect2.left) && (top == rect2.top) && (right == rect2.right) && (bottom == rect2.bottom);

        return ret;
    }

    /**
     * Pads the overlay so its content lines up with the plot's grid, and sets the domain step from
     * the plot width.
     */
    private void updateChartOverlayGroupMargins()
    {

        if (mMultitouchPlot == null)
            return;

        final RectF rect = mMultitouchPlot.getGraphWidget().getGridRect();

        // Nothing to do when the grid is unchanged or not yet known.
        if (isRectEqual(mLastRect, rect) == true || rect == null)
        {
            // Clearing the stored rectangle makes sure the next non-null grid is applied.
            if (rect == null)
                mLastRect = rect;

            return;
        }

        if (mChartOverlayViewGroup != null)
        {
            final int width = mMultitouchPlot.getMeasuredWidth();
            // domain step in pixels, giving about 3.7 steps across the plot
            final float domainStepPixels = (width / 3.7f);

            final int l = (int)rect.left;
            final int t = (int)rect.top;
            // Right and bottom padding are the gaps from the grid's far edges to the overlay's
            // edges; for example, an overlay 800 wide with a grid ending at 780 gives 20.
            final int r = (int) (mChartOverlayViewGroup.getWidth() - rect.right);
            final int b = (int) (mChartOverlayViewGroup.getHeight() - rect.bottom);

            mChartOverlayViewGroup.setPadding(l, t, r, b);
            mMultitouchPlot.setDomainStep(XYStepMode.INCREMENT_BY_PIXELS, domainStepPixels);
        }
        else
            Log.e(LOGTAG, "ChartFragment updateChartOverlayGroupMargins() ERROR mChartOverlayViewGroup is NULL");

        mLastRect = rect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fixes the range from 0 to 110% of the HeartRateUtil.getHRZMax value, so 180 gives 198. This
     * is redone on each resume, along with the lock state, the padding and the overlay preference,
     * so changed settings take effect.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        float max_hr_float = (float)HeartRateUtil.getHRZMax(getActivity(), 1);
        double max_hr_double = max_hr_float * 1.1;

        mMultitouchPlot.setRangeBoundaries(0, max_hr_double, BoundaryMode.FIXED);

        updateUi();


        updateChartOverlayGroupMargins();

        mHeartrate.setVisibility((getChartHrOverlayEnabled() == true) ?
                View.VISIBLE: View.GONE);
    }

    /**
     * Registers the datasource and the fragment as two separate listeners. It also fills in the
     * readout from the last known rate, so it isn't blank until the next reading arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        mDatasourceListenerKey = HeartRateUtil.addOnHeartRateChangeListener(getActivity(),
                mDynamicXYDatasource);

        mListenerKey = HeartRateUtil.addOnHeartRateChangeListener(getActivity(),
                this);

        mMultitouchPlot.setOnScaleChangeListener(mDynamicXYDatasource);
        mMultitouchPlot.setOnScrollChangeListener(mDynamicXYDatasource);

        mCurrentHeartRate = HeartRateUtil.getLastHeartRate(getActivity());
        updateHeartPulse(mCurrentHeartRate);
    }

    /**
     * Undoes each registration made in onStart, using the stored keys.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        HeartRateUtil.removeOnHeartRateChangeListener(mDatasourceListenerKey);
        HeartRateUtil.removeOnHeartRateChangeListener(mListenerKey);
        mMultitouchPlot.clearOnScaleChangeListener();
        mMultitouchPlot.clearOnScrollChangeListener();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Runs on each datasource notify, which may come from a non-UI thread. The series data is
     * refreshed right away, and only the redraw is posted to the UI thread.
     */
    public void update(Observable o, Object arg) {

        mMultitouchPlot.updateSeries(mDynamicSeries);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mMultitouchPlot.redraw();
            }
        });
    }

    /**
     * A zero or negative rate leaves the previous text in place.
     */
    private void updateHeartPulse(final int heartRate)
    {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (heartRate > 0)
                    mHeartrate.setText(String.valueOf(heartRate));
            }
        });
    }

    /**
     * Rewrites the readout only when the rate differs from the last one seen.
     */
    @Override
    public void onHeartRateChange(int heartRate) {
            final int oldHeartRate = mCurrentHeartRate;

            mCurrentHeartRate = heartRate;

            if (mCurrentHeartRate != oldHeartRate)
                updateHeartPulse(mCurrentHeartRate);
        }


    /**
     * Adapts the datasource to the plot's series interface. Size and indexes refer to the scaled,
     * trimmed window, while getMaxX returns the time of the last stored point whatever the window.
     */
    public class DynamicSeries implements XYSeries
    {
        private DynamicXYDatasource datasource;
        private String title;

        public DynamicSeries(DynamicXYDatasource datasource, String title)
        {
            this.datasource = datasource;
            this.title = title;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public int size()
        {
            return datasource.getItemCount();
        }

        @Override
        public Number getX(int index)
        {
            return datasource.getX(index);
        }

        @Override
        public Number getY(int index)
        {
            return datasource.getY(index);
        }

        public Number getMaxX()
        {
            return datasource.getMaxX();
        }

    }

    /**
     * Maps a window index to a stored index as scale * index + left; for example, with scale 2 and
     * left 8, window index 3 reads stored point 14.
     */
    public class DynamicXYDatasource implements OnHeartRateChangeListener, OnScaleChangeListener, OnScrollChangeListener {

        /**
         * Observable.notifyObservers does nothing unless setChanged was called first, so this
         * override sets it on every call.
         */
        class MyObservable extends Observable {
            @Override
            public void notifyObservers() {
                setChanged();
                super.notifyObservers();
            }
        }

        private MyObservable notifier;

        /**
         * Sampling stride, kept at 1 or more. left and right count the stored points skipped
         * before and after the window.
         */
        private int scale = 1;
        private int left;
        private int right;

        /**
         * Two minutes in milliseconds: one unit of the stride.
         */
        private final int SCALE_FACTOR_MILLISECONDS = 1000 * 60 * 2;

        public DynamicXYDatasource() {
            notifier = new MyObservable();
        }

        public void notifyObservers() {
            notifier.notifyObservers();
        }

        /**
         * Example: with 100 stored points, left 8, right 4 and scale 2, this gives (100 - 12) / 2
         * = 44; integer division drops any remainder.
         */
        public int getItemCount() {
            final int skippedItemCount = right + left;

            final int itemCount = (HeartRateUtil.getHeartRateListSize(getActivity()) -
                    skippedItemCount) / scale;

            return itemCount;
        }

        private int getItemCountIgnoreLR() {
            final int itemCount = HeartRateUtil.getHeartRateListSize(getActivity());

            return itemCount;
        }

        /**
         * An index past the end is clamped to the last stored point and logged; with 100 points,
         * scale 2 and left 8, index 50 gives 108, which is read as 99.
         */
        public Number getX(int index) {
            final int max =  HeartRateUtil.getHeartRateListSize(getActivity());
            final int scalePosition = (scale * index) + left;
            final int position = (scalePosition < max) ? scalePosition : max -1;

            if (scalePosition >= max)
                Log.e(LOGTAG, "ERROR: getX() adjustedIndex(" + scalePosition + ") <= max(" + max + ")");

            return HeartRateUtil.getTimeAt(getActivity(), position);
        }

        public Number getMaxX() {
            return HeartRateUtil.getTimeAt(getActivity(), HeartRateUtil.getHeartRateListSize(getActivity()) - 1);
        }

        /**
         * Same index mapping and clamping as getX, but returns the rate instead of the time.
         */
        public Number getY(int index) {
            final int max =  HeartRateUtil.getHeartRateListSize(getActivity());
            final int scalePosition = (scale * index) + left;
            final int position = (scalePosition < max) ? scalePosition : max -1;

            if (scalePosition >= max)
                Log.e(LOGTAG, "ERROR: getY() adjustedIndex(" + scalePosition + ") <= max(" + max + ")");

            return HeartRateUtil.getHeartRateAt(getActivity(), position);
        }

        /**
         * Reads the stored point directly, with no stride and no skip applied.
         */
        public Number getXIgnoreLR(int index) {

            return HeartRateUtil.getTimeAt(getActivity(), index);
        }

        public void addObserver(Observer observer) {
            notifier.addObserver(observer);
        }

        public void removeObserver(Observer observer) {
            notifier.deleteObserver(observer);
        }


        @Override
        public void onHeartRateChange(int heartRate) {
            // A list that started over for a new workout is shorter than the points skipped in
            // the previous one, so the skip counts start over with it.
            if (getItemCountIgnoreLR() < left + right) {
                left = 0;
                right = 0;
            }
            notifier.notifyObservers();
        }

        /**
         * Example: 600000 ms divided by 120000 gives 5, which is rounded down to 4. Any span under
         * two minutes gives 0, which the clamp raises to 1.
         */
        @Override
        public void onScaleChange(int milliseconds) {
            scale = milliseconds / SCALE_FACTOR_MILLISECONDS;
            scale = getHighestPowerOf2Under(scale);
            scale = (scale < 1) ? 1 : scale;

            notifier.notifyObservers();

        }

        /**
         * Returns the largest power of two not above input: 5 gives 4, 4 gives 4, and 1 gives 1.
         * Any input below 1 returns 0, because the loop ends at 1 and the check halves it.
         */
        private int getHighestPowerOf2Under(int input)
        {
            int iPow = 1;

            while (iPow < input)
            {
                iPow = iPow*2;
            }

            //if the result will be bigger than value
            if (iPow > input)iPow=iPow / 2;

            return iPow;
        }

        /**
         * Adds a margin of a tenth of one stride unit per scale step, so 12 seconds at scale 1.
         * Skip counts are rounded down to powers of two, so they can only shrink and keep extra
         * points. Observers are not notified here; the new window is used when the next heart-rate
         * or scale change notifies.
         */
        @Override
        public void onScrollChange(double minX, double maxX) {

            //how much are we offseting?
            final int offset = SCALE_FACTOR_MILLISECONDS * scale / 10;

            int l = getNumberOfPointsLeftOf(minX - offset);
            int r = getNumberOfPointsRightOf(maxX + offset);

            //round down to a power of 2
            l = getHighestPowerOf2Under(l);
            r = getHighestPowerOf2Under(r);

            left = l;
            right = r;
        }

        /**
         * Counts leading points whose time is below point, stopping at the first that is not.
         */
        public int getNumberOfPointsLeftOf(double point) {
            final int numberOfPoints = getItemCountIgnoreLR();

            int count = 0;

            for (int x = 0; x < numberOfPoints; x++ )
            {
                final boolean isAtOrAfterPoint = getXIgnoreLR(x).doubleValue() >= point;
                if (isAtOrAfterPoint)
                    break;

                count++;
            }

            return count;
        }

        /**
         * Counts trailing points whose time is above point, scanning down from the last. The loop
         * stops before index 0, so the count is at most size minus 1.
         */
        public int getNumberOfPointsRightOf(double point) {
            final int numberOfPoints = getItemCountIgnoreLR();

            int count = 0;

            for (int x = numberOfPoints -1; x > 0; x-- )
            {
                final boolean isAtOrBeforePoint = getXIgnoreLR(x).doubleValue() <= point;
                if (isAtOrBeforePoint)
                    break;

                count++;
            }

            return count;
        }
    }
}
