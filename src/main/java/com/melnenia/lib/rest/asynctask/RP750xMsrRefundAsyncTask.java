/*
 * Binds the RP750x MSR refund request class to the refund task base. The result is typed as
 * PaymentVerification and goes to the given RestResult.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xMsrRefundRequest;

public class RP750xMsrRefundAsyncTask extends BaseRefundAsyncTask<PaymentVerification, RP750xMsrRefundRequest>
{

    public RP750xMsrRefundAsyncTask(Context context, RestResult answer)
    {
        super(context, RP750xMsrRefundRequest.class, answer);
    }
}
