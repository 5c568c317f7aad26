/*
 * String helpers: joining a list with a delimiter, hex MD5 of a string, and mapping a token
 * through a 32-entry character table.
 */
package com.cyrelor.base.core.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

public class HashUtils {

    // Substitution table used by unscramble; needs 32 entries
    private static final char[] alphabet = {
        '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?',
        '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?', '?'
    };

    public static String join(List<String> strings, char delimiter) {
        // Null and empty lists both give null rather than an empty string. A single item is
        // returned without any delimiter.
        if (strings == null) {
            return null;
        } else if (strings.size() == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        Iterator<String> iter = strings.iterator();
        builder.append(iter.next());
        while (iter.hasNext()) {
            builder.append(delimiter);
            builder.append(iter.next());
        }

        return builder.toString();
    }

    public static String md5(String string) {
        String md5 = "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset. If MD5 is unavailable, the method returns "".
            md.update(string.getBytes());
            byte digest[] = md.digest();

            StringBuilder hexString = new StringBuilder();

            for (byte byt : digest) {
                String hexByte = Integer.toHexString(0xFF & byt);
                // toHexString drops leading zeros, so byte 0x0A gives "a", which is padded to
                // "0a". This keeps 32 hex characters for the 16-byte digest.
                while (hexByte.length() < 2) {
                    hexByte = "0" + hexByte;
                }
                hexString.append(hexByte);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5;
    }

    public static String unscramble(String token) {

        if (token == null || token.isEmpty()) {
            // Default token
            return "*XyZ1@3";
        }

        StringBuilder unscrambledString = new StringBuilder();
        char previous = 0;
        int tokenLength = token.length();
        // The first two characters are skipped. A digit maps to 0..9 and a lowercase letter a..f
        // maps to 10..15; for 'a', 97-48 = 49, minus 39 = 10. Doubling and adding the previous
        // character's parity gives an index from 0 to 31, so 'a' after an odd character picks
        // entry 21. The first character read adds 0, and characters outside these ranges index
        // outside the table.
        for (int i = 2; i < tokenLength; i++) {
            char c = token.charAt(i);
            int ind = c - '0';
            if (ind > 9) {
                ind -= 39;
            }
            ind *= 2;
            ind += (previous % 2);
            unscrambledString.append(alphabet[ind]);
            previous = c;
        }

        return unscrambledString.toString();
    }

}
