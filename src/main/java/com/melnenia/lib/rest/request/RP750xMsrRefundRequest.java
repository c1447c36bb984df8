package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvRefundRequest, under its own method.
 */
public class RP750xMsrRefundRequest extends DRD50EmvRefundRequest
{
    private static final String METHOD = "payment/refund_ingenico_msr";

    public RP750xMsrRefundRequest(Context context)
    {
        super(context);
        method = METHOD;
    }
}
