/*
 * Robolectric tests of the device list screen, opened either directly through open() or by a full
 * launch through AppHost once the stored profile is complete. Scans are simulated by taking the LE
 * scan callback the activity registered on the shadow adapter and calling it with devices built by
 * device(), whose service UUID marks each one as a heart-rate monitor or not. assertSearching
 * checks that the button label, progress bar, status text and number of registered scan callbacks
 * agree, and every search switch in these tests is checked through it.
 */
package com.jalrador.ble.hrm.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrador.ble.hrm.AppHost;
import com.jalrador.ble.hrm.BleDevice;
import com.jalrador.htc.ble.hrm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The device list's contents and its search switch (picking is in SetupActivityTest). */
public class DeviceListActivityTest extends AppHost.HostedTest {
    /**
     * STRAP is bonded, saved as the chosen device and also seen by the scan; BELT is seen by the
     * scan only.
     */
    private static final String STRAP = "00:22:D0:4E:21:07", BELT = "00:22:D0:00:00:09";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void listsEachDeviceOnceAndSwitchesTheSearch() {
        // The list shows the saved name "My strap" for STRAP instead of the advertised "HRM
        // Strap", as the first item's assertion expects.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("Address", STRAP).putString("Name", "My strap").commit();
        // Only the strap carries the heart-rate UUID, so the headset is left out of the list.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device(STRAP, "HRM Strap", true), device("00:11:22:33:44:55", "Headset", false))));
        // The permission is granted before the activity opens, so no prompt is pending and the
        // scan runs from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceListActivity activity = open();
        // assertSearching requires exactly one registered callback while searching, so the first
        // one is the activity's own.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        // The strap is reported again after being listed as bonded; the count of 2 below shows it
        // is not added twice.
        scan.onLeScan(device(STRAP, "HRM Strap", true), -60, new byte[0]);
        scan.onLeScan(device(BELT, "Chest belt", true), -60, new byte[0]);
        // Runs whatever the callbacks posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.new_devices);
        assertEquals(2, list.getCount());
        assertEquals("My strap " + STRAP, describe((BleDevice) list.getItemAtPosition(0)));
        assertEquals("Chest belt " + BELT, describe((BleDevice) list.getItemAtPosition(1)));
        assertEquals("2 devices found", text(activity, R.id.deviceListNumberTextView));

        assertSearching(activity, true);
        // The same button cancels a running search and starts a stopped one, removing and
        // re-adding the scan callback.
        activity.findViewById(R.id.btn_cancel_refresh).performClick();
        assertSearching(activity, false);
        activity.findViewById(R.id.btn_cancel_refresh).performClick();
        assertSearching(activity, true);
    }

    @Test
    public void refusedLocationEndsTheSearchUntilRefresh() {
        // No permission is granted here, so opening leaves a location request pending for answer()
        // to reply to.
        DeviceListActivity activity = open();
        answer(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_explaination), shadowOf(explanation).getMessage());
        // Dismissing the explanation with its negative button ends the search instead of asking
        // again.
        explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSearching(activity, false);

        // Refresh, with the permission granted both in the shadow app and in the reply, restarts
        // the search.
        activity.findViewById(R.id.btn_cancel_refresh).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertSearching(activity, true);
    }

    /** Help, Reset Bluetooth: the phone turns Bluetooth off and on, then the search runs again. */
    @Test
    public void resetBluetoothSearchesAgain() throws Exception {
        // A complete profile lets the launch skip the setup prompts and reach the device list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30).putString("SEX", "Male")
                .putString("MEASUREMENT_UNITS", "Metric").putFloat("WEIGHT", 80).commit();
        AppHost host = AppHost.start().answerPermissions(true);
        DeviceListActivity activity = (DeviceListActivity) host.top();
        activity.findViewById(R.id.btn_help).performClick();
        // The positive button of the help dialog starts the Bluetooth reset; settleUntil keeps
        // running until the success toast has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settleUntil(() -> app.getString(R.string.resetBluetoothSuccessString).equals(ShadowToast.getTextOfLatestToast()));
        assertSearching(activity, true);
    }

    /** Turning the phone while the location prompt is up: the answer reaches the rebuilt list, which searches. */
    @Test
    public void turningThePhoneKeepsTheLocationAnswer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AGE", 30).putString("SEX", "Male")
                .putString("MEASUREMENT_UNITS", "Metric").putFloat("WEIGHT", 80).commit();
        // Rotation happens before the permission is answered, so the answer goes to the rebuilt
        // activity, which host.top() returns.
        AppHost host = AppHost.start().rotate("land").answerPermissions(true);
        assertSearching((DeviceListActivity) host.top(), true);
    }

    private DeviceListActivity open() {
        // setup() takes the activity through create, start and resume, so its scan or permission
        // request is already under way when this returns.
        Intent intent = new Intent(app, DeviceListActivity.class).putExtra("IsAndroid43BleDevice", true);
        return Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
    }

    /**
     * heartRate picks the standard Heart Rate service UUID; any other device gets a different
     * service UUID.
     */
    private BluetoothDevice device(String address, String name, boolean heartRate) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[] {
                ParcelUuid.fromString(heartRate ? "0000180D-0000-1000-8000-00805f9b34fb" : "0000110B-0000-1000-8000-00805f9b34fb")});
        return device;
    }

    /** The user's answer to the pending location request. */
    private static void answer(DeviceListActivity activity, int result) {
        // Assumes a request is pending: its code and permissions are passed back unchanged with
        // the single result, then the main looper runs what the activity posts.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Button, progress, status text and the LE scan agree on whether a search runs. */
    private void assertSearching(DeviceListActivity activity, boolean searching) {
        // While searching, exactly one scan callback must be registered, and none otherwise.
        assertEquals(searching ? "Cancel" : "Refresh", text(activity, R.id.btn_cancel_refresh));
        assertEquals(searching ? View.VISIBLE : View.GONE, activity.findViewById(R.id.deviceListProgressBar).getVisibility());
        assertEquals(searching ? "Searching for devices…" : "Search ended", text(activity, R.id.deviceListTextView));
        assertEquals(searching ? 1 : 0, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /**
     * Name and address joined by one space, the format the list assertions use.
     */
    private static String describe(BleDevice device) {
        return device.getName() + " " + device.getAddress();
    }

    private static String text(DeviceListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
