package com.melnenia.lib.utils;

public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Hex text, two digits a byte, either case, into bytes.
     */
    public static byte[] hexStringToByteArray(String value) {
        // An odd length ignores the last digit; a non-hex pair throws NumberFormatException.
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // parseInt gives 0..255, and the cast maps, for example, "FF" to -1.
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Bytes as upper-case hex text, two digits a byte.
     */
    public static String byteArrayToHexString(byte[] value) {
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            // The mask undoes sign extension: byte -1 shifts to -1, and masking gives 15, so the
            // output is "FF".
            result[i * 2] = DIGITS[(value[i] >> 4) & 0x0F];
            result[i * 2 + 1] = DIGITS[value[i] & 0x0F];
        }
        return new String(result);
    }
}
