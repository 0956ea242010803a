/*
 * Exports every data row of one workout as comma-separated text to a file on external storage and
 * offers it through a share chooser. onPreExecute shows a cancelable horizontal progress dialog.
 * doInBackground reads the rows, publishing each row's position as progress, names the file after
 * the workout's start time and writes it. mTextFilePath is set in doInBackground and read in
 * onPostExecute, which either sends the file through a FileProvider URI or shows a no-data dialog.
 * Cancelling the dialog cancels the task and stops row reading.
 */
package com.jalrador.ble.hrm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.format.Time;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.database.BleSqliteDatabaseHelper;
import com.jalrador.htc.ble.hrm.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ShareCsvTextFileAsyncTask extends AsyncTask<String, Integer, Boolean> {

    private static final String LOGTAG = "ShareCsvTextFileAsyncTask";

    private static final String FILENAME = "ble_heart_rate_capture_csv";
    /**
     * Nine columns; each row built in getHeartRateList follows this order, with latitude through
     * speed coming from formatLocation.
     */
    private static final String INIT_CSV_STRING = "Time, Heart Rate, Latitude, Longitude, Altitude (meters above sea level), Speed (meters/second), Heart Rate Variability (milliseconds), Calories Burned (kcal), Battery Level (%)\n";
    /**
     * Month/day/year with 24-hour time, applied to the epoch milliseconds of the time column.
     */
    private static final DateFormat mFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    private final Context mContext;
    private ProgressDialog mProgressDialog;
    private final int mWorkoutId;
    /**
     * Set in doInBackground before createFile runs and reused by onPostExecute to build the share
     * URI.
     */
    private String mTextFilePath;

    public ShareCsvTextFileAsyncTask(Context context, int workoutId) {
        mContext = context;
        mWorkoutId = workoutId;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setTitle(mContext.getResources().getString(R.string.shareTextString));
        final String processingString = mContext.getResources().getString(R.string.processingString);
        mProgressDialog.setMessage(processingString);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // cancel(true) also makes the isCancelled check in getHeartRateList end the row
                // loop.
                cancel(true);
            }
        });
        mProgressDialog.setCanceledOnTouchOutside(false);
        try {
            mProgressDialog.show();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is the zero-based cursor position, so a full run ends at count - 1 against a
        // max of count.
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean shareSuccessful = true;

        // null if the query failed or the task was cancelled, empty if the workout has no rows;
        // both end as failure.
        String[] rows = getHeartRateList();
        if (rows != null && rows.length > 0) {

            // Only the workout row's start time is read here, and it is used only to name the
            // file.
            Cursor cursor = mContext.getContentResolver().query(BleContentProvider.WORKOUTS_CONTENT_URI, BleSqliteDatabaseHelper.WORKOUTS_PROJECTION, "_id=?", new String[]{String.valueOf(mWorkoutId)}, null);
            // Stays 0 when no workout row matches, so the name uses the time of epoch zero.
            long startTime = 0;
            if (cursor != null && cursor.moveToFirst()) {
                startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
            }
            if(cursor != null) {
                cursor.close();
            }

            Time time = new Time();
            time.set(startTime);
            // %c gives the locale's date and time text; the replacements drop commas and turn
            // colons, dashes, spaces, slashes and dots into underscores, so 12:30:05 becomes
            // 12_30_05 and the name has no path separators.
            String strFormat = time.format("%c");
            String timeStamp = strFormat
                    .replace(",", "")
                    .replace(":", "_")
                    .replace("-", "_")
                    .replace(" ", "_")
                    .replace("/", "_")
                    .replace(".", "_");
            // Yields <external storage root>/ble_heart_rate_capture_csv_<timestamp>.txt, so
            // exporting the same workout again writes to the same path.
            mTextFilePath = Environment.getExternalStorageDirectory().toString() + "/" + FILENAME + "_" + timeStamp + ".txt";

            // A failed write reports failure, so no share chooser opens for a missing or partial
            // file.
            shareSuccessful = createFile(timeStamp, rows);
        }
        else {
            shareSuccessful = false;
        }
        return shareSuccessful;
    }

    @Override
    protected void onPostExecute(Boolean shareSuccessful) {
        try {
            mProgressDialog.dismiss();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // false covers both missing rows and a failed write, so both end in the no-data dialog,
        // the latter after a toast.
        if (shareSuccessful) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");

            File fileWithinMyDir = new File(mTextFilePath);
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for that authority.
            Uri fileUri = FileProvider.getUriForFile(mContext,
                    mContext.getString(R.string.file_provider_authority),
                    fileWithinMyDir);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            // The chooser lets the user pick the receiving app; the file travels as EXTRA_STREAM
            // with type text/plain.
            mContext.startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.shareTextString)));
        } else {
            showNoDataToShareDialog();
        }

    }

    private boolean createFile(String ts, String[] rows) {
        boolean isFileCreated = true;

        File file;
        FileWriter fileWriter = null;
        try {
            file = new File(mTextFilePath);
            // FileWriter truncates any existing file, so a re-export overwrites it whatever
            // createNewFile returns.
            file.createNewFile();
            fileWriter = new FileWriter(file);
            fileWriter.write(INIT_CSV_STRING);
            for(int index = 0; index < rows.length; index++) {
                // Rows already end in a newline, so they are written back to back.
                fileWriter.write(rows[index]);
            }
            fileWriter.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "saveText() IOException");
            e.printStackTrace();
            isFileCreated = false;
            // Reached from doInBackground, so the toast is handed to the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Failed to create file", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            // A failed write leaves the writer open; closing it again after a successful close
            // does nothing.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // true only when the header and every row were written and the writer closed without
        // error.
        return isFileCreated;
    }

    private String[] getHeartRateList() {
        String[] rows = null;
        Cursor cursor = mContext.getContentResolver().query(BleContentProvider.DATA_CONTENT_URI, BleSqliteDatabaseHelper.DATA_PROJECTION, "workout_id=?", new String[]{String.valueOf(mWorkoutId)}, null);
        if (cursor != null) {
            int count = cursor.getCount();
            // Sized to the row count so each row can be stored at its cursor position.
            rows = new String[count];
            // The dialog max equals the row count, so cursor positions map directly onto the bar.
            mProgressDialog.setMax(count);
            int latColumnIndex = cursor.getColumnIndex("lat");
            int lngColumnIndex = cursor.getColumnIndex("lng");
            int altColumnIndex = cursor.getColumnIndex("altitude");
            int speedColumnIndex = cursor.getColumnIndex("speed");
            int valueIndex = cursor.getColumnIndex("heart_rate");
            int timeIndex = cursor.getColumnIndex("time");
            int batteryLevelIndex = cursor.getColumnIndex("battery_level");
            int caloriesIndex = cursor.getColumnIndex("calories");
            int rrvIndex = cursor.getColumnIndex("rrval");
            // On an empty cursor the loop condition fails at once, so an empty array is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
                if(isCancelled()) {
                    // A cancelled export returns null, discarding the rows already built.
                    rows = null;
                    break;
                }
                double latitude = cursor.getDouble(latColumnIndex);
                double longitude = cursor.getDouble(lngColumnIndex);
                double altitude = cursor.getDouble(altColumnIndex);
                float speed = cursor.getFloat(speedColumnIndex);

                // A Location with an empty provider name, used only to carry the four values into
                // formatLocation.
                Location tempLocation = new Location("");
                tempLocation.setLatitude(latitude);
                tempLocation.setLongitude(longitude);
                tempLocation.setAltitude(altitude);
                tempLocation.setSpeed(speed);

                long time = cursor.getLong(timeIndex);
                int heartRate = cursor.getInt(valueIndex);
                int batteryLevel = cursor.getInt(batteryLevelIndex);
                int calories = cursor.getInt(caloriesIndex);
                String rrval = cursor.getString(rrvIndex);
                int i = cursor.getPosition();
                // Row order is time, heart rate, latitude, longitude, altitude, speed, rrval,
                // calories, battery level, matching INIT_CSV_STRING.
                rows[i] = mFormatter.format(time) + "," + String.valueOf(heartRate) + "," + formatLocation(tempLocation) + "," + rrval + "," + String.valueOf(calories) + "," + String.valueOf(batteryLevel) + "\n";
                publishProgress(i);
                cursor.moveToNext();
            }
        } else {
            Log.e(LOGTAG, "getHeartRateList() ERROR: cursor is NULL");
        }
        if(cursor != null) {
            cursor.close();
        }
        return rows;
    }

    private static String formatLocation( final Location tempLocation) {
        String location = "";
        if(tempLocation != null) {
            location = String.valueOf(tempLocation.getLatitude()) + ","
                    + tempLocation.getLongitude()
                    + "," + tempLocation.getAltitude()
                    + "," + tempLocation.getSpeed();
        }
        else {
            // Three commas keep the four location columns present but empty; the only caller
            // passes a newly built Location.
            location = ",,,";
        }
        return location;
    }

    private String getConnectionDetails() {
        // Joins HeartRateUtil.mDeviceName with the phone's manufacturer and model and the version
        // string resource.
        String connectionDetails = HeartRateUtil.mDeviceName + " and " + Build.MANUFACTURER + " " + Build.MODEL + " with vesrion " + mContext.getResources().getString(R.string.versionNameString);
        return connectionDetails;
    }

    private void showNoDataToShareDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.noDataToShareTitleString));
        builder.setMessage(mContext.getResources().getString(R.string.noDataToShareMessageStartWorkoutString));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();

        // BadTokenException is caught for a context whose window is already gone.
        try {
            alert.show();
        }
        catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

}
