/*
 * A BundlePurchaseHandler for an ItemBundle that also keeps an int mode, stored as given. The
 * bundle is the item sold, and delivery is the handler its changes are posted to.
 */
package com.cyrelor.base;

import android.os.Handler;

import com.cyrelor.base.net.models.ItemBundle;

/**
 * The purchase handler made for a loaded bundle (CollectionLayouts.createBundleResult); its
 * results are posted on the delivery handler.
 */
public class BundleLoader extends BundlePurchaseHandler {

    public final int mode;

    public BundleLoader(int mode, ItemBundle bundle, Handler delivery) {
        super(bundle, delivery);
        this.mode = mode;
    }
}
