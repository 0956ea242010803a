package com.jalrador.ble.hrm.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalrador.ble.hrm.BleDevice;
import com.jalrador.ble.hrm.GlobalStatics;

import java.util.UUID;

/**
 * Class handles discovery of the devices that supports BLE Heart Rate Profile
 * (HRP) service. This version is for Android 4.3 API
 */
public class Android43DeviceListFragment extends DeviceListFragment {
	private static final String LOGTAG = "Android43DeviceListFragment";
	/**
	 * Standard Bluetooth SIG 16-bit Heart Rate service UUID expanded onto the base UUID.
	 */
	private static final UUID HRP_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	private boolean mIsScanning;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Created here, so scanning must not start before the view exists or startLeScan gets a
		// null callback.
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi,
					byte[] scanRecord) {

				// This method may be called outside of the UI
				// thread.
				// Current thread is not the same as created 
				// the views. We ensure this action is executed on the UI thread.

				Activity activity = getActivity();
				// Scan results can arrive after the fragment is detached, when there is no
				// activity to post to.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addDevice(BleDevice.getBleDevice(device));
						}
					});
				} else {
					Log.e(LOGTAG, "onLeScan() ERROR: activity is NULL");
				}
			}
		};

		populateList();
		return view;
	}

	@Override
	protected void startDiscovery() {
		super.startDiscovery();
		checkPermissionAndStartScan();
	}
	
	/**
	 * Fine location permission is needed for BLE scan results on Android M and later. When it is
	 * missing, the scan starts only after the result arrives through handlePermissionReady.
	 */
	private void checkPermissionAndStartScan() {
        // Android M permission check
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GlobalStatics.PERMISSIONS_REQUEST_SCAN_LOCATION);
        } else {
        	handlePermissionReady();
        }
    }
	
	/**
	 * Method handles case of the granted permissions. We will start Bluetooth scanning.
	 */
	public void handlePermissionReady() {
			scanLeDevice(true);
	}
	
	/**
	 * Method handles case of the denied permissions. We will stop scanning.
	 */
	public void handlePermissionDenied() {
		handleDiscoveryFinished();
		handleScanCancel();
	}	

	@Override
	protected boolean isBleDevice(BluetoothDevice device) {
		// getUuids returns the cached SDP service list, which may be null when none has been
		// fetched.
		ParcelUuid[] uuids = device.getUuids();
		if (uuids != null) {
			for (int i = 0; i < uuids.length; i++) {
				if (HRP_SERVICE.equals(uuids[i].getUuid())) {
					return true;
				}
			}
		} else {
			Log.e(LOGTAG, "isBleDevice() ERROR: uuids is NULL");
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Stops the scan before connecting to the chosen device.
		handleScanCancel();
		super.onItemClick(l, v, position, id);
	}

	@Override
	public void onDestroyView() {
		handleScanCancel();
		super.onDestroyView();
	}	

	@Override
	protected void handleScanCancel() {
		scanLeDevice(false);
	}
		
	/**
	 * mIsScanning makes repeated start or stop calls no-ops, so the same callback is never
	 * registered twice.
	 */
	private void scanLeDevice(boolean enable) {
		if (enable) {
			if (!mIsScanning) {
				mIsScanning = true;
				mBtAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			if (mIsScanning) {
				mIsScanning = false;
				try {
					// Guarded against NullPointerException, which can come from the adapter when
					// Bluetooth is turned off during the scan.
					mBtAdapter.stopLeScan(mLeScanCallback);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
