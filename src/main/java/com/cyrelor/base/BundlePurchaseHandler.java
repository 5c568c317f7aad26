/*
 * Tracks what the store reports for one item's skus and drives its purchase. Store results arrive
 * through addPurchase or onIabError, each of which flags the Observable as changed and notifies
 * observers. purchase asks the Listener to run the flow and feeds the outcome back by posting onto
 * the handler, so observers are called on that handler's thread.
 */
package com.cyrelor.base;

import android.os.Handler;

import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.net.models.Item;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Holds the store state of one bundle (its skus' details and purchases, as the billing loader
 * reports them) and starts its purchase through the Listener. Observers hear of every change.
 */
public class BundlePurchaseHandler extends Observable {

    public interface Listener {
        /** The bundle is already bought. */
        void onAlreadyOwned();

        /** Runs the purchase of handler.work and reports its outcome to callback. */
        void onPurchase(BundlePurchaseHandler handler, PurchaseCallbacks.Callback callback);
    }

    /** The bundle being sold. */
    public Item work;

    protected final Handler handler;
    /**
     * Every SkuInfo reported so far, in arrival order. findPurchase searches it and onIabError
     * empties it.
     */
    private final ArrayList<BillingManager.SkuInfo> purchases = new ArrayList<>();
    private Listener listener;

    public BundlePurchaseHandler(Item work, Handler handler) {
        this.work = work;
        this.handler = handler;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addPurchase(String sku, BillingManager.SkuInfo skuInfo) {
        // A report missing either the sku or the info is dropped without notifying observers.
        if (sku == null || skuInfo == null) return;
        purchases.add(skuInfo);
        setChanged();
        notifyObservers();
    }

    /** The store could not be asked: what was known of the bundle's skus is dropped. */
    public void onIabError() {
        purchases.clear();
        setChanged();
        notifyObservers();
    }

    /** The first entry with a purchase, else the first with store details, else null. */
    public BillingManager.SkuInfo findPurchase() {
        for (BillingManager.SkuInfo skuInfo : purchases) {
            if (skuInfo.hasPurchase()) return skuInfo;
        }
        // No sku is owned yet, so this falls back to the first entry the store gave details for.
        for (BillingManager.SkuInfo skuInfo : purchases) {
            if (skuInfo.details != null) return skuInfo;
        }
        return null;
    }

    /**
     * Called by the buy button: an owned bundle only tells the listener so; otherwise the listener
     * runs the purchase, and a purchase that comes back is added here.
     */
    public void purchase() {
        // Without a listener nothing can run the purchase, so the call does nothing.
        if (listener == null) return;
        BillingManager.SkuInfo owned = findPurchase();
        // findPurchase may return an entry with details only, so ownership is checked again here.
        if (owned != null && owned.hasPurchase()) {
            listener.onAlreadyOwned();
            return;
        }
        listener.onPurchase(this, new PurchaseCallbacks.Callback() {
            @Override
            public void onRetry() {
                // Retry and failure change no state; observers are only told to refresh.
                handler.post(() -> changed());
            }

            @Override
            public void onDownloadFailed() {
                handler.post(() -> changed());
            }

            @Override
            public void onPurchaseChosen(String sku, BillingManager.SkuInfo skuInfo) {
                handler.post(() -> addPurchase(sku, skuInfo));
            }
        });
    }

    /**
     * Observable notifies only after setChanged, so both calls are needed.
     */
    private void changed() {
        setChanged();
        notifyObservers();
    }
}
