package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvRefundRequest, under its own method.
 */
public class QPOSMsrRefundRequest extends DRD50EmvRefundRequest
{
    private static final String METHOD = "payment/refund_dspread_msr";

    public QPOSMsrRefundRequest(Context context)
    {
        super(context);
        // Overrides the method after construction; the parent's body and reply handling are kept.
        method = METHOD;
    }
}
