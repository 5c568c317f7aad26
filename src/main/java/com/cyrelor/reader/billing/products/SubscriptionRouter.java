/*
 * Routes each subscription SKU to the handler registered under its product id, and remembers which
 * handler started the latest purchase so the store's asynchronous result goes back to it. Handlers
 * for the three products are created once and share the host and listener. SKUs whose id matches
 * no handler are neither bound nor purchasable.
 */
package com.cyrelor.reader.billing.products;

import com.android.billingclient.api.Purchase;
import com.cyrelor.reader.billing.BillingHandler;
import com.cyrelor.reader.billing.BillingHost;
import com.cyrelor.reader.billing.SkuViewHolder;
import com.cyrelor.reader.sku.SkuInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionRouter {
    /**
     * Keys are the handlers' static product ids; if two ids were equal, the later put would
     * replace the earlier handler.
     */
    private final Map<String, BillingHandler> handlersBySku = new HashMap<>();
    private BillingHandler activeHandler;

    public SubscriptionRouter(BillingHost host, BillingHandler.PurchaseListener listener) {
        handlersBySku.put(MonthlyHandler.monthlySkuId, new MonthlyHandler(host, listener));
        handlersBySku.put(AnnualHandler.annualSkuId, new AnnualHandler(host, listener));
        handlersBySku.put(QuarterlyHandler.quarterlySkuId, new QuarterlyHandler(host, listener));
    }


    /**
     * Collects the product ids whose handler reports the given type, in the map's unspecified
     * order; all three handlers report "subs", so that type returns every id.
     */
    public final List<String> getSkusByType(String skuType) {
        List<String> result = new ArrayList<>();

        for (String sku : handlersBySku.keySet()) {
            if (handlersBySku.get(sku).getSubscriptionType().equals(skuType)) {
                result.add(sku);
            }
        }

        return result;
    }

    public void bindSku(SkuInfo sku, SkuViewHolder holder) {
        if (handlersBySku.get(sku.getSku()) != null) {
            handlersBySku.get(sku.getSku()).bindView(sku, holder);
        }
    }

    public void selectHandler(SkuInfo sku) {
        BillingHandler handler = handlersBySku.get(sku.getSku());
        // Assigned even when null, so a tap on an unknown SKU clears the previously active
        // handler.
        activeHandler = handler;
        if (activeHandler != null) {
            handler.startPurchase(sku);
        }
    }

    /**
     * Must follow a selectHandler call that found a handler; the result goes to that handler.
     */
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        activeHandler.onPurchaseResult(responseCode, purchases);
    }
}
