package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvPaymentRequest, under its own method.
 */
public class RP750xEmvPaymentRequest extends DRD50EmvPaymentRequest
{
    private static final String METHOD = "payment/process_ingenico_emv";

    public RP750xEmvPaymentRequest(Context context)
    {
        super(context);
        // Assigned after super(), so it replaces any method the parent constructor set.
        method = METHOD;
    }
}
