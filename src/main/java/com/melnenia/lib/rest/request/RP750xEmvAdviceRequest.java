package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvPaymentRequest, under its own method.
 */
public class RP750xEmvAdviceRequest extends DRD50EmvPaymentRequest
{
    private static final String METHOD = "payment/finaladvice_ingenico_emv";

    public RP750xEmvAdviceRequest(Context context)
    {
        super(context);
        // A final advice goes out in the payment's shape, so its reply reads as a payment's.
        method = METHOD;
    }
}
