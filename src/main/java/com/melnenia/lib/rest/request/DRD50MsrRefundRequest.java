package com.melnenia.lib.rest.request;

import android.content.Context;

/**
 * Sent and read like DRD50EmvRefundRequest, under its own method.
 */
public class DRD50MsrRefundRequest extends DRD50EmvRefundRequest
{
    private static final String METHOD = "payment/refund_datecs_msr";

    public DRD50MsrRefundRequest(Context context)
    {
        super(context);
        // Set after super, so it replaces the method that the parent constructor set.
        method = METHOD;
    }
}
