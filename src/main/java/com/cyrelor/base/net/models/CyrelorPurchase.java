/*
 * A purchase recorded by the server. verifyReceipt uses the standard Java security API: it decodes
 * key into an RSA public key, feeds the UTF-8 bytes of json to a SHA256withRSA verifier, and
 * checks the result against the decoded receipt. It reads only its arguments, never the fields, so
 * the fields are checked only when the caller passes them in.
 */
package com.cyrelor.base.net.models;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/** A purchase the server recorded, with its signed receipt. */
public class CyrelorPurchase {
    public String skuId;
    /** "subscription" for a subscription, else the kind of single purchase. */
    public String type;
    /** The purchase data the receipt signs, as JSON. */
    public String json;
    /** Base64 SHA256withRSA signature of json by the server. */
    public String receipt;

    /**
     * True only when receipt is a valid signature of json under key, a Base64 X.509 RSA public
     * key.
     */
    public boolean verifyReceipt(String receipt, String key, String json) {
        // Any missing part counts as not verified rather than causing an exception.
        if (receipt == null || key == null || json == null) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(receipt, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
