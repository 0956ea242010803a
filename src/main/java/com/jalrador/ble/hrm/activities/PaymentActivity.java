package com.jalrador.ble.hrm.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrador.ble.billing.util.IabHelper;
import com.jalrador.ble.billing.util.IabResult;
import com.jalrador.ble.billing.util.Inventory;
import com.jalrador.ble.billing.util.Purchase;
import com.jalrador.ble.hrm.GlobalStatics;
import com.jalrador.ble.hrm.HeartRateUtil;
import com.jalrador.ble.hrm.ShareCsvTextFileAsyncTask;
import com.jalrador.ble.hrm.ShareTcxFileAsyncTask;
import com.jalrador.htc.ble.hrm.R;

/**
 * Defines common code to handle interactions relating to paying money for upgrades / donations
 * Uses the Google billing API accordingly
 */
public abstract class PaymentActivity extends FragmentActivity {
    private static final String LOGTAG = "JPTEST PaymentActivity";

    private static final String SKU_SHARE = "share_csv";
    private static final double SHARE_CSV_PRICE = 1.99;

    private static final String SKU_HEART_RATE_CHART = "heart_rate_chart";
    private static final double HEART_RATE_CHART_PRICE = 2.99;

    private static final String SKU_HEART_RATE_MAP = "heart_rate_map";
    private static final double HEART_RATE_MAP_PRICE = 2.99;

    private static final String SKU_DONATE_1 = "donate_1";
    private static final double DONATE_1_PRICE = 1;
    private static final String SKU_DONATE_5 = "donate_5";
    private static final double DONATE_5_PRICE = 5;
    private static final String SKU_DONATE_20 = "donate_20";
    private static final double DONATE_20_PRICE = 20;

    // Which features has the user unlocked?
    private boolean mIsShareFeatureUnlocked = false;
    private boolean mIsHeartRateChartFeatureUnlocked = false;
    private boolean mIsHeartRateMapFeatureUnlocked = false;

    // Request code to pass to startActivityForResult
    private static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Workout waiting for the storage permission to be granted
    private int mPendingWorkoutId;
    private static final int DAYS_VALID = 7;
    private static final String DEVELOPER_PAYLOAD = "klsgOEGhasjbgIUHGEUHGLIUEH298DGSDG)8SDG8sdg";

    //key to unlock share csv file feature
    private static String KEY_K = "dsgnasodv8 *SDH soghSE*uvh";
    private static String KEY_A = "LIHdgh24h98SD(v8h?ASg8hweg";
    private static String KEY_T = "ASLFHJOi whg80w h89egh aer";

