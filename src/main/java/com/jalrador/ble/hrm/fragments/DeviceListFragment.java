/*
 * Lists Bluetooth devices the user can pick from and returns the chosen one to the hosting
 * activity as its result. onCreateView builds the list, its adapter and the Bluetooth adapter.
 * populateList then adds the saved device and the bonded devices that the subclass accepts through
 * isBleDevice, and calls startDiscovery. Subclasses feed scan results through handleDeviceFound
 * and end a scan with handleDiscoveryFinished. mDeviceList is shared with the adapter, and
 * mIsDiscoveryActive decides whether the one button cancels or restarts a search. Tapping a row
 * saves that device to shared preferences and finishes the activity with its address and name.
 */
package com.jalrador.ble.hrm.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrador.ble.hrm.BleDevice;
import com.jalrador.ble.hrm.ResetBluetoothHelper;
import com.jalrador.htc.ble.hrm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class DeviceListFragment extends Fragment implements 
	AdapterView.OnItemClickListener, ResetBluetoothHelper.OnResetCompleteListener {
    private static final String LOGTAG = "JPTEST";
    /**
     * Backing list owned by the fragment and handed by reference to DeviceAdapter, so entries
     * added here show up after notifyDataSetChanged; it is created in onCreateView and is null
     * before the view exists.
     */
    protected List<BleDevice>  mDeviceList;
    /**
     * Null when the device has no Bluetooth support, which populateList checks before reading
     * bonded devices.
     */
    protected BluetoothAdapter mBtAdapter;

    protected TextView mDeviceListTextView;
    private TextView mDeviceListNumberTextView;
    private ProgressBar mDeviceListProgressBar;
    private Button mCancelRefreshButton;
    private DeviceAdapter mDeviceAdapter;
    /**
     * True from startDiscovery until handleDiscoveryFinished; handleCancelRefreshClick reads it to
     * treat the shared button as cancel or as refresh.
     */
    private boolean mIsDiscoveryActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
	// Inflate the layout for this fragment
	View v = inflater.inflate(R.layout.device_list, container, false);

	mDeviceListNumberTextView = (TextView) v.findViewById(R.id.deviceListNumberTextView);
	mDeviceListProgressBar =  (ProgressBar)v.findViewById(R.id.deviceListProgressBar);
	mDeviceListTextView   = (TextView)v.findViewById(R.id.deviceListTextView);
	// One button serves as both cancel and refresh; startDiscovery and handleDiscoveryFinished
	// swap its label to match mIsDiscoveryActive.
	mCancelRefreshButton  = (Button)v.findViewById(R.id.btn_cancel_refresh);
	mCancelRefreshButton.setOnClickListener(new View.OnClickListener() {
		
	    @Override
	    public void onClick(View v) {
		handleCancelRefreshClick();				
	    }
	});
	
	Button helpButton  = (Button)v.findViewById(R.id.btn_help);
	helpButton.setOnClickListener(new View.OnClickListener() {
		
	    @Override
	    public void onClick(View v) {
		showHelpDialog();				
	    }
	});
	
	// Set the list view adapter
	ListView deviceListView = (ListView)v.findViewById(R.id.new_devices);
	mDeviceList = new ArrayList<BleDevice>();
	mDeviceAdapter = new DeviceAdapter(mDeviceList);
	deviceListView.setAdapter(mDeviceAdapter);
	deviceListView.setOnItemClickListener(this);
	
	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	
	return v;
    }

    private void showHelpDialog() {
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	
	alertDialog.setTitle(getResources().getString(R.string.helpString));
        alertDialog.setMessage(getResources().getString(R.string.helpSuggestionString));
                
        // Reset first ends the current search in the UI and in the subclass, then runs
        // ResetBluetoothHelper; its completion calls onResetComplete, which starts a new search.
        alertDialog.setPositiveButton(R.string.resetBluetoothString, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		    
		    // Assume List Finished when resetting BLE
		    handleDiscoveryFinished();
		    handleScanCancel();

		    new ResetBluetoothHelper(getActivity(), DeviceListFragment.this).execute();
		}
	    });
                
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		}
	    });
        AlertDialog alert = alertDialog.create();
        
        // show() throws BadTokenException when the activity window is no longer valid; the trace
        // is printed and no dialog appears.
        try {
        	alert.show();
        }
        catch (WindowManager.BadTokenException e) {
        	e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.jalrador.ble.hrm.ResetBluetoothHelper.OnResetCompleteListener#onResetComplete(boolean)
     */
    @Override
    public void onResetComplete(boolean result) {
	// The result flag is not read, so a search restarts whether or not the reset succeeded.
	refreshDevices();
    }
    
    private void handleCancelRefreshClick() {
   	// While searching the button stops the search; otherwise it starts a new one.
   	if (mIsDiscoveryActive) {
    	    handleDiscoveryFinished();
    	    handleScanCancel();
    	}
    	else {
    	    refreshDevices();
    	}
    }
    
    /**
     * Subclasses decide which bonded and discovered devices are listed.
     */
    protected abstract boolean isBleDevice(BluetoothDevice device);
    
    /**
     * Called right after handleDiscoveryFinished on cancel and on reset, so the subclass can stop
     * its own scan.
     */
    protected abstract void handleScanCancel();
    
    protected void addDevice(BleDevice device) {
	if (device != null) {
    	    String address = device.getAddress();
	    
    	    // Check if device already exists
    	    boolean deviceExists = false;
	    // Devices are deduplicated by address with a linear scan, so adding n devices costs about
	    // n²/2 comparisons; a device whose address is null never matches an entry and is added
	    // each time.
	    for (BleDevice dev : mDeviceList) {
		String temp = null;
		if (dev != null) {
		    temp = dev.getAddress();
		}
		if (temp != null && temp.equals(address)) {
		    deviceExists = true;
		    break;
		}
	    }
	    
	    if (deviceExists == false) {
		// A detached fragment adds nothing, since getResources would throw without an activity.
		if (getActivity() != null) {
	    	    mDeviceList.add(device);
	    	    mDeviceAdapter.notifyDataSetChanged();
	    	    int deviceCount = mDeviceAdapter.getCount();
	    	    // With 3 devices, quantity 3 selects the plural form and the second 3 fills its
	    	    // placeholder.
	    	    mDeviceListNumberTextView.setText(getResources().getQuantityString(R.plurals.devicesFoundString, deviceCount, deviceCount));
		}
	    }
	}
    }
    
    /**
     * Needs an attached activity, since shared preferences are read through getActivity().
     */
    protected void populateList() {
    	SharedPreferences sharedPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
    	
    	String address = sharedPrefs.getString("Address", null);
    	String name = sharedPrefs.getString("Name", null);
    	
    	// Add previously searched BLE device as the first on the list
    	if (address != null && name != null) {
    	    // The saved device goes in first so it heads the list when the list starts empty; a
    	    // bonded device with the same address is then dropped by addDevice.
    	    BleDevice savedDevice = new BleDevice(name, address);
	
    	    addDevice(savedDevice);
    	}

    	// Add onto the list already paired devices
	Set<BluetoothDevice> pairedDevices = null;
	if (mBtAdapter != null) {
	    pairedDevices = mBtAdapter.getBondedDevices();
	}

	if (pairedDevices != null) {
	    for (BluetoothDevice device : pairedDevices) {
    		if (isBleDevice(device)) {
    		    addDevice(BleDevice.getBleDevice(device));
    		}
	    }
	}

	// Start searching BLE device
	startDiscovery();
    }
    
    /**
     * Stores the picked device under the keys populateList reads back; commit writes
     * synchronously, before onItemClick finishes the activity.
     */
    private void saveDevice(String newAddress, String newName) {
    	SharedPreferences sharedPrefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
	
    	SharedPreferences.Editor editor = sharedPrefs.edit();
    	editor.putString("Address", newAddress);
    	// A device that reports no name is saved with an empty one, since a missing name means no
    	// saved device.
    	editor.putString("Name", newName != null ? newName : "");
    	editor.commit();
    }

    protected void handleDeviceFound(BluetoothDevice device) {
	String name = null;
	
	if (device != null) {
    	    name = device.getName();
	}

	// Only devices the subclass accepts are converted and passed through addDevice's address
	// check.
	if (isBleDevice(device)) {
	    addDevice(BleDevice.getBleDevice(device));
	}
    }

    /**
     * Marks the search over and relabels the shared button as refresh; the cancel click and the
     * help-dialog reset both call it before handleScanCancel.
     */
    protected void handleDiscoveryFinished() {
	mIsDiscoveryActive = false;

	// Stop animating the progress bar and show re-search button
	mDeviceListProgressBar.setVisibility(View.GONE);
	mCancelRefreshButton.setText(getResources().getString(R.string.refreshString));
	mDeviceListTextView.setText(getResources().getString(R.string.searchEndedString));
    }

    protected void startDiscovery() {
	// Only the flag and the searching UI change here; a detached fragment logs an error and leaves
	// the flag as it was.
	if (getActivity() != null) {
	    mIsDiscoveryActive = true;
	    
	    /* Start animating the progress bar and show cancel button
	     */
	    try {
		mDeviceListProgressBar.setVisibility(View.VISIBLE);
		mCancelRefreshButton.setText(getResources().getString(android.R.string.cancel));
		mDeviceListTextView.setText(R.string.searchingForDevicesString);
	    }
	    catch (NullPointerException e) {
		e.printStackTrace();
	    }
	}
	else {
	    Log.e(LOGTAG, "startDiscovery() ERROR activity is NULL");
	}
    }

    /**
     * The base version only resets the UI through startDiscovery; subclasses can override it to
     * restart their own scan.
     */
    protected void refreshDevices () {
	startDiscovery();
    }
    
    /**
     * Adapter over the fragment's list; getItem and getView index that list directly, so its
     * positions match those onItemClick receives.
     */
    private class DeviceAdapter extends BaseAdapter {
	
	private final LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
	private final List<BleDevice>  mDeviceList;
	
	public DeviceAdapter(List<BleDevice>  deviceList) {
	    mDeviceList = deviceList;
	}
	
	public int getCount() {
	    // Return the number of devices
	    return mDeviceList.size();
	}
    
	public Object getItem(int position) {
	    return (mDeviceList.get(position));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewGroup view = null;
	    // Reuses a recycled row when the ListView passes one, otherwise inflates a new device_item
	    // row.
	    if (convertView != null) {
		view = (ViewGroup)convertView;
	    }
	    else {
		view = (ViewGroup)mLayoutInflater.inflate(R.layout.device_item, null);
	    }
    
	    BleDevice device = mDeviceList.get(position);

	    // Update address
	    TextView deviceAddressView = (TextView)view.findViewById(R.id.address);
	    deviceAddressView.setText(device.getAddress());

	    // Update device name
	    TextView deviceNameView = (TextView)view.findViewById(R.id.name);
	    String deviceName = device.getName();
	    // Null or empty names show the unavailable label instead.
	    if (deviceName != null && deviceName.length() > 0) {
		deviceNameView.setText(deviceName);
	    }
	    else {
		deviceNameView.setText(getString(R.string.deviceNameUnavailableString));
	    }
    
	    return view;
	}
	
	@Override
	public long getItemId(int position) {
	    // Row ids are the positions themselves.
	    return position;
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	Bundle deviceInfo = new Bundle();
	// position indexes mDeviceList directly, matching the adapter's getItem.
	BleDevice selectedDevice = mDeviceList.get(position);
	String address = selectedDevice.getAddress();
	String name = selectedDevice.getName();
		
	//Save device for future 
	saveDevice(address, name);

	// Create the result Intent and include the MAC address
	deviceInfo.putString(BluetoothDevice.EXTRA_DEVICE, address);
	deviceInfo.putString(BluetoothDevice.EXTRA_NAME, name);
	deviceInfo.putBoolean("IsValid", true);
		
	// The result carries the address under EXTRA_DEVICE, the name under EXTRA_NAME and IsValid as
	// true, and is returned with RESULT_OK just before the activity finishes.
	Intent intent = new Intent();
	intent.putExtras(deviceInfo);
		
	// Set result and finish this Activity
	getActivity().setResult(Activity.RESULT_OK, intent);
	getActivity().finish();	
    }
}
