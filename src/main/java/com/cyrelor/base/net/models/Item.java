/*
 * Base model for every server entry. Subclasses add their own fields, and Gson fills the shared
 * ones. Because the no-argument constructor runs the field initializers, skus and subscriptions
 * stay empty lists, not null, when the JSON omits them.
 */
package com.cyrelor.base.net.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An entry the content server sends: a work, series, bundle, category, collection or video. The
 * field names are the server's JSON keys; Gson fills them.
 */
public class Item {
    public String id;
    /** "work", "series", "bundle", "category", "collection" or "video". */
    public String type;
    public String name;
    public String subName;
    public String fullName;
    public String sortableName;
    /** Cover image URLs keyed by size, "WxH". */
    public Map<String, String> cover;
    public List<String> skus = new ArrayList<>();
    /**
     * Defaults to false, so an item whose JSON omits paid counts as free.
     */
    public boolean paid;
    public List<SubscriptionItem> subscriptions = new ArrayList<>();

    public Item() {
    }

    /** An item that is not paid for is free. */
    public boolean isFree() {
        return !paid;
    }
}
