/*
 * Namespace for the listener through which a purchase reports one of three outcomes: completed
 * with its sku and info, canceled, or failed.
 */
package com.cyrelor.base;

import com.cyrelor.base.billing.BillingManager;

/**
 * The outcome of a purchase that BillingManager runs.
 */
public final class Purchases {

    /**
     * Not instantiable; the class only holds the interface.
     */
    private Purchases() {
    }

    public interface Listener {
        /** The purchase of skuId went through and its receipt checked out. */
        void onPurchaseCompleted(String skuId, BillingManager.SkuInfo skuInfo);

        /** The user left the purchase without buying. */
        void onPurchaseCanceled();

        /** The purchase could not be made or verified. */
        void onPurchaseFailed();
    }
}
