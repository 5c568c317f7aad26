// Stand-in for the Play Billing Library 2.x BillingClient (the library is not served here).
// It answers unpaid: no purchase is owned, and a purchase flow ends with USER_CANCELED and no
// purchase. Only a test's own call to setTestPurchase gives it a purchase; no app code calls it.
// Callbacks arrive on the main looper, as with the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;

    /** The stand-in's own sample product table: sku id, type, title, description, price. */
    private static final List<SkuDetails> PRODUCTS = Arrays.asList(
            new SkuDetails("sub_monthly", "subs", "Monthly", "All series, renewed every month", "$4.99"),
            new SkuDetails("sub_quarterly", "subs", "Quarterly", "All series, renewed every 3 months", "$12.99"),
            new SkuDetails("sub_yearly", "subs", "Yearly", "All series, renewed every year", "$44.99"),
            new SkuDetails("w_2", "inapp", "Harbor Lights #2", "One work to keep", "$1.99"),
            new SkuDetails("b_1", "inapp", "Harbor Lights Complete", "Three works to keep", "$4.99"));

    private static Purchase testPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the purchase the store then owns and sells (null: none). */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // The ready flag turns true at once, before the setup callback runs, and
        // onBillingServiceDisconnected is never called here. The library's client stays not ready
        // until its service connects, and reports a lost connection through that callback.
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(SERVICE_DISCONNECTED, null);
        }
        List<Purchase> owned = new ArrayList<>();
        SkuDetails product = testPurchase == null ? null : find(testPurchase.getSku());
        if (product != null && product.getType().equals(skuType)) {
            owned.add(testPurchase);
        }
        return new Purchase.PurchasesResult(OK, owned);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : PRODUCTS) {
            if (params.skus.contains(product.getSku()) && product.getType().equals(params.type)) {
                found.add(product);
            }
        }
        int code = ready ? OK : SERVICE_DISCONNECTED;
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(code),
                code == OK ? found : Collections.emptyList()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED);
        }
        if (params.skuDetails == null) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(ITEM_UNAVAILABLE), null));
            return new BillingResult(ITEM_UNAVAILABLE);
        }
        Purchase bought = testPurchase;
        if (bought != null && bought.getSku().equals(params.skuDetails.getSku())) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(OK),
                    Collections.singletonList(bought)));
        } else {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        }
        return new BillingResult(OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener ackListener) {
        // The params are never read, so an empty purchase token still gets OK here, whereas the
        // library answers DEVELOPER_ERROR for one.
        int code = ready ? OK : SERVICE_DISCONNECTED;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    private static SkuDetails find(String sku) {
        for (SkuDetails product : PRODUCTS) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Nothing is checked here. The library's build throws IllegalArgumentException when no
            // listener is set and, in 2.x, when enablePendingPurchases was not called.
            return new BillingClient(listener);
        }
    }
}
