package com.cyrelor.reader.billing;

import android.app.Activity;

import com.android.billingclient.api.d_2;

public interface BillingHost {

    boolean isReady();

    d_2 getBillingClient();

    Activity getActivity();

}
