/*
 * Request body for the POST purchases/{txn} call. Gson writes the three fields under these same
 * key names, and nothing here checks them.
 */
package com.cyrelor.base.net.models;

/** A store purchase sent to the server: its sku, the store's purchase JSON and signature. */
public class PurchaseParams {
    public final String sku;
    public final String originalJson;
    public final String signature;

    public PurchaseParams(String sku, String originalJson, String signature) {
        this.sku = sku;
        this.originalJson = originalJson;
        this.signature = signature;
    }
}
