/*
 * Binds the QPOS MSR payment request class to the payment task base. The result is typed as
 * PaymentVerification, and the caller's RestResult is passed through as the callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSMsrPaymentRequest;

public class QPOSMsrPaymentAsyncTask extends BasePaymentAsyncTask<PaymentVerification, QPOSMsrPaymentRequest>
{
    public QPOSMsrPaymentAsyncTask(Context context, RestResult answer)
    {
        super(context, QPOSMsrPaymentRequest.class, answer);
    }
}
