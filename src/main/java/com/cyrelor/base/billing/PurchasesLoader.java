/*
 * Checks that the store is usable by connecting a billing client and querying owned in-app
 * purchases. Success posts null; any failure calls onLoadFailed and then posts an error result.
 * The client is made in the constructor, connected when the loader starts, and ended and dropped
 * on release.
 */
package com.cyrelor.base.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cyrelor.base.loaders.ResultLoader;

/**
 * Checks that the store can be reached before a store list loads: connects the billing client
 * and asks for the owned purchases. Delivers null when the store answered, else a BillingResult
 * with the error.
 */
public class PurchasesLoader extends ResultLoader<BillingManager.BillingResult> {

    private BillingClient billingClient;

    public PurchasesLoader(Context context) {
        super(context);
        // The billing builder requires a purchases listener and pending purchases to be enabled.
        // Purchases are not handled here, so the listener is empty.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener((billingResult, purchases) -> { }).build();
    }

    @Override
    protected void onStartConnection() {
        if (billingClient == null) return;
        billingClient.startConnection(new BillingCallbackAdapter() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                // Response code 0 means OK. The null check covers a release that ended the
                // connection while setup was still pending.
                if (billingResult.getResponseCode() != 0 || billingClient == null) {
                    onLoadFailed();
                    postResult(new BillingManager.BillingResult("setup failed"));
                    return;
                }
                // Only the response code is used; the purchases themselves are not read.
                Purchase.PurchasesResult owned = billingClient.queryPurchases("inapp");
                if (owned.getResponseCode() != 0) {
                    onLoadFailed();
                    postResult(new BillingManager.BillingResult("query failed"));
                } else {
                    postResult(null);
                }
            }
        });
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
