/*
 * A value holder with no no-argument constructor, so it is built through its full constructor. It
 * pairs the store sku with the subscription id that SubscriptionItem.id matches, and adds the
 * validity flag, expiry, order id and an int source.
 */
package com.cyrelor.base.net.models;

/** A subscription the user holds. */
public class UserSubscription {
    /** The store sku of the subscription. */
    public String sku;
    /** The id of the subscription, as the works' SubscriptionItem ids name it. */
    public String subscription;
    public boolean isValid;
    public String expiryDate;
    public String orderId;
    public int source;

    public UserSubscription(String sku, String subscription, boolean isValid, String expiryDate,
                            String orderId, int source) {
        this.sku = sku;
        this.subscription = subscription;
        this.isValid = isValid;
        this.expiryDate = expiryDate;
        this.orderId = orderId;
        this.source = source;
    }
}
