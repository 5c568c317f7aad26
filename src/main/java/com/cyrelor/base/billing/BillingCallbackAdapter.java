package com.cyrelor.base.billing;

import com.android.billingclient.api.BillingClientStateListener;

/**
 * Supplies an empty b(), so anonymous subclasses need only override the other e_2 methods.
 */
public abstract class BillingCallbackAdapter implements BillingClientStateListener {
    @Override
    public void onBillingServiceDisconnected() {
        // Do nothing
    }
}
