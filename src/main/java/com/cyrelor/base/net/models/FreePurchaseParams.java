/*
 * Request body for the POST purchases call. Gson sends the fields under the keys sku and userId.
 */
package com.cyrelor.base.net.models;

/** Asks the server for a free purchase of a sku for a user. */
public class FreePurchaseParams {
    public final String sku;
    public final String userId;

    public FreePurchaseParams(String sku, String userId) {
        this.sku = sku;
        this.userId = userId;
    }
}
