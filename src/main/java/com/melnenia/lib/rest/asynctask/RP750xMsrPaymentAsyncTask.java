/*
 * Binds the RP750x MSR payment request class to the payment task base. The result is typed as
 * PaymentVerification and the caller's RestResult is the callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.RP750xMsrPaymentRequest;

public class RP750xMsrPaymentAsyncTask extends BasePaymentAsyncTask<PaymentVerification, RP750xMsrPaymentRequest>
{
    public RP750xMsrPaymentAsyncTask(Context context, RestResult answer)
    {
        super(context, RP750xMsrPaymentRequest.class, answer);
    }
}
