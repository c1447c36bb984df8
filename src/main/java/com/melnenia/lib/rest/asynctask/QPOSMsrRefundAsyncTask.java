/*
 * Binds the QPOS MSR refund request class to the refund task base. Results are typed as
 * PaymentVerification and go to the given RestResult.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSMsrRefundRequest;

public class QPOSMsrRefundAsyncTask extends BaseRefundAsyncTask<PaymentVerification, QPOSMsrRefundRequest>
{
    public QPOSMsrRefundAsyncTask(Context context, RestResult answer)
    {
        super(context, QPOSMsrRefundRequest.class, answer);
    }
}
