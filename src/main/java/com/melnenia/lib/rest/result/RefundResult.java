package com.melnenia.lib.rest.result;

/**
 * Reply to a refund call; it has the same shape as a payment's, so it is read the same way.
 */
public class RefundResult extends PaymentResult {
}
