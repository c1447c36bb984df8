/*
 * Standard padded Base64 text of a byte array, without line breaks.
 */
package com.melnenia.lib.utils.encrypt;

public class Base64 {
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
