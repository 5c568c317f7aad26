/*
 * Plain model of a subscription offer, filled either by Gson from the work's JSON or by the full
 * constructor. Every field, including the price and the dates, is kept as the server's string and
 * never parsed.
 */
package com.cyrelor.base.net.models;

/** A subscription that unlocks a work, as the work's JSON lists it. */
public class SubscriptionItem {
    /**
     * Matched by UserSubscription.subscription, which links a subscription the user holds to the
     * works that list it.
     */
    public String id;
    public String name;
    public String fullName;
    public String description;
    public String sku;
    public String period;
    public String price;
    public String currency;
    public String startDate;
    public String endDate;

    public SubscriptionItem() {
    }

    public SubscriptionItem(String id, String name, String fullName, String description, String sku,
                            String period, String price, String currency, String startDate,
                            String endDate) {
        this.id = id;
        this.name = name;
        this.fullName = fullName;
        this.description = description;
        this.sku = sku;
        this.period = period;
        this.price = price;
        this.currency = currency;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
