/*
 * Static helpers for a card reader. They convert a decimal amount string into minor units,
 * classify a masked card number by its leading digits, and work out whether a PIN or a signature
 * is needed from hex-encoded BER-TLV data. All three CVM methods parse their input through
 * getTagValue, and the contactless MasterCard path falls back to the same 9F34 decoding used for
 * contact cards. The remaining methods keep per-terminal values in the default SharedPreferences,
 * keyed by a fixed prefix plus the serial number, and every setter commits synchronously.
 */
package com.melnenia.lib.reader.utils.qpos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melnenia.lib.reader.utils.drd50.BerTlv;
import com.melnenia.lib.utils.HexUtil;

import java.util.List;

public class QPOSHelper {
    private static final String PREF_KEY_CONFIG_UPDATED = "QPOS_CONFIG_UPDATED_";
    private static final String PREF_KEY_CONFIG_HASH = "QPOS_CONFIG_HASH_";
    private static final String PREF_KEY_CARD_TRADE_MODE = "QPOS_CARD_TRADE_MODE_";

    public static String convertAmount(String amount) {
        // Accepts a comma as the decimal separator, and adding 0.5 before the cast rounds to the
        // nearest minor unit. For example "10,5" gives 1050.0 + 0.5 = 1050.5, which truncates to
        // "1050". Non-numeric input makes parseDouble throw NumberFormatException.
        long v = (long) (Double.parseDouble(amount.replace(",", ".")) * 100 + 0.5);
        return Long.toString(v);
    }

    public enum PaymentSystem {VISA, MASTERCARD, MIR, OTHER}

    public static PaymentSystem getPaymentSystem(String maskedPAN) {
        if (TextUtils.isEmpty(maskedPAN) || maskedPAN.length() <= 2)
            throw new IllegalArgumentException("Отсутствуют необходимые данные с терминала.");
        // Each of the first two characters must be a digit, otherwise parseInt throws
        // NumberFormatException.
        int firstDigit = Integer.parseInt(maskedPAN.substring(0, 1));
        int secondDigit = Integer.parseInt(maskedPAN.substring(1, 2));
        if (firstDigit == 4) //4...
            return PaymentSystem.VISA;
        else if (firstDigit == 6) //6...
            return PaymentSystem.MASTERCARD;
        else if (firstDigit == 5 && secondDigit > 0 && secondDigit < 6)//51..55
            return PaymentSystem.MASTERCARD;
        //2200..2204
        int thirdDigit = Integer.parseInt(maskedPAN.substring(2, 3));
        // The third and fourth characters are parsed only when the VISA and MasterCard checks have
        // not already returned.
        int fourthDigit = Integer.parseInt(maskedPAN.substring(3, 4));
        // Prefixes 2200 through 2204 count as MIR, so "2203..." gives MIR and "2205..." gives
        // OTHER.
        if (firstDigit == 2 && secondDigit == 2 && thirdDigit == 0 && fourthDigit >= 0 && fourthDigit <= 4)
            return PaymentSystem.MIR;
        return PaymentSystem.OTHER;
    }

