/*
 * Bound Android service that owns one BluetoothGatt connection to a heart rate sensor and turns
 * its GATT callbacks into Handler messages for a client. A client binds, gets the instance through
 * LocalBinder, calls setActivityHandler, then connect; the callbacks then discover services, post
 * HRP_READY_MSG and issue one firmware read, after which the client calls enableHRNotification.
 * Measurement notifications are parsed in onCharacteristicChanged into a Bundle of heart rate,
 * energy expended and R-R intervals, posted as HRP_VALUE_MSG, while battery reads and
 * notifications are posted as HRP_BATTERY_MSG. mBluetoothGatt is the shared state: every method
 * checks it for null, and disconnect or onDestroy closes and clears it.
 */
package com.jalrador.ble.hrm;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.jalrador.htc.ble.hrm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class Android43HRPService extends Service {

	static final String LOGTAG = "JPTEST Android43HRPService";

	/**
	 * Service looked up on the discovered GATT by enableHRNotification and both disable methods to
	 * reach the measurement characteristic.
	 */
	private static final UUID HRP_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

	/**
	 * Characteristic whose notifications onCharacteristicChanged parses; byte 0 of its value holds
	 * the flags tested by the bitmasks below.
	 */
	private static final UUID HEART_RATE_MEASUREMENT_CHARAC = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");

	/**
	 * Descriptor that enableHRNotification reads and that enableNotification writes
	 * ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE into.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Service and characteristic used only by dummyReadForSecLevelCheck; onCharacteristicRead does
	 * nothing with the value that comes back.
	 */
	private static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	private static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");


	/**
	 * Bundle keys for HRP_VALUE_MSG: HRM_VALUE and HRM_EE hold ints that stay -1 when absent, and
	 * HRM_RRINTERVAL holds an int array that is empty when no R-R values were sent.
	 */
	public static final String HRM_VALUE = "com.siso.ble.hrpservice.hrmval";
  public static final String HRM_RRINTERVAL = "com.siso.ble.hrpservice.rrinterval";
	public static final String HRM_EE = "com.siso.ble.hrpservice.hrmee";
  /**
   * Bundle key for HRP_BATTERY_MSG; its int is -1 when the value had no bytes.
   */
  public static final String BATTERY_VALUE = "com.siso.ble.hrpservice.battery";

	private BluetoothAdapter mBtAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;

  /**
   * Set by read_battery once it has issued a battery read; from then on every heart rate
   * notification triggers another battery read.
   */
  private boolean mIsBatteryServiceFound;
  private BluetoothGattCallback mGattCallbacks;
  /**
   * Target of every Message this service posts, so setActivityHandler must be called before
   * connect for the messages to have a target.
   */
  private Handler mActivityHandler = null;

  /**
   * Returned from onBind so a client bound in the same process can call getService and use the
   * public methods directly.
   */
  private final IBinder binder = new LocalBinder();

  public static final int HRP_DISCONNECT_MSG = 2;

  /**
   * Message what-codes: HRP_READY_MSG follows successful service discovery, HRP_VALUE_MSG carries
   * each parsed measurement and HRP_BATTERY_MSG each battery value.
   */
  public static final int HRP_READY_MSG = 3;

	public static final int HRP_VALUE_MSG = 4;

  public static final int HRP_BATTERY_MSG = 5;

	// Bit positions in HR_MeasurementData
	private static final int FIRST_BITMASK = 0x01;
  /**
   * The parser uses FIRST (16-bit heart rate), FOURTH (energy expended present) and FIFTH (R-R
   * intervals present); for example flags 0x19 set all three.
   */
  public static final int SECOND_BITMASK = 0x02;
  public static final int THIRD_BITMASK = 0x04;
  public static final int FOURTH_BITMASK = 0x08;
  public static final int FIFTH_BITMASK = 0x10;
  public static final int SIXTH_BITMASK = 0x20;
  public static final int SEVENTH_BITMASK = 0x40;
  public static final int EIGHTH_BITMASK = 0x80;
  /**
   * Battery service and level characteristic, used by read_battery, enableHRNotification and both
   * the read and notify callbacks.
   */
  private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
  private static final UUID BATTERY_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

  public class LocalBinder extends Binder
  {
    public Android43HRPService getService()
    {
      return Android43HRPService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

	@Override
	public void onCreate() {
		super.onCreate();

    try {
      // Built once here and handed to connectGatt on the first connect; if construction throws,
      // mGattCallbacks stays null.
      mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState)
        {
          // The connected transition uses the stored mBluetoothGatt rather than the gatt
          // argument, so it relies on connect having already assigned the field; a disconnect is
          // posted to the activity handler.
          if (newState == BluetoothProfile.STATE_CONNECTED)
          {
            if (mBluetoothGatt != null) {
              mBluetoothGatt.discoverServices();
            } else {
              Log.e(LOGTAG, "Android43HRPService onConnectionStateChange() ERROR: mBluetoothGatt is NULL");
            }
          }
          else if (newState == BluetoothProfile.STATE_DISCONNECTED)
          {
            Message.obtain(mActivityHandler, HRP_DISCONNECT_MSG).sendToTarget();
          }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
          final BluetoothDevice device = gatt.getDevice();

          // A failed discovery is ignored, so the client then never receives HRP_READY_MSG.
          if (status == BluetoothGatt.GATT_SUCCESS)
          {
            handleServiceDiscovery(device);
          }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
          Bundle values = new Bundle();
          final UUID uuid = characteristic.getUuid();

          if (uuid.equals(HEART_RATE_MEASUREMENT_CHARAC))
          {
            // Byte 0 is the flags field, so the heart rate value always starts at offset 1.
            int offset = 1;
            int hrmValue = -1;
            int energyExpended = -1;

            Message msg = Message.obtain(mActivityHandler, HRP_VALUE_MSG);
                    /*
                     * HRP_MEASUREMENT characteristic in binary format
                     * Flag - Heart Rate Measurement Value Format - 1 byte
                     * Heart Rate Measurement Value - 8/16 bit - depends on Bit0 of Flag
                     * Energy Expended Value - 16 bit - present if Bit3 of Flag is set
                     * R-R interval - len - Based if BIT 4 is set, else no R-R Values
                     */

            if (isHeartRateInUINT16(characteristic.getValue()[0])) {
              /**
               * Heart Rate Measurement Value - 16 bit
               */
              hrmValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
              // With flags bit 0 set, the heart rate spans bytes 1-2 and offset moves to 3.
              offset += 2;
            } else {
              /**
               * Heart Rate Measurement Value - 8 bit
               */
              hrmValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
              // With flags bit 0 clear, the heart rate is byte 1 alone and offset moves to 2.
              offset += 1;
            }

            ArrayList<Integer> rrIntervals = new ArrayList<Integer>();

            //Get the total length
            int length = characteristic.getValue().length;

            // Later fields are found by offset alone: energy expended, when present, sits right
            // after the heart rate, and R-R intervals fill the rest of the value in 16-bit pairs
            // until offset reaches length.
            boolean isEEpresent = isEEpresent(characteristic.getValue()[0]);

            if (isEEpresent) {
              if (isHeartRateInUINT16(characteristic.getValue()[0])) {
                /**
                 * EE - 16 bit - offset is already incremented by 2
                 */
                energyExpended = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, offset);

                if (isRRintpresent(characteristic.getValue()[0])) {
                  // Offset is moved past energy expended only when R-R values follow; for flags
                  // 0x19 and 9 bytes, heart rate is 1-2, energy 3-4, and R-R values are read at 5
                  // and 7, giving two intervals.
                  offset += 2;
                  /**
                   * We have EE and R-R in 16 bits. offset is 5 now. Now find the no. of RR
                   * Intervals.
                   */

                  while (offset < length) {
                    int rrValues = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset = offset + 2;
                    rrIntervals.add(rrValues);
                  }
                }

              } else {
                /**
                 * Heart Rate is 8 bit followed by EE which is 16 bit.
                 * offset is incremented by 1 only
                 */
                energyExpended = characteristic.getIntValue(
                        BluetoothGattCharacteristic.FORMAT_UINT16, offset);

                if (isRRintpresent(characteristic.getValue()[0])) {
                  // 8-bit heart rate case: energy expended was read from bytes 2-3, so R-R values
                  // start at 4.
                  offset += 2;

                  while (offset < length) {
                    int rrValues = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset = offset + 2;
                    rrIntervals.add(rrValues);
                  }
                }

              }
            } else {
              /**
               * There is no EE available. See if it is 8 bit or 16 bit in HR and
               * then parse the RR.
               */

              if (isHeartRateInUINT16(characteristic.getValue()[0])) {

                // Without energy expended the R-R loop starts straight after the heart rate, at
                // offset 3.
                if (isRRintpresent(characteristic.getValue()[0])) {
                  /**
                   * No EE and HR is 16 bit. offset is 3 here.
                   */

                  while (offset < length) {
                    int rrValues = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset = offset + 2;

                    rrIntervals.add(rrValues);
                  }
                }

              } else {

                // For flags 0x10 and 6 bytes, heart rate is byte 1 and R-R values are read at 2
                // and 4.
                if (isRRintpresent(characteristic.getValue()[0])) {
                  /**
                   * No EE and HR is 8 bit. offset is 2 here.
                   */

                  while (offset < length) {
                    int rrValues = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset = offset + 2;
                    rrIntervals.add(rrValues);
                  }
                }

              }

            }



            // Absent fields keep their -1 start values; the R-R list is converted to an int[] for
            // putIntArray.
            values.putInt(HRM_VALUE, hrmValue);
            values.putInt(HRM_EE, energyExpended);
            values.putIntArray(HRM_RRINTERVAL, convertIntegers(rrIntervals));
            msg.setData(values);
            msg.sendToTarget();


            if (mIsBatteryServiceFound) {
              // Read the battery level again after each heart rate measurement
              read_battery();
            }

          }
          else if (uuid.equals(BATTERY_CHARACTERISTIC))
          {
            // Battery notifications reuse the Bundle created at the top of the method; the level
            // is byte 0 widened from a signed byte to int, or -1 when the value is null or empty.
            byte[] data = characteristic.getValue();
            int battery_level = -1;
            if ((data != null) && (data.length > 0)) {
              battery_level = Integer.valueOf(data[0]);
            }
            Message msg = Message.obtain(mActivityHandler, HRP_BATTERY_MSG);
            values.putInt(BATTERY_VALUE, battery_level);
            msg.setData(values);
            msg.sendToTarget();
          }


        }

        // Copies the list in order into a new int[]; an empty list yields a zero-length array.
        private int[] convertIntegers(ArrayList<Integer> integers)
        {
          int[] ret = new int[integers.size()];
          Iterator<Integer> iterator = integers.iterator();
          for (int i = 0; i < ret.length; i++)
          {
            ret[i] = iterator.next().intValue();
          }
          return ret;
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {


          final UUID uuid = characteristic.getUuid();

          if (uuid.equals(FIRMWARE_REVISION_UUID))
          {
            // Firmware revision is only read as a security level check; nothing to report
          }
          else if (uuid.equals(BATTERY_CHARACTERISTIC))
          {
            // Same decoding as the battery notification path, reached through read_battery,
            // including the read issued after every measurement once mIsBatteryServiceFound is
            // set.
            byte[] data = characteristic.getValue();
            int battery_level = -1;
            if ((data != null) && (data.length > 0)) {
              battery_level = Integer.valueOf(data[0]);
            }
            Message msg = Message.obtain(mActivityHandler, HRP_BATTERY_MSG);
            Bundle values = new Bundle();
            values.putInt(BATTERY_VALUE, battery_level);
            msg.setData(values);
            msg.sendToTarget();
          }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                     int status) {

          // Reached when a readDescriptor issued by enableHRNotification completes; the status is
          // not checked, so notifications are enabled again for the owning characteristic.
          BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic(); //Get the characteristic in order to make the configuration for the descriptor.
            /*
             * Enable notifications for the characteristic whose
             * configuration descriptor was read.
             * */
          enableNotification(true, characteristic);

        }

        // Flags bit 3 (0x08) means an energy expended field is present.
        private boolean isEEpresent(byte flags) {
          if ((flags & FOURTH_BITMASK) != 0) return true;
          else
            return false;
        }

        // Flags bit 4 (0x10) means R-R intervals are present.
        private boolean isRRintpresent(byte flags) {
          if ((flags & FIFTH_BITMASK) != 0) return true;
          else
            return false;
        }

      };
    } catch (Exception e) {

      e.printStackTrace();

    }

    // The adapter comes from the system BluetoothManager; when none is available only an error is
    // logged and the service still starts.
    if (mBtAdapter == null) {
      BluetoothManager ble_manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      mBtAdapter = ble_manager.getAdapter();
      if (mBtAdapter == null) {
        Log.e(LOGTAG, "onCreate() ERROR: mBtAdapter == null");
        return;
      }
    }
  }

  /**
   * Message.obtain binds the handler when each message is created, so a new handler affects only
   * messages obtained after this call.
   */
  public void setActivityHandler(Handler handler)
  {
    mActivityHandler = handler;
  }

  @Override
  public void onDestroy()
  {
    // Closing here releases the connection even if the client never called disconnect.
    if (mBluetoothGatt != null)
    {
      mBluetoothGatt.close();
      mBluetoothGatt = null;
    }

    super.onDestroy();
  }


  /**
   * @param device
   */
  private void handleServiceDiscovery(BluetoothDevice device) {

    // Readiness is posted before the firmware read is issued, telling the client that the
    // discovered services can now be looked up.
    Message msg = Message.obtain(mActivityHandler, HRP_READY_MSG);
    msg.sendToTarget();


    /**
     * Make a dummy read of a device information characteristic to check
     * the security level of the link.
     */

    dummyReadForSecLevelCheck(device);

  }

  /**
   * A missing GATT, device, service or characteristic ends the method with nothing logged;
   * otherwise a single characteristic read is issued.
   */
  private void dummyReadForSecLevelCheck(BluetoothDevice device) {

    if (mBluetoothGatt == null) {
      return;
    } else {
      if (device == null)
        return;
      BluetoothGattService disService = mBluetoothGatt
              .getService(DEVICE_INFORMATION_SERVICE_UUID);
      if (disService == null)
      {
        return;
      }
      BluetoothGattCharacteristic firmwareCharac = disService
              .getCharacteristic(FIRMWARE_REVISION_UUID);
      if (firmwareCharac == null) {
        return;
      } else {
        mBluetoothGatt.readCharacteristic(firmwareCharac);
      }
    }
  }
	
	/*
     * Enable or disable notification of changes on the characteristic
	 * by writing the ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE
	 * flag to that characteristic's configuration descriptor.
	 */

  private boolean enableNotification(boolean enable,
                                     BluetoothGattCharacteristic characteristic) {
    // True only when local notification was set, the descriptor exists and writeDescriptor
    // accepted the write; the remote result is not handled here.
    boolean ret = false;

    if (mBluetoothGatt != null) { // precondition

      if (mBluetoothGatt.setCharacteristicNotification(characteristic,
              enable)) { // Enabled local data collection
			/*
			 * Enable remote notifications
			 */
        BluetoothGattDescriptor clientConfig = characteristic
                .getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        if (null != clientConfig) {
          clientConfig
                  .setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                          : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				/*
				 * Write the descriptor so that the remote device
				 * also has this configuration set up.
				 */
          ret = mBluetoothGatt.writeDescriptor(clientConfig);

        } else {
            Log.e(LOGTAG, "enableNotification ERROR: clientConfig is NULL");
        }

      } else {
          Log.e(LOGTAG,
                "enableNotification() ERROR: setCharacteristicNotification() failed");
      }

    } else { // else mBluetoothGatt is NULL
        Log.e(LOGTAG, "enableNotification() ERROR: mBluetoothGatt is NULL");
    }

    return ret;
  }

	/*
   * Read the configuration descriptors of the heart rate measurement and
	 * battery level characteristics and enable their notifications.
	 */

  public boolean enableHRNotification(BluetoothDevice device) {
    // The result is whatever readDescriptor last returned; the battery steps run after the heart
    // rate steps, so when the battery descriptor exists its read result is what is returned.
    boolean ret = false;

    if (mBluetoothGatt != null) { // precondition
      BluetoothGattService hrpservice = mBluetoothGatt.getService(HRP_SERVICE);

      if (hrpservice != null) {
        BluetoothGattCharacteristic hrpCharac = hrpservice
                .getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);
        if (hrpCharac != null) {
					/*
					 * Enable remote notifications
					 */
          BluetoothGattDescriptor clientConfig = hrpCharac
                  .getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
          if (null != clientConfig) {

            // On a successful read request, notifications are enabled at once; onDescriptorRead
            // enables them again when the read completes.
            ret = mBluetoothGatt.readDescriptor(clientConfig);

            if (ret == false) {
              Log.e(LOGTAG,
                            "enableHRNotification() readDescriptor() is failed");
            }else {
              enableNotification(true,hrpCharac);
            }
          } else {
            Log.e(LOGTAG,
                          "enableHRNotification() CCC for HEART RATE MEASUREMENT charateristic not found!");
          }

        } else {
          Log.e(LOGTAG,
                        "enableHRNotification() HEART RATE MEASUREMENT charateristic not found!");
        }

      } else {
        Log.e(LOGTAG, "enableHRNotification() HRP service not found!");
      }

      // Battery setup runs even when the heart rate service or characteristic was missing.
      BluetoothGattService batteryService = mBluetoothGatt.getService(BATTERY_SERVICE);
      if (batteryService != null) {
        BluetoothGattCharacteristic battery_charac = batteryService
                .getCharacteristic(BATTERY_CHARACTERISTIC);
        if (battery_charac != null) {
          BluetoothGattDescriptor bat_clientConfig = battery_charac
                  .getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
          if (null != bat_clientConfig) {
            ret = mBluetoothGatt.readDescriptor(bat_clientConfig);

            if (ret == false) {
              Log.e(LOGTAG, "readDescriptor() BATTERY is failed");
            }else {
              enableNotification(true,battery_charac);
            }
          } else {
            Log.e(LOGTAG,
                            "CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR for BATTERY charateristic not found!");
          }
          // An initial battery read is requested whether or not the descriptor was found, which
          // also sets mIsBatteryServiceFound.
          read_battery();

        } else {
          Log.e(LOGTAG, "JPBATTERY charateristic not found!");
        }

      }else {
        Log.e(LOGTAG, "JPBATTERY BATTERY service not found!");

      }

    } else { // else mBluetoothGatt is NULL
      Log.e(LOGTAG, "enableHRNotification() mBluetoothGatt is NULL");
    }

    return ret;
  }

  private String getConnectionDetails() {

    // Joins HeartRateUtil.mDeviceName, the phone's manufacturer and model, and the
    // versionNameString resource into one text.
    return HeartRateUtil.mDeviceName + " and "+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " with vesrion " + getResources().getString(R.string.versionNameString);

  }

  /**
   * Does nothing unless the GATT, battery service and characteristic all exist; the value arrives
   * later in onCharacteristicRead.
   */
  public void read_battery() {
    if(mBluetoothGatt == null)
    {
      return;
    }
    BluetoothGattService battery_service = mBluetoothGatt
            .getService(BATTERY_SERVICE);

    if (battery_service == null)
    {
      return;
    }

    BluetoothGattCharacteristic batteryCharac = battery_service
            .getCharacteristic(BATTERY_CHARACTERISTIC);

    if (batteryCharac == null)
    {
      return;
    }

    mBluetoothGatt
      .readCharacteristic(batteryCharac);

    // Set only after a read has actually been issued, so a device without the battery service
    // never triggers repeated reads.
    mIsBatteryServiceFound = true;
  }



  /**
   * The first call creates the GATT client with autoConnect false and the callbacks built in
   * onCreate; later calls reuse it through connect until disconnect clears it.
   */
  public void connect(BluetoothDevice device){

    if (mBluetoothGatt==null) {
      Log.e(LOGTAG, "connect() mBluetoothGatt is NULL. Calling device.connectGatt(this, false, mGattCallbacks)");
      mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
    }else{
      mBluetoothGatt.connect();
    }}
  /*
   * Disconnect from the Gatt Server and close the client
   */
  public void disconnect() {
    // Clearing the field makes the next connect build a new GATT client instead of reusing the
    // closed one.
    if(mBluetoothGatt!=null)
    {
      try {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt =null;
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Writes the disable value unconditionally, without checking the current descriptor state.
   */
  public void disableHRNotification(BluetoothDevice device) {

    if (mBluetoothGatt == null) { // precondition
      Log.e(LOGTAG, "disableHRNotification() mBluetoothGatt is NULL");
      return;
    }

    /*
     * Disable notification
     */
    BluetoothGattService hrpservice = mBluetoothGatt.getService(HRP_SERVICE);
    if (hrpservice == null) {
      Log.e(LOGTAG, "disableHRNotification() HRP service not found!");
      return;
    }
    BluetoothGattCharacteristic hrpCharac = hrpservice
      .getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);
    if (hrpCharac == null) {
      Log.e(LOGTAG,
                "disableHRNotification() HEART RATE MEASUREMENT charateristic not found!");
      return;
    }
    enableNotification(false,hrpCharac);
  }

  public void disableNotification(BluetoothDevice device) {
    if (mBluetoothGatt == null) { // precondition
      Log.e(LOGTAG, "disableNotification() mBluetoothGatt is NULL");
      return;
    }

    /*
     * Disable notification
     */
    BluetoothGattService hrpservice = mBluetoothGatt.getService(HRP_SERVICE);
    if (hrpservice == null) {
      Log.e(LOGTAG, "disableNotification() HRP service not found!");
      return;
    }
    BluetoothGattCharacteristic hrpCharac = hrpservice
            .getCharacteristic(HEART_RATE_MEASUREMENT_CHARAC);
    if (hrpCharac == null) {
      Log.e(LOGTAG, "disableNotification() HEART RATE MEASUREMENT charateristic not found!");
      return;
    } else {
      BluetoothGattDescriptor hrpCharaConfig = hrpCharac
              .getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);

      if (hrpCharaConfig == null) {
        Log.e(LOGTAG,
                    "disableNotification() CCC for HEART RATE MEASUREMENT charateristic not found!");
        return;
      } else {

        // Disable is written only when byte 0 of the descriptor value held on this side matches
        // byte 0 of ENABLE_NOTIFICATION_VALUE.
        byte config_value[] = hrpCharaConfig.getValue();
        if ((config_value != null)
          && (config_value.length > 0)
          && (BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length > 0)) {
          if (config_value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]) {
            enableNotification(false,hrpCharac);
          }
        }
      }
    }

  }

  /**
   * Flags bit 0 selects a 16-bit heart rate; clear means 8-bit.
   */
  private boolean isHeartRateInUINT16(byte value) {
    if ((value & FIRST_BITMASK) != 0)
      return true;
    else
      return false;
  }

}
