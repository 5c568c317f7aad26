/*
 * Gives BillingHandler the billing client and the activity the purchase flow is launched from.
 */
package com.cyrelor.reader.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

public interface BillingHost {

    boolean isReady();

    BillingClient getBillingClient();

    Activity getActivity();

}
