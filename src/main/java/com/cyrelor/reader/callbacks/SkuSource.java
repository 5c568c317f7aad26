/*
 * Supplies the SkuInfo shown at a list position; SubscriptionAdapter treats null as nothing to
 * buy.
 */
package com.cyrelor.reader.callbacks;

import com.cyrelor.reader.sku.SkuInfo;

public interface SkuSource {

    SkuInfo skuAt(int position);

}
