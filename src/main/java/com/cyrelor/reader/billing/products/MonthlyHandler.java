/*
 * Purchase handler for the product whose id the app properties return for index 0. It queries that
 * id as a subscription and labels the buy button as owned or buyable.
 */
package com.cyrelor.reader.billing.products;

import com.cyrelor.base.Application;
import com.cyrelor.reader.R;
import com.cyrelor.reader.billing.BillingHandler;
import com.cyrelor.reader.billing.BillingHost;
import com.cyrelor.reader.billing.SkuViewHolder;
import com.cyrelor.reader.sku.SkuInfo;

public class MonthlyHandler extends BillingHandler {

    /**
     * Read once when the class loads; SubscriptionRouter uses it as the key that routes SKUs to
     * this handler.
     */
    public static final String monthlySkuId = Application.appProperties.getGoogleSubscriptionSku(0);

    public MonthlyHandler(BillingHost host, PurchaseListener listener) {
        super(host, listener);
    }


    @Override
    public String getSkuId() {
        return monthlySkuId;
    }

    @Override
    public String getSubscriptionType() {
        return "subs";
    }

    @Override
    public void bindView(SkuInfo sku, SkuViewHolder holder) {
        // Setting the label on every bind keeps a reused row from showing a previous row's state.
        super.bindView(sku, holder);
        if(sku.isOwned())
            holder.buyButton.setText(R.string.button_own);
        else
            holder.buyButton.setText(R.string.button_buy);
    }
}
