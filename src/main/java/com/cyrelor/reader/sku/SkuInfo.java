/*
 * Snapshot of a store product's id, title, description and price, plus whether the user owns it.
 */
package com.cyrelor.reader.sku;

import com.android.billingclient.api.SkuDetails;

public class SkuInfo {

    private String sku;
    private String description;
    private final String title;
    private String price;
    private boolean owned;

    /**
     * Values are copied from SkuDetails here, so later store changes need a new instance.
     */
    public SkuInfo(SkuDetails skuDetails, boolean isOwned, String title) {
        this.sku = skuDetails.getSku();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        this.price = skuDetails.getPrice();
        this.owned = isOwned;
    }


    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public boolean isOwned() {
        return owned;
    }
}
