/*
 * Robolectric tests for sharing a workout as a CSV text file or as TCX. open() stores a workout,
 * with or without two data rows, and starts MainActivity; when paid, it also completes the
 * purchase through the first share-text click. A later share click writes a file whose name starts
 * with ble_heart_rate_capture to external storage and starts a chooser. shared() checks that
 * chooser and read() finds the matching file. Other tests cover the unpaid, empty-workout and
 * unwritable-storage cases, where no chooser is started and a dialog or toast reports the outcome.
 */
package com.jalrador.ble.hrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jalrador.ble.billing.util.PaidIabHelper;
import com.jalrador.ble.database.BleContentProvider;
import com.jalrador.ble.hrm.activities.ExportTcxActivity;
import com.jalrador.ble.hrm.activities.MainActivity;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

/** Job 13: sharing the workout as CSV text or TCX from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareFileAsyncTasksTest {

    /**
     * WRITE is either granted up front or requested by the first paid share click.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is set by open() and receives every menu click and permission result.
     */
    private MainActivity main;

    @Before
    public void resetState() {
        // Among the static state cleared here are the active workout id and FileProvider's cached
        // folder, so files resolve the same way in every test.
        FreshApp.reset(app);
        // The executor is set anew before each test, because unwritableFileIsNotShared replaces it
        // with a thread-based executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // tasks run when executed
    }

    @Test
    public void sharingWhileUnpaidAsksForThePurchase() {
        int id = open(true, false);
        shadowOf(main).clickMenuItem(R.id.menu_item_share_text);
        // Without the purchase, share text ends in the purchase error dialog and no task runs.
        assertTrue(latestMessage().startsWith("Error: Error purchasing: "));

        shadowOf(main).clickMenuItem(R.id.menu_item_share_tcx);
        Intent export = shadowOf(main).getNextStartedActivity();
        assertEquals(ExportTcxActivity.class.getName(), export.getComponent().getClassName());
        // TCX sharing goes through ExportTcxActivity first, and the intent carries the stored
        // workout's id.
        assertEquals(id, export.getIntExtra("workoutId", -1));
        Robolectric.buildActivity(ExportTcxActivity.class, export).setup().get()
                .findViewById(R.id.exportTcxButton).performClick();
        assertTrue(latestMessage().startsWith("Error: Error purchasing: "));
        // No file with the capture prefix exists, which proves neither path wrote anything.
        assertEquals(0, storedFiles().length);
    }

    @Test
    public void paidSharingWritesTheRowsToCsvAndTcxFiles() throws Exception {
        open(true, true);
        assertEquals(app.getString(R.string.thankYouForPurchaseString), ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.menu_item_share_text); // asks for storage first
        // Storage permission is not granted yet, so the click requests it with code 2. The result
        // is delivered by hand below, and that continues the share.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        main.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        String csv = read(shared("text/plain", R.string.shareTextString), ".txt");
        // Row 1's time is 1 000 + 60 000 = 61 000 ms. It is formatted in the default time zone to
        // match the CSV's time column.
        String time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(61_000L);
        assertEquals(3, csv.split("\n").length); // header and two rows
        assertTrue(csv.startsWith("Time, Heart Rate, Latitude, Longitude,"));
        // The last row holds, in order: time, rate 130, latitude 45.001, longitude -73.0, altitude
        // 12.0, speed 2.5, the RR values "800 812", calories 20 and battery 90.
        assertTrue(csv.endsWith("\n" + time + ",130,45.001,-73.0,12.0,2.5,800 812,20,90\n"));

        shadowOf(main).clickMenuItem(R.id.menu_item_share_tcx);
        String tcx = read(shared("text/xml", R.string.shareTcxString), ".tcx");
        // Splitting on the tag gives 2 parts, which means exactly one trackpoint. Row 0 has a
        // latitude, longitude and rate of 0.
        assertEquals(2, tcx.split("<Trackpoint>").length); // the row without fix nor rate is left out
        // TCX times are written in UTC, so 61 000 ms appears as 00:01:01Z whatever the default
        // zone is.
        assertTrue(tcx.contains("<Trackpoint><Time>1970-01-01T00:01:01Z</Time><Position>"
                + "<LatitudeDegrees>45.001</LatitudeDegrees><LongitudeDegrees>-73.0</LongitudeDegrees>"
                + "</Position><AltitudeMeters>12.0</AltitudeMeters>"));
        assertTrue(tcx.contains("<HeartRateBpm><Value>130</Value></HeartRateBpm></Trackpoint>"));
        // The lap time of 61 s comes from the last row's time_elapsed of 61 000 ms.
        assertTrue(tcx.contains("<TotalTimeSeconds>61</TotalTimeSeconds>"));
    }

    /** A past workout shared as TCX from the history page, while another one runs: its own lap totals. */
    @Test
    public void pastWorkoutSharedAsTcxCarriesItsOwnTotals() throws Exception {
        // Calories in the lap totals depend on this profile, as in HeartRateUtilTest.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30).putString("SEX", "Male")
                .putString("MEASUREMENT_UNITS", "Metric").putFloat("WEIGHT", 80f).commit();
        // Granting first lets the share run without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        open(true, true);
        ContentValues values = new ContentValues();
        values.put("start_time", 120_000L);
        values.put("is_active", 0);
        int past = Integer.parseInt(app.getContentResolver()
                .insert(BleContentProvider.WORKOUTS_CONTENT_URI, values).getLastPathSegment());
        // The rows hold rates 110 and 150, speeds 2.2 and 3.0 m/s, distances 0.11 and 0.15, times
        // 230 000 and 270 000 ms, and elapsed times 330 000 and 450 000 ms.
        for (int rate : new int[]{110, 150}) {
            values.clear();
            values.put("workout_id", past);
            values.put("heart_rate", rate);
            values.put("speed", rate / 50f);
            values.put("total_distance", rate / 1000f);
            values.put("time", 120_000L + rate * 1000L);
            values.put("time_elapsed", rate * 3000L);
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
        // This is called directly with the past workout's id while open()'s workout is still the
        // active one.
        main.onShareTcxFileStage1Clicked(past); // the history page's Share TCX
        String tcx = read(shared("text/xml", R.string.shareTcxString), ".tcx");
        // These totals come from the past rows, not from the active workout: a last distance of
        // 0.15 is written as 150.0 m, and the top speed is 150 / 50 = 3.0.
        assertTrue(tcx, tcx.contains("<DistanceMeters>150.0</DistanceMeters><MaximumSpeed>3.0</MaximumSpeed>"
                + "<Calories>87</Calories>"));
        assertTrue(tcx.contains("<MaximumHeartRateBpm><Value>150</Value></MaximumHeartRateBpm>"));
    }

    @Test
    public void workoutWithoutRowsGetsTheNoDataMessage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        open(false, true);
        for (int item : new int[]{R.id.menu_item_share_text, R.id.menu_item_share_tcx}) {
            // Resetting here makes the dialog checked below come only from this item's click.
            ShadowAlertDialog.reset();
            shadowOf(main).clickMenuItem(item);
            // This runs the work the click posted to the main thread before anything is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.noDataToShareTitleString),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // No chooser was started, so nothing was shared.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** Storage unavailable: the file can't be written, so nothing is shared and the CSV task says so. */
    @Test
    public void unwritableFileIsNotShared() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        open(true, true);
        // delete() succeeds only on an empty directory, so asserting true confirms that storage is
        // really gone before sharing starts.
        assertTrue(Environment.getExternalStorageDirectory().delete());
        ShadowPausedAsyncTask.overrideExecutor(task -> { // the work runs on a thread without a Looper, as it does on a phone
            Thread worker = new Thread(task);
            worker.start();
            try {
                // join() keeps the run synchronous, so the checks below see the finished task.
                worker.join();
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of leaving the task half run.
                throw new AssertionError(e);
            }
        });
        for (int item : new int[]{R.id.menu_item_share_text, R.id.menu_item_share_tcx}) {
            ShadowAlertDialog.reset();
            shadowOf(main).clickMenuItem(item);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(app.getString(R.string.noDataToShareTitleString),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
        // This is the latest toast after both items were tried.
        assertEquals("Failed to create file", ShadowToast.getTextOfLatestToast());
    }

    /** An active workout (two rows: without and with a fix) in MainActivity, bought if paid. */
    private int open(boolean withRows, boolean paid) {
        ContentValues values = new ContentValues();
        // The status is stored as the enum's ordinal.
        values.put("is_active", HeartRateUtil.E_WORKOUT_STATUS.PAUSED.ordinal());
        int id = Integer.parseInt(app.getContentResolver()
                .insert(BleContentProvider.WORKOUTS_CONTENT_URI, values).getLastPathSegment());
        // Row 0 has zero position, altitude, speed and rate, time 1 000 ms, elapsed 0 and empty RR
        // values. Row 1 has the fix at 45.001, -73.0 with rate 130, time 61 000 ms and elapsed 61
        // 000 ms.
        for (int i = 0; withRows && i < 2; i++) {
            values.clear();
            values.put("workout_id", id);
            values.put("lat", 45.001 * i);
            values.put("lng", i == 0 ? 0 : -73.0);
            values.put("altitude", 12.0 * i);
            values.put("speed", 2.5 * i);
            values.put("heart_rate", 130 * i);
            values.put("time", 1_000L + 60_000L * i);
            values.put("time_elapsed", 61_000L * i);
            values.put("battery_level", 90);
            values.put("calories", 20);
            values.put("rrval", i == 0 ? "" : "800 812");
            app.getContentResolver().insert(BleContentProvider.DATA_CONTENT_URI, values);
        }
        // setup() creates, starts and resumes the activity, so its menu items can be clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (paid) {
            // After install, the first share-text click completes the purchase, so a test's own
            // share click is the second one.
            PaidIabHelper.install(main);
            shadowOf(main).clickMenuItem(R.id.menu_item_share_text); // buys the share feature
        }
        return id;
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Checks the chooser the task started and returns the shared file's content uri. */
    private Uri shared(String type, int title) {
        // This runs the task's posted completion so that the chooser it started can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The inner send intent carries the MIME type and the file's content uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static File[] storedFiles() {
        // listFiles returns null when the directory is missing, for example after the delete
        // above, and that case is turned into an empty array.
        File[] files = Environment.getExternalStorageDirectory()
                .listFiles((dir, name) -> name.startsWith("ble_heart_rate_capture"));
        return files == null ? new File[0] : files;
    }

    /**
     * This takes the first stored file with the suffix, checks that the shared uri ends with that
     * file's name, and returns its text decoded as UTF-8.
     */
    private static String read(Uri uri, String suffix) throws Exception {
        for (File file : storedFiles()) {
            if (file.getName().endsWith(suffix)) {
                assertTrue(uri.toString().endsWith("/" + file.getName()));
                return new String(Files.readAllBytes(file.toPath()), "UTF-8");
            }
        }
        // The test fails here if the task wrote no file of that kind.
        throw new AssertionError("no " + suffix + " file");
    }
}
