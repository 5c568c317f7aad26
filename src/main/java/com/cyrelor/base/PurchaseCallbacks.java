/*
 * Adapts the billing outcome listener to purchase-flow terms: completed becomes onPurchaseChosen,
 * canceled becomes onRetry, and failed becomes onDownloadFailed.
 */
package com.cyrelor.base;

import com.cyrelor.base.billing.BillingManager;

/**
 * The callback a purchase flow hands to the screen that runs the purchase.
 */
public final class PurchaseCallbacks {

    /**
     * Never instantiated; the class only holds the nested Callback.
     */
    private PurchaseCallbacks() {
    }

    /**
     * Hears the purchase's outcome as a Purchases.Listener and passes it on: a completed purchase
     * is the chosen one, a cancelled one may be retried, a failed one fails the download.
     */
    public abstract static class Callback implements Purchases.Listener {
        /** The purchase was left; the flow is back where it started. */
        public abstract void onRetry();

        /** No purchase came back, so the work can't be had. */
        public abstract void onDownloadFailed();

        /** The purchase of sku came back. */
        public abstract void onPurchaseChosen(String sku, BillingManager.SkuInfo skuInfo);

        /**
         * The sku id and info pass through unchanged, so subclasses implement only the three
         * abstract methods.
         */
        @Override
        public void onPurchaseCompleted(String skuId, BillingManager.SkuInfo skuInfo) {
            onPurchaseChosen(skuId, skuInfo);
        }

        @Override
        public void onPurchaseCanceled() {
            onRetry();
        }

        @Override
        public void onPurchaseFailed() {
            onDownloadFailed();
        }

        /** Ends the flow without a purchase, as when the user cancels. */
        public void cancel() {
            // Goes through onPurchaseCanceled rather than calling onRetry directly, so a subclass
            // that overrides the cancel event also sees user cancels.
            onPurchaseCanceled();
        }
    }
}
