package com.cyrelor.base.billing;

import com.android.billingclient.api.BillingClientStateListener;

/**
 * Supplies an empty onBillingServiceDisconnected(), so anonymous subclasses need only override the other BillingClientStateListener methods.
 */
public abstract class BillingCallbackAdapter implements BillingClientStateListener {
    @Override
    public void onBillingServiceDisconnected() {
        // Do nothing
    }
}
