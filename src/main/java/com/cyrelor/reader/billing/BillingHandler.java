/*
 * Drives one subscription product through a purchase: bindView fills a row and keeps its view
 * holder, startPurchase asks the store for this handler's product id and sends the first result to
 * the billing flow, and onPurchaseResult later updates the kept row's button and records the
 * purchase. The host supplies the billing client and activity, subclasses supply the product id
 * and type, and the listener is told when a purchase completes. onPurchaseResult reads
 * boundHolder, and its error path reads the SKU saved by startPurchase, so bindView and
 * startPurchase must have run on this handler first.
 */
package com.cyrelor.reader.billing;

import android.app.Activity;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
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
    /**
     * Set by bindView and read by onPurchaseResult, which changes this row's button once the store
     * answers.
     */
    protected SkuViewHolder boundHolder;

    /**
     * SKU whose purchase was started last; only its title is used, in the error toast.
     */
    private SkuInfo boundSku;

    public BillingHandler(BillingHost host, PurchaseListener listener) {
        this.listener = listener;
        this.host = host;
    }

    /**
     * Callback for the details query made in startPurchase. It launches the purchase flow for the
     * first returned product and does nothing when the list is empty, so only the list decides
     * whether the flow starts.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List list) {
        if (!list.isEmpty()) {
            final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails((SkuDetails) list.get(0));

            BillingFlowParams flowParams = builder.build();
            BillingClient billingClient = this.host.getBillingClient();
            Activity activity = this.host.getActivity();
            billingClient.launchBillingFlow(activity, flowParams);


        }

    }

    public abstract String getSkuId();

    public abstract String getSubscriptionType();


    /**
     * Shows price and description and enables the button; subclasses set the button label after
     * calling this.
     */
    public void bindView(SkuInfo sku, SkuViewHolder holder) {
        holder.descriptionView.setText(sku.getDescription());
        holder.priceView.setText(sku.getPrice());
        // Go ahead and enable the button.
        holder.buyButton.setEnabled(true);
        boundHolder = holder;
    }

    /**
     * A null SKU is ignored and an owned one only shows a toast. Otherwise the query runs
     * asynchronously, so the purchase screen opens later from onSkuDetailsResponse. The query uses
     * getSkuId(), not the id stored in the SKU.
     */
    public void startPurchase(SkuInfo sku) {
        if(sku != null) {
            if(!sku.isOwned()) {
                // We have a SKU object in hand, now build the params
                this.boundSku = sku;
                final List<String> skus = new ArrayList<>();
                skus.add(getSkuId());
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skus);
                // "subs" is the Play Billing type string for subscriptions.
                builder.setType("subs");
                SkuDetailsParams params = builder.build();

                host.getBillingClient().querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList));
            } else {
                showAlreadyPurchased();

            }
        }
    }

    /**
     * On a completed purchase every returned purchase is saved to the subscription store before
     * the listener is told.
     */
    public void onPurchaseResult(int responseCode, List<Purchase> purchases) {
        final Button buyButton = boundHolder.buyButton;
        // 0 marks a completed purchase; codes 1 and 4 are ignored; any other code is an error.
        switch (responseCode) {
            case 0: {
                buyButton.setText(Application.getAppContext().getString(R.string.button_own));
                buyButton.setEnabled(false);
                SubscriptionStore store = ((Application)Application.getAppContext()).getSubscriptionStore();
                for (Purchase purchase : purchases) {
                    // One stored record per purchase, built from its product id and order id.
                    store.addSubscription(new UserSubscription(purchase.getSku(), "", true, "", purchase.getOrderId(), 2));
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
