/*
 * Runs the setup flow of a heart-rate app. It checks that Bluetooth exists and is on, starts and
 * binds the BLE heart-rate service, then asks in turn for age, sex, units and weight before
 * connecting to a saved or newly chosen monitor. Messages from the service arrive on a Handler and
 * are replayed on the UI thread. The first heart-rate reading opens the main screen, while later
 * readings, battery levels and disconnects are rebroadcast as intents. Two CountDownTimers guard
 * the service bind and each device connection attempt, and every lifecycle exit goes through one
 * tearDown guarded by a flag.
 */
package com.jalrador.ble.hrm.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalrador.ble.hrm.Android43HRPService;
import com.jalrador.ble.hrm.BleActions;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.SharedPreferenceHelper;
import com.jalrador.htc.ble.hrm.R;

/**
 * Child activities report back through onActivityResult, keyed by the request codes below, so each
 * code must stay distinct.
 */
public class SetupActivity extends Activity {

	/**
	 * Request codes - must be < 2^16
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * The result carries either a chosen address and name, or IsValid false, which closes the app.
	 */
	private static final int REQUEST_SELECT_DEVICE = 2;
	/**
	 * When the main screen returns with this code, setup disconnects and goes back to device
	 * selection.
	 */
	private static final int REQUEST_MAIN_ACTIVITY = 3;

	/**
	 * Milliseconds allowed for the service to bind before the could-not-connect-to-service dialog
	 * appears; onTick is empty, so the 1000 ms tick interval has no effect.
	 */
	private static final int BLE_INIT_CONNECTION_TIMEOUT = 5000;

	/**
	 * Send a maximum of 3 requests to the HRP.
	 */
	private static final int MAX_ANDROID43_DEVICE_CONNECTION_ATTEMPTS = 3;
	/**
	 * Wait 20 seconds before timing out the device connection.
	 */
	private static final int BLE_ANDROID43_DEVICE_CONNECTION_TIMEOUT = 20000;
	/**
	 * Holds the current attempt number, starting at 1. connectToDevice resets it, and
	 * handleDeviceConnectionTimeout increments it before comparing with the maximum. With a
	 * maximum of 3, timeouts move it 1 to 2 to 3 to 4, and 4 shows the failure dialog, so a device
	 * gets about 3 x 20 s before giving up.
	 */
	private int mDeviceConnectionAttempts = 1;

	/**
	 * Name of the connected device
	 */
	private String mDeviceName;
	/**
	 * The selected Bluetooth device
	 */
	private BluetoothDevice mDevice;
	/**
	 * Flag to know if the connected device is an Android43 device
	 */
	private boolean mIsAndroid43BleDevice;

	// Layout Views
	private TextView mSetupStatusTextView;
	/**
	 * Hidden until a connect request has been sent to the service; it then lets the user abandon
	 * the device and pick another.
	 */
	private Button mSetupCancelButton;

	/**
	 * A timer used for initializing the Bluetooth service manager.
	 */
	private CountDownTimer mInitialConnectionTimer = new CountDownTimer(
			BLE_INIT_CONNECTION_TIMEOUT, 1000) {
		public void onTick(long millisUntilFinished) {
		}

		// runOnUiThread keeps the dialog on the UI thread whichever thread delivers the timer
		// callback.
		public void onFinish() {
			runOnUiThread(new Runnable() {
				public void run() {
					showCouldNotConnectToBleServiceMessage();
				}
			});

		}
	};

	/**
	 * A timer used telling that a connection attempt to the device has timed
	 * out.
	 */
	private CountDownTimer mAndroid43DeviceConnectionTimer = new CountDownTimer(
			BLE_ANDROID43_DEVICE_CONNECTION_TIMEOUT, 1000) {
		public void onTick(long millisUntilFinished) {
		}

		// Each expiry counts as one failed attempt; the handler either restarts this same timer
		// for a new attempt or gives up.
		public void onFinish() {
			handleDeviceConnectionTimeout();

		}
	};

	/** The HRP Application service. */
	private Android43HRPService mAndroid43Service;