    /**
     * Refreshes the UI to reflect which features are unlocked
     */
    protected abstract void updateUi();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setup in-app billing payment api
        try {
            mHelper = new IabHelper(this, BASE64_PUBLIC_KEY);

            if (mHelper != null) {
                // Start setup. This is asynchronous and the specified listener will be called once setup completes.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result == null || !result.isSuccess()) {
                            complain("Problem setting up in-app billing: " + result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) {
                            return;
                        }

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        try {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            complain("Billing is unavailable on this device. Some features will not be available.");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else {
                complain("Billing is unavailable on this device. Some features will not be available.");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            complain("Billing is currently unavailable on this device. Some features will not be available.");
        } catch (IllegalStateException e) {
            e.printStackTrace();
            complain("Billing is currently unavailable on this device. Some features will not be available.");
        }
    }

    private void updateUnlockStatus() {
        boolean isUnlocked;

        //  Read shared preference to check if share file feature is unlocked
        SharedPreferences shrdprefs1 = PreferenceManager.getDefaultSharedPreferences(this);
        String unlocked1 = shrdprefs1.getString("KEY_PREF_1", "");
        isUnlocked = (unlocked1.compareTo(KEY_K + Build.SERIAL) == 0);
        isUnlocked = isUnlocked && isStillValid("KEY_PREF_1V");
        mIsShareFeatureUnlocked = isUnlocked;

        //  Read shared preference to check if heart rate chart feature is unlocked
        String unlocked2 = shrdprefs1.getString("KEY_PREF_2", "");
        isUnlocked = (unlocked2.compareTo(KEY_A + Build.SERIAL) == 0);
        isUnlocked = isUnlocked && isStillValid("KEY_PREF_2V");
        mIsHeartRateChartFeatureUnlocked = isUnlocked;

        //  Read shared preference to check if heart rate map feature is unlocked
        String unlocked3 = shrdprefs1.getString("KEY_PREF_3", "");
        isUnlocked = (unlocked3.compareTo(KEY_T + Build.SERIAL) == 0);
        isUnlocked = isUnlocked && isStillValid("KEY_PREF_3V");
        mIsHeartRateMapFeatureUnlocked = isUnlocked;

        //update UI accordingly
        updateUi();
    }

    private boolean isStillValid(String keyPref) {
        //  Read shared preference to check if the unlock key is still valid
        SharedPreferences shrdprefs1 = PreferenceManager.getDefaultSharedPreferences(this);
        Long validDate = shrdprefs1.getLong(keyPref, 0);
        return ((System.currentTimeMillis() < validDate + DAYS_VALID * (24 * 60 * 60 * 1000)));
    }

    private void setValidDate(String keyPref) {
        // Update shared preferences to set the valid date
        SharedPreferences shrdprefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = shrdprefs.edit();
        ed.putLong(keyPref, System.currentTimeMillis());
        ed.apply();
    }

    private void clearValidDate(String keyPref) {
        // Update shared preferences to reset the valid date
        SharedPreferences shrdprefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = shrdprefs.edit();
        ed.putLong(keyPref, 0);
        ed.apply();
    }

    private String getDeviceDetails() {
        String devDetails;

        devDetails = HeartRateUtil.mDeviceName + " and "
                + android.os.Build.MANUFACTURER + " "
                + android.os.Build.MODEL
                + " with vesrion " + this.getResources().getString(R.string.versionNameString);
        return devDetails;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUnlockStatus();
    }

    /**
     * Method where file writing permission is checked after asking user.
     *
     * @param requestCode  request code
     * @param permissions  permissions in question
     * @param grantResults result from the request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case GlobalStatics.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CSV: {
                    new ShareCsvTextFileAsyncTask(this, mPendingWorkoutId).execute();
                    break;
                }
                case GlobalStatics.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TCX_STAGE_1: {
                    new ShareTcxFileAsyncTask(this, mPendingWorkoutId, false).execute();
                    break;
                }
                case GlobalStatics.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TCX_STAGE_2: {
                    new ShareTcxFileAsyncTask(this, mPendingWorkoutId, true).execute();
                    break;
                }
                default:
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Method to share workout
     */
    protected void onShareCsvTextFileClicked() {
        onShareCsvTextFileClicked(HeartRateUtil.getActiveWorkoutId(this));
    }

    /**
     * Method to share workout specified by workout Id
     *
     * @param workoutId the workout id to be shared
     */
    public void onShareCsvTextFileClicked(int workoutId) {
        // Check if user has purchased the share csv feature
        if (mIsShareFeatureUnlocked) { // If feature is unlocked, create the csv file and share
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                new ShareCsvTextFileAsyncTask(this, workoutId).execute();
            } else {
                mPendingWorkoutId = workoutId;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        GlobalStatics.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_CSV);
            }
        } else { // If feature is locked, redirect the user to payment screen
            if (mHelper != null) {
                try {
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(this, SKU_SHARE, RC_REQUEST,
                            mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    complain(e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    complain(e.getMessage());
                }
            } else {
                complain("Cannot access feature because billing is unavailable on this device");
            }
        }
    }

    /**
     * First step towards sharing tcx file. If feature has been purchased, immediately share tcx
     * file. If not, start the export tcx activity from where the subsequent purchase steps can be
     * initiated
     *
     * @return Returns true if the purchase has been made; false otherwise
     */
    public boolean onShareTcxFileStage1Clicked() {
        return onShareTcxFileStage1Clicked(HeartRateUtil.getActiveWorkoutId(this));
    }

    /**
     * First step towards sharing tcx file for the workout specified by the workout Id. If feature
     * has been purchased, immediately share tcx file. If not, start the export tcx activity from
     * where the subsequent purchase steps can be initiated
     *
     * @return Returns true if the purchase has been made; false otherwise
     */
    public boolean onShareTcxFileStage1Clicked(int workoutId) {
        // Check if feature has been purchased
        if (mIsShareFeatureUnlocked) { // Feature is unlocked. Immediately share tcx file
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                new ShareTcxFileAsyncTask(this, workoutId, false).execute();
            } else {
                mPendingWorkoutId = workoutId;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        GlobalStatics.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TCX_STAGE_1);
            }
            return true;
        } else { // Feature is locked. Redirect to tcx export activity
            Intent intent = new Intent(this, ExportTcxActivity.class);
            intent.putExtra("workoutId", workoutId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return false;
        }
    }

    /**
     * Second step towards sharing tcx file for the active workout session
     *
     * @return Returns true if purchase is completed; false otherwise
     */
    protected boolean onShareTcxFileStage2Clicked() {
        return onShareTcxFileStage2Clicked(HeartRateUtil.getActiveWorkoutId(this));
    }

    /**
     * Second step towards sharing tcx file for the workout specified by the workout Id
     *
     * @return Returns true if purchase is completed; false otherwise
     */
    protected boolean onShareTcxFileStage2Clicked(int workoutId) {
        // Check if feature has been purchased
        if (mIsShareFeatureUnlocked) { // Feature is unlocked. Immediately share tcx file
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                new ShareTcxFileAsyncTask(this, workoutId, true).execute();
            } else {
                mPendingWorkoutId = workoutId;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        GlobalStatics.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TCX_STAGE_2);
            }
            return true;
        } else {  //  Feature is locked. Initiate payment steps.
            if (mHelper != null) {
                try {
                    mHelper.flagEndAsync();
                    mHelper.launchPurchaseFlow(this, SKU_SHARE, RC_REQUEST,
                            mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
                } catch (IllegalStateException e) {
                    complain(e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    complain(e.getMessage());
                }
            } else {
                complain("Cannot access feature because billing is unavailable on this device");
            }
            return false;
        }
    }

    /**
     * Initiate payment steps to unlock heart rate chart feature
     */
    public void onUnlockHeartRateChartFeatureClicked() {
        if (mHelper != null) {
            try {
                mHelper.flagEndAsync();
                mHelper.launchPurchaseFlow(this, SKU_HEART_RATE_CHART, RC_REQUEST,
                        mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
            } catch (IllegalStateException e) {
                complain(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                complain(e.getMessage());
            }
        } else {
            complain("Cannot access feature because billing is unavailable on this device");
        }
    }

    /**
     * Initiate payment steps to unlock heart rate map feature
     */
    public void onUnlockHeartRateMapFeatureClicked() {
        if (mHelper != null) {
            try {
                mHelper.flagEndAsync();
                mHelper.launchPurchaseFlow(this, SKU_HEART_RATE_MAP, RC_REQUEST,
                        mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
            } catch (IllegalStateException e) {
                complain(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                complain(e.getMessage());
            }
        } else {
            complain("Cannot access feature because billing is unavailable on this device");
        }
    }

    /**
     * Initiate payment steps for the donate as much as you want option
     */
    protected void onDonateClicked() {
        Intent intent = new Intent(this, DonateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Initiate payment steps for the donate option for value $1
     */
    public void onDonate1Clicked() {
        if (mHelper != null) {
            try {
                mHelper.flagEndAsync();
                mHelper.launchPurchaseFlow(this, SKU_DONATE_1, RC_REQUEST, mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
            } catch (IllegalStateException e) {
                complain(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                complain(e.getMessage());
            }
        }
        else {
            complain("Cannot access feature because billing is unavailable on this device");
        }
    }

    /**
     * Initiate payment steps for the donate option for value $5
     */
    public void onDonate5Clicked() {
        if (mHelper != null) {
            try {
                mHelper.flagEndAsync();
                mHelper.launchPurchaseFlow(this, SKU_DONATE_5, RC_REQUEST, mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
            } catch (IllegalStateException e) {
                complain(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                complain(e.getMessage());
            }
        } else {
            complain("Cannot access feature because billing is unavailable on this device");
        }
    }

    /**
     * Initiate payment steps for the donate option for value $20
     */
    public void onDonate20Clicked() {
        if (mHelper != null) {
            try {
                mHelper.flagEndAsync();
                mHelper.launchPurchaseFlow(this, SKU_DONATE_20, RC_REQUEST, mPurchaseFinishedListener, DEVELOPER_PAYLOAD);
            } catch (IllegalStateException e) {
                complain(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                complain(e.getMessage());
            }
        } else {
            complain("Cannot access feature because billing is unavailable on this device");
        }
    }

    /**
     * Method called when the in-app billing purchase request is complete
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     *
     * @param p Purchase to verify developer payload
     * @return Returns true if the developer payload was correct; false otherwise
     */
    boolean verifyDeveloperPayload(Purchase p) {
        boolean result = false;
        if (p != null) {
            String payload = p.getDeveloperPayload();
            if (payload != null) {
                if (payload.compareTo(DEVELOPER_PAYLOAD) == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static double getPriceFromSku(String sku) {
        double price;
        if (sku.equals(SKU_SHARE)) {
            price = SHARE_CSV_PRICE;
        } else if (sku.equals(SKU_HEART_RATE_CHART)) {
            price = HEART_RATE_CHART_PRICE;
        } else if (sku.equals(SKU_HEART_RATE_MAP)) {
            price = HEART_RATE_MAP_PRICE;
        } else if (sku.equals(SKU_DONATE_1)) {
            price = DONATE_1_PRICE;
        } else if (sku.equals(SKU_DONATE_5)) {
            price = DONATE_5_PRICE;
        } else if (sku.equals(SKU_DONATE_20)) {
            price = DONATE_20_PRICE;
        } else {
            price = 0;
        }
        return price;
    }

    /**
     * Called when the app is destroyed. Dispose of the In-app billing helper
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    public boolean isHeartRateChartFeatureUnlocked() {
        return mIsHeartRateChartFeatureUnlocked;
    }

    public boolean isHeartRateMapFeatureUnlocked() {
        return mIsHeartRateMapFeatureUnlocked;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory. Some features may not be available.");
                return;
            }

            SharedPreferences shrdprefs = PreferenceManager.getDefaultSharedPreferences(PaymentActivity.this);
            SharedPreferences.Editor ed = shrdprefs.edit();

            Purchase sharePurchase = inventory.getPurchase(SKU_SHARE);
            mIsShareFeatureUnlocked = verifyDeveloperPayload(sharePurchase);
            ed.putString("KEY_PREF_1", (mIsShareFeatureUnlocked) ? KEY_K + Build.SERIAL : "");
            if (mIsShareFeatureUnlocked) {
                setValidDate("KEY_PREF_1V");
            } else {
                clearValidDate("KEY_PREF_1V");
            }

            Purchase heartRateChartPurchase = inventory.getPurchase(SKU_HEART_RATE_CHART);
            mIsHeartRateChartFeatureUnlocked = verifyDeveloperPayload(heartRateChartPurchase);
            ed.putString("KEY_PREF_2", (mIsHeartRateChartFeatureUnlocked) ? KEY_A + Build.SERIAL : "");
            if (mIsHeartRateChartFeatureUnlocked) {
                setValidDate("KEY_PREF_2V");
            } else {
                clearValidDate("KEY_PREF_2V");
            }

            Purchase heartRateMapPurchase = inventory.getPurchase(SKU_HEART_RATE_MAP);
            mIsHeartRateMapFeatureUnlocked = verifyDeveloperPayload(heartRateMapPurchase);
            ed.putString("KEY_PREF_3", (mIsHeartRateMapFeatureUnlocked) ? KEY_T + Build.SERIAL : "");
            if (mIsHeartRateMapFeatureUnlocked) {
                setValidDate("KEY_PREF_3V");
            } else {
                clearValidDate("KEY_PREF_3V");
            }

            ed.apply();
            updateUi();
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                if (result.getResponse() != -1005) //-1005 means user cancelled pending payment, don't report
                    complain("Error purchasing: " + result);
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            if (purchase != null) {
                SharedPreferences shrdprefs = PreferenceManager.getDefaultSharedPreferences(PaymentActivity.this);
                SharedPreferences.Editor ed = shrdprefs.edit();

                if (purchase.getSku().equals(SKU_SHARE)) {
                    mIsShareFeatureUnlocked = true;
                    ed.putString("KEY_PREF_1", (mIsShareFeatureUnlocked) ? KEY_K + Build.SERIAL : "");
                    setValidDate("KEY_PREF_1V");

                    updateUi();
                    Toast.makeText(PaymentActivity.this, getResources().getString(R.string.thankYouForPurchaseString), Toast.LENGTH_LONG).show();
                } else if (purchase.getSku().equals(SKU_HEART_RATE_CHART)) {
                    mIsHeartRateChartFeatureUnlocked = true;
                    ed.putString("KEY_PREF_2", (mIsHeartRateChartFeatureUnlocked) ? KEY_A + Build.SERIAL : "");
                    setValidDate("KEY_PREF_2V");

                    updateUi();
                    Toast.makeText(PaymentActivity.this, getResources().getString(R.string.thankYouForPurchaseString), Toast.LENGTH_LONG).show();
                } else if (purchase.getSku().equals(SKU_HEART_RATE_MAP)) {
                    mIsHeartRateMapFeatureUnlocked = true;
                    ed.putString("KEY_PREF_3", (mIsHeartRateMapFeatureUnlocked) ? KEY_T + Build.SERIAL : "");
                    setValidDate("KEY_PREF_3V");

                    updateUi();
                    Toast.makeText(PaymentActivity.this, getResources().getString(R.string.thankYouForPurchaseString), Toast.LENGTH_LONG).show();
                } else if (purchase.getSku().equals(SKU_DONATE_1) || purchase.getSku().equals(SKU_DONATE_5) || purchase.getSku().equals(SKU_DONATE_20)) {
                    Toast.makeText(PaymentActivity.this, getResources().getString(R.string.thankYouForDonateString), Toast.LENGTH_LONG).show();
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }

                ed.apply();
                onPurchaseCompleted(purchase);
            } else {
                Log.e(LOGTAG, "onIabPurchaseFinished() ERROR purchase is NULL");
            }
        }
    };

    public void onPurchaseCompleted(Purchase purchase) {

    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }
        }
    };

    void complain(String message) {
        Log.e(LOGTAG, "**** Payment Error: " + message);
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage("Error: " + message);
            bld.setNeutralButton("OK", null);

            try {
                bld.create().show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }

        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
