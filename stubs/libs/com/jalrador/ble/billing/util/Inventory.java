/*
 * Stand-in for the in-app billing helper's inventory, written for this project. IabHelper hands
 * out empty ones; only code in this package can add a purchase.
 */
package com.jalrador.ble.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public Inventory() {
    }

    /**
     * The purchase of the given item, or null if it was not bought.
     */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }
}
