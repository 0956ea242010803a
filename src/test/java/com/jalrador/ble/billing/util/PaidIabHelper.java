package com.jalrador.ble.billing.util;

import android.app.Activity;

import com.jalrador.ble.hrm.activities.PaymentActivity;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test billing helper that answers paid: a purchase succeeds with the payload the app sent, and
 * the inventory holds the purchases given. install() puts it in place of a running
 * PaymentActivity's helper; the app's own listeners then store the unlock.
 */
public class PaidIabHelper extends IabHelper {

    private final Inventory mInventory = new Inventory();

    public PaidIabHelper(Purchase... owned) {
        super(null, null);
        for (Purchase purchase : owned) {
            mInventory.addPurchase(purchase);
        }
    }

    public static PaidIabHelper install(PaymentActivity activity, Purchase... owned) {
        PaidIabHelper helper = new PaidIabHelper(owned);
        ReflectionHelpers.setField(activity, "mHelper", helper);
        return helper;
    }

    @Override
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(0, "ok"), mInventory);
    }

    @Override
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(0, "ok"), new Purchase(sku, extraData));
    }
}
