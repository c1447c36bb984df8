package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvRefundRequest, under its own method.
 */
public class RP750xEmvRefundRequest extends DRD50EmvRefundRequest
{
    private static final String METHOD = "payment/refund_ingenico_emv";

    public RP750xEmvRefundRequest(Context context)
    {
        super(context);
        // Set after super(), so only the method changes; the body and reply handling stay the
        // parent's.
        method = METHOD;
    }
}
