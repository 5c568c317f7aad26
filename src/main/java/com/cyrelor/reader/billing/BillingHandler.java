package com.cyrelor.reader.billing;

import android.app.Activity;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g;
import com.android.billingclient.api.l;
import com.cyrelor.base.Application;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.storage.SubscriptionStore;
import com.cyrelor.reader.R;
import com.cyrelor.reader.sku.SkuInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingHandler {
    protected final PurchaseListener listener;
    protected final BillingHost host;
    protected SkuViewHolder boundHolder;

    private SkuInfo boundSku;

    public BillingHandler(BillingHost host, PurchaseListener listener) {
        this.listener = listener;
        this.host = host;
    }

    private void onSkuDetailsResponse(g billingResult, List list) {
        if (!list.isEmpty()) {
            final f_2.b builder = f_2.r();
            builder.b((SkuDetails) list.get(0));

            f_2 flowParams = builder.a();
            d_2 billingClient = this.host.getBillingClient();
            Activity activity = this.host.getActivity();
            billingClient.e(activity, flowParams);


        }

    }

    public abstract String getSkuId();

    public abstract String getSubscriptionType();


    public void bindView(SkuInfo sku, SkuViewHolder holder) {
        holder.descriptionView.setText(sku.getDescription());
        holder.priceView.setText(sku.getPrice());
        // Go ahead and enable the button.
        holder.buyButton.setEnabled(true);
        boundHolder = holder;
    }

    public void startPurchase(SkuInfo sku) {
        if(sku != null) {
            if(!sku.isOwned()) {
                // We have a SKU object in hand, now build the params
                this.boundSku = sku;
                final List<String> skus = new ArrayList<>();
                skus.add(getSkuId());
                l.b builder = l.e();
                builder.b(skus);
                builder.c("subs");
                l params = builder.a();

                host.getBillingClient().h(params, (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList));
            } else {
                showAlreadyPurchased();

            }
        }
    }

    public void onPurchaseResult(int responseCode, List<Purchase> purchases) {
        final Button buyButton = boundHolder.buyButton;
        // 0 marks a completed purchase; codes 1 and 4 are ignored; any other code is an error.
        switch (responseCode) {
            case 0: {
                buyButton.setText(Application.getAppContext().getString(R.string.button_own));
                buyButton.setEnabled(false);
                SubscriptionStore store = ((Application)Application.getAppContext()).getSubscriptionStore();
                for (Purchase purchase : purchases) {
                    store.addSubscription(new UserSubscription(purchase.g(), "", true, "", purchase.b(), 2));
                }

                listener.onPurchased();
                break;
            }
            case 1:
            case 4: {
                break;
            }
            default:
                buyButton.setText(Application.getAppContext().getString(R.string.iab_error));
                buyButton.setEnabled(false);
                Toast.makeText(Application.getAppContext(), String.format(Application.getAppContext().getString(R.string.error_purchase), boundSku.getTitle()), Toast.LENGTH_LONG).show();
                break;
        }
    }

    protected void showAlreadyPurchased() {
        Toast.makeText(Application.getAppContext(), R.string.alert_already_purchased, Toast.LENGTH_SHORT).show();
    }

    public interface PurchaseListener {

        void onPurchased();
    }
}
