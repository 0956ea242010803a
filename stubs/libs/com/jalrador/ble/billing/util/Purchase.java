/*
 * Stand-in for the in-app billing helper's purchase record, written for this project. Only the
 * item and the developer payload are kept.
 */
package com.jalrador.ble.billing.util;

public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
