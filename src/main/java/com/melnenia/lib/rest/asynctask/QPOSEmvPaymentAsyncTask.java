/*
 * Binds the QPOS EMV payment request class to the shared payment task base. The result is typed as
 * PaymentVerification and reported to the caller's RestResult callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.QPOSEmvPaymentRequest;

public class QPOSEmvPaymentAsyncTask extends BasePaymentAsyncTask<PaymentVerification, QPOSEmvPaymentRequest>
{
    public QPOSEmvPaymentAsyncTask(Context context, RestResult answer)
    {
        super(context, QPOSEmvPaymentRequest.class, answer);
    }
}
