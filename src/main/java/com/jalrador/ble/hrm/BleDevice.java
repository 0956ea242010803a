/*
 * Immutable name-and-address pair copied from a BluetoothDevice.
 */
package com.jalrador.ble.hrm;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

  private final String mName;
  private final String mAddress;

  public BleDevice(String name, String address) { mName = name; mAddress = address; }

  public static BleDevice getBleDevice(BluetoothDevice bluetoothDevice) {

    // A null device gives a null result, so callers must check.
    return bluetoothDevice != null ? new BleDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress()) : null;
  }

  public String getName() {
    return mName;
  }

  public String getAddress() { return mAddress; }

}
