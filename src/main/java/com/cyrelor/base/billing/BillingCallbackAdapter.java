package com.cyrelor.base.billing;

import com.android.billingclient.api.e_2;

/**
 * Supplies an empty b(), so anonymous subclasses need only override the other e_2 methods.
 */
public abstract class BillingCallbackAdapter implements e_2 {
    @Override
    public void b() {
        // Do nothing
    }
}
