/*
 * Lists finished workouts, highest id first, with each row showing start time, duration, distance,
 * calories and average heart rate. A loader that restarts on every onStart reads workouts whose
 * is_active equals the STOPPED ordinal and swaps the cursor into the inner adapter, which also
 * shows or hides the empty-state text. Tapping a row opens a dialog to share, view the summary or
 * delete. Long-press multi-select runs through the action mode callbacks: they record checked
 * positions in the adapter and turn them into a comma-separated id list for the same
 * confirm-delete dialog. Sharing requires the host activity to be a PaymentActivity.
 */
package com.jalrador.ble.hrm.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.database.BleSqliteDatabaseHelper;
import com.jalrador.ble.hrm.CaloriesHelper;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.SharedPreferenceHelper;
import com.jalrador.ble.hrm.activities.PaymentActivity;
import com.jalrador.ble.hrm.activities.WorkoutSummaryActivity;
import com.jalrador.htc.ble.hrm.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WorkoutHistoryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.MultiChoiceModeListener {
    private static final String LOGTAG = "JPTEST WorkoutHistoryFragment";

    private TextView mWorkoutHistoryNoDataTextView;
    /**
     * Built in onCreateView with exactly two fraction digits in the default locale, so 3.5 prints
     * as 3.50.
     */
    private NumberFormat mDistanceNumberFormatter;
    /**
     * Set in onResume and read by bindView to choose the unit label and the conversion factor.
     */
    private boolean mIsMeasurementTypeImperial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workout_history, container, false);
        mWorkoutHistoryNoDataTextView = (TextView) view.findViewById(R.id.workoutHistoryNoDataTextView);
        mDistanceNumberFormatter = NumberFormat.getInstance();
        mDistanceNumberFormatter.setMaximumFractionDigits(2);
        mDistanceNumberFormatter.setMinimumFractionDigits(2);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor; onLoadFinished supplies one once the query completes.
        setListAdapter(new WorkoutCursorAdapter(getActivity(), null, 0));
        // The framework calls these callbacks only when the list's choice mode is
        // CHOICE_MODE_MULTIPLE_MODAL.
        getListView().setMultiChoiceModeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // restartLoader, unlike initLoader, drops any earlier loader with id 0 and queries again,
        // so workouts stopped while the fragment was hidden show up.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume so that a unit change made elsewhere applies the next time rows are
        // bound.
        mIsMeasurementTypeImperial = SharedPreferenceHelper.isMeasurementTypeImperial(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Share, summary and delete all use this id, captured at tap time, so a reload of the list
        // while the dialog is open does not change which workout they act on.
        final int workoutId = getWorkoutIdAtPosition(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.selectActionString));
        // The order of these labels must match the switch cases: 0 share, 1 summary, 2 delete.
        builder.setItems(new CharSequence[]
                        {getString(R.string.shareExportString), getString(R.string.viewWorkoutSummaryString), getString(R.string.deleteWorkoutString)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showShareOptions(workoutId);
                                break;
                            case 1:
                                Intent workoutSummaryIntent = new Intent(getActivity(), WorkoutSummaryActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing
                                // WorkoutSummaryActivity in the task and closes any activities
                                // above it.
                                workoutSummaryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                workoutSummaryIntent.putExtra("workoutId", workoutId);
                                startActivity(workoutSummaryIntent);
                                break;
                            case 2:
                                showConfirmDeleteDialog(String.valueOf(workoutId));
                                break;
                            default:
                                Log.e(LOGTAG, "onListItemClick() ERROR! Unknown item: " + which);
                        }
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        // show() throws BadTokenException if the activity's window is already gone. The exception
        // is logged and the dialog is skipped instead of crashing.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    private void showShareOptions(final int workoutId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.selectActionString));
        builder.setItems(new CharSequence[]
                        {getString(R.string.shareTcxString), getString(R.string.shareTextString)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The cast throws ClassCastException unless the hosting activity
                                // is a PaymentActivity.
                                PaymentActivity activity = (PaymentActivity) getActivity();
                                activity.onShareTcxFileStage1Clicked(workoutId);
                                break;
                            case 1:
                                PaymentActivity paymentActivity = (PaymentActivity) getActivity();
                                paymentActivity.onShareCsvTextFileClicked(workoutId);
                                break;
                            default:
                                Log.e(LOGTAG, "onListItemClick() ERROR! Unknown item: " + which);
                        }
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads projection column 0 as the workout id. It returns -1 when there is no cursor or the
     * position is out of range, for example position 5 in a three-row cursor.
     */
    private int getWorkoutIdAtPosition(int position) {
        Cursor cursor = ((CursorAdapter) getListAdapter()).getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getInt(0);  //TODO magic number
        }
        return -1;
    }

    /**
     * deleteIds is a comma-separated list such as "12,7", which yields "_id in(12,7)" for workouts
     * and "workout_id in(12,7)" for their data rows. Workout rows are deleted first.
     */
    private void deleteWorkouts(String deleteIds) {
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.delete(BleContentProvider.WORKOUTS_CONTENT_URI,
                "_id in(" + deleteIds + ")", null);
        resolver.delete(BleContentProvider.DATA_CONTENT_URI,
                "workout_id in(" + deleteIds + ")", null);
    }

    /**
     * Rows are deleted only from the positive button; the negative button just closes the dialog.
     */
    private void showConfirmDeleteDialog(final String deleteIds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.deleteWorkoutString));
        builder.setMessage(getResources().getString(R.string.confirmDeleteWorkoutString));
        builder.setPositiveButton(R.string.deleteWorkoutString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteWorkouts(deleteIds);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only workouts whose is_active matches the STOPPED ordinal, passed as a string argument,
        // are returned. Ordering by _id DESC puts the highest id first.
        return new CursorLoader(getActivity(), BleContentProvider.WORKOUTS_CONTENT_URI,
                BleSqliteDatabaseHelper.WORKOUTS_PROJECTION,
                "is_active=?", new String[]{
                String.valueOf(HeartRateUtil.E_WORKOUT_STATUS.STOPPED.ordinal()) }, "_id DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //do nothing
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The empty-state text is shown for a null cursor or zero rows and hidden otherwise.
        mWorkoutHistoryNoDataTextView.setVisibility((data == null || data.getCount() <= 0) ? View.VISIBLE : View.GONE);
        ((CursorAdapter) getListAdapter()).swapCursor(data);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The inflated menu supplies the selectAll and delete items handled in
        // onActionItemClicked.
        mode.getMenuInflater().inflate(R.menu.workout_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        WorkoutCursorAdapter cursorAdapter = (WorkoutCursorAdapter) getListAdapter();
        switch (item.getItemId()) {
            case R.id.selectAll:
                cursorAdapter.selectAll();
                return true;
            case R.id.delete:
                // Walks the selection from the highest workout id down, skips false entries and
                // joins the ids with commas. For example, ids 38 and 40 give "40,38". The ids were
                // taken when the rows were checked, so a reload of the list meanwhile does not
                // change which workouts are deleted.
                String deleteIds = "";
                SparseBooleanArray selectedIds = cursorAdapter.getSelectedIds();
                int size = selectedIds.size();
                for (int i=size-1;i>=0;i--) {
                    if (selectedIds.valueAt(i)) {
                        if (deleteIds.length() > 0) {
                            deleteIds += ",";
                        }
                        deleteIds += String.valueOf(selectedIds.keyAt(i));
                    }
                }
                showConfirmDeleteDialog(deleteIds);
                // Ending the mode clears the selection through onDestroyActionMode. The id string
                // was already built and captured by the dialog, so the pending confirmation still
                // deletes the chosen rows.
                mode.finish();
                return true;
            default:
                // Returning false leaves an unknown item unhandled.
                Log.e(LOGTAG, "onActionItemClicked() ERROR Unknown itemID: " + item.getItemId());
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        ((WorkoutCursorAdapter) getListAdapter()).removeSelection();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The count comes from the ListView's own checked state, not from the adapter's map.
        mode.setTitle(getListView().getCheckedItemCount() + " Selected");
        ((WorkoutCursorAdapter) getListAdapter()).selectView((int) id, checked);
    }

    /**
     * Binds workout rows and keeps its own map of selected workout ids in parallel with the
     * ListView's checked items, for use when deleting.
     */
    private class WorkoutCursorAdapter extends CursorAdapter {
        /**
         * Keys are the workout ids of the checked rows. Unchecked ones are removed rather than
         * stored as false.
         */
        private SparseBooleanArray mSelectedItemsIds;

        public WorkoutCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            mSelectedItemsIds = new SparseBooleanArray();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Looks up the id by column name, while the other lookups read index 0.
            int workoutId = cursor.getInt(cursor.getColumnIndex("_id"));
            // The pattern gives an unpadded month, a two-digit day and year, and 12-hour time
            // followed by the AM/PM marker.
            DateFormat dateFormat = new SimpleDateFormat("M/dd/yy h:mma");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("start_time")));

            // With imperial units the stored distance is treated as kilometres and scaled by
            // 0.621371, so 10 km prints as 6.21 after formatting.
            String distanceUnit = mIsMeasurementTypeImperial ?
                    getResources().getString(R.string.distanceMilesShortString) :
                    getResources().getString(R.string.distanceKilometersShortString);

            // Each bound row makes four further per-workout lookups through the helper classes, on
            // the thread that binds the view.
            String timeString = HeartRateUtil.formatTime(HeartRateUtil.getTimeElapsedFromDb(getActivity(), workoutId));
            double totalDistance = HeartRateUtil.getTotalDistanceFromDb(getActivity(), workoutId);
            // An average of zero or below is shown as N/A.
            int avgHeartRate = HeartRateUtil.calculateAverageHeartRateValue(getActivity(), workoutId);
            // A negative calorie estimate is shown as N/A, while zero is printed as 0.
            int caloriesBurned = CaloriesHelper.getEstimatedCaloriesBurned(getActivity(), workoutId);

            ((TextView) view.findViewById(R.id.tv0)).setText(dateFormat.format(calendar.getTime()));
            ((TextView) view.findViewById(R.id.tv1)).setText(getString(R.string.totalTimeString) + ": " + timeString);
            // kilometres to miles
            ((TextView) view.findViewById(R.id.tv2)).setText(distanceUnit + ": " + mDistanceNumberFormatter.format(mIsMeasurementTypeImperial ? 0.621371 * totalDistance : totalDistance));
            ((TextView) view.findViewById(R.id.tv3)).setText(getString(R.string.caloriesBurnedString) + ": " + (caloriesBurned >= 0 ? String.valueOf(caloriesBurned) : "N/A"));
            ((TextView) view.findViewById(R.id.tv4)).setText(getString(R.string.avgHeartRateString) + ": " + (avgHeartRate > 0 ? String.valueOf(avgHeartRate) : "N/A"));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.workout_history_item, null);
        }

        /**
         * Returns projection column 0 as an Integer, or 0 when the position cannot be reached.
         */
        @Override
        public Object getItem(int position) {
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                return cursor.getInt(0); //TODO magic number
            } else {
                return 0;
            }
        }

        /**
         * Marks every row both in the map and in the ListView, so the title count and a later
         * delete both cover all rows.
         */
        public void selectAll() {
            ListView listView = getListView();
            for(int i=0; i < getCount(); i++){
                mSelectedItemsIds.put((int) getItemId(i), true);
                listView.setItemChecked(i, true);
            }
        }

        public void selectView(int workoutId, boolean value) {
            if (value){
                mSelectedItemsIds.put(workoutId, value);
            }else{
                mSelectedItemsIds.delete(workoutId);
            }
        }
        /**
         * Replaces the map instead of clearing it, so a reference obtained earlier from
         * getSelectedIds keeps the old entries.
         */
        public void removeSelection() {
            mSelectedItemsIds = new SparseBooleanArray();
        }

        /**
         * Returns the live map, which is not a copy.
         */
        public SparseBooleanArray getSelectedIds() {
            return mSelectedItemsIds;
        }
    }
}
