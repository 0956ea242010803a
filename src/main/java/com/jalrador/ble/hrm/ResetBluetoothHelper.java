/*
 * Turns the default Bluetooth adapter off and back on in the background behind a cancelable
 * progress dialog. The worker registers a state receiver, disables the adapter (or enables it if
 * it is already off), then polls a flag. The receiver re-enables the adapter two seconds after it
 * reports OFF and clears the flag once it reports ON. After the wait the receiver is unregistered
 * and a further 2 s pass. onPostExecute then dismisses the dialog, shows a toast and informs the
 * listener.
 */
package com.jalrador.ble.hrm;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrador.htc.ble.hrm.R;

public class ResetBluetoothHelper extends AsyncTask<String, String, Boolean> {

    private static final String LOGTAG = "JPTEST " + ResetBluetoothHelper.class.getSimpleName();

    public interface OnResetCompleteListener {
        void onResetComplete(boolean isResetAttempted);
    }

    private final Context mContext;
    private final OnResetCompleteListener mOnResetCompleteListener;
    private ProgressDialog mProgressDialog;
    /**
     * Written by the receiver on the main thread and read by the polling loop on the worker
     * thread, hence volatile.
     */
    private volatile boolean mIsWaitingForReset;

    public ResetBluetoothHelper(Context context, OnResetCompleteListener listener) {
        mContext = context;
        mOnResetCompleteListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setTitle(mContext.getResources().getString(R.string.resetBluetoothString));
        final String processingString = mContext.getResources().getString(R.string.processingString);
        mProgressDialog.setMessage(processingString);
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
                // cancel(true) interrupts the worker, which ends its current sleep and lets the
                // polling loop see isCancelled.
                cancel(true);
            }
        });
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Showing can fail if the context's window is gone; the task then runs without a visible
        // dialog.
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
    protected Boolean doInBackground(String... params) {

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Set before the receiver is registered, so an ON broadcast that arrives early is not
        // overwritten.
        mIsWaitingForReset = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        BroadcastReceiver resetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra yields ERROR, which matches neither branch and is ignored.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON) {
                        mIsWaitingForReset = false;
                    }
                    else if (state == BluetoothAdapter.STATE_OFF && !isCancelled()) {
                        // The broadcast arrives on the main thread, so the 2 s wait runs on a
                        // thread of its own.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                }
                                catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Starts the ON half of the cycle; the resulting STATE_ON
                                // broadcast clears the flag.
                                bluetoothAdapter.enable();
                            }
                        }).start();
                    }
                }
            }
        };

        mContext.registerReceiver(resetReceiver, filter);

        // An adapter that is already off reports no change when disabled, so it is turned on.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
            // The OFF to ON transition alone then clears the flag, with no off half.
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
        // Polls every 500 ms until the adapter reports ON or the task is cancelled.
        while(mIsWaitingForReset && !isCancelled()) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            // Runs even after cancellation; an IllegalArgumentException for a receiver that is no
            // longer registered is swallowed.
            mContext.unregisterReceiver(resetReceiver);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if(!isCancelled()) {
            try {
                // Adds 2 s after the adapter reports ON before the result is delivered; skipped
                // when cancelled.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return !isCancelled();
    }

    @Override
    protected void onPostExecute(Boolean updateSuccessful) {
        try {
            mProgressDialog.dismiss();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (updateSuccessful) {
            final String successMessage = mContext.getResources().getString(R.string.resetBluetoothSuccessString);
            Toast.makeText(mContext, successMessage, Toast.LENGTH_SHORT).show();
        }

        if (mOnResetCompleteListener != null) {
            mOnResetCompleteListener.onResetComplete(updateSuccessful);
        }
    }

}
