package com.melnenia.lib.reader.utils.drd50;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Locale;

/**
 * Values of the EMV data objects that the reader is given, as hex text.
 */
public class EMVProcessorHelper {

    /**
     * Tag 81, Amount Authorised (Binary): the amount in minor units, four bytes big-endian.
     */
    public static String encodeAmount(String amount) {
        // For example, "100" gives 10000, written "00002710", and "12.5" gives 1250, written
        // "000004E2". More than two decimals throw ArithmeticException, and text that is not a
        // number throws NumberFormatException.
        long minor = new BigDecimal(amount).movePointRight(2).longValueExact();
        return String.format(Locale.US, "%08X", minor);
    }

    /**
     * Tag 9F41, Transaction Sequence Counter: eight BCD digits.
     */
    public static String encodeTransactionSequence(int sequence) {
        // Zero-padded decimal, so 42 gives "00000042".
        return String.format(Locale.US, "%08d", sequence);
    }

    /**
     * Tag 9A, Transaction Date: YYMMDD in BCD.
     */
    public static String encodeTransactionDate(Calendar date) {
        return String.format(Locale.US, "%1$ty%1$tm%1$td", date);
    }

    /**
     * Tag 9F21, Transaction Time: HHMMSS in BCD.
     */
    public static String encodeTransactionTime(Calendar time) {
        return String.format(Locale.US, "%1$tH%1$tM%1$tS", time);
    }
}