	/**
	 * The connection to the Service object.
	 */
	private ServiceConnection mAndroid43ServiceConnection = new ServiceConnection() {
		// Handing over the handler before anything else means connection and measurement messages
		// have a receiver before any device connect begins. Cancelling the init timer prevents the
		// 5 s service error dialog, and the profile prompts then start.
		public void onServiceConnected(ComponentName className, IBinder service) {
			mAndroid43Service = ((Android43HRPService.LocalBinder) service)
					.getService();
			mAndroid43Service.setActivityHandler(mAndroid43Handler);

			// Success so cancel the retry timer
			mInitialConnectionTimer.cancel();

			handleConnectionSetupComplete();
		}

		// With the reference cleared, connectUsingAndroid43Ble shows the failure dialog and
		// disconnectUsingAndroid43Ble does nothing until the service binds again.
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mAndroid43Service = null;
		}
	};

	/** Flag to determine if the app is being destructed. */
	private boolean mIsDestructed;
	/**
	 * Flag to indicate if the Activity needs to handle heart rates coming from
	 * the HRP or pass them off to the MainActivity.
	 */
	private boolean mIsWaitingForHeartRate = true;
	/** A flag to indicate if the user reconnected to the service. **/
	private boolean mIsReconnect;
	/**
	 * Flag to indicate if the dialog box for not being able to connect to the
	 * HR device is already open.
	 */
	private boolean mIsCouldNotConnectToDeviceDialogAlreadyOpen;

	/**
	 * The Handler that gets information back from the Bluetooth service.
	 */
	private Handler mAndroid43Handler = new Handler() {
		// Any other message falls through the switch and is ignored.
		@Override
		public void handleMessage(final Message msg) {

			runOnUiThread(new Runnable() {
				public void run() {

					switch (msg.what) {
					case Android43HRPService.HRP_READY_MSG:
						// Connected
						mSetupStatusTextView.setText(getResources().getString(
								R.string.connectedWaitingForMeasurementString));
						// Passing true means a false return from the service's enable call opens
						// the could-not-connect dialog.
						enableHRNotification(true);
						break;
					case Android43HRPService.HRP_DISCONNECT_MSG:
						// Disconnected
						if (mIsWaitingForHeartRate) {
							// A drop before the first reading counts as a failed attempt and takes
							// the same retry path as the 20 s timer. Once the main screen is
							// showing, it only clears the status text.
							handleDeviceConnectionTimeout();
						} else {
							mSetupStatusTextView.setText("");
						}
						Intent disconnectedIntent = new Intent();
						disconnectedIntent.setAction(BleActions.ACTION_DISCONNECTED);
						// The disconnect broadcast goes out in both branches, so listeners on the
						// main screen hear about every drop.
						sendBroadcast(disconnectedIntent);
						break;
					case Android43HRPService.HRP_VALUE_MSG:
						// Heart rate measurement
						int hrm = msg.getData().getInt(
								"com.siso.ble.hrpservice.hrmval", 0);
						int ee = msg.getData().getInt(
								"com.siso.ble.hrpservice.hrmee",
								0);
						int[] rrInterval = msg.getData().getIntArray(
								"com.siso.ble.hrpservice.rrinterval");

						// Any reading proves the link works, so the retry timer stops and no
						// further attempts are counted.
						getDeviceConnectionCountDownTimer().cancel();

						// Switch to main activity if we're waiting for a heart
						// rate.
						// Also, clear the status message text indicating that
						// we're
						// waiting for the HRM.
						if (mIsWaitingForHeartRate) {
							// Clearing the flag first means only the first reading starts
							// MainActivity; every later reading takes the broadcast branch.
							// connectToDevice sets the flag back to true for each new device.
							mIsWaitingForHeartRate = false;
							mSetupStatusTextView.setText("");
							startMainActivity(hrm);
						} else {
							// Otherwise, broadcast the heart rate to other
							// listeners.
							Intent statusIntent = new Intent();
							// Listeners receive the rate, the EE value and the RR array under
							// these action and extra names, so receivers must use the same
							// strings.
							statusIntent.setAction("ACTION_STATUS_MESSAGE");
							statusIntent.putExtra("HEART_RATE_UPDATE", hrm);
							statusIntent.putExtra("EE_UPDATE", ee);
							statusIntent.putExtra("RR_UPDATE", rrInterval);
							sendBroadcast(statusIntent);
						}
						break;
					case Android43HRPService.HRP_BATTERY_MSG:
						// Battery level
						int batteryLevel = msg
								.getData()
								.getInt("com.siso.ble.hrpservice.battery",
										-1);
						Intent batteryIntent = new Intent();
						batteryIntent.setAction("ACTION_BATTERY_UPDATE");
						batteryIntent.putExtra("BATTERY_UPDATE",
								batteryLevel);
						sendBroadcast(batteryIntent);
						break;
					}

				}
			});

		}
	};

	/**
	 * Called by the 20 s timer and by a disconnect before the first reading. Attempts up to the
	 * maximum restart the timer, reconnect and refresh the attempt count on screen; past the
	 * maximum, it shows the failure dialog.
	 */
	private void handleDeviceConnectionTimeout() {
		mDeviceConnectionAttempts++;
		if (mDeviceConnectionAttempts <= getMaxDeviceConnections()) {

			new Thread(new Runnable() {

				public void run() {
					// Cancelled first: a disconnect calls this while the timer still runs, and a
					// second countdown would count the same wait twice.
					getDeviceConnectionCountDownTimer().cancel();
					getDeviceConnectionCountDownTimer().start();
				}
			}).start();

			// The old link is disconnected and notification disabled before a new connect, so each
			// attempt starts from a closed connection.
			if (mIsAndroid43BleDevice) {
				disconnectUsingAndroid43Ble();
				connectUsingAndroid43Ble();
			}
			updateDeviceConnectionStatus();

		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					showCouldNotConnectToDeviceMessage();
				}
			});
		}

	}

	/**
	 * All callers go through this accessor for the single per-device timer, so cancel and start
	 * always act on the same instance.
	 */
	private CountDownTimer getDeviceConnectionCountDownTimer() {

		return mAndroid43DeviceConnectionTimer;
	}

	private int getMaxDeviceConnections() {
		return MAX_ANDROID43_DEVICE_CONNECTION_ATTEMPTS;
	}

	/**
	 * Builds text such as "connecting" on the first line, "name - address" on the second, and
	 * "attempt 2/3" on the third, using the current counter against the maximum.
	 */
	private void updateDeviceConnectionStatus() {
		runOnUiThread(new Runnable() {
			public void run() {
				mSetupStatusTextView.setText(getResources().getString(
						R.string.connectingToDeviceString)
						+ "\n"
						+ mDeviceName
						+ " - "
						+ mDeviceAddress
						+ "\n"
						+ getResources().getString(R.string.attemptString)
						+ " "
						+ mDeviceConnectionAttempts
						+ "/"
						+ getMaxDeviceConnections());
			}
		});

	}

	/**
	 * Address of the connected device
	 */
	private String mDeviceAddress;

	/**
	 * The BroadcastReceiver that listens for device state changes.
	 */
	private BroadcastReceiver mDeviceStateListener = new BroadcastReceiver() {
		// Registered in connectToAndroid43BleService for bond and adapter state changes. tearDown
		// unregisters it and ignores the exception raised if it was never registered.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				@SuppressWarnings("unused")
				int newBondState = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, -1);
			}
			if (action
					.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				@SuppressWarnings("unused")
				int newAdapterState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);

			}
		}
	};

	/**
	 * Only starts the chain here. A null adapter shows an error and exits; a disabled adapter asks
	 * the system to enable it, with the answer handled in onActivityResult; an enabled adapter
	 * goes straight to binding the service.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the window layout
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.setup);

		// Passed to MainActivity on its first launch only; startMainActivity then clears it.
		mIsReconnect = getIntent().getBooleanExtra("IsReconnect",
				false);
		// Set up references to the text view and button
		mSetupStatusTextView = (TextView) findViewById(R.id.setupStatusTextView);

		mSetupCancelButton = (Button) findViewById(R.id.setupCancelButton);
		// Does the same as the back button. Clearing the saved device keeps connectToSavedDevice
		// from picking it again, so selection starts fresh.
		mSetupCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getDeviceConnectionCountDownTimer().cancel();
				disconnectFromDevice();
				clearSavedDevice();
				startDeviceSelectionActivity();
			}
		});

		// Reset on every creation so that tearDown does its work once for this instance.
		mIsDestructed = false;

		// Get local Bluetooth adapter
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (bluetoothAdapter != null) {
			// Now verify that Bluetooth is enabled.
			if (!bluetoothAdapter.isEnabled()) {
				promptUserToEnableBluetooth();
			} else {
				registerBluetoothHrmReceiver();
			}
		} else {
			showErrorMessage(
					getResources().getString(R.string.bluetoothNotAvailableString),
					true);
		}

	}

	/**
	 * First link of a chain of age, sex, units, weight, then device. Each step either shows a
	 * prompt, whose answer calls the next step, or skips straight to the next step when
	 * SharedPreferenceHelper already reports a value (not negative, not null).
	 */
	private void ensureUserEnteredAge() {
		if (SharedPreferenceHelper.getAge(this) < 0) {
			promptUserToEnterAge();
		} else {
			ensureUserEnteredSex();
		}
	}

	private void ensureUserEnteredSex() {
		if (SharedPreferenceHelper.getSex(this) == null) {
			promptUserToEnterSex();
		} else {
			ensureUserEnteredMeasurementType();
		}
	}

	private void ensureUserEnteredMeasurementType() {
		if (SharedPreferenceHelper.getMeasurementType(this) == null) {
			promptUserToEnterMeasurementType();
		} else {
			ensureUserEnteredWeight();
		}
	}

	private void ensureUserEnteredWeight() {
		if (SharedPreferenceHelper.getWeight(this) < 0) {
			promptUserToEnterWeight();
		} else {
			// A saved address and name connect at once; otherwise the user picks a device from the
			// list.
			if (!connectToSavedDevice()) {
				startDeviceSelectionActivity();
			}
		}
	}

	/**
	 * Upper bound of the age picker; the picker runs from 1 to this value and starts at 25.
	 */
	private final static int MAX_AGE = 120;

	private void promptUserToEnterAge() {

		// The spinner is hidden while the app waits for input. The dialog is not cancelable, so
		// only OK continues the chain.
		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getResources().getString(R.string.enterAgeString));
		final NumberPicker picker = new NumberPicker(this);
		picker.setMaxValue(MAX_AGE);
		picker.setMinValue(1);
		picker.setValue(25);
		alert.setView(picker);
		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Integer value = picker.getValue();
						saveAge(value);
						dialog.dismiss();
						ensureUserEnteredSex();

					}
				});

		alert.setCancelable(false);
		AlertDialog dialog = alert.create();
		// show throws BadTokenException when the activity's window is no longer valid; the
		// exception is logged and no dialog appears.
		try {

			dialog.show();
		} catch (WindowManager.BadTokenException e) {

			e.printStackTrace();
		}

	}

	private void saveAge(int age) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putInt("AGE", age);
		// commit writes synchronously and returns only after the value is stored in the default
		// preferences.
		prefEditor.commit();
	}

	private void promptUserToEnterSex() {

		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.enterSexString));
		// The saved value is the displayed label at the tapped index, so it is whatever text the
		// current resources hold.
		final String[] sexArray = getResources().getStringArray(R.array.sexArray);

		alert.setItems(sexArray,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String selectedValue = sexArray[which];
						saveSex(selectedValue);
						ensureUserEnteredMeasurementType();
					}
				});

		alert.setCancelable(false);
		AlertDialog dialog = alert.create();
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}

	}

	private void saveSex(String selectedValue) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("SEX", selectedValue);
		prefEditor.commit();
	}

	private void promptUserToEnterMeasurementType() {

		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources()
				.getString(R.string.enterMeasurementTypeString));
		// As with sex, the stored value is the label text at the tapped index.
		final String[] measurementTypeArray = getResources().getStringArray(
				R.array.measurementTypeArray);
		alert.setItems(measurementTypeArray,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String selectedValue = measurementTypeArray[which];
						saveMeasurementType(selectedValue);
						ensureUserEnteredWeight();
					}
				});

		alert.setCancelable(false);
		AlertDialog dialog = alert.create();
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	private void saveMeasurementType(String selectedValue) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putString("MEASUREMENT_UNITS", selectedValue);
		prefEditor.commit();
	}

	private void promptUserToEnterWeight() {
		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		int stringId;
		// The prompt names pounds or kilograms according to the units chosen in the previous step.
		if (SharedPreferenceHelper.isMeasurementTypeImperial(this)) {
			stringId = R.string.enterWeightPoundsString;
		} else {
			stringId = R.string.enterWeightKilogramsString;
		}
		alert.setMessage(getResources().getString(stringId));

		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		alert.setView(editText);

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							float value = Float.valueOf(editText.getText()
									.toString());
							// Only values strictly between 0 and 1000 are stored; "0" or "1000"
							// show the range message. Text such as "" or "." makes Float.valueOf
							// throw NumberFormatException and shows the invalid-weight message
							// instead.
							if (value > 0 && value < 1000) {
								saveWeight(value);
								dialog.dismiss();

								// Same continuation as ensureUserEnteredWeight: use the saved
								// device or open the device list.
								if (!connectToSavedDevice()) {
									startDeviceSelectionActivity();
								}
							} else {
								handleInvalidWeight(getResources().getString(
										R.string.validWeightRangeString));
							}
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
							handleInvalidWeight(getResources().getString(
									R.string.youEnteredAnInvalidWeightString));
						}
					}
				});

		alert.setCancelable(false);
		AlertDialog dialog = alert.create();
		try {
			// Clearing these flags lets the EditText inside the AlertDialog take focus and receive
			// the soft keyboard, which SOFT_INPUT_STATE_VISIBLE then opens when the dialog shows.
			dialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK reopens the weight prompt, so the user keeps entering values until one is valid.
	 */
	private void handleInvalidWeight(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(message);

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						promptUserToEnterWeight();

					}
				});

		AlertDialog dialog = alert.create();
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	private void saveWeight(float selectedValue) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		prefEditor.putFloat("WEIGHT", selectedValue);
		prefEditor.commit();
	}

	/**
	 * Starts the 5 s bind timer, then binds the service only if the system reports the BLE
	 * feature. Referencing BluetoothManager throws NoClassDefFoundError on a platform without that
	 * class, which leaves hasBle false.
	 */
	private void registerBluetoothHrmReceiver() {

		mSetupStatusTextView.setText(getResources().getString(
				R.string.connectingToBleService));
		setProgressBarIndeterminateVisibility(true);
		mInitialConnectionTimer.start();

		boolean hasBle = false;
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			try {
				// Fails with NoClassDefFoundError where the BLE API is missing
				BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				hasBle = true;
				mIsAndroid43BleDevice = true;
				connectToAndroid43BleService();
			} catch (NoClassDefFoundError e) {
				e.printStackTrace();
			}
		}

		// Without BLE, the bind timer is cancelled so its dialog cannot appear on top of the exit
		// message.
		if (!hasBle) {
			mInitialConnectionTimer.cancel();
			showErrorMessage(
					getResources().getString(R.string.deviceNotSupportedString), true);
		}
	}

	/**
	 * Connect to the Android43HRPService.
	 */
	private void connectToAndroid43BleService() {

		// Restarting the timer gives the full 5 s from the moment the bind is requested; it is
		// cancelled first so that only one countdown runs.
		mInitialConnectionTimer.cancel();
		mInitialConnectionTimer.start();

		// Start and bind the HRP service
		Intent hrpServiceIntent = new Intent(this, Android43HRPService.class);
		// The service is started as well as bound, so it keeps running after unbinding until
		// tearDown calls stopService.
		startService(hrpServiceIntent);
		bindService(hrpServiceIntent, mAndroid43ServiceConnection,
				Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mDeviceStateListener, filter);
	}

	/**
	 * Enable notification of HR on a background thread.
	 * 
	 * @param isAfterReady
	 */
	private void enableHRNotification(final boolean isAfterReady) {
		// Sleeps 1 s off the UI thread, then calls the service on the UI thread. The only caller
		// passes true, so a false return from the service always shows the failure dialog.
		new Thread(new Runnable() {

			public void run() {
				try {
					// Give the connection a chance to finish before doing
					// anything with it.
					Thread.sleep(1000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}

				runOnUiThread(new Runnable() {

					public void run() {
						if (mIsAndroid43BleDevice) {

							if (!mAndroid43Service.enableHRNotification(mDevice)) {
								if (isAfterReady) {
									showCouldNotConnectToDeviceMessage();
								}
							}
						}
					}
				});

			}
		}).start();

	}

	/**
	 * Disconnect from the Android43HRPService.
	 */
	private void disconnectUsingAndroid43Ble() {
		// Notification is disabled only when a device has been chosen, and both calls are skipped
		// while no service is bound.
		if (mAndroid43Service != null) {
			if (mDevice != null) {
				mAndroid43Service.disableNotification(mDevice);
			}
			mAndroid43Service.disconnect();
		}
	}

	@Override
	public void onPause() {

		// Teardown runs here only when the activity is finishing. onStop and onDestroy repeat the
		// call, and mIsDestructed makes the later calls skip everything but cancelling the timers.
		if (isFinishing()) {
			tearDown(true);
		}
		super.onPause();
	}

	@Override
	public void onStop() {

		if (isFinishing()) {
			tearDown(true);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		tearDown(true);
		super.onDestroy();
	}

	/**
	 * Returns to the InitActivity, telling it that the app is closing.
	 */
	private void closeApp() {
		// CLEAR_TOP returns to the existing InitActivity and removes the activities above it; the
		// extra tells it the app is closing.
		Intent intent = new Intent(this, InitActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("IsAppClosing", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Perform the clean up/teardown of resources & event listeners.
	 * 
	 * @param isDestroying
	 *            - A boolean indicating whether the app is being destroyed
	 */
	private void tearDown(boolean isDestroying) {
		// The timers are cancelled on every call, including repeated ones, before the once-only
		// guard is checked.
		getDeviceConnectionCountDownTimer().cancel();
		mInitialConnectionTimer.cancel();
		if (!mIsDestructed) {

			// The retry path passes false, which leaves the flag unset so that a later destroy
			// still tears down the service bound by the retry.
			if (isDestroying) {
				mIsDestructed = true;
			}

			disconnectFromDevice();

			try {
				// The receiver may not have been registered
				unregisterReceiver(mDeviceStateListener);
			} catch (IllegalArgumentException e) {
			}

			if (mAndroid43Service != null) {
				// The handler is detached before unbinding so the service stops posting messages
				// to this activity.
				mAndroid43Service.setActivityHandler(null);
				// Unbind the service
				try {
					unbindService(mAndroid43ServiceConnection);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Shutdown the service
				Intent hrpServiceIntent = new Intent(this,
						Android43HRPService.class);
				stopService(hrpServiceIntent);
			}
		}
	}

	/**
	 * Asks for the user's details once the service connection is set up.
	 */
	private void handleConnectionSetupComplete() {
		// Runs once the service has bound; the device connect waits until every profile value has
		// been entered.
		ensureUserEnteredAge();
	}

	private boolean connectToSavedDevice() {
		// Device choice lives in a preferences file named after the package, apart from the
		// default preferences that hold the profile values. Both keys must be present to
		// reconnect.
		SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String savedAddress = settings.getString("Address",
				null);
		String savedName = settings.getString("Name", null);
		if (savedAddress != null && savedName != null) {
			connectToDevice(savedAddress, savedName);
			return true;
		}
		return false;
	}

	private void connectToDevice(String address, String name) {
		mDeviceName = name;
		// The name is also stored in HeartRateUtil's static field for use by other screens.
		HeartRateUtil.mDeviceName = mDeviceName;
		mDeviceAddress = address;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException for a malformed address string.
		mDevice = btAdapter.getRemoteDevice(mDeviceAddress);
		connectToDevice();
	}

	/**
	 * Establish connection with HRP based on the HR device that was selected.
	 */
	private void connectToDevice() {

		// Each new device starts at attempt 1 with a fresh 20 s timer, and it waits for a first
		// reading again so that reading opens the main screen.
		if (mDevice != null) {

			mDeviceConnectionAttempts = 1;

			getDeviceConnectionCountDownTimer().cancel();
			getDeviceConnectionCountDownTimer().start();

			// Set this back to true since we're starting a device connection
			// again.
			mIsWaitingForHeartRate = true;
			if (mIsAndroid43BleDevice) {
				connectUsingAndroid43Ble();
			}

		} else {
			showCouldNotConnectToDeviceMessage();
		}
	}

	private void connectUsingAndroid43Ble() {
		// With a bound service, it sends the connect request, shows attempt progress and reveals
		// the cancel button.
		if (mAndroid43Service != null) {
			mAndroid43Service.connect(mDevice);
			updateDeviceConnectionStatus();
			// Show the user they can exit now
			runOnUiThread(new Runnable() {

				public void run() {
					mSetupCancelButton.setVisibility(View.VISIBLE);
				}
			});
		} else {
			// Without a service, no retries happen. The timer stops and the flag is cleared, so a
			// later disconnect message does not count as an attempt.
			getDeviceConnectionCountDownTimer().cancel();
			mIsWaitingForHeartRate = false;
			showCouldNotConnectToDeviceMessage();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A refused enable request leads to a dialog offering to ask again or exit.
		if (requestCode == REQUEST_ENABLE_BT) {
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				registerBluetoothHrmReceiver();
			} else {
				showAppRequiresBluetoothMessage();
			}
		} else if (requestCode == REQUEST_SELECT_DEVICE) {

			boolean isValid = false;
			if (data != null) {
				isValid = data.getBooleanExtra("IsValid",
						false);
			}

			boolean isConnected = false;
			if (data != null) {
				isConnected = data.getBooleanExtra(
						"IsConnected", false);
			}

			// An already connected result needs no action. Otherwise, a valid result connects
			// using the address read as a string from EXTRA_DEVICE and the name from EXTRA_NAME,
			// and anything else, including a null intent, closes the app.
			if (!isConnected) {
				if (isValid) {
					connectToDevice(
							data.getStringExtra(BluetoothDevice.EXTRA_DEVICE),
							data.getStringExtra(BluetoothDevice.EXTRA_NAME));
				} else {
					closeApp();
				}
			}
		} else if (requestCode == REQUEST_MAIN_ACTIVITY) {
			// Leaving the main screen drops the device link before the user chooses again.
			disconnectFromDevice();
			startDeviceSelectionActivity();
		}
	}

	private void disconnectFromDevice() {
		if (mIsAndroid43BleDevice) {
			disconnectUsingAndroid43Ble();
		}
	}

	/**
	 * Formats a device as name, address and bond state, or returns "NULL" for no device.
	 */
	private String toString(BluetoothDevice device) {
		String deviceInfo = "NULL";
		if (device != null) {
			deviceInfo = "Name: "
					+ device.getName()
					+ ", Address: "
					+ device.getAddress()
					+ ", bondedState: "
					+ device.getBondState();
		}

		return deviceInfo;
	}

	private void startDeviceSelectionActivity() {
		Intent intent = new Intent(this, DeviceListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tells the device list which connection path is in use.
		intent.putExtra("IsAndroid43BleDevice", mIsAndroid43BleDevice);
		startActivityForResult(intent, REQUEST_SELECT_DEVICE);
	}

	private void startMainActivity(int hrm) {
		// Falls back to an empty name when no device object exists.
		HeartRateUtil.mDeviceName = mDevice != null ? mDevice.getName() : "";
		HeartRateUtil.addHeartRate(this, 0, null);

		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("HEART_RATE_UPDATE", hrm);
		intent.putExtra("IsReconnect", mIsReconnect);
		startActivityForResult(intent, REQUEST_MAIN_ACTIVITY);
		// Cleared after the first launch, so later launches of the main screen carry false.
		mIsReconnect = false;
	}

	/**
	 * Prompts the user to enable Bluetooth
	 */
	private void promptUserToEnableBluetooth() {
		// If BT is not on, request that it be enabled.
		// The result is handled in onActivityResult
		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

		// If no activity handles the enable request, the exception is logged and no result ever
		// reaches onActivityResult.
		try {
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an error message to the user and optionally closes the app
	 * afterwards.
	 * 
	 * @param message
	 * @param exitAfter
	 */
	private void showErrorMessage(
			String message,
			final boolean exitAfter) {

		// When exitAfter is true, OK and cancelling with back both close the app; when it is
		// false, the dialog just goes away.
		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(message);

		alert.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if (exitAfter) {
							closeApp();
						}
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (exitAfter) {
					closeApp();
				}
			}
		});

		AlertDialog dialog = alert.create();
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message to the user that the app could not connect to BLE service
	 * and the option to retry connection or exit the app.
	 */
	private void showCouldNotConnectToBleServiceMessage() {

		// Retry tears down without marking the activity destroyed, then runs the whole service
		// bind again with a new 5 s timer.
		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getResources().getString(R.string.unableToConnectToBleServiceString));

		alert.setPositiveButton(R.string.retryString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						tearDown(false);
						registerBluetoothHrmReceiver();
					}
				});

		alert.setNegativeButton(R.string.exitString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						closeApp();
					}
				});

		alert.setCancelable(false);
		AlertDialog dialog = alert.create();
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message to the user that the app requires that Bluetooth be
	 * enabled.
	 */
	private void showAppRequiresBluetoothMessage() {

		// Enabling repeats the system request, whose result returns to onActivityResult under
		// REQUEST_ENABLE_BT.
		setProgressBarIndeterminateVisibility(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage(getResources().getString(R.string.appRequiresBluetoothString));

		alert.setPositiveButton(R.string.enableBluetoothString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						promptUserToEnableBluetooth();
					}
				});

		alert.setNegativeButton(R.string.exitString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						closeApp();
					}
				});

		alert.setCancelable(false);
		AlertDialog dialog = alert.create();
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message to the user that the app could not connect to a device.
	 */
	private void showCouldNotConnectToDeviceMessage() {

		// The flag stops a timeout and a failed notification from stacking two dialogs. OK or
		// cancel clears it and opens the device list.
		if (!mIsCouldNotConnectToDeviceDialogAlreadyOpen) {
			mIsCouldNotConnectToDeviceDialogAlreadyOpen = true;

			setProgressBarIndeterminateVisibility(false);
			mSetupStatusTextView.setText("");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setMessage(getResources().getString(R.string.couldNotConnectToDeviceString));

			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							mIsCouldNotConnectToDeviceDialogAlreadyOpen = false;
							startDeviceSelectionActivity();
						}
					});

			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					mIsCouldNotConnectToDeviceDialogAlreadyOpen = false;
					startDeviceSelectionActivity();
				}
			});

			final AlertDialog dialog = alert.create();
			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			}
			// The saved device is removed as soon as the dialog shows, so the next start asks for
			// a device instead of retrying this one.
			clearSavedDevice();
		}
	}

	private String getConnectionDetails() {
		String connectionAPI = mIsAndroid43BleDevice ? "ANDROID43" : "UNKNOWN";

		// Builds a one-line summary of the device name, phone maker and model, app version and
		// connection path.
		return mDeviceName + " and " + android.os.Build.MANUFACTURER + " "
				+ android.os.Build.MODEL + " with vesrion "
				+ getResources().getString(R.string.versionNameString) + " using " + connectionAPI;
	}

	private void clearSavedDevice() {
		SharedPreferences settings = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = settings.edit();
		// Putting null for a key removes it, so connectToSavedDevice returns false until a device
		// is saved again.
		prefEditor.putString("Address", null);
		prefEditor.putString("Name", null);
		prefEditor.commit();
	}

	@Override
	public void onBackPressed() {
		// Replaces the default finish: back abandons the current device and reopens selection, the
		// same as the cancel button.
		getDeviceConnectionCountDownTimer().cancel();
		disconnectFromDevice();
		clearSavedDevice();
		startDeviceSelectionActivity();
	}
}
