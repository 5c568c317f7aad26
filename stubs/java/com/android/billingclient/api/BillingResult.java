// Stand-in for the Play Billing Library 2.x BillingResult (the library is not served here): a response code.
package com.android.billingclient.api;

public final class BillingResult {
    /**
     * Only a response code is kept, whereas the library's BillingResult also carries a debug
     * message read with getDebugMessage, which is absent here.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