    /**
     * Возвращает результат ProcessCVM
     */
    public static CVMResult getCVMResult(String tlv_9f34) {
        CVMResult result = new CVMResult();
        byte[] cvmResult = getTagValue(tlv_9f34, "9F34");
        if(cvmResult == null || cvmResult.length <= 0)
            throw new IllegalArgumentException("Отсутствуют необходимые данные с терминала.");

        // Masking with 0x3F keeps the CVM method code and drops the top two flag bits. For example
        // 0x42 becomes 0x02, which gives pin, and 0x5E becomes 0x1E, which gives sign.
        byte cvmCode = (byte) (cvmResult[0] & 0x3f);//6 младших бит первого байта
        result.pin = cvmCode >= 1 && cvmCode <= 5; // 00 0001....00 0101
        result.sign = cvmCode == 0x1E; //01 1110
        return result;
    }
    /**
     * Возвращает результат ProcessCVM
     */
    public static CVMResult getCVMResultForVisaNFC(String tlv_9f6c, String tlv_9f66) {
        CVMResult result = new CVMResult();
        byte[] ctq = getTagValue(tlv_9f6c, "9F6C");
        byte[] ttq = getTagValue(tlv_9f66, "9F66");
        if((ctq == null || ctq.length <= 0) || (ttq == null || ttq.length <= 0))
            throw new IllegalArgumentException("Отсутствуют необходимые данные с терминала.");

        // Byte and bit numbers are 1-based, and bit 8 is the most significant. The sign extension
        // of a Java byte does not matter because getBitValue masks with 1.
        boolean deviceCVMPerformed = getBitValue(ctq, 2, 8);//CVM perfomed byte2: 8 bit
        // If the device already performed CVM, or the TTQ does not require online CVM, the result
        // keeps the default values of a new CVMResult.
        if(!deviceCVMPerformed) {
            boolean cvmRequired = getBitValue(ttq, 2, 7);//TTQ online CVM required
            if (cvmRequired) {
                boolean signatureRequired = getBitValue(ctq, 1, 7);//CTQ: signature required
                boolean onlinePINRequired = getBitValue(ctq, 1, 8);//CTQ: onlinePIN required
                result.sign = signatureRequired;
                result.pin = onlinePINRequired;
            }
        }
        return result;
    }
    /**
     * Возвращает результат ProcessCVM
     */
    public static CVMResult getCVMResultForMasterCardNFC(String tlv_9f6e, String tlv_9f34) {
        byte[] thirdPartyData = getTagValue(tlv_9f6e, "9F6E");
        // Missing or short 9F6E data is treated as a physical card. Otherwise both bytes 5 and 6
        // must equal 0x30 (ASCII '0'). Any other value returns a default CVMResult without reading
        // 9F34.
        boolean isCard = thirdPartyData == null || thirdPartyData.length < 6 ||
                (thirdPartyData[4] == 0x30 && thirdPartyData[5] == 0x30);
        if (isCard) return getCVMResult(tlv_9f34);
        return new CVMResult();
    }

    private static boolean getBitValue(byte[] source, int byteNumber, int bitNumber) {
        return ((source[byteNumber - 1] >> (bitNumber - 1)) & 1) == 1;
    }

    /**
     * Returns the value of the first element from BerTlv.createList whose tag hex matches
     * case-insensitively, or null when no element matches.
     */
    private static byte[] getTagValue(String tlv, String tag) {
        byte[] data = HexUtil.hexStringToByteArray(tlv);
        List<BerTlv> list = BerTlv.createList(data);
        for (BerTlv field : list) {
            if (field.getTag().toHexValue().equalsIgnoreCase(tag))
                return field.getValue();
        }
        return null;
    }

    public static boolean isOldFirmwareVersion(String firmwareVersion) {
        // An exact, case-insensitive match against a single version string. Any other string
        // counts as not old.
        return firmwareVersion.equalsIgnoreCase("3.75.3.53");
    }

    public static Boolean isTerminalConfigUpdated(Context context, String serialNumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // False until setTerminalConfigUpdated has stored a value for this serial number.
        return sp.getBoolean(PREF_KEY_CONFIG_UPDATED + serialNumber, false);
    }

    public static void setTerminalConfigUpdated(Context context, String serialNumber, Boolean terminalConfigUpdated) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = PREF_KEY_CONFIG_UPDATED + serialNumber;
        // Removing the key and then putting it again happen in one editor, and commit writes both
        // synchronously. Passing a null Boolean would fail when it is unboxed for putBoolean.
        editor.remove(key);
        editor.putBoolean(key, terminalConfigUpdated);
        editor.commit();
    }

    public static String getTerminalConfigHash(Context context, String serialNumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no hash has been stored for this serial number.
        return sp.getString(PREF_KEY_CONFIG_HASH + serialNumber, null);
    }

    public static void setTerminalConfigHash(Context context, String serialNumber, String configHash) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = PREF_KEY_CONFIG_HASH + serialNumber;
        editor.remove(key);
        editor.putString(key, configHash);
        editor.commit();
    }

    public static String getCardTradeMode(Context context, String serialNumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no mode has been stored for this serial number.
        return sp.getString(PREF_KEY_CARD_TRADE_MODE + serialNumber, null);
    }

    public static void setCardTradeMode(Context context, String serialNumber, String cardTradeMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        String key = PREF_KEY_CARD_TRADE_MODE + serialNumber;
        editor.remove(key);
        editor.putString(key, cardTradeMode);
        editor.commit();
    }
}
