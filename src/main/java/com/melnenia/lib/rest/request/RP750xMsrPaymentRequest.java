package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvPaymentRequest, under its own method.
 */
public class RP750xMsrPaymentRequest extends DRD50EmvPaymentRequest
{
    private static final String METHOD = "payment/process_ingenico_msr";

    public RP750xMsrPaymentRequest(Context context)
    {
        super(context);
        method = METHOD;
    }
}
