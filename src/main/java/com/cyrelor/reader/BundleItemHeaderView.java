/*
 * A header view that observes a BundleLoader. bind shows the bundle's name and subscribes to the
 * loader, and each notification from the loader relabels the buy button from the loader's current
 * purchase info.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.BundleLoader;
import com.cyrelor.base.billing.BillingManager;
import com.cyrelor.base.net.models.ItemBundle;

import java.util.Observable;
import java.util.Observer;

/**
 * The head of the bundle screen (fragment_bundle_item_header): the bundle's name and a buy button
 * that shows the store's price, or that the bundle is owned, as its purchase handler learns them.
 * The button starts the handler's purchase.
 */
public class BundleItemHeaderView extends LinearLayout implements Observer {

    private final TextView nameView;
    private final Button buyButton;
    private BundleLoader loader;

    public BundleItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(16, 16, 16, 16);
        nameView = new TextView(context);
        nameView.setTextSize(20);
        addView(nameView);
        buyButton = new Button(context);
        // The loader is read at click time, so the button buys through whichever loader was bound
        // last.
        buyButton.setOnClickListener(v -> loader.purchase());
        addView(buyButton);
    }

    public void bind(ItemBundle bundle, BundleLoader loader) {
        // Leaving the old loader first keeps a rebound view from being relabelled by a bundle it
        // no longer shows.
        if (this.loader != null) {
            this.loader.deleteObserver(this);
        }
        this.loader = loader;
        nameView.setText(bundle.fullName != null ? bundle.fullName : bundle.name);
        loader.addObserver(this);
        // Labels the button at once instead of waiting for the loader's next notification.
        update(loader, null);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Both arguments are ignored and the label comes from the bound loader: owned, buy with
        // the price, or a plain buy label when there is no info.
        BillingManager.SkuInfo skuInfo = loader.findPurchase();
        if (skuInfo != null && skuInfo.hasPurchase()) {
            buyButton.setText(R.string.button_own);
        } else if (skuInfo != null) {
            buyButton.setText(getContext().getString(R.string.button_buy) + " " + skuInfo.details.getPrice());
        } else {
            buyButton.setText(R.string.button_buy);
        }
    }
}
