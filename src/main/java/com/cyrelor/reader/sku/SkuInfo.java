package com.cyrelor.reader.sku;

import com.android.billingclient.api.SkuDetails;

public class SkuInfo {

    private String sku;
    private String description;
    private final String title;
    private String price;
    private boolean owned;

    public SkuInfo(SkuDetails skuDetails, boolean isOwned, String title) {
        this.sku = skuDetails.c();
        this.title = skuDetails.e();
        this.description = skuDetails.a();
        this.price = skuDetails.b();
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
