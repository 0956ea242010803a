/*
 * Fragment that only inflates the device_not_supported layout; it holds no state and handles no
 * events.
 */
package com.jalrador.ble.hrm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrador.htc.ble.hrm.R;

public class DeviceNotSupportedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.device_not_supported, container, false);
    	
    	return v;
    }
}
