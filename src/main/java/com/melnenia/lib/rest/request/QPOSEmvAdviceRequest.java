package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvPaymentRequest, under its own method.
 */
public class QPOSEmvAdviceRequest extends DRD50EmvPaymentRequest
{
    private static final String METHOD = "payment/finaladvice_dspread_emv";

    public QPOSEmvAdviceRequest(Context context)
    {
        super(context);
        // Set after super, so it replaces the method that the parent constructor set.
        method = METHOD;
    }
}
