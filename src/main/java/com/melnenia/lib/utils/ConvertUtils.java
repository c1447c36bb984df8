/*
 * Two small conversions: null-tolerant text of any object, and the MD5 hex digest of a string.
 */
package com.melnenia.lib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConvertUtils {
    /**
     * Строковое представление объекта; null превращается в пустую строку.
     */
    public static String objToString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * MD5 строки в UTF-8, строчными шестнадцатеричными цифрами.
     */
    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // HexUtil writes upper-case digits, so lower-casing gives 32 lower-case hex characters
            // for the 16-byte digest.
            return HexUtil.byteArrayToHexString(digest.digest(value.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown unchecked and callers need
            // no handling.
            throw new IllegalStateException(e);
        }
    }
}
