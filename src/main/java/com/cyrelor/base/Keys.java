package com.cyrelor.base;

/**
 * This class holds the static keys the app checks server data with
 */
public final class Keys {

    /**
     * Public key (Base64 X.509, RSA) that server receipts are verified with.
     */
    public static final String RECEIPT_KEY = String.format("%s_PLACEHOLDER_%s", "RECEIPT_KEY", "VALUE");
}
