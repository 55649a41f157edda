/*
 * Decodes Base64 text to bytes and maps every unusable input to null instead of throwing.
 */
package com.priviza.core.utilities;

/**
 * Null-tolerant wrapper around android.util.Base64. Inside this package the simple name Base64
 * means this class, so the Android one is written out in full.
 */
public class Base64 {

    /**
     * Decodes standard Base64 text (android.util.Base64.DEFAULT). Returns null for null, empty or
     * blank text, for the literal "null" (what "" + null gives), and for text that is not valid
     * Base64.
     */
    public static byte[] decodeDefaultNull(String text) {

        if (text == null)
            return null;
        // Surrounding whitespace is removed before the checks, so "  null " is also treated as no
        // value.
        text = text.trim();
        if (text.isEmpty() || text.equals("null"))
            return null;

        try {
            byte[] bytes = android.util.Base64.decode(text, android.util.Base64.DEFAULT);
            // Text that decodes to zero bytes also gives null, so a non-null result always has at
            // least one byte.
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
