/*
 * Callback receiving a requested purchase's id, sku, title and free flag.
 */
package com.cyrelor.base.callbacks;

public interface PurchaseRequestListener {
    void onPurchaseRequested(String id, String sku, String title, Boolean free);
}
