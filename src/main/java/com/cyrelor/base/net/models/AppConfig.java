/*
 * Settings filled from the server's JSON. The sku part holds a per-item-id override map and an
 * ordered list of prefixes.
 */
package com.cyrelor.base.net.models;

import java.util.List;
import java.util.Map;

/** App settings the server may send. */
public class AppConfig {
    public Sku sku;

    /** How item ids map to store skus. */
    public static class Sku {
        /** Sku to use for an item id, keyed by that id. */
        public Map<String, String> override;
        /** Preferred sku prefixes, first one first. */
        public List<String> prefix;
    }
}
