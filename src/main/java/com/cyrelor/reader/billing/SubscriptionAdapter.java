/*
 * Connects subscription rows to the purchase logic. It inflates rows whose taps come back to
 * onSkuClick, looks up the tapped SKU through the SkuSource, and passes it to a SubscriptionRouter
 * that owns one handler per product. Binding sets the title here and leaves price, description and
 * button to that handler. Store results must be forwarded through onPurchasesUpdated so they reach
 * the handler that started the purchase.
 */
package com.cyrelor.reader.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;
import com.cyrelor.reader.R;
import com.cyrelor.reader.billing.products.SubscriptionRouter;
import com.cyrelor.reader.callbacks.SkuSource;
import com.cyrelor.reader.sku.SkuInfo;

import java.util.List;

public class SubscriptionAdapter implements SkuViewHolder.OnSkuClickListener {

    private final SkuSource skuSource;
    private final SubscriptionRouter purchaseHandler;

    public SubscriptionAdapter(SkuSource skuSource, BillingHost billingHost, BillingHandler.PurchaseListener listener ) {

        this.skuSource = skuSource;
        purchaseHandler = new SubscriptionRouter(billingHost, listener);
    }

    @Override
    public void onSkuClick(int position) {
        // A position for which the source has no SKU starts nothing.
        final SkuInfo skuInfo = skuSource.skuAt(position);
        if(skuInfo != null) {
            purchaseHandler.selectHandler(skuInfo);
        }
    }

    public SubscriptionRouter getPurchaseHandler() {
        return purchaseHandler;
    }

    public void bindSku(SkuInfo subscription, SkuViewHolder holder) {
        if (subscription != null) {
            holder.titleView.setText(subscription.getTitle());
            purchaseHandler.bindSku(subscription, holder);
        }
    }

    public final SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_sku_detail_row, parent, false);

        // The adapter itself is the tap listener of every row it creates.
        return new SkuViewHolder(view, this);
    }


    public void onPurchasesUpdated(int i, List<Purchase> purchases) {
        purchaseHandler.onPurchasesUpdated(i, purchases);
    }

}
